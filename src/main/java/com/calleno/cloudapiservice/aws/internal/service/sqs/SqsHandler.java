/*
 * Turns S3 event notifications waiting in an SQS queue into downloaded local files. pollMessages
 * builds an SqsReceiver for the queue ARN, drains one batch from it, and passes each message to
 * handleMessage. handleMessage parses the body as an S3Notification, downloads the object through
 * the provider's S3Handler when the key passes the bucket and prefix check, and then deletes the
 * message. Messages whose key fails that check are kept in the queue; every other path that
 * returns normally deletes the message.
 */
package com.calleno.cloudapiservice.aws.internal.service.sqs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.MetricNames;
import com.calleno.cloudapiservice.MetricsReporter;
import com.calleno.cloudapiservice.aws.AwsUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.service.s3.S3Handler;
import com.calleno.cloudapiservice.aws.internal.service.s3.S3Key;
import com.calleno.cloudapiservice.aws.internal.service.s3.S3Notification;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sqs.model.Message;

public class SqsHandler {

    private static final Logger logger = LoggerFactory.getLogger(SqsHandler.class);
    private final AwsServiceProvider awsServiceProvider;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public SqsHandler(AwsServiceProvider awsServiceProvider) {
        this.awsServiceProvider = awsServiceProvider;
    }

    /**
     * Builds a new receiver on each call, and its constructor resolves the queue URL, so this
     * costs a network round trip and throws CloudApiException when the lookup fails. The owner
     * account comes from the ARN rather than from the provider's credentials.
     */
    private SqsReceiver getSqsReceiver(String sqsQueueArn) {
        String sqsQueueName = AwsUtils.getArnResourceName(sqsQueueArn);
        String awsAccountId = AwsUtils.getArnAccount(sqsQueueArn);
        return new SqsReceiver(awsServiceProvider, sqsQueueName, awsAccountId);
    }

    /**
     * Messages that yield no download give null and are left out, so the list can be shorter than
     * the batch. A CloudApiException from a receive or delete call propagates and discards the
     * paths already collected.
     */
    public List<Path> pollMessages(String sqsQueueArn, String bucketName, String keyPrefix) {
        logger.debug("pollMessages sqsQueueArn '{}'", sqsQueueArn);

        SqsReceiver sqsReceiver = getSqsReceiver(sqsQueueArn);
        Collection<Message> messages = sqsReceiver.pollMessages();
        logger.info("pollMessages sqsQueueArn '{}' messages size {}", sqsQueueArn, messages.size());

        List<Path> pathList = new ArrayList<>();
        for (Message message : messages) {
            Path path = handleMessage(sqsQueueArn, bucketName, keyPrefix, message, sqsReceiver);
            if (path != null) {
                pathList.add(path);
            }
        }
        return pathList;
    }

    /**
     * Returns the downloaded path, or null when nothing was downloaded. The delete comes after the
     * download, so an exception from the download leaves the message in the queue to be received
     * again.
     */
    private Path handleMessage(String sqsQueueArn, String expectedBucketName, String expectedKeyPrefix, Message message, SqsReceiver sqsReceiver) {

        // Counted before parsing, so this counter also includes messages that later prove invalid.
        incrementCounterWithLabels(MetricNames.SQS_HANDLE_MESSAGE);
        logger.debug("handleMessage sqsQueueArn '{}' message.body '{}'", sqsQueueArn, message.body());

        S3Notification s3Notification;
        try {
            s3Notification = gson.fromJson(message.body(), S3Notification.class);
        } catch (JsonParseException e) {
            // A body that is not JSON never parses, so it is deleted like an invalid notification
            // and the rest of the batch is still handled.
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_HANDLE_INVALID_NOTIFICATION);
            logger.error("Error - handleMessage sqsQueueArn '{}' message body is not an S3Notification", sqsQueueArn, e);
            sqsReceiver.deleteMessage(message.receiptHandle());
            return null;
        }
        if (!s3Notification.validate()) {
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_HANDLE_INVALID_NOTIFICATION);
            logger.error("Error - handleMessage sqsQueueArn '{}' invalid S3Notification {}", sqsQueueArn, s3Notification.toString(false));
            sqsReceiver.deleteMessage(message.receiptHandle());
            return null;
        }
        logger.debug("handleMessage sqsQueueArn '{}' s3Notification {}", sqsQueueArn, s3Notification);

        Path path = null;
        boolean deleteMessage = true;
        // Notifications that are not records, and keys that are not required, skip the download
        // with deleteMessage still true, so they are removed and yield null.
        if (s3Notification.isRecord()) {
            String bucketName = s3Notification.getBucketName();
            S3Key s3Key = s3Notification.getS3Key();
            logger.debug("handleMessage sqsQueueArn '{}' bucketName '{}' s3Key {}", sqsQueueArn, bucketName, s3Key);
            if (s3Key.isRequired()) {
                if (s3Key.verify(bucketName, expectedBucketName, expectedKeyPrefix)) {
                    S3Handler s3Handler = awsServiceProvider.getS3Handler();
                    path = s3Handler.download(bucketName, s3Key);
                    incrementCounterWithLabels(MetricNames.S3_GET_OBJECT);
                } else {
                    CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.SQS_HANDLE_ASSET_NOT_MATCH);
                    logger.warn("handleMessage bucket or prefix not match");
                    // Not deleted, so the message becomes visible again after its visibility
                    // timeout and is offered to later polls.
                    deleteMessage = false;
                }
            }
        }
        if (deleteMessage) {
            sqsReceiver.deleteMessage(message.receiptHandle());
        }
        return path;
    }

    /**
     * Labels come from the provider's credentials and region, not the queue ARN, so messages from
     * a queue in another account are counted under the caller's account.
     */
    private void incrementCounterWithLabels(String metricName) {
        CloudApiUtils.getMetricsReporter().incrementCounter(
                metricName,
                MetricsReporter.Pair.of("awsAccountId", awsServiceProvider.getAuthCredentials().getAwsAccountId()),
                MetricsReporter.Pair.of("region", awsServiceProvider.getRegion())
        );
    }
}
