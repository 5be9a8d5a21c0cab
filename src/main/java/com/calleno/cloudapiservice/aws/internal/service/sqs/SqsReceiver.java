/*
 * Wraps one SQS queue for a single polling pass. The constructor turns a queue name and owner
 * account into a queue URL. pollMessages reads the approximate queue length, then receives batches
 * until that many distinct messages are held or a receive comes back empty, and deleteMessage
 * removes a handled message by its receipt handle. Every remote call times itself into a
 * histogram, counts its successes, and turns failures into CloudApiException after logging. The
 * four try blocks share one pattern: status starts as NOT_OK_UNKNOWN and changes only for an
 * AwsServiceException that is not an SqsException.
 */
package com.calleno.cloudapiservice.aws.internal.service.sqs;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.MetricNames;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import software.amazon.awssdk.services.sqs.model.InvalidAttributeNameException;
import software.amazon.awssdk.services.sqs.model.InvalidIdFormatException;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.OverLimitException;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException;
import software.amazon.awssdk.services.sqs.model.ReceiptHandleIsInvalidException;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SqsException;

public class SqsReceiver {

    private static final Logger logger = LoggerFactory.getLogger(SqsReceiver.class);
    private final AwsServiceProvider awsServiceProvider;
    private final SqsClient sqsClient;
    /**
     * Set once in the constructor. getQueueUrl either returns the response value or throws, so
     * null arises only if the response itself carries no URL; the other methods check for that
     * case and return empty results without calling SQS.
     */
    private final String sqsQueueUrl;

    /**
     * Construction makes a GetQueueUrl call and throws CloudApiException if it fails.
     */
    public SqsReceiver(AwsServiceProvider awsServiceProvider, String sqsQueueName, String awsAccountId) {
        this.awsServiceProvider = awsServiceProvider;
        this.sqsClient = awsServiceProvider.getSqsClient();
        this.sqsQueueUrl = getQueueUrl(sqsQueueName, awsAccountId);
    }

