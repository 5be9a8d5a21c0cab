/*
 * Wraps a synchronous AWS SDK S3 client with four operations: download an object to a file, upload
 * from a file or from a stream, and list buckets. Each method follows the same shape. It starts
 * with status NOT_OK_UNKNOWN and times the single SDK call. On success it reports a histogram and
 * a counter, then returns. On failure it catches exceptions from most specific to most general,
 * logs with the account id and region from the shared AwsServiceProvider, and throws one
 * CloudApiException after the try.
 */
package com.calleno.cloudapiservice.aws.internal.service.s3;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.MetricNames;
import com.calleno.cloudapiservice.MetricsReporter;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.InvalidObjectStateException;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class S3Service {
    private static final Logger logger = LoggerFactory.getLogger(S3Service.class);

    /**
     * Kept after construction because every failure log and every resource-mismatch check reads
     * the credentials and region from it.
     */
    private final AwsServiceProvider awsServiceProvider;
    private final S3Client s3Client;

    public S3Service(AwsServiceProvider awsServiceProvider) {
        this.awsServiceProvider = awsServiceProvider;
        // The client is fetched once here, and all four methods share it for the life of this
        // object.
        this.s3Client = awsServiceProvider.getS3Client();
    }

    /**
     * Downloads S3 object to a file.
     * Use {@link S3Key#getDestinationPath()} to determine destination location and {@link S3Key#getKeyName()} as a file
     * name.
     *
     * @param bucket bucket
     * @param key    S3 object's key
     * @return path to downloaded object file
     */
    public Path getObject(String bucket, S3Key key) {
        // The request uses the decoded key, while the local file name below comes from getKeyName,
        // so the two can differ.
        final GetObjectRequest request = GetObjectRequest.builder().bucket(bucket).key(key.getKeyDecoded()).build();
        // Computed outside the try, so a failure while building the destination escapes as-is
        // rather than as a CloudApiException.
        Path destination = CloudApiUtils.createDestination(key.getDestinationPath(), key.getKeyName());

        // Default result; catch branches overwrite it only for recognised cases, so a generic
        // S3Exception or any non-AWS exception is reported as NOT_OK_UNKNOWN.
        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        // errorMessage and cause stay unassigned here; Java's definite-assignment rule forces
        // every catch branch to set both, because the throw after the try reads them and the
        // success path returns first.
        String errorMessage;
        Throwable cause;
        logger.debug("download bucket '{}' key '{}' destination '{}'", bucket, key.getKeyDecoded(), destination);
        try {
            // Wall-clock time covers only the SDK call; metrics are recorded only on success, so
            // failed calls are neither timed nor counted.
            long start = System.currentTimeMillis();
            // This overload writes the response body straight to the destination path.
            GetObjectResponse response = s3Client.getObject(request, destination);
            long diff = System.currentTimeMillis() - start;

            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_GET_OBJECT_TIME_MS, diff);
            // The counter is tagged per bucket, unlike the untagged listBuckets counter.
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_GET_OBJECT, MetricsReporter.Pair.of("bucket", bucket));
            logger.debug("getObject time {} ms bucket '{}' key '{}' response {}", diff, bucket, key.getKeyDecoded(), response);
            return destination;
        } catch (NoSuchKeyException | InvalidObjectStateException e) {
            cause = e;
            // A missing key is NOT_FOUND; an archived object keeps NOT_OK_UNKNOWN.
            if (e instanceof NoSuchKeyException) {
                status = CloudApiStatus.NOT_FOUND;
            }
            errorMessage = e.getMessage();
            logger.warn("Exception - getObject NoSuchKey or InvalidObjectState awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (S3Exception e) {
            cause = e;
            errorMessage = e.getMessage();
            logger.warn("Exception - getObject S3Exception awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException e) {
            cause = e;
            // A resource mismatch against the provider's credentials wins over the generic
            // error-code parsing, e.g. it yields FORBIDDEN_NOT_AUTHORIZED even if parsing would
            // give another status.
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(e.awsErrorDetails());
            }
            errorMessage = e.getMessage();
            logger.warn("Exception - getObject AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage, status);
        } catch (Exception e) {
            cause = e;
            errorMessage = e.getMessage();
            // With no placeholder left for it, the trailing exception argument makes SLF4J log the
            // full stack trace.
            logger.warn("Exception - getObject awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
        }

        // Only reachable after a catch ran, so status, message and cause always describe the
        // failure that occurred.
        throw new CloudApiException(status, CloudApiAction.S3_GET_OBJECT, errorMessage, cause);
    }

    /**
     * Uploads object
     *
     * @param bucket bucket
     * @param key    S3 object's key
     * @param file   source file to upload
     * @param acl    object ACL of S3
     */
    public void putObject(String bucket, S3Key key, File file, ObjectCannedACL acl) {
        // The canned ACL is attached to the request as given by the caller.
        final PutObjectRequest request = PutObjectRequest.builder().bucket(bucket).key(key.getKeyDecoded()).acl(acl).build();
        // Outside the try, so a null file throws NullPointerException directly instead of a
        // CloudApiException.
        Path source = file.toPath();

        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        Throwable cause;
        logger.debug("upload bucket '{}' key '{}' source '{}'", bucket, key.getKeyDecoded(), source);
        try {
            long start = System.currentTimeMillis();
            // Uploads have no NoSuchKey branch; a missing bucket falls into the S3Exception catch
            // below.
            PutObjectResponse response = s3Client.putObject(request, source);
            long diff = System.currentTimeMillis() - start;

            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_PUT_OBJECT_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_PUT_OBJECT, MetricsReporter.Pair.of("bucket", bucket));
            logger.debug("putObject time {} ms bucket '{}' key '{}' response {}", diff, bucket, key.getKeyDecoded(), response);
            return;
        } catch (S3Exception e) {
            cause = e;
            errorMessage = e.getMessage();
            logger.warn("Exception - putObject S3Exception awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException e) {
            cause = e;
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(e.awsErrorDetails());
            }
            errorMessage = e.getMessage();
            logger.warn("Exception - putObject AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage, status);
        } catch (Exception e) {
            cause = e;
            errorMessage = e.getMessage();
            logger.warn("Exception - putObject awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
        }

        throw new CloudApiException(status, CloudApiAction.S3_PUT_OBJECT, errorMessage, cause);
    }

    /**
     * Uploads object
     *
     * @param bucket        bucket
     * @param key           S3 object's key
     * @param inputStream   source stream to upload
     * @param contentLength length of the stream content
     * @param acl           object ACL of S3
     */
    public void putObject(String bucket, S3Key key, InputStream inputStream, long contentLength, ObjectCannedACL acl) {
        // Builds the same request as the file overload, so both uploads share the PUT metrics and
        // error mapping.
        final PutObjectRequest request = PutObjectRequest.builder().bucket(bucket).key(key.getKeyDecoded()).acl(acl).build();

        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        Throwable cause;
        // Logs the declared length, since a stream has no path to show.
        logger.debug("upload bucket '{}' key '{}' inputStream length {}", bucket, key.getKeyDecoded(), contentLength);
        try {
            long start = System.currentTimeMillis();
            // The SDK is given contentLength as the body size; this method never closes
            // inputStream, so the caller keeps ownership of it.
            PutObjectResponse response = s3Client.putObject(request, RequestBody.fromInputStream(inputStream, contentLength));
            long diff = System.currentTimeMillis() - start;

            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_PUT_OBJECT_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_PUT_OBJECT, MetricsReporter.Pair.of("bucket", bucket));
            logger.debug("putObject time {} ms bucket '{}' key '{}' response {}", diff, bucket, key.getKeyDecoded(), response);
            return;
        } catch (S3Exception e) {
            // Same mapping as the file upload: S3Exception leaves the status at NOT_OK_UNKNOWN.
            cause = e;
            errorMessage = e.getMessage();
            logger.warn("Exception - putObject S3Exception awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException e) {
            cause = e;
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(e.awsErrorDetails());
            }
            errorMessage = e.getMessage();
            logger.warn("Exception - putObject AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage, status);
        } catch (Exception e) {
            // Client-side failures, such as a stream read error, also end up here with
            // NOT_OK_UNKNOWN.
            cause = e;
            errorMessage = e.getMessage();
            logger.warn("Exception - putObject awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
        }

        throw new CloudApiException(status, CloudApiAction.S3_PUT_OBJECT, errorMessage, cause);
    }

    /**
     * Lists all buckets
     *
     * @return all buckets
     */
    public List<Bucket> listBuckets() {
        // Listing takes no request builder, so the failure logs below carry no request.
        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        Throwable cause;

        logger.debug("list buckets");
        try {
            long start = System.currentTimeMillis();
            ListBucketsResponse response = s3Client.listBuckets();
            long diff = System.currentTimeMillis() - start;

            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_LIST_BUCKETS_TIME_MS, diff);
            // No bucket tag here because the call covers the whole account.
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_LIST_BUCKETS);
            logger.debug("listBuckets time {} ms response {}", diff, response);
            // Returns the SDK's bucket list from the response.
            return response.buckets();
        } catch (S3Exception e) {
            cause = e;
            // Unlike the object methods, an S3Exception with HTTP 403 maps to
            // FORBIDDEN_NOT_AUTHORIZED; any other code, e.g. 500, stays NOT_OK_UNKNOWN.
            if (e.statusCode() == 403) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            }
            errorMessage = e.getMessage();
            logger.warn("Exception - listBuckets S3Exception awsAccountId '{}' region '{}' errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), errorMessage, status);
        } catch (AwsServiceException e) {
            cause = e;
            // Same precedence as the other methods: a credential/resource mismatch is reported as
            // forbidden before AwsUtils parses the error details.
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(e.awsErrorDetails());
            }
            errorMessage = e.getMessage();
            logger.warn("Exception - listBuckets AwsServiceException awsAccountId '{}' region '{}' errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), errorMessage, status);
        } catch (Exception e) {
            cause = e;
            errorMessage = e.getMessage();
            // The exception is the last argument, so its stack trace is logged.
            logger.warn("Exception - listBuckets awsAccountId '{}' region '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), e);
        }

        // Tagged with the list-buckets action so callers can tell which S3 operation failed.
        throw new CloudApiException(status, CloudApiAction.S3_LIST_BUCKETS, errorMessage, cause);
    }
}
