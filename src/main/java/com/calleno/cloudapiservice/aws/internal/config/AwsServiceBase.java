/*
 * Gives AWS service wrappers a shared retry loop in three doRetry overloads: each adds one to the
 * shared tryCount, runs a handler lambda and, on any exception, asks the subclass's
 * exceptionHandler whether to try again. The handler reports success or failure by writing
 * handlerParams.handlerResult, usually through handleResponse, and the loop condition reads that
 * same object. So handlerResult must be non-null before the first call. The paging overload also
 * reads handlerParams.marker, which the handler sets to ask for the next page. Attempts stop when
 * doRetry is false or tryCount reaches CloudApiUtils.getMaxRetries().
 */
package com.calleno.cloudapiservice.aws.internal.config;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.AwsRequest;
import software.amazon.awssdk.awscore.AwsResponse;

public abstract class AwsServiceBase {

  protected static final  Logger logger = LoggerFactory.getLogger(AwsServiceBase.class);
  protected final AwsServiceProvider awsServiceProvider;

  public AwsServiceBase(AwsServiceProvider awsServiceProvider) {
    this.awsServiceProvider = awsServiceProvider;
  }

  /**
   * Subclasses turn one attempt's exception into a HandlerResult. doRetry false makes the loop
   * throw CloudApiException with that status and message, while doRetry true lets it go round
   * again if attempts remain. The loops never wait, so any pause before a retry has to happen
   * inside this method.
   */
  protected abstract HandlerResult exceptionHandler(Exception e, int tryCount, AwsRequest request, CloudApiAction apiAction);

  /**
   * Outcome of the latest attempt, shared by the handler, handleResponse and the retry loops. The
   * fields are package-visible so each of them can overwrite the outcome in place.
   */
  protected static class HandlerResult {
    boolean doRetry;
    CloudApiStatus status;
    String errorMessage;

    public static HandlerResult get(boolean doRetry, CloudApiStatus status, String errorMessage) {
      return new HandlerResult(doRetry, status, errorMessage);
    }

    private HandlerResult(boolean doRetry, CloudApiStatus status, String errorMessage) {
      this.doRetry = doRetry;
      this.status = status;
      this.errorMessage = errorMessage;
    }
  }
  /**
   * Mutable state kept across all attempts of one call. The constructor leaves marker null, so the
   * paging overload starts on the first page.
   */
  protected static class HandlerParams {
    /**
     * Boxed, so it must be non-null when passed in, or the first increment fails. A start value
     * above zero shortens the budget: starting at 0 with getMaxRetries() of 3 allows attempts 1, 2
     * and 3.
     */
    Integer tryCount;
    AwsRequest request;
    HandlerResult handlerResult;
    CloudApiAction apiAction;
    String marker;

    public HandlerParams(Integer tryCount,
                         AwsRequest request,
                         HandlerResult handlerResult,
                         CloudApiAction apiAction) {
      this.tryCount = tryCount;
      this.handlerResult = handlerResult;
      this.apiAction = apiAction;
      this.request = request;
    }
  }

  protected <Request extends AwsRequest>void doRetry(BiConsumer<Request, HandlerParams> handlerFunction,
                                                     Request request,
                                                     HandlerParams handlerParams) {
    do {
      try {
        // The count is raised before the call so that exceptionHandler and the log see the 1-based
        // number of the current attempt.
        handlerParams.tryCount += 1;
        logger.debug("execution attempt: {} request: {}", handlerParams.tryCount, request.getClass().getName());
        handlerFunction.accept(request, handlerParams);

      } catch (Exception e) {
        // Replacing handlerResult here is what lets the loop condition below act on the verdict
        // for this failure.
        handlerParams.handlerResult = exceptionHandler(e, handlerParams.tryCount, request, handlerParams.apiAction);
        if (!handlerParams.handlerResult.doRetry) {
          throw new CloudApiException(handlerParams.handlerResult.status, handlerParams.apiAction, handlerParams.handlerResult.errorMessage);
        }
      }
    } while (handlerParams.handlerResult.doRetry && handlerParams.tryCount < CloudApiUtils.getMaxRetries());
  }

