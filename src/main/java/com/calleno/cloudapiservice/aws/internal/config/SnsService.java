/*
 * Wraps three read-only SNS calls behind a retry-and-map layer: listing topics, reading one
 * topic's attributes and listing one topic's subscriptions. The two list calls also get a paging
 * loop. Each public method builds a request and hands it to its private overload of the same name,
 * which returns a non-null response or throws CloudApiException carrying a CloudApiStatus and a
 * CloudApiAction. The private overloads share one shape: call the SnsClient, retry with a pause on
 * a generic SnsException, stop at once on the SNS-specific errors, and map other AWS service
 * errors to a status. Both list methods follow nextToken page by page until a page comes back
 * without a token or without items.
 */
package com.calleno.cloudapiservice.aws.internal.config;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.AuthorizationErrorException;
import software.amazon.awssdk.services.sns.model.GetTopicAttributesRequest;
import software.amazon.awssdk.services.sns.model.GetTopicAttributesResponse;
import software.amazon.awssdk.services.sns.model.InternalErrorException;
import software.amazon.awssdk.services.sns.model.InvalidParameterException;
import software.amazon.awssdk.services.sns.model.InvalidSecurityException;
import software.amazon.awssdk.services.sns.model.ListSubscriptionsByTopicRequest;
import software.amazon.awssdk.services.sns.model.ListSubscriptionsByTopicResponse;
import software.amazon.awssdk.services.sns.model.ListTopicsRequest;
import software.amazon.awssdk.services.sns.model.ListTopicsResponse;
import software.amazon.awssdk.services.sns.model.NotFoundException;
import software.amazon.awssdk.services.sns.model.SnsException;
import software.amazon.awssdk.services.sns.model.Subscription;
import software.amazon.awssdk.services.sns.model.Topic;

/**
 * AWS type: SNS
 *
 */
public class SnsService {
	private static final Logger logger = LoggerFactory.getLogger(SnsService.class);

	/**
	 * Kept for the account id and region written to every log line, and for the credentials passed
	 * to AwsUtils.isResourceMismatch.
	 */
	private final AwsServiceProvider awsServiceProvider;
	/**
	 * Fetched once in the constructor, so every call made through this instance goes through the
	 * same client.
	 */
	private final SnsClient snsClient;

	public SnsService(AwsServiceProvider awsServiceProvider) {
		this.awsServiceProvider = awsServiceProvider;
		this.snsClient = awsServiceProvider.getSnsClient();
	}

