/*
 * Runs CloudTrail LookupEvents queries on a single lookup attribute and collects every page of
 * results. Each public per-attribute method builds a LookupAttribute and calls
 * lookupEvents(attribute, startTime), which builds the request and loops over pages through the
 * private lookupEvents(request) until no next token is returned or the event cap is reached. The
 * private method makes the SDK call with retries: a null response or a rate-exceeded CloudTrail
 * error is tried again up to CloudApiUtils.getMaxRetries() total tries, while other failures stop
 * at once and end in a CloudApiException. Call times, call counts, page counts and totals go to
 * the metrics reporter.
 */
package com.calleno.cloudapiservice.aws.internal.service.cloudtrail;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.MetricNames;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.cloudtrail.CloudTrailClient;
import software.amazon.awssdk.services.cloudtrail.model.CloudTrailException;
import software.amazon.awssdk.services.cloudtrail.model.Event;
import software.amazon.awssdk.services.cloudtrail.model.InvalidEventCategoryException;
import software.amazon.awssdk.services.cloudtrail.model.InvalidLookupAttributesException;
import software.amazon.awssdk.services.cloudtrail.model.InvalidMaxResultsException;
import software.amazon.awssdk.services.cloudtrail.model.InvalidNextTokenException;
import software.amazon.awssdk.services.cloudtrail.model.InvalidTimeRangeException;
import software.amazon.awssdk.services.cloudtrail.model.LookupAttribute;
import software.amazon.awssdk.services.cloudtrail.model.LookupAttributeKey;
import software.amazon.awssdk.services.cloudtrail.model.LookupEventsRequest;
import software.amazon.awssdk.services.cloudtrail.model.LookupEventsResponse;
import software.amazon.awssdk.services.cloudtrail.model.OperationNotPermittedException;

public class CloudTrailService {

    private static final Logger logger = LoggerFactory.getLogger(CloudTrailService.class);

    private final AwsServiceProvider awsServiceProvider;
    private final CloudTrailClient cloudTrailClient;

    public CloudTrailService(AwsServiceProvider awsServiceProvider) {
        this.awsServiceProvider = awsServiceProvider;
        this.cloudTrailClient = awsServiceProvider.getCloudTrailClient();
    }

    /**
     * Returns the first non-null response or throws; it never returns null. getMaxRetries() caps
     * total tries, not extra tries, so a cap of 3 with three throttled replies makes three calls
     * and then throws BAD_REQUEST_RATE_EXCEEDED.
     */
    private LookupEventsResponse lookupEvents(LookupEventsRequest request) {
        int tryCount = 0;
        boolean doRetry;
        String errorMessage;
        // Only the two AWS exception branches change status, and it persists across tries, so a
        // throttled try followed by null responses still throws BAD_REQUEST_RATE_EXCEEDED; with no
        // AWS error it stays NOT_OK_UNKNOWN.
        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        do {
            try {
                tryCount++;
                long start = System.currentTimeMillis();
                LookupEventsResponse response = this.cloudTrailClient.lookupEvents(request);
                long diff = System.currentTimeMillis() - start;
                // Time and count are recorded only for calls that return, null included; calls
                // that throw add nothing to these metrics.
                CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.CLOUD_TRAIL_LOOKUP_EVENTS_TIME_MS, diff);
                CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.CLOUD_TRAIL_LOOKUP_EVENTS);
                logger.debug("lookupEvents time {} ms tryCount {}", diff, tryCount);

                if (response != null) {
                    return response;
                }

                errorMessage = "lookupEvents unknown failure";
                logger.warn("Error - lookupEvents tryCount {} awsAccountId '{}' region '{}' request {} response null", tryCount, this.awsServiceProvider.getAuthCredentials().getAwsAccountId(), this.awsServiceProvider.getRegion(), request);
                // A null response is retried right away, without the sleep used for throttling.
                doRetry = true;
            } catch (InvalidLookupAttributesException | InvalidTimeRangeException | InvalidMaxResultsException | InvalidNextTokenException | InvalidEventCategoryException | software.amazon.awssdk.services.cloudtrail.model.UnsupportedOperationException | OperationNotPermittedException e) {
                // can not recover from following exceptions
                errorMessage = e.getMessage();
                logger.warn("Exception - lookupEvents Invalid, Unsupported or NotPermitted tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, this.awsServiceProvider.getAuthCredentials().getAwsAccountId(), this.awsServiceProvider.getRegion(), request, errorMessage);
                // These come from the request itself (bad attributes, time range, token, or a
                // disallowed operation), so sending it again would fail the same way.
                doRetry = false;
            } catch (CloudTrailException e) {
                status = AwsUtils.parseException(e.awsErrorDetails());
                // Only throttling is worth another try, and only after the shared retry delay;
                // every other CloudTrail error ends the loop with its parsed status.
                if (status == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                errorMessage = e.getMessage();
                logger.warn("Exception - lookupEvents CloudTrailException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}", tryCount, this.awsServiceProvider.getAuthCredentials().getAwsAccountId(), this.awsServiceProvider.getRegion(), request, errorMessage, status);
            } catch (AwsServiceException e) {
                // Reached only by service errors that are not CloudTrailException; a credential
                // and resource mismatch is reported as FORBIDDEN_NOT_AUTHORIZED instead of the
                // parsed status.
                if (AwsUtils.isResourceMismatch(this.awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
                    status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
                } else {
                    status = AwsUtils.parseException(e.awsErrorDetails());
                }
                doRetry = false;
                errorMessage = e.getMessage();
                logger.warn("Exception - lookupEvents AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}' status {}", tryCount, this.awsServiceProvider.getAuthCredentials().getAwsAccountId(), this.awsServiceProvider.getRegion(), request, errorMessage, status);

            } catch (Exception e) {
                errorMessage = e.getMessage();
                // The exception is the extra last argument, so SLF4J logs its stack trace rather
                // than filling a placeholder.
                logger.warn("Exception - lookupEvents tryCount {} awsAccountId '{}' region '{}' request {}", tryCount, this.awsServiceProvider.getAuthCredentials().getAwsAccountId(), this.awsServiceProvider.getRegion(), request, e);
                doRetry = false;
            }
        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Reached once tries run out or after a non-retryable error, carrying the last error
        // message and status.
        throw new CloudApiException(status, CloudApiAction.CLOUD_TRAIL_LOOKUP_EVENTS, errorMessage);
    }

    /**
     * startTime is epoch milliseconds; 0 means no start bound. Returns all events across pages,
     * stopping early once the cap is reached.
     */
    public List<Event> lookupEvents(LookupAttribute lookupAttribute, long startTime) {
        logger.debug("lookupEvents {} startTime {}", lookupAttribute, startTime);
        LookupEventsRequest.Builder requestBuilder = LookupEventsRequest.builder()
                .lookupAttributes(lookupAttribute);
        if (startTime != 0L) {
            requestBuilder.startTime(Instant.ofEpochMilli(startTime));
        }
        LookupEventsRequest request = requestBuilder.build();
        List<Event> events = new ArrayList<>();
        int iterationCount = 0;
        String nextToken;
        do {
            // Cleared at the start of each page so the loop ends unless this page supplies a new
            // token.
            nextToken = null;
            LookupEventsResponse response = lookupEvents(request);
            if (response != null) {
                // A page with no events ends the loop even if the response carried a token.
                if (response.hasEvents()) {
                    events.addAll(response.events());
                    logger.debug("lookupEvents {} startTime {} events size {} total {}", lookupAttribute, startTime, response.events().size(), events.size());
                    // The cap is checked after a whole page is added, so the total can pass it:
                    // with a cap of 100 and pages of 60, the loop stops after the second page
                    // holding 120 events.
                    if (events.size() < CloudApiUtils.getMaxCloudTrailEvents()) {
                        nextToken = response.nextToken();
                        if (nextToken != null) {
                            // The same builder is reused, so every later request keeps the
                            // attribute and start time and changes only the token.
                            request = requestBuilder.nextToken(nextToken).build();
                        }
                    }
                }
            }
            // Counts pages fetched, including the last page or an empty one.
            iterationCount++;
        } while (nextToken != null);
        CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.CLOUD_TRAIL_LOOKUP_EVENTS_SIZE_TOTAL, events.size());
        CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.CLOUD_TRAIL_LOOKUP_EVENTS_ITERATION_COUNT, iterationCount);
        logger.debug("lookupEvents {} startTime {} events total {} iterationCount {}", lookupAttribute, startTime, events.size(), iterationCount);
        if (logger.isTraceEnabled()) {
            logger.trace("events {}", events);
        }
        return events;
    }

