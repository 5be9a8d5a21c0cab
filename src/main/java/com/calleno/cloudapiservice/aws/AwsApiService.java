package com.calleno.cloudapiservice.aws;

import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.config.S3Service;
import com.calleno.cloudapiservice.aws.internal.service.cloudtrail.CloudTrailHandler;
import com.calleno.cloudapiservice.aws.internal.service.s3.S3Handler;
import com.calleno.cloudapiservice.aws.internal.service.s3.S3Key;
import com.calleno.cloudapiservice.aws.internal.service.sqs.SqsHandler;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;
import com.calleno.cloudapiservice.aws.model.cloudtrail.LookupEvent;
import com.calleno.cloudapiservice.aws.model.s3.Bucket;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import software.amazon.awssdk.services.s3.model.ObjectCannedACL;

/**
 * Entry point to the AWS API provided by this library.
 */
public class AwsApiService {

    private final AwsServiceProvider awsServiceProvider;

    /**
     * The setter is called on the class, not on this instance, so the mock-server flag it sets is
     * not limited to this service. It runs before the provider is built.
     */
    @Deprecated
    public AwsApiService(AuthCredentials authCredentials, String region, boolean isUseAwsMockServer) {
        CloudApiUtils.setUseAwsMockServer(isUseAwsMockServer);
        this.awsServiceProvider = new AwsServiceProvider(authCredentials, region);
    }

    /**
     * Delegates to the package-private constructor, so both public constructors end up with a
     * provider built from the same credentials and region.
     */
    public AwsApiService(AuthCredentials authCredentials, String region) {
        this(new AwsServiceProvider(authCredentials, region));
    }

    /**
     * Package-private, so only code in this package can hand in its own provider.
     */
    AwsApiService(AwsServiceProvider awsServiceProvider) {
        this.awsServiceProvider = awsServiceProvider;
    }

    /**
     * Download an object from the requested path in the s3 bucket to a local target path.
     *
     * @param bucket      The bucket name
     * @param keyName     The path to the resource inside the bucket
     * @param destination The path where the resource will be downloaded
     * @return The path where the file was downloaded to
     */
    public Path s3Download(String bucket, String keyName, String destination) {
        // Each call asks the provider for the handler again; this class keeps no handler of its
        // own.
        S3Handler s3Handler = awsServiceProvider.getS3Handler();
        // Only downloads give the key a local destination. Uploads build the key from the bucket
        // path alone.
        S3Key key = new S3Key(keyName, destination);
        return s3Handler.download(bucket, key);
    }

    /**
     * Upload a local file to a specified location in a bucket.
     *
     * @param bucket  The target bucket name
     * @param keyName The target path inside the bucket
     * @param file    The local file to be uploaded
     */
    public void s3Upload(String bucket, String keyName, File file) {
        S3Handler s3Handler = awsServiceProvider.getS3Handler();
        S3Key key = new S3Key(keyName);
        // Passing null as the ACL makes this exactly the same as calling the four-argument
        // overload with a null acl.
        s3Handler.upload(bucket, key, file, null);
    }

    /**
     * Upload a local file to a specified location in a bucket with a requested canned ACL setting.
     *
     * @param bucket  The target bucket name
     * @param keyName The target path inside the bucket
     * @param file    The local file to be uploaded
     * @param acl     Optional canned ACL setting
     */
    public void s3Upload(String bucket, String keyName, File file,
                         ObjectCannedACL acl) {
        S3Handler s3Handler = awsServiceProvider.getS3Handler();
        S3Key key = new S3Key(keyName);
        s3Handler.upload(bucket, key, file, acl);
    }

    /**
     * Upload an {@link InputStream} to a specified location in a bucket.
     * The contentLength must be provided in this method.
     *
     * @param bucket        The target bucket name
     * @param keyName       The target path inside the bucket
     * @param inputStream   The {@link InputStream} to be uploaded
     * @param contentLength The {@link InputStream} content size in bytes
     */
    public void s3Upload(String bucket, String keyName, InputStream inputStream,
                         long contentLength) {
        // There is no ACL option for stream uploads; null is always passed. The caller must give
        // the exact byte count, because the stream length is not worked out here.
        S3Handler s3Handler = awsServiceProvider.getS3Handler();
        S3Key key = new S3Key(keyName);
        s3Handler.upload(bucket, key, inputStream, contentLength, null);
    }

    /**
     * List buckets in user account.
     *
     * @return {@link List} of buckets
     */
    public List<Bucket> listBuckets() {
        S3Handler s3Handler = awsServiceProvider.getS3Handler();
        return s3Handler.listBuckets();
    }

    /**
     * Unlike the other methods, this one builds a new S3Service on every call instead of using a
     * handler from the provider.
     */
    @Deprecated
    public Optional<String> getBucketLocation(String bucketName) {
        S3Service s3Service = new S3Service(awsServiceProvider);
        return s3Service.getBucketLocation(bucketName);
    }

    public List<Path> pollSqsMessages(String sqsQueueArn, String bucketName, String keyPrefix) {
        SqsHandler sqsHandler = awsServiceProvider.getSqsHandler();
        return sqsHandler.pollMessages(sqsQueueArn, bucketName, keyPrefix);
    }


    /**
     * This is the only lookup that takes no startTime.
     */
    public List<LookupEvent> lookupEventsByEventId(String eventId) {
        CloudTrailHandler cloudTrailHandler = awsServiceProvider.getCloudTrailHandler();
        return cloudTrailHandler.lookupEventsByEventId(eventId);
    }

    public List<LookupEvent> lookupEventsByEventName(String eventName, long startTime) {
        CloudTrailHandler cloudTrailHandler = awsServiceProvider.getCloudTrailHandler();
        return cloudTrailHandler.lookupEventsByEventName(eventName, startTime);
    }

    public List<LookupEvent> lookupEventsByReadOnly(boolean readOnly, long startTime) {
        CloudTrailHandler cloudTrailHandler = awsServiceProvider.getCloudTrailHandler();
        return cloudTrailHandler.lookupEventsByReadOnly(readOnly, startTime);
    }

    public List<LookupEvent> lookupEventsByResourceType(String resourceType, long startTime) {
        CloudTrailHandler cloudTrailHandler = awsServiceProvider.getCloudTrailHandler();
        return cloudTrailHandler.lookupEventsByResourceType(resourceType, startTime);
    }

    public List<LookupEvent> lookupEventsByResourceName(String resourceName, long startTime) {
        CloudTrailHandler cloudTrailHandler = awsServiceProvider.getCloudTrailHandler();
        return cloudTrailHandler.lookupEventsByResourceName(resourceName, startTime);
    }

    public List<LookupEvent> lookupEventsByEventSource(String eventSource, long startTime) {
        CloudTrailHandler cloudTrailHandler = awsServiceProvider.getCloudTrailHandler();
        return cloudTrailHandler.lookupEventsByEventSource(eventSource, startTime);
    }
}
