/*
 * Lists SQS queue URLs through the client supplied by the provider, paging by nextToken through a
 * private ListQueues call. That call retries and turns failures into CloudApiException tagged
 * SQS_LIST_QUEUES. It derives a status for every SQS service error and retries only throttling.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import software.amazon.awssdk.services.sqs.model.SqsException;

/**
 * AWS type: SQS
 *
 */
public class SqsService {
	private static final Logger logger = LoggerFactory.getLogger(SqsService.class);

	private final AwsServiceProvider awsServiceProvider;
	/**
	 * Taken once at construction; the provider also supplies the credentials and region used in
	 * log lines and in the mismatch check.
	 */
	private final SqsClient sqsClient;

	public SqsService(AwsServiceProvider awsServiceProvider) {
		this.awsServiceProvider = awsServiceProvider;
		this.sqsClient = awsServiceProvider.getSqsClient();
	}

	/**
	 * An SqsException, including the service's own error subclasses, gets a status from its error
	 * details; throttling is retried after a pause, up to getMaxRetries() calls. A null response is
	 * retried with no pause. Anything else throws CloudApiException on the first try.
	 */
	private ListQueuesResponse listQueues(ListQueuesRequest request) {
		// With getMaxRetries() at 3 and three throttling errors in a row, the loop makes three
		// calls and pauses after each, then throws with BAD_REQUEST_RATE_EXCEEDED.
		int tryCount = 0;
		CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
		boolean doRetry;
		String errorMessage;
		do {
			try {
				tryCount++;
				ListQueuesResponse resp = sqsClient.listQueues(request);
				if (resp != null) {
					return resp;
				}
				doRetry = true;
				errorMessage = "listQueues unknown failure";
				logger.warn("Error - listQueues tryCount {} awsAccountId '{}' region '{}' request {} response null", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
			} catch (SqsException e) {
				// Every SQS service error lands here, so it gets the mapping of the
				// AwsServiceException branch; only throttling is retried.
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				// Any other status, including FORBIDDEN_NOT_AUTHORIZED from a mismatch, ends the
				// loop on this try and is thrown as is.
				doRetry = status == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED;
				errorMessage = e.getMessage();
				logger.warn("Exception - listQueues SqsException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
				if (doRetry) {
					CloudApiUtils.sleepBetweenRetries();
				}
			} catch (AwsServiceException e) {
				// Reached only by AwsServiceException types that are not SqsException; they get
				// the same status mapping but are never retried.
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listQueues AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (Exception e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listQueues tryCount {} awsAccountId '{}' region '{}' request {}", tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
			}
		} while (doRetry && tryCount < CloudApiUtils.getMaxRetries());
		// status is still NOT_OK_UNKNOWN when the last try returned null or hit a non-service
		// exception.
		throw new CloudApiException(status, CloudApiAction.SQS_LIST_QUEUES, errorMessage);
	}

	/**
	 * Gathers queue URLs from every page. A page whose hasQueueUrls() is false ends paging without
	 * reading its token, and a failure on any page throws and drops the URLs already gathered.
	 */
	public List<String> listQueues() {
		List<String> list = new ArrayList<>();
		ListQueuesRequest request = ListQueuesRequest.builder().build();
		String nextToken;
		do {
			ListQueuesResponse resp = this.listQueues(request);
			if (resp != null && resp.hasQueueUrls()) {
				list.addAll(resp.queueUrls());
				nextToken = resp.nextToken();
				if (nextToken != null) {
					request = ListQueuesRequest.builder().nextToken(nextToken).build();
				}
			} else {
				nextToken = null;
			}
		} while (nextToken != null);
		return list;
	}
}
