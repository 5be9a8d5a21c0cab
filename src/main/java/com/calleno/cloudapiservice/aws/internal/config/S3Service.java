/*
 * Reads four bucket settings from S3 through the S3Client that AwsServiceProvider supplies at
 * construction: the region, default encryption, policy and public access block. Each method builds
 * a request, times the call, records a latency histogram and a call counter, and wraps the answer
 * in an Optional. A service answer meaning "not configured" becomes an empty Optional. Any other
 * failure is logged with the account and region and rethrown as a CloudApiException that carries a
 * CloudApiStatus and CloudApiAction. Only final references are held, so the order of calls does
 * not matter.
 */
package com.calleno.cloudapiservice.aws.internal.config;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.MetricNames;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.BucketLocationConstraint;
import software.amazon.awssdk.services.s3.model.GetBucketEncryptionRequest;
import software.amazon.awssdk.services.s3.model.GetBucketEncryptionResponse;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationResponse;
import software.amazon.awssdk.services.s3.model.GetBucketPolicyRequest;
import software.amazon.awssdk.services.s3.model.GetBucketPolicyResponse;
import software.amazon.awssdk.services.s3.model.GetPublicAccessBlockRequest;
import software.amazon.awssdk.services.s3.model.GetPublicAccessBlockResponse;
import software.amazon.awssdk.services.s3.model.PublicAccessBlockConfiguration;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryptionConfiguration;

public class S3Service {
    private static final Logger logger = LoggerFactory.getLogger(S3Service.class);

    private final AwsServiceProvider awsServiceProvider;
    /**
     * Taken once in the constructor and reused by every method, so all calls go through the client
     * the provider returned at that time.
     */
    private final S3Client s3Client;

    public S3Service(AwsServiceProvider awsServiceProvider) {

        this.awsServiceProvider = awsServiceProvider;
        this.s3Client = awsServiceProvider.getS3Client();
    }

    /**
     * Returns the bucket's region name, or an empty Optional when S3 reports a location this SDK
     * cannot map. Failures throw CloudApiException.
     */
    public Optional<String> getBucketLocation(String bucket) {
        GetBucketLocationRequest s3Request = GetBucketLocationRequest.builder().bucket(bucket).build();
        // The fallback status when no branch below finds a more specific one. The generic
        // Exception handler always throws with it.
        CloudApiStatus cloudApiStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        String message = "";
        logger.debug("get bucket location '{}'", bucket);
        try {
            // Timing and metrics are recorded only after the call returns, so a failed call
            // records neither latency nor a count.
            long t1 = System.currentTimeMillis();
            GetBucketLocationResponse response = s3Client.getBucketLocation(s3Request);
            long execTime = System.currentTimeMillis() - t1;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_GET_BUCKET_LOCATION_TIME_MS, execTime);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_GET_BUCKET_LOCATION);
            logger.debug("getBucketLocation time {} ms response {}", execTime, response);

            // An empty location constraint means the bucket is in us-east-1
            String locationStr = response.locationConstraintAsString();
            if (locationStr == null || locationStr.isEmpty()) {
                return Optional.of("us-east-1");
            }

            // The raw string is checked first because locationConstraint() converts it to the
            // enum. There, a value the SDK does not know becomes UNKNOWN_TO_SDK_VERSION rather
            // than failing.
            BucketLocationConstraint bucketLocationConstraint = response.locationConstraint();
            if (BucketLocationConstraint.UNKNOWN_TO_SDK_VERSION.equals(bucketLocationConstraint)) {
                logger.warn("BucketLocationConstraint is unknown to SDK version, locationConstraintStr = " + locationStr);
                return Optional.empty();
            }

