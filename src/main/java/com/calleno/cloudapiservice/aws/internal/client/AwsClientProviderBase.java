/*
 * Shared state and default client getters for the client providers: a credentials provider, a
 * region and one cached field per service client. Subclass constructors set credentialsProvider
 * and region. Each getter then builds its client from those two values on the first call and
 * returns the same instance afterwards. The class itself does not implement AwsClientProvider;
 * subclasses that declare it inherit these getters to satisfy it.
 */
package com.calleno.cloudapiservice.aws.internal.client;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudtrail.CloudTrailClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;

class AwsClientProviderBase {
    /**
     * Read only when a client is first built, so changing it later leaves already cached clients
     * on the old credentials.
     */
    protected AwsCredentialsProvider credentialsProvider;
    protected Region region;
    /**
     * Null means not built yet; each getter tests for null and fills in its field.
     */
    protected CloudTrailClient cloudTrailClient = null;
    protected Ec2Client ec2Client = null;
    protected KmsClient kmsClient = null;
    protected RdsClient rdsClient = null;
    protected S3Client s3Client = null;
    protected SnsClient snsClient = null;
    protected SqsClient sqsClient = null;

    /**
     * Does no setup; each subclass constructor assigns credentialsProvider and region itself.
     */
    protected AwsClientProviderBase() {
    }

    /**
     * No endpoint override here, so the SDK uses its regular endpoint for the region.
     */
    public CloudTrailClient getCloudTrailClient() {
        if (this.cloudTrailClient == null) {
            this.cloudTrailClient =
                    CloudTrailClient.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return this.cloudTrailClient;
    }

    public Ec2Client getEc2Client() {
        if (this.ec2Client == null) {
            this.ec2Client = Ec2Client.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return this.ec2Client;
    }

    public KmsClient getKmsClient() {
        if (this.kmsClient == null) {
            this.kmsClient = KmsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return this.kmsClient;
    }

    public RdsClient getRdsClient() {
        if (this.rdsClient == null) {
            this.rdsClient = RdsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return this.rdsClient;
    }

    public S3Client getS3Client() {
        if (this.s3Client == null) {
            this.s3Client = S3Client.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return this.s3Client;
    }

    public SnsClient getSnsClient() {
        if (this.snsClient == null) {
            this.snsClient = SnsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return this.snsClient;
    }

    public SqsClient getSqsClient() {
        if (this.sqsClient == null) {
            this.sqsClient = SqsClient.builder().credentialsProvider(this.credentialsProvider).region(this.region).build();
        }
        return sqsClient;
    }
}
