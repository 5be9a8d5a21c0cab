/*
 * String constants that name metrics for a MetricsReporter, grouped as counters for message
 * handling, counters for each call, and latency and size metrics. Only SQS, S3, CloudTrail and
 * blob calls have names here; the EC2, KMS, RDS and SNS actions in CloudApiAction have none. Each
 * value is its constant's name in lowercase, and a new entry should follow the same pattern.
 */
package com.calleno.cloudapiservice;

public class MetricNames {
    // handle
    public static final String SQS_HANDLE_INVALID_NOTIFICATION = "sqs_handle_invalid_notification";
    /**
     * Counts SQS messages by handling outcome, separate from the counts for SQS calls further
     * down.
     */
    public static final String SQS_HANDLE_ASSET_NOT_MATCH = "sqs_handle_asset_not_match";
    public static final String SQS_HANDLE_MESSAGE = "sqs_handle_message";

    // action
    public static final String SQS_GET_QUEUE_URL = "sqs_get_queue_url";
    public static final String SQS_GET_QUEUE_ATTRIBUTES = "sqs_get_queue_attributes";
    public static final String SQS_RECEIVE = "sqs_receive";
    /**
     * This constant has no matching CloudApiAction; it is a second counter alongside SQS_RECEIVE
     * for the same receive call.
     */
    public static final String SQS_RECEIVE_EMPTY = "sqs_receive_empty";
    public static final String SQS_DELETE = "sqs_delete";

    public static final String S3_GET_OBJECT = "s3_get_object";
    public static final String S3_PUT_OBJECT = "s3_put_object";
    public static final String S3_LIST_BUCKETS = "s3_list_buckets";
    public static final String S3_GET_BUCKET_LOCATION = "s3_get_bucket_location";
    public static final String S3_GET_BUCKET_ENCRYPTION = "s3_get_bucket_encryption";
    public static final String S3_GET_BUCKET_POLICY = "s3_get_bucket_policy";
    public static final String S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK = "s3_get_bucket_public_access_block";

    /**
     * The metric is spelled "cloud_trail" while the action string is "cloudtrail:LookupEvents".
     * Metric names therefore cannot be derived from operation strings by simple rewriting.
     */
    public static final String CLOUD_TRAIL_LOOKUP_EVENTS = "cloud_trail_lookup_events";
    public static final String BLOB_UPLOAD_FROM_FILE = "blob_upload_from_file";
    public static final String BLOB_UPLOAD = "blob_upload";

    // latency & size
    public static final String SQS_GET_QUEUE_URL_TIME_MS = "sqs_get_queue_url_time_ms";
    public static final String SQS_GET_QUEUE_ATTRIBUTES_TIME_MS = "sqs_get_queue_attributes_time_ms";
    public static final String SQS_RECEIVE_TIME_MS = "sqs_receive_time_ms";
    /**
     * This is a size, not a time, even though it sits among the latency names. Only entries ending
     * in _TIME_MS are in milliseconds.
     */
    public static final String SQS_RECEIVE_SIZE = "sqs_receive_size";
    public static final String SQS_DELETE_TIME_MS = "sqs_delete_time_ms";

    public static final String S3_GET_OBJECT_TIME_MS = "s3_get_object_time_ms";
    public static final String S3_PUT_OBJECT_TIME_MS = "s3_put_object_time_ms";
    public static final String S3_LIST_BUCKETS_TIME_MS = "s3_list_buckets_time_ms";
    public static final String S3_GET_BUCKET_LOCATION_TIME_MS = "s3_get_bucket_location_time_ms";
    public static final String S3_GET_BUCKET_ENCRYPTION_TIME_MS = "s3_get_bucket_encryption_time_ms";
    public static final String S3_GET_BUCKET_POLICY_TIME_MS = "s3_get_bucket_policy_time_ms";
    public static final String S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK_TIME_MS = "s3_get_bucket_public_access_block_time_ms";

    public static final String CLOUD_TRAIL_LOOKUP_EVENTS_TIME_MS = "cloud_trail_lookup_events_time_ms";
    /**
     * These CloudTrail names describe how much a lookup returned and how many iterations it took,
     * not how long it ran.
     */
    public static final String CLOUD_TRAIL_LOOKUP_EVENTS_SIZE_TOTAL = "cloud_trail_lookup_events_size_total";
    public static final String CLOUD_TRAIL_LOOKUP_EVENTS_ITERATION_COUNT = "cloud_trail_lookup_events_iteration_count";
    public static final String BLOB_UPLOAD_FROM_FILE_TIME_MS = "blob_upload_from_file_time_ms";
    public static final String BLOB_UPLOAD_TIME_MS = "blob_upload_time_ms";
}
