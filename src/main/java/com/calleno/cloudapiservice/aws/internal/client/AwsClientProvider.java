/*
 * Contract for handing out one client per AWS service. AwsClientProviderFactory picks the
 * implementation, and the implementations here build each client on first request and return the
 * same instance on later calls.
 */
package com.calleno.cloudapiservice.aws.internal.client;

import software.amazon.awssdk.services.cloudtrail.CloudTrailClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;

public interface AwsClientProvider {
    CloudTrailClient getCloudTrailClient();

    Ec2Client getEc2Client();

    KmsClient getKmsClient();

    RdsClient getRdsClient();

    S3Client getS3Client();

    SnsClient getSnsClient();

    SqsClient getSqsClient();
}
