/*
 * Drives AwsApiService through its public calls against the shared AWS stub from SharedAwsStub,
 * then checks the results on disk, in SQS queue counts and in parsed CloudTrail records. The S3
 * test uploads with each upload overload and reads the objects back through s3Download. Downloads
 * go under the static download work directory, so each test that downloads sets that directory
 * first. The polling test reads queue messages and downloads only matching log objects. CloudTrail
 * lookups go by id, name, read-only flag, resource type, resource name and source, and are
 * narrowed by a start time in epoch milliseconds.
 */
package com.calleno.cloudapiservice.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calleno.stubs.SharedAwsStub;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.model.cloudtrail.CloudTrailEvent;
import com.calleno.cloudapiservice.aws.model.cloudtrail.LookupEvent;
import com.calleno.cloudapiservice.aws.model.cloudtrail.ResetDBParameterGroup;
import com.calleno.cloudapiservice.aws.model.cloudtrail.ResourceType;
import com.calleno.cloudapiservice.aws.model.cloudtrail.StartExportTask;
import com.calleno.cloudapiservice.aws.model.s3.Bucket;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

/** AwsApiService as a caller uses it, against the AWS stand-in. */
class AwsApiServiceTest {
    /**
     * Only the part after the last slash is used: the file-name prefix that the downloaded log
     * files keep, with a log kind and a time suffix appended.
     */
    private static final String LOGS = "logs/AWSLogs/111111111111/redshift/us-east-1/2024/01/01/111111111111_redshift_us-east-1_cluster1_";

    /**
     * Builds a new service on each call, so the tests share nothing through it, only the buckets,
     * queues and events held by the stub.
     */
    private static AwsApiService service() {
        return new AwsApiService(SharedAwsStub.keys(), SharedAwsStub.REGION);
    }

    @Test
    void uploadsThenDownloadsTheSameBytes(@TempDir Path dir) throws Exception {
        CloudApiUtils.setDownloadWorkDir(dir.resolve("work").toString());
        Path file = Files.writeString(dir.resolve("report.csv"), "id,name\n1,orders\n");
        AwsApiService service = service();

        service.s3Upload("uploads", "reports/report.csv", file.toFile());
        // Same bytes under another key, with a canned ACL that gives the bucket owner full
        // control.
        service.s3Upload("uploads", "reports/shared.csv", file.toFile(), ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL);
        byte[] streamed = "streamed bytes".getBytes(StandardCharsets.UTF_8);
        // The stream overload needs the byte count up front: 14 for this text.
        service.s3Upload("uploads", "streams/data.bin", new ByteArrayInputStream(streamed), streamed.length);

        // The key's directories are dropped: reports/report.csv downloaded into folder in lands at
        // work/in/report.csv.
        assertEquals(dir.resolve("work/in/report.csv"), service.s3Download("uploads", "reports/report.csv", "in"));
        assertEquals("id,name\n1,orders\n", Files.readString(dir.resolve("work/in/report.csv")));
        assertEquals("id,name\n1,orders\n", Files.readString(service.s3Download("uploads", "reports/shared.csv", "in")));
        assertArrayEquals(streamed, Files.readAllBytes(service.s3Download("uploads", "streams/data.bin", "out")));

        // A missing key surfaces as a CloudApiException whose status is NOT_FOUND.
        assertEquals(CloudApiStatus.NOT_FOUND, assertThrows(CloudApiException.class, () -> service.s3Download("uploads", "nope.txt", "in")).getStatus());
    }

    @Test
    void listsBucketsOfTheAccountAndTheirLocation() {
        List<Bucket> buckets = service().listBuckets();
        assertEquals(Set.of("audit-logs", "uploads"), buckets.stream().map(Bucket::getName).collect(Collectors.toSet()));
        // The creation date's string form must match the stub's exact value.
        assertEquals("2024-01-01T00:00:00Z", buckets.stream().filter(b -> b.getName().equals("audit-logs")).findFirst().get().getCreationDate().toString());
        // Locations are looked up per bucket and come back as Optional region names.
        assertEquals(Optional.of("eu-west-1"), service().getBucketLocation("uploads"));
        assertEquals(Optional.of("us-east-1"), service().getBucketLocation("audit-logs"));
    }

