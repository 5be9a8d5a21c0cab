/*
 * Lists the cloud API calls this service can make and pairs each with its operation string, which
 * getOperation returns. Most strings take the form "service:Action", for example
 * "ec2:DescribeRouteTables". CloudApiException stores one of these constants to record which call
 * failed.
 */
package com.calleno.cloudapiservice;

public enum CloudApiAction {

    EC2_DESCRIBE_ROUTE_TABLES("ec2:DescribeRouteTables"),
    EC2_DESCRIBE_SECURITY_GROUPS("ec2:DescribeSecurityGroups"),
    KMS_LIST_ALIASES("kms:ListAliases"),

    RDS_DESCRIBE_DB_CLUSTERS("rds:DescribeDBClusters"),
    /**
     * The strings are kept exactly as written, and their casing differs between entries ("Db"
     * here, "DB" in DescribeDBClusters). Any code that compares these strings has to match each
     * spelling exactly.
     */
    RDS_DESCRIBE_DB_CLUSTER_PARAMETER_GROUPS("rds:DescribeDbClusterParameterGroups"),
    RDS_CREATE_DB_CLUSTER_PARAMETER_GROUP("rds:CreateDbClusterParameterGroup"),
    RDS_COPY_DB_CLUSTER_PARAMETER_GROUP("rds:CopyDbClusterParameterGroup"),
    /**
     * A third segment after the action name splits one service action into named variants. Here
     * ModifyDbCluster is used only for changing a parameter group.
     */
    RDS_MODIFY_DB_CLUSTER_CHANGE_PARAMETER_GROUP("rds:ModifyDbCluster:ChangeParameterGroup"),
    RDS_DESCRIBE_DB_CLUSTER_PARAMETERS("rds:DescribeDBClusterParameters"),
    RDS_MODIFY_DB_CLUSTER_PARAMETERS("rds:ModifyDBClusterParameters"),
    RDS_DESCRIBE_DB_CLUSTER_SNAPSHOTS("rds:DescribeDBClusterSnapshots"),
    RDS_DESCRIBE_DB_CLUSTER_SNAPSHOT_ATTRIBUTES("rds:DescribeDBClusterSnapshotAttributes"),

    RDS_DESCRIBE_DB_INSTANCES("rds:DescribeDBInstances"),
    RDS_DESCRIBE_DB_PARAMETER_GROUPS("rds:DescribeDbParameterGroups"),
    RDS_CREATE_DB_PARAMETER_GROUP("rds:CreateDbParameterGroup"),
    RDS_COPY_DB_PARAMETER_GROUP("rds:CopyDbParameterGroup"),
    /**
     * Like the cluster variant above, ModifyDBInstance has two entries. They differ only in the
     * third segment, ChangeParameterGroup or ChangeOptionGroup.
     */
    RDS_MODIFY_DB_INSTANCE_CHANGE_PARAMETER_GROUP("rds:ModifyDBInstance:ChangeParameterGroup"),
    RDS_MODIFY_DB_INSTANCE_CHANGE_OPTION_GROUP("rds:ModifyDBInstance:ChangeOptionGroup"),
    RDS_DESCRIBE_DB_PARAMETERS("rds:DescribeDBParameters"),
    RDS_MODIFY_DB_PARAMETERS("rds:ModifyDBParameters"),

    RDS_DESCRIBE_OPTION_GROUPS("rds:DescribeOptionGroups"),
    RDS_COPY_OPTION_GROUP("rds:CopyOptionGroup"),
    RDS_MODIFY_OPTION_GROUP("rds:ModifyOptionGroup"),

    RDS_DESCRIBE_DB_SNAPSHOTS("rds:DescribeDBSnapshots"),
    RDS_DESCRIBE_DB_SNAPSHOT_ATTRIBUTES("rds:DescribeDBSnapshotAttributes"),
    RDS_DESCRIBE_DB_SUBNET_GROUPS("rds:DescribeDbSubnetGroups"),
    RDS_DESCRIBE_EVENT_SUBSCRIPTIONS("rds:DescribeEventSubscriptions"),

    S3_GET_OBJECT("s3:GetObject"),
    S3_PUT_OBJECT("s3:PutObject"),
    /**
     * The constant name and its string differ ("LIST_BUCKETS" and "ListAllMyBuckets"), so the
     * operation cannot be derived from name().
     */
    S3_LIST_BUCKETS("s3:ListAllMyBuckets"),
    S3_GET_BUCKET_LOCATION("s3:GetBucketLocation"),
    S3_GET_BUCKET_ENCRYPTION("s3:GetBucketEncryption"),
    S3_GET_BUCKET_POLICY("s3:GetBucketPolicy"),
    S3_GET_BUCKET_PUBLIC_ACCESS_BLOCK("s3:GetBucketPublicAccessBlock"),

    SNS_GET_TOPIC_ATTRIBUTES("sns:GetTopicAttributes"),
    SNS_LIST_SUBSCRIPTIONS_BY_TOPIC("sns:ListSubscriptionsByTopic"),
    SNS_LIST_TOPICS("sns:ListTopics"),

    SQS_LIST_QUEUES("sqs:ListQueues"),
    SQS_GET_QUEUE_URL("sqs:GetQueueUrl"),
    SQS_GET_QUEUE_ATTRIBUTES("sqs:GetQueueAttributes"),
    SQS_RECEIVE_MESSAGE("sqs:ReceiveMessage"),
    SQS_DELETE_MESSAGE("sqs:DeleteMessage"),

    CLOUD_TRAIL_LOOKUP_EVENTS("cloudtrail:LookupEvents"),

    /**
     * Unlike every other entry, the two blob operations have no "service:" prefix. Splitting these
     * strings on ':' gives no service part.
     */
    BLOB_UPLOAD_FROM_FILE("uploadFromFile"),
    BLOB_UPLOAD("upload");

    /**
     * Set once for each constant by the constructor and never changed afterwards.
     */
    private final String operation;

    CloudApiAction(String operation){
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }
}