    /**
     * Passes 0 so event id lookups are not limited by time.
     */
    public List<Event> lookupEventsByEventId(String eventId) {
        LookupAttribute lookupAttribute = LookupAttribute.builder()
                .attributeKey(LookupAttributeKey.EVENT_ID)
                .attributeValue(eventId)
                .build();
        return lookupEvents(lookupAttribute, 0L);
    }

    public List<Event> lookupEventsByEventName(String eventName, long startTime) {
        LookupAttribute lookupAttribute = LookupAttribute.builder()
                .attributeKey(LookupAttributeKey.EVENT_NAME)
                .attributeValue(eventName)
                .build();
        return lookupEvents(lookupAttribute, startTime);
    }

    /**
     * READ_ONLY takes a string value, so the flag is sent as "true" or "false".
     */
    public List<Event> lookupEventsByReadOnly(boolean readOnly, long startTime) {
        LookupAttribute lookupAttribute = LookupAttribute.builder()
                .attributeKey(LookupAttributeKey.READ_ONLY)
                .attributeValue(Boolean.toString(readOnly))
                .build();
        return lookupEvents(lookupAttribute, startTime);
    }

    public List<Event> lookupEventsByResourceType(String resourceType, long startTime) {
        LookupAttribute lookupAttribute = LookupAttribute.builder()
                .attributeKey(LookupAttributeKey.RESOURCE_TYPE)
                .attributeValue(resourceType)
                .build();
        return lookupEvents(lookupAttribute, startTime);
    }

    public List<Event> lookupEventsByResourceName(String resourceName, long startTime) {
        LookupAttribute lookupAttribute = LookupAttribute.builder()
                .attributeKey(LookupAttributeKey.RESOURCE_NAME)
                .attributeValue(resourceName)
                .build();
        return lookupEvents(lookupAttribute, startTime);
    }

    /**
     * Same pattern as the other attributes, filtering on the service that emitted the event.
     */
    public List<Event> lookupEventsByEventSource(String eventSource, long startTime) {
        LookupAttribute lookupAttribute = LookupAttribute.builder()
                .attributeKey(LookupAttributeKey.EVENT_SOURCE)
                .attributeValue(eventSource)
                .build();
        return lookupEvents(lookupAttribute, startTime);
    }
}
