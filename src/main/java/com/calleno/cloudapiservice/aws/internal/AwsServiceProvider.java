/*
 * Gives access to AWS SDK clients and service handlers for one set of credentials and one region.
 * Client getters ask a static AwsClientRepo, shared by every instance, on each call, passing this
 * provider's credentials and region. Handlers are created on first request, passed this provider
 * and kept for later calls.
 */
package com.calleno.cloudapiservice.aws.internal;

import com.calleno.cloudapiservice.aws.internal.service.cloudtrail.CloudTrailHandler;
import com.calleno.cloudapiservice.aws.internal.service.s3.S3Handler;
import com.calleno.cloudapiservice.aws.internal.service.sqs.SqsHandler;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.cloudtrail.CloudTrailClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;

public class AwsServiceProvider {
	private static final Logger logger = LoggerFactory.getLogger(AwsServiceProvider.class);
	/**
	 * Static, so every provider instance shares the same repository.
	 */
	private static final AwsClientRepo awsClientRepo = new AwsClientRepo();

	private final AuthCredentials authCredentials;
	private final String region;

	private CloudTrailHandler cloudTrailHandler;
	private S3Handler s3Handler;
	private SqsHandler sqsHandler;

    /**
     * Credentials and region are fixed here. Every client request made through this provider uses
     * them.
     */
    public AwsServiceProvider(AuthCredentials authCredentials, String region) {
		this.authCredentials = authCredentials;
		this.region = region;
    }

	public AuthCredentials getAuthCredentials() {
		return authCredentials;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * Each client getter delegates to the shared repository on every call rather than keeping a
	 * client in this instance.
	 */
	public CloudTrailClient getCloudTrailClient() {
		return awsClientRepo.getCloudTrailClient(getAuthCredentials(), getRegion());
	}

	public Ec2Client getEc2Client() {
		return awsClientRepo.getEc2Client(getAuthCredentials(), getRegion());
	}

	public KmsClient getKmsClient() {
		return awsClientRepo.getKmsClient(getAuthCredentials(), getRegion());
	}

    public RdsClient getRdsClient() {
		return awsClientRepo.getRdsClient(getAuthCredentials(), getRegion());
    }

    public S3Client getS3Client() {
		return awsClientRepo.getS3Client(getAuthCredentials(), getRegion());
    }

	public SnsClient getSnsClient() {
		return awsClientRepo.getSnsClient(getAuthCredentials(), getRegion());
    }

	public SqsClient getSqsClient() {
		return awsClientRepo.getSqsClient(getAuthCredentials(), getRegion());
    }

	/**
	 * Synchronized on the instance so that concurrent first calls create one S3Handler per
	 * provider, and later calls return that same one.
	 */
	public synchronized S3Handler getS3Handler() {
		if (s3Handler == null) {
			s3Handler = new S3Handler(this);
		}

		return s3Handler;
	}

	public synchronized SqsHandler getSqsHandler() {
		if (sqsHandler == null) {
			sqsHandler = new SqsHandler(this);
		}

		return sqsHandler;
	}

	public synchronized CloudTrailHandler getCloudTrailHandler() {
		if (cloudTrailHandler == null) {
			cloudTrailHandler = new CloudTrailHandler(this);
		}

		return cloudTrailHandler;
	}
}