            // The constraint "EU" is reported as EU_WEST_1's string form, so callers always get a
            // region name. Any other constant is returned as its own string; for example, a bucket
            // in ap-south-1 gives "ap-south-1".
            return Optional.of(BucketLocationConstraint.EU.equals(bucketLocationConstraint) ? BucketLocationConstraint.EU_WEST_1.toString() : bucketLocationConstraint.toString());

        } catch (S3Exception exception) {
            // Only HTTP 403 gets a specific status here. Every other S3 error keeps NOT_OK_UNKNOWN
            // and does not go through AwsUtils.parseException.
            if (exception.statusCode() == 403)
                cloudApiStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            message = exception.getMessage();
            logger.warn("Exception - getBucketLocation S3Exception awsAccountId '{}' region '{}' bucket '{}' errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), bucket, message, cloudApiStatus);

            // The S3Exception is kept as the cause, so callers can still reach the raw error
            // details.
            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_LOCATION, message, exception);

        } catch (AwsServiceException exception) {
            // S3Exception extends AwsServiceException and is caught above, so this branch sees
            // only other service exceptions. If the error details show a mismatch between the
            // credentials and the resource, the status is FORBIDDEN_NOT_AUTHORIZED. Otherwise it
            // is parsed from the error details.
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails()))
                cloudApiStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            else
                cloudApiStatus = AwsUtils.parseException(exception.awsErrorDetails());

            message = exception.getMessage();
            logger.warn("Exception - getBucketLocation AwsServiceException awsAccountId '{}' region '{}' bucket '{}' errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), bucket, message, cloudApiStatus);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_LOCATION, message, exception);

        } catch (Exception exception) {
            // Catches anything else thrown in the try block, including failures from the metrics
            // reporter, and wraps it with NOT_OK_UNKNOWN. A CloudApiException thrown by a sibling
            // catch block is not caught again here.
            message = exception.getMessage();
            logger.warn("Exception - getBucketLocation awsAccountId '{}' region '{}' bucket '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), bucket, exception);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_LOCATION, message, exception);
        }

    }


    /**
     * Returns the bucket's default server-side encryption configuration, or an empty Optional when
     * the bucket has none.
     */
    public Optional<ServerSideEncryptionConfiguration> getBucketEncryption(String bucket) {
        GetBucketEncryptionRequest s3Request = GetBucketEncryptionRequest.builder().bucket(bucket).build();
        CloudApiStatus cloudApiStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        String message = "";
        logger.debug("getBucketEncryption '{}'", bucket);
        try {
            long t1 = System.currentTimeMillis();
            GetBucketEncryptionResponse response = s3Client.getBucketEncryption(s3Request);
            long execTime = System.currentTimeMillis() - t1;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_GET_BUCKET_ENCRYPTION_TIME_MS, execTime);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_GET_BUCKET_ENCRYPTION);
            logger.debug("getBucketEncryption time {} ms response {}", execTime, response);

            return Optional.of(response.serverSideEncryptionConfiguration());

        } catch (S3Exception exception) {

            // S3 reports a bucket without default encryption as an error with this code, so it
            // becomes an empty result instead of a failure. The comparison is exact, including
            // case.
            if (exception.awsErrorDetails().errorCode().equals("ServerSideEncryptionConfigurationNotFoundError"))
                return Optional.empty();

            message = exception.getMessage();
            logger.warn("Exception - getBucketEncryption S3Exception awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, message);

            // Apart from the not-configured code, S3 errors here are not classified and always
            // carry NOT_OK_UNKNOWN. This differs from getBucketLocation, which maps 403.
            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_ENCRYPTION, message, exception);

        } catch (AwsServiceException exception) {
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails()))
                cloudApiStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            else
                cloudApiStatus = AwsUtils.parseException(exception.awsErrorDetails());

            message = exception.getMessage();
            logger.warn("Exception - getBucketEncryption AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, message, cloudApiStatus);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_ENCRYPTION, message, exception);

        } catch (Exception exception) {
            message = exception.getMessage();
            logger.warn("Exception - getBucketEncryption awsAccountId '{}' region '{}' request {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, exception);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_ENCRYPTION, message, exception);
        }
    }


    /**
     * Returns the bucket policy document as a string, or an empty Optional when no policy is
     * attached.
     */
    public Optional<String> getBucketPolicy(String bucket) {
        GetBucketPolicyRequest s3Request = GetBucketPolicyRequest.builder().bucket(bucket).build();
        CloudApiStatus cloudApiStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        String message = "";
        logger.debug("getBucketPolicy '{}'", bucket);
        try {
            long t1 = System.currentTimeMillis();
            GetBucketPolicyResponse response = s3Client.getBucketPolicy(s3Request);
            long execTime = System.currentTimeMillis() - t1;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_GET_BUCKET_POLICY_TIME_MS, execTime);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_GET_BUCKET_POLICY);
            logger.debug("getBucketPolicy time {} ms response {}", execTime, response);

            // The policy arrives as a single JSON string and is passed through unparsed.
            return Optional.of(response.policy());

        } catch (S3Exception exception) {

            // NoSuchBucketPolicy marks a bucket with no policy, an expected state, so it becomes
            // an empty result rather than an exception.
            if (exception.awsErrorDetails().errorCode().equals("NoSuchBucketPolicy"))
                return Optional.empty();

            message = exception.getMessage();
            logger.warn("Exception - getBucketPolicy S3Exception awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, message);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_POLICY, message, exception);

        } catch (AwsServiceException exception) {
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails()))
                cloudApiStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            else
                cloudApiStatus = AwsUtils.parseException(exception.awsErrorDetails());

            message = exception.getMessage();
            logger.warn("Exception - getBucketPolicy AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, message, cloudApiStatus);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_POLICY, message, exception);

        } catch (Exception exception) {
            message = exception.getMessage();
            logger.warn("Exception - getBucketPolicy awsAccountId '{}' region '{}' request {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, exception);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_POLICY, message, exception);
        }
    }


    /**
     * Returns the bucket-level public access block settings, or an empty Optional when none are
     * set.
     */
    public Optional<PublicAccessBlockConfiguration> getBucketPublicAccessBlock(String bucket) {
        GetPublicAccessBlockRequest s3Request = GetPublicAccessBlockRequest.builder().bucket(bucket).build();
        CloudApiStatus cloudApiStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        String message = "";
        logger.debug("getBucketPublicAccessBlock '{}'", bucket);
        try {
            long t1 = System.currentTimeMillis();
            GetPublicAccessBlockResponse response = s3Client.getPublicAccessBlock(s3Request);
            long execTime = System.currentTimeMillis() - t1;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK_TIME_MS, execTime);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK);
            logger.debug("getBucketPublicAccessBlock time {} ms response {}", execTime, response);

            return Optional.of(response.publicAccessBlockConfiguration());

        } catch (S3Exception exception) {

            // A bucket with no public access block configuration is reported with this error code
            // and becomes an empty result.
            if (exception.awsErrorDetails().errorCode().equals("NoSuchPublicAccessBlockConfiguration"))
                return Optional.empty();

            message = exception.getMessage();
            logger.warn("Exception - getBucketPublicAccessBlock S3Exception awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, message);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK, message, exception);

        } catch (AwsServiceException exception) {
            // Same classification as the other methods: a credential and resource mismatch takes
            // priority over the parsed status.
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails()))
                cloudApiStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            else
                cloudApiStatus = AwsUtils.parseException(exception.awsErrorDetails());

            message = exception.getMessage();
            logger.warn("Exception - getBucketPublicAccessBlock AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, message, cloudApiStatus);

            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK, message, exception);

        } catch (Exception exception) {
            message = exception.getMessage();
            logger.warn("Exception - getBucketPublicAccessBlock awsAccountId '{}' region '{}' request {}",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), s3Request, exception);

            // As in the other generic handlers, the status stays at its initial NOT_OK_UNKNOWN.
            throw new CloudApiException(cloudApiStatus, CloudApiAction.S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK, message, exception);
        }
    }

}
