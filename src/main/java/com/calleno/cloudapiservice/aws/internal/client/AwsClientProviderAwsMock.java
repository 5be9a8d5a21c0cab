/*
 * Client provider for a mock AWS server whose address comes from CloudApiUtils.getAwsMockServer.
 * Every client it builds, including the STS client used for role assumption, sends requests to
 * that URI instead of the AWS endpoints. It reuses the cached fields of AwsClientProviderBase but
 * overrides every getter to add the endpoint override, so the base getters never run here. The
 * constructor sets the credentials provider and region, which every getter reads.
 */
package com.calleno.cloudapiservice.aws.internal.client;

import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.net.URI;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudtrail.CloudTrailClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sts.StsClient;

public class AwsClientProviderAwsMock extends AwsClientProviderBase implements AwsClientProvider {
    /**
     * Built once per instance; URI.create throws IllegalArgumentException if the configured
     * address is not a valid URI.
     */
    private final URI uri = URI.create(CloudApiUtils.getAwsMockServer());

    public AwsClientProviderAwsMock(AuthCredentials authCredentials, String region) {
        // Passes its own mock-endpoint STS client, so the two-argument overload is used, and only
        // AUTH_EXPLICIT_ROLE and AUTH_EXPLICIT_KEYS get past it.
        this.credentialsProvider = AwsUtils.getCredentialsProvider(authCredentials, getStsClient());
        this.region = Region.of(region);
    }

    /**
     * Signed with the default credential chain and the environment region rather than the
     * requested region; only the endpoint points at the mock server.
     */
    private StsClient getStsClient() {
        final AwsCredentialsProvider credentialsProvider = DefaultCredentialsProvider.create();
        final Region region = AwsUtils.getEnvRegion();

        return StsClient.builder().credentialsProvider(credentialsProvider).region(region).endpointOverride(uri)
                .build();
    }

    @Override
    public CloudTrailClient getCloudTrailClient() {
        // Each getter below follows this pattern: on the first call it builds the client from the
        // shared provider, region and mock endpoint, and later calls return the stored field.
        if (this.cloudTrailClient == null) {
            this.cloudTrailClient = CloudTrailClient.builder().credentialsProvider(this.credentialsProvider)
                    .region(this.region).endpointOverride(uri).build();
        }
        return this.cloudTrailClient;
    }

    @Override
    public Ec2Client getEc2Client() {
        if (this.ec2Client == null) {
            this.ec2Client = Ec2Client.builder().credentialsProvider(this.credentialsProvider).region(this.region)
                    .endpointOverride(uri).build();
        }
        return this.ec2Client;
    }

    @Override
    public KmsClient getKmsClient() {
        if (this.kmsClient == null) {
            this.kmsClient = KmsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region)
                    .endpointOverride(uri).build();
        }
        return this.kmsClient;
    }

    @Override
    public RdsClient getRdsClient() {
        if (this.rdsClient == null) {
            this.rdsClient = RdsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region)
                    .endpointOverride(uri).build();
        }
        return this.rdsClient;
    }

    @Override
    public S3Client getS3Client() {
        if (this.s3Client == null) {
            this.s3Client = S3Client.builder().credentialsProvider(this.credentialsProvider).region(this.region)
                    .endpointOverride(uri).build();
        }
        return this.s3Client;
    }

    @Override
    public SnsClient getSnsClient() {
        if (this.snsClient == null) {
            this.snsClient = SnsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region)
                    .endpointOverride(uri).build();
        }
        return this.snsClient;
    }

    @Override
    public SqsClient getSqsClient() {
        if (this.sqsClient == null) {
            this.sqsClient = SqsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region)
                    .endpointOverride(uri).build();
        }
        return sqsClient;
    }
}