    @Test
    void pollDownloadsMatchingAuditLogsAndDeletesHandledMessages(@TempDir Path dir) throws Exception {
        CloudApiUtils.setDownloadWorkDir(dir.toString());
        // Arguments are the queue ARN, the bucket whose messages are handled and the download
        // folder; the return lists every file written.
        List<Path> paths = service().pollSqsMessages("arn:aws:sqs:us-east-1:111111111111:audit-events", "audit-logs", "logs");

        // Two layouts: the log files land under account/region/folder/cluster and keep their key's
        // file name, while the other object lands under folder/<name>/.
        assertEquals(Set.of(dir.resolve("111111111111/us-east-1/logs/cluster1/" + LOGS.substring(LOGS.lastIndexOf('/') + 1) + "connectionlog_2024-01-01T00:00.gz"),
                        dir.resolve("111111111111/us-east-1/logs/cluster1/" + LOGS.substring(LOGS.lastIndexOf('/') + 1) + "useractivitylog_2024-01-01T00:00.gz"),
                        dir.resolve("logs/mssql-db/mssql-db_audit_1.sqlaudit")),
                Set.copyOf(paths));
        assertEquals("sql server audit 1\n", Files.readString(dir.resolve("logs/mssql-db/mssql-db_audit_1.sqlaudit")));
        // The userlog file of the same cluster is not downloaded, so the poll keeps only some log
        // kinds.
        assertTrue(Files.notExists(dir.resolve("111111111111/us-east-1/logs/cluster1/111111111111_redshift_us-east-1_cluster1_userlog_2024-01-01T00:00.gz")));

        try (SqsClient sqs = SqsClient.create()) {
            String url = sqs.getQueueUrl(b -> b.queueName("audit-events")).queueUrl();
            // All attributes are fetched so the visible and in-flight counts can be read from one
            // reply.
            Map<QueueAttributeName, String> attributes = sqs.getQueueAttributes(b -> b.queueUrl(url)
                    .attributeNames(QueueAttributeName.ALL)).attributes();
            // Only the other bucket's message is left, received and not yet visible again.
            assertEquals("0", attributes.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES));
            assertEquals("1", attributes.get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE));
        }
        // An empty queue gives an empty list rather than an error.
        assertEquals(List.of(), service().pollSqsMessages("arn:aws:sqs:us-east-1:111111111111:empty-queue", "audit-logs", "logs"));
        // A queue that does not exist fails with CloudApiException.
        assertThrows(CloudApiException.class, () -> service().pollSqsMessages("arn:aws:sqs:us-east-1:111111111111:missing", "audit-logs", "logs"));
    }

    @Test
    void cloudTrailLookupsReadTheirRecords() {
        AwsApiService service = service();
        LookupEvent export = service.lookupEventsByEventId("ev-export").get(0);
        // The event's JSON record is parsed into the class passed in, which gives typed request
        // parameters and a typed user identity.
        StartExportTask task = export.getCloudTrailEvent(StartExportTask.class);
        assertEquals("export-1", task.getRequestParameters().exportTaskIdentifier);
        assertEquals("audit-logs", task.getRequestParameters().s3BucketName);
        assertEquals("dba", task.getUserIdentity().getUserName());
        // The boolean flag is compared through its string form; the export was made without MFA.
        assertEquals("false", task.getUserIdentity().getSessionContext().getAttributes().isMfaAuthenticated() ? "true" : "false");
        assertEquals("StartExportTask", export.getEventName());
        assertEquals("pg-default-snap-1", export.getResources().get(0).resourceName());

        // Name lookup with a start time in epoch milliseconds, then parsed as the reset event's
        // class.
        ResetDBParameterGroup reset = service.lookupEventsByEventName("ResetDBParameterGroup", 1704067200000L).get(0)
                .getCloudTrailEvent(ResetDBParameterGroup.class);
        assertEquals("custom-pg13", reset.getRequestParameters().dBParameterGroupName);
        assertTrue(reset.getRequestParameters().resetAllParameters);
        assertEquals("custom-pg13", reset.getResponseElements().dBParameterGroupName);

        // A start time of 0 puts no time bound on the lookup, and the parse without a class gives
        // the generic CloudTrailEvent.
        CloudTrailEvent describe = service.lookupEventsByReadOnly(true, 0).get(0).getCloudTrailEvent();
        assertEquals("DescribeDBInstances", describe.getEventName());
        // Parsing into a class that does not fit the event gives null request parameters instead
        // of an exception.
        assertNull(service.lookupEventsByEventId("ev-describe").get(0).getCloudTrailEvent(StartExportTask.class).getRequestParameters());

        assertEquals(List.of("ev-reset"), ids(service.lookupEventsByResourceType(ResourceType.DB_PARAMETER_GROUP.getName(), 0)));
        assertEquals(List.of("ev-describe"), ids(service.lookupEventsByResourceName("pg-default", 0)));
        // Compared as a set, since the order of the three matches is not asserted.
        assertEquals(Set.of("ev-export", "ev-reset", "ev-describe"), Set.copyOf(ids(service.lookupEventsByEventSource("rds.amazonaws.com", 0))));
        // The same source with a later start time keeps only ev-describe.
        assertEquals(List.of("ev-describe"), ids(service.lookupEventsByEventSource("rds.amazonaws.com", 1704068500000L)));
    }

    /**
     * Maps the lookups to their event ids in returned order, for list comparisons.
     */
    private static List<String> ids(List<LookupEvent> events) {
        return events.stream().map(LookupEvent::getEventId).collect(Collectors.toList());
    }
}
