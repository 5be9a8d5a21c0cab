/*
 * Wraps S3 access for callers. Each public method builds a new S3Service from the shared
 * AwsServiceProvider and hands off one call to it: a download, an upload from a file or a stream,
 * or a bucket listing. The only state the handler keeps is that provider. The constructor calls
 * CloudApiUtils.createWorkDir, so that call is made before any method of the handler can run.
 */
package com.calleno.cloudapiservice.aws.internal.service.s3;

import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.model.s3.Bucket;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.s3.model.ObjectCannedACL;

public class S3Handler
{
    private final AwsServiceProvider awsServiceProvider;

    public S3Handler(final AwsServiceProvider awsServiceProvider)
    {
        this.awsServiceProvider = awsServiceProvider;

        CloudApiUtils.createWorkDir();
    }

    /**
     * Download the S3 object.
     */
    public Path download(final String bucket, final S3Key key)
    {
        final S3Service s3Service = new S3Service(awsServiceProvider);
        // The path returned is whatever S3Service.getObject gives for this key, passed back as is
        // with no check here.
        final Path s3Path = s3Service.getObject(bucket, key);

        return s3Path;
    }

    /**
     * Upload a file to S3.
     */
    public void upload(final String bucket, final S3Key key, final File file, final ObjectCannedACL acl)
    {
        final S3Service s3Service = new S3Service(awsServiceProvider);

        s3Service.putObject(bucket, key, file, acl);
    }

    /**
     * Upload an input stream to S3.
     */
    public void upload(final String bucket, final S3Key key, final InputStream inputStream, final long contentLength, final ObjectCannedACL acl)
    {
        final S3Service s3Service = new S3Service(awsServiceProvider);

        // contentLength goes with the stream unchanged, so the caller must supply it; this method
        // does not measure the stream.
        s3Service.putObject(bucket, key, inputStream, contentLength, acl);
    }

    /**
     * Return the list of S3 buckets.
     */
    public List<Bucket> listBuckets()
    {
        final S3Service s3Service = new S3Service(awsServiceProvider);
        final List<software.amazon.awssdk.services.s3.model.Bucket> awsBuckets = s3Service.listBuckets();
        final List<Bucket> buckets = new ArrayList<Bucket>();

        // Only the name and creation date of each SDK bucket are copied into the module's own
        // Bucket type, in the SDK's order; an empty SDK list gives an empty result.
        awsBuckets.forEach(awsBucket -> buckets.add(new Bucket(awsBucket.name(), awsBucket.creationDate())));

        return buckets;
    }
}