  /**
   * The same loop, but it keeps the handler's value from the latest attempt that did not throw.
   */
  protected <Request extends AwsRequest,Result> Result doRetry(BiFunction<Request, HandlerParams,Result> handlerFunction,
                                                            Request request,
                                                            HandlerParams handlerParams) {

    // This stays null if every attempt threw and asked for a retry until the limit was reached.
    Result result = null;
    do {
      try {
        handlerParams.tryCount += 1;
        logger.debug("execution attempt: {} request: {}", handlerParams.tryCount, request.getClass().getName());
        result = handlerFunction.apply(request, handlerParams);
      } catch (Exception e) {
        handlerParams.handlerResult = exceptionHandler(e, handlerParams.tryCount, request, handlerParams.apiAction);
        if (!handlerParams.handlerResult.doRetry) {
          throw new CloudApiException(handlerParams.handlerResult.status, handlerParams.apiAction, handlerParams.handlerResult.errorMessage);
        }
      }
    } while (handlerParams.handlerResult.doRetry && handlerParams.tryCount < CloudApiUtils.getMaxRetries());

    return result;
  }

  // Pages through results while the handler sets handlerParams.marker, merging Collection results.
  protected <Request extends AwsRequest,Result> Result doRetry(BiFunction<Request, HandlerParams,Result> handlerFunction,
                                                            Function<String,Request> requestBuilder,
                                                            HandlerParams handlerParams) {

    Result result = null;
    Request request = null;
    do {
      try {
        handlerParams.tryCount += 1;
        // Each attempt restarts paging from the first page with a null marker, dropping the
        // pages an earlier attempt collected.
        result = null;
        // The first page is built with a null marker, so requestBuilder must accept null.
        request = requestBuilder.apply(null);
        logger.debug("execution attempt: {} request: {}", handlerParams.tryCount, request.getClass().getName());
        String marker;
        do {
          Result localRes = handlerFunction.apply(request, handlerParams);
          // Only Collection results are merged, so for a handler returning anything else this
          // overload returns null. The first page's collection becomes the accumulator and must be
          // mutable: pages of 2 and then 3 items leave 5 items in it.
          if (localRes != null && localRes instanceof Collection) {
            if (result == null) {
              result = localRes;
            } else {
              ((Collection)result).addAll((Collection)localRes);
            }
          }
          // The handler must set marker back to null on the last page; otherwise the old marker is
          // read again and the inner loop keeps requesting the same page.
          marker = handlerParams.marker;
          if (marker != null) {
            request = requestBuilder.apply(marker);
          }
        } while (marker != null);

      } catch (Exception e) {
        handlerParams.handlerResult = exceptionHandler(e, handlerParams.tryCount, request, handlerParams.apiAction);
        if (!handlerParams.handlerResult.doRetry) {
          throw new CloudApiException(handlerParams.handlerResult.status, handlerParams.apiAction, handlerParams.handlerResult.errorMessage);
        }
      }
    } while (handlerParams.handlerResult.doRetry && handlerParams.tryCount < CloudApiUtils.getMaxRetries());

    return result;
  }

  /**
   * Success needs a non-null response with a 2xx HTTP status (isSuccessful) and the caller's extra
   * condition. Anything else asks for a retry with a generic message. On success only doRetry is
   * cleared, so status and errorMessage keep their earlier values.
   */
  protected void handleResponse(HandlerParams handlerParams, AwsResponse response, boolean privateCondition) {

    if (response != null && response.sdkHttpResponse().isSuccessful() && privateCondition) {
      handlerParams.handlerResult.doRetry = false;
    } else {
      handlerParams.handlerResult.doRetry = true;
      handlerParams.handlerResult.errorMessage = handlerParams.apiAction.getOperation() + " unknown failure";
      logger.warn("Error - {}, tryCount {} awsAccountId '{}' region '{}' request {} response null",
          handlerParams.apiAction.getOperation(), handlerParams.tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), handlerParams.request);
    }
  }
}
