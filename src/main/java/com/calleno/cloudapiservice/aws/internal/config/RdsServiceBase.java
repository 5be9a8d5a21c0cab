/*
 * Turns a failed RDS call into a HandlerResult that holds a retry flag, a CloudApiStatus and the
 * error message, by overriding exceptionHandler from AwsServiceBase. Known parameter-group,
 * option-group and cluster errors map to fixed statuses. Other RDS errors are classified from
 * their AWS error details, and anything else becomes NOT_OK_UNKNOWN. Every path logs one warning
 * with the account, region and request. Only a rate-exceeded RDS error asks for a retry, and it
 * sleeps before returning.
 */
package com.calleno.cloudapiservice.aws.internal.config;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.AwsRequest;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.rds.model.DbClusterNotFoundException;
import software.amazon.awssdk.services.rds.model.DbParameterGroupAlreadyExistsException;
import software.amazon.awssdk.services.rds.model.DbParameterGroupNotFoundException;
import software.amazon.awssdk.services.rds.model.DbParameterGroupQuotaExceededException;
import software.amazon.awssdk.services.rds.model.OptionGroupAlreadyExistsException;
import software.amazon.awssdk.services.rds.model.OptionGroupNotFoundException;
import software.amazon.awssdk.services.rds.model.OptionGroupQuotaExceededException;
import software.amazon.awssdk.services.rds.model.RdsException;

public class RdsServiceBase extends AwsServiceBase {

    protected static final Logger logger = LoggerFactory.getLogger(RdsService.class);

    public RdsServiceBase(AwsServiceProvider awsServiceProvider) {
        super(awsServiceProvider);
    }

    /**
     * The checks run from narrowest to broadest. In the AWS SDK the named exceptions extend
     * RdsException, which extends AwsServiceException, so moving a broader check higher would send
     * those errors down the generic path and lose their specific status.
     */
    @Override
    protected HandlerResult exceptionHandler(Exception exception, int tryCount, AwsRequest request, CloudApiAction cloudApiAction) {

        // An existing parameter or option group is a caller error, so it is final and is reported
        // as BAD_REQUEST_ALREADY_EXISTS.
        if (exception instanceof DbParameterGroupAlreadyExistsException || exception instanceof OptionGroupAlreadyExistsException) {
            logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} errorMessage: '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(),
                    request, exception.getMessage());

            return HandlerResult.get(false, CloudApiStatus.BAD_REQUEST_ALREADY_EXISTS, exception.getMessage());

        }

        // A group quota limit will not clear on a retry, so the result is final.
        if (exception instanceof DbParameterGroupQuotaExceededException || exception instanceof OptionGroupQuotaExceededException) {
            logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} errorMessage: '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(),
                    request, exception.getMessage());

            return HandlerResult.get(false, CloudApiStatus.BAD_REQUEST_QUOTA_EXCEEDED, exception.getMessage());
        }

        // A missing group or a missing DB cluster is reported as NOT_FOUND, with no retry.
        if (exception instanceof DbParameterGroupNotFoundException || exception instanceof OptionGroupNotFoundException || exception instanceof DbClusterNotFoundException) {
            logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} errorMessage: '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(),
                    request, exception.getMessage());
            return HandlerResult.get(false, CloudApiStatus.NOT_FOUND, exception.getMessage());
        }

        // AwsUtils.parseException classifies the remaining RDS errors from their error details.
        // doRetry stays false for every status except rate exceeded.
        if (exception instanceof RdsException) {
            boolean doRetry = false;
            CloudApiStatus cloudApiStatus = AwsUtils.parseException(RdsException.class.cast(exception).awsErrorDetails());
            // The sleep happens before the result goes back, so the next attempt is already
            // delayed. Without it, a throttled request would be sent again at once.
            if (cloudApiStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                doRetry = true;
                CloudApiUtils.sleepBetweenRetries();
            }

            String errorMessage = exception.getMessage();

            // A recognised status logs only the message. NOT_OK_UNKNOWN passes the whole exception
            // object to the logger, so its type and details are kept.
            if (cloudApiStatus != CloudApiStatus.NOT_OK_UNKNOWN)
                logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} errorMessage: '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                        awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, errorMessage);
            else
                logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} error: '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                        awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exception);

            return HandlerResult.get(doRetry, cloudApiStatus, errorMessage);
        }

        if (exception instanceof AwsServiceException) {
            logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} errorMessage: '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(),
                    request, exception.getMessage());

            return HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, exception.getMessage());
        }

        // This is reached by any exception outside AwsServiceException, such as SDK client-side
        // failures or runtime errors. It is logged with the exception object and never retried.
        logger.warn("{}: in action - {}, tryCount: {} awsAccountId: {} region: {} request: {} error '{}'", exception.getClass().getName(), cloudApiAction.getOperation(), tryCount,
                awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(),
                request, exception);
        return HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, exception.getMessage());
    }

}