	private ListTopicsResponse listTopics(ListTopicsRequest request) {
		// Returns only a non-null response, and every other outcome ends in CloudApiException. The
		// loop runs at least once, so with getMaxRetries() at 0 or 1 there is a single call. With
		// 3, a run of SnsExceptions gives calls 1, 2 and 3, and after the third the test 3 < 3
		// fails and the exception is thrown.
		int tryCount = 0;
		// Stays NOT_OK_UNKNOWN in every branch except the AwsServiceException one, so null
		// responses, SNS-specific errors and exhausted SnsException retries all surface with this
		// status.
		CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
		boolean doRetry;
		String errorMessage;
		do {
			try {
				tryCount++;
				ListTopicsResponse resp = snsClient.listTopics(request);
				if (resp != null) {
					return resp;
				}
				// A null response is retried straight away, with no pause, and counts toward the
				// retry limit.
				doRetry = true;
				errorMessage = "listTopics unknown failure";
				logger.warn("Error - listTopics tryCount {} awsAccountId '{}' region '{}' request {} response null", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
			} catch (InvalidParameterException | InternalErrorException e) {
				// The SNS-specific catches sit before SnsException, and SnsException before
				// AwsServiceException, because Java rejects a subclass catch placed after its
				// superclass's catch. These errors are not retried.
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listTopics InvalidParameter | InternalError tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (AuthorizationErrorException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listTopics AuthorizationError tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (SnsException e) {
				// Any other SnsException is retried after CloudApiUtils.sleepBetweenRetries(), and
				// the pause runs even when this was the last allowed try.
				doRetry = true;
				errorMessage = e.getMessage();
				logger.warn("Exception - listTopics SnsException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
				CloudApiUtils.sleepBetweenRetries();
			} catch (AwsServiceException e) {
				// A resource mismatch against the provider's credentials is reported as
				// FORBIDDEN_NOT_AUTHORIZED; otherwise AwsUtils.parseException picks the status
				// from the error details.
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listTopics AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (Exception e) {
				// Not retried. The throwable is passed as the last logger argument beyond the
				// placeholders, so SLF4J logs its stack trace.
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listTopics tryCount {} awsAccountId '{}' region '{}' request {}", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
			}
		} while (doRetry && tryCount < CloudApiUtils.getMaxRetries());
		// errorMessage comes from the last attempt, so after retries it describes only the final
		// failure.
		throw new CloudApiException(status, CloudApiAction.SNS_LIST_TOPICS, errorMessage);
	}

	public List<Topic> listTopics() {
		// Collects every topic across pages, in the order received. Example: a first page with 100
		// topics and token T leads to a second request carrying only T; if that page returns 20
		// topics and no token, the result holds 120 topics.
		List<Topic> list = new ArrayList<>();
		ListTopicsRequest request = ListTopicsRequest.builder().build();
		String nextToken;
		do {
			ListTopicsResponse resp = this.listTopics(request);
			// A page whose hasTopics() is false ends paging without reading its token. A
			// CloudApiException from any page propagates, and topics already gathered are dropped.
			if (resp != null && resp.hasTopics()) {
				list.addAll(resp.topics());
				nextToken = resp.nextToken();
				if (nextToken != null) {
					// SDK requests are immutable, so the request is rebuilt from a fresh builder;
					// ListTopics takes nothing but the token.
					request = ListTopicsRequest.builder().nextToken(nextToken).build();
				}
			} else {
				nextToken = null;
			}
		} while (nextToken != null);
		return list;
	}

	private GetTopicAttributesResponse getTopicAttributes(GetTopicAttributesRequest request) {
		// Same retry loop as the ListTopics wrapper, with InvalidSecurityException added to the
		// non-retried group and a separate non-retried NotFoundException branch. Both leave the
		// status at NOT_OK_UNKNOWN.
		int tryCount = 0;
		CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
		boolean doRetry;
		String errorMessage;
		do {
			try {
				tryCount++;
				GetTopicAttributesResponse resp = snsClient.getTopicAttributes(request);
				if (resp != null) {
					return resp;
				}
				doRetry = true;
				errorMessage = "getTopicAttributes unknown failure";
				logger.warn("Error - getTopicAttributes tryCount {} awsAccountId '{}' region '{}' request {} response null", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
			} catch (InvalidParameterException | InternalErrorException | InvalidSecurityException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - getTopicAttributes InvalidParameter | InternalError | InvalidSecurity tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (NotFoundException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - getTopicAttributes NotFound tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (AuthorizationErrorException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - getTopicAttributes AuthorizationError tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (SnsException e) {
				doRetry = true;
				errorMessage = e.getMessage();
				logger.warn("Exception - getTopicAttributes SnsException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
				CloudApiUtils.sleepBetweenRetries();
			} catch (AwsServiceException e) {
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - getTopicAttributes AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (Exception e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - getTopicAttributes tryCount {} awsAccountId '{}' region '{}' request {}", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
			}
		} while (doRetry && tryCount < CloudApiUtils.getMaxRetries());
		throw new CloudApiException(status, CloudApiAction.SNS_GET_TOPIC_ATTRIBUTES, errorMessage);
	}

	public Map<String, String> getTopicAttributes(String topicArn) {
		// Returns the response's attribute map, or null when hasAttributes() is false. A missing
		// topic or any failed call throws CloudApiException instead of returning null.
		GetTopicAttributesRequest request = GetTopicAttributesRequest.builder().topicArn(topicArn).build();
		GetTopicAttributesResponse resp = this.getTopicAttributes(request);
		if (resp != null && resp.hasAttributes()) {
			return resp.attributes();
		}
		return null;
	}

	private ListSubscriptionsByTopicResponse listSubscriptionsByTopic(ListSubscriptionsByTopicRequest request) {
		// Same retry loop again, with a non-retried NotFoundException branch for a topic that does
		// not exist.
		int tryCount = 0;
		CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
		boolean doRetry;
		String errorMessage;
		do {
			try {
				tryCount++;
				ListSubscriptionsByTopicResponse resp = snsClient.listSubscriptionsByTopic(request);
				if (resp != null) {
					return resp;
				}
				doRetry = true;
				errorMessage = "listSubscriptionsByTopic unknown failure";
				logger.warn("Error - listSubscriptionsByTopic tryCount {} awsAccountId '{}' region '{}' request {} response null", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
			} catch (InvalidParameterException | InternalErrorException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listSubscriptionsByTopic InvalidParameter | InternalError tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (NotFoundException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listSubscriptionsByTopic NotFound tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (AuthorizationErrorException e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listSubscriptionsByTopic AuthorizationError tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (SnsException e) {
				doRetry = true;
				errorMessage = e.getMessage();
				logger.warn("Exception - listSubscriptionsByTopic SnsException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
				CloudApiUtils.sleepBetweenRetries();
			} catch (AwsServiceException e) {
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listSubscriptionsByTopic AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (Exception e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listSubscriptionsByTopic tryCount {} awsAccountId '{}' region '{}' request {}", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
			}
		} while (doRetry && tryCount < CloudApiUtils.getMaxRetries());
		throw new CloudApiException(status, CloudApiAction.SNS_LIST_SUBSCRIPTIONS_BY_TOPIC, errorMessage);
	}

	/**
	 * @param topicArn String
	 * @return List<Subscription>
	 */
	public List<Subscription> listSubscriptionsByTopic(String topicArn) {
		// Pages through one topic's subscriptions the same way listTopics() pages through topics.
		// An unknown topic reaches the caller as CloudApiException, not as an empty list.
		List<Subscription> list = new ArrayList<>();
		ListSubscriptionsByTopicRequest request = ListSubscriptionsByTopicRequest.builder().topicArn(topicArn).build();
		String nextToken;
		do {
			ListSubscriptionsByTopicResponse resp = this.listSubscriptionsByTopic(request);
			if (resp != null && resp.hasSubscriptions()) {
				list.addAll(resp.subscriptions());
				nextToken = resp.nextToken();
				if (nextToken != null) {
					// Each follow-up request repeats topicArn along with the token, because the
					// fresh builder starts empty and the call needs the topic on every page.
					request = ListSubscriptionsByTopicRequest.builder()
							.topicArn(topicArn)
							.nextToken(nextToken)
							.build();
				}
			} else {
				nextToken = null;
			}
		} while (nextToken != null);
		return list;
	}
}