    /**
     * Resolves the URL with queueOwnerAWSAccountId set, so a queue owned by another account can be
     * found. The catch clauses run from most to least specific, since QueueDoesNotExistException
     * is an SqsException, which is an AwsServiceException, and Java rejects a subtype caught after
     * its supertype. The SQS-specific branches leave status as NOT_OK_UNKNOWN, so a missing queue
     * is reported with that status.
     */
    private String getQueueUrl(String sqsQueueName, String awsAccountId) {
        logger.debug("getQueueUrl sqsQueueName '{}' awsAccountId '{}'", sqsQueueName, awsAccountId);

        GetQueueUrlRequest request = GetQueueUrlRequest.builder()
                .queueName(sqsQueueName)
                .queueOwnerAWSAccountId(awsAccountId)
                .build();

        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        try {
            // Timing is recorded only for successful calls; a failed call adds nothing to the
            // histogram.
            long start = System.currentTimeMillis();
            GetQueueUrlResponse response = sqsClient.getQueueUrl(request);
            long diff = System.currentTimeMillis() - start;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.SQS_GET_QUEUE_URL_TIME_MS, diff);
            String sqsQueueUrl = response.queueUrl();
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_GET_QUEUE_URL);
            logger.debug("getQueueUrl time {} ms sqsQueueName '{}' awsAccountId '{}' sqsQueueUrl '{}'", diff, sqsQueueName, awsAccountId, sqsQueueUrl);
            return sqsQueueUrl;
        } catch (QueueDoesNotExistException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueUrl QueueDoesNotExist awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (SqsException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueUrl SqsException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException exception) {
            // When AwsUtils judges the error details to conflict with the provider's credentials,
            // the status is FORBIDDEN_NOT_AUTHORIZED; otherwise AwsUtils maps the details to a
            // status.
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(exception.awsErrorDetails());
            }
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueUrl AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueUrl awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, exception);
        }
        // Reached only after a catch block, and each of them assigns errorMessage, which satisfies
        // definite assignment.
        throw new CloudApiException(status, CloudApiAction.SQS_GET_QUEUE_URL, errorMessage);
    }

    /**
     * Returns the queue's ApproximateNumberOfMessages, or 0 when the URL is null or the attribute
     * is absent. SQS counts only messages available for receipt here, so messages in flight are
     * excluded, and the value is approximate, so pollMessages uses it as a target rather than an
     * exact count.
     */
    private int getQueueLen() {
        if (sqsQueueUrl == null) {
            logger.error("Error - getQueueLen sqsQueueUrl is null");
            return 0;
        }

        GetQueueAttributesRequest request = GetQueueAttributesRequest.builder()
                .queueUrl(sqsQueueUrl)
                .attributeNames(QueueAttributeName.ALL)
                .build();

        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        try {
            long start = System.currentTimeMillis();
            GetQueueAttributesResponse response = sqsClient.getQueueAttributes(request);
            long diff = System.currentTimeMillis() - start;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.SQS_GET_QUEUE_ATTRIBUTES_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_GET_QUEUE_ATTRIBUTES);
            logger.info("getQueueLen time {} ms sqsQueueUrl '{}' response {}", diff, sqsQueueUrl, response);

            Map<QueueAttributeName, String> attributes = response.attributes();
            String value = attributes.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES);
            if (value != null) {
                // A non-numeric value throws NumberFormatException, which the generic catch turns
                // into CloudApiException with NOT_OK_UNKNOWN.
                return Integer.parseInt(value);
            }
            return 0;
        } catch (InvalidAttributeNameException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueAttributes InvalidAttributeName awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (SqsException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueAttributes SqsException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException exception) {
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(exception.awsErrorDetails());
            }
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueAttributes AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - getQueueAttributes awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, exception);
        }
        throw new CloudApiException(status, CloudApiAction.SQS_GET_QUEUE_ATTRIBUTES, errorMessage);
    }

    /**
     * Receives one batch; returns null when the URL is null or the response has no message list.
     */
    private List<Message> receive() {
        if (sqsQueueUrl == null) {
            logger.error("Error - receive sqsQueueUrl is null");
            return null;
        }

        ReceiveMessageRequest request = ReceiveMessageRequest.builder()
                .queueUrl(sqsQueueUrl)
                .attributeNames(QueueAttributeName.ALL)
                .maxNumberOfMessages(10)
                .waitTimeSeconds(1)
                .build();

        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        try {
            long start = System.currentTimeMillis();
            ReceiveMessageResponse response = sqsClient.receiveMessage(request);
            long diff = System.currentTimeMillis() - start;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.SQS_RECEIVE_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_RECEIVE);
            // hasMessages reports whether the response carried a message list. An empty response
            // is counted, logged at error level and returned as null, which pollMessages treats
            // the same as an empty list.
            if (!response.hasMessages()) {
                CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_RECEIVE_EMPTY);
                logger.error("Error - receive time {} ms sqsQueueUrl '{}' empty response {}", diff, sqsQueueUrl, response.toString());
                return null;
            }
            List<Message> messages = response.messages();
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.SQS_RECEIVE_SIZE, messages.size());
            return messages;
        } catch (OverLimitException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - receiveMessage OverLimit awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (SqsException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - receiveMessage SqsException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException exception) {
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(exception.awsErrorDetails());
            }
            errorMessage = exception.getMessage();
            logger.warn("Exception - receiveMessage AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - receiveMessage awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, exception);
        }
        throw new CloudApiException(status, CloudApiAction.SQS_RECEIVE_MESSAGE, errorMessage);
    }

    /**
     * Returns a view over a HashMap's values, so the order is unspecified and callers should not
     * assume arrival order. Example: with queueLen 25 and full batches, the receives bring the
     * count to 10, 20 and then 30, and the loop stops after three calls. The check runs before
     * each receive, so the total can pass queueLen by up to nine. If fewer messages are actually
     * available, an empty receive ends the loop early.
     */
    public Collection<Message> pollMessages() {
        Map<String, Message> allMessages = new HashMap<>();
        if (sqsQueueUrl == null) {
            logger.error("Error - pollMessages sqsQueueUrl is null");
            return allMessages.values();
        }

        // The length is read once, so messages that arrive during the loop do not raise the
        // target.
        int queueLen = getQueueLen();
        logger.info("pollMessages sqsQueueUrl '{}' queueLen {}", sqsQueueUrl, queueLen);
        // A zero count skips receiving entirely, even if messages arrive just after the attribute
        // read.
        if (queueLen == 0) {
            return allMessages.values();
        }

        int numLoops = 0;
        while (allMessages.size() < queueLen) {
            List<Message> messages = receive();
            numLoops++;
            // Stops on the first null or empty batch, meaning no message became visible within the
            // one-second wait.
            if (messages == null || messages.size() == 0) {
                break;
            }
            logger.debug("pollMessages sqsQueueUrl '{}' messages size {} numLoops {}", sqsQueueUrl, messages.size(), numLoops);
            // A message can be delivered again within the same poll, for example after its
            // visibility timeout expires. Keying by messageId keeps one copy, the latest, since
            // only its receipt handle still deletes the message.
            messages.forEach(message -> allMessages.put(message.messageId(), message));
            logger.debug("pollMessages sqsQueueUrl '{}' allMessages size {}", sqsQueueUrl, allMessages.size());
        }
        logger.info("pollMessages sqsQueueUrl '{}' allMessages size {} numLoops {}", sqsQueueUrl, allMessages.size(), numLoops);
        return allMessages.values();
    }

    /**
     * Deletes one received message by its receipt handle. A null URL makes this a no-op apart from
     * the log line, while any SQS failure throws CloudApiException, which propagates out of
     * SqsHandler.handleMessage.
     */
    public void deleteMessage(String receiptHandle) {
        if (sqsQueueUrl == null) {
            logger.error("Error - deleteMessage sqsQueueUrl is null");
            return;
        }

        DeleteMessageRequest request = DeleteMessageRequest.builder()
                .queueUrl(sqsQueueUrl)
                .receiptHandle(receiptHandle)
                .build();

        CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
        String errorMessage;
        try {
            long start = System.currentTimeMillis();
            DeleteMessageResponse response = sqsClient.deleteMessage(request);
            long diff = System.currentTimeMillis() - start;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.SQS_DELETE_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_DELETE);
            logger.debug("deleteMessage time {} ms sqsQueueUrl '{}' response {}", diff, sqsQueueUrl, response);
            return;
        } catch (InvalidIdFormatException | ReceiptHandleIsInvalidException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - deleteMessage InvalidIdFormat or ReceiptHandleIsInvalid awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (SqsException exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - deleteMessage SqsException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (AwsServiceException exception) {
            if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), exception.awsErrorDetails())) {
                status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
            } else {
                status = AwsUtils.parseException(exception.awsErrorDetails());
            }
            errorMessage = exception.getMessage();
            logger.warn("Exception - deleteMessage AwsServiceException awsAccountId '{}' region '{}' request {} errorMessage '{}'", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } catch (Exception exception) {
            errorMessage = exception.getMessage();
            logger.warn("Exception - deleteMessage awsAccountId '{}' region '{}' request {}", awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, exception);
        }
        throw new CloudApiException(status, CloudApiAction.SQS_DELETE_MESSAGE, errorMessage);
    }
}
