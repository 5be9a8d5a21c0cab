/*
 * Models an S3 event notification as Gson maps it from JSON. A message carries either a Records
 * array (a real event) or the top-level test-event fields, and isRecord tells the two apart by
 * whether records is null. validate accepts one record that passes Record.validate, or a test
 * event from "Amazon S3". Of the record, only the first is read: getBucketName and getS3Key take
 * the bucket name and object key from it. getS3Key also picks the key subclass from the record's
 * user principal id.
 */
package com.calleno.cloudapiservice.aws.internal.service.s3;

import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

public class S3Notification
{
    /**
     * This field is null when the JSON has no "Records"; every record-based getter checks this
     * through isRecord.
     */
    @SerializedName("Records")
    private Record[] records;

    /**
     * These top-level fields are filled only for the test-event form; validate and toString read
     * them.
     */
    @SerializedName("Service")
    private String service;

    @SerializedName("Event")
    private String event;

    @SerializedName("Time")
    private String time;

    @SerializedName("Bucket")
    private String bucket;

    @SerializedName("RequestId")
    private String requestid;

    @SerializedName("HostId")
    private String hostid;

    private static class Identity
    {
        /**
         * The default "" stays when the JSON omits principalId, so getS3Key's contains check gets
         * an empty string rather than null.
         */
        private String principalId = "";

        public String getPrincipalId()
        {
            return principalId;
        }

        @Override
        public String toString()
        {
            return "{principalId: '" + principalId + "'}";
        }
    }

    private static class RequestParameters
    {
        private String sourceIPAddress = "";

        @Override
        public String toString()
        {
            return "{sourceIPAddress: '" + sourceIPAddress + "'}";
        }
    }

    private static class ResponseElements
    {
        /**
         * These JSON names contain hyphens, which Java field names cannot, so SerializedName maps
         * them.
         */
        @SerializedName("x-amz-request-id")
        private String requestId;

        @SerializedName("x-amz-id-2")
        private String id2;

        @Override
        public String toString()
        {
            return "{requestId: '" + requestId + "', id2: '" + id2 + "'}";
        }
    }

    @SuppressFBWarnings("UWF_UNWRITTEN_FIELD")
    private static class Bucket
    {
        private String name = "";
        private Identity ownerIdentity;
        private String arn = "";

        public String getName()
        {
            return name;
        }

        public String getArn()
        {
            return arn;
        }

        public String toString(final boolean isDigestOnly)
        {
            if (isDigestOnly)
            {
                return "{arn: '" + arn + "'}";
            }

            return "{name: '" + name + "'" +
                    ", ownerIdentity: " + ownerIdentity +
                    ", arn: '" + arn + "'}";
        }

        @Override
        public String toString()
        {
            return toString(true);
        }
    }

    private static class S3Object
    {
        private String key;
        private int size;
        private String eTag;
        private String versionId;
        private String sequencer;

        public String getKey()
        {
            return key;
        }

        public String toString(final boolean isDigestOnly)
        {
            if (isDigestOnly)
            {
                return "{key: '" + key + "'" + ", size: " + size + "'}";
            }

            return "{key: '" + key + "'" +
                    ", size: " + size +
                    ", eTag: '" + eTag + "'" +
                    ", versionId: '" + versionId + "'" +
                    ", sequencer: '" + sequencer + "'}";
        }

        @Override
        public String toString()
        {
            return toString(true);
        }
    }

    @SuppressFBWarnings({"UWF_UNWRITTEN_FIELD", "NP_UNWRITTEN_FIELD"})
    private static class S3
    {
        private String s3SchemaVersion = "";
        private String configurationId = "";
        private Bucket bucket;
        private S3Object object;

        public String getS3SchemaVersion()
        {
            return s3SchemaVersion;
        }

        public Bucket getBucket()
        {
            return bucket;
        }

        public S3Object getObject()
        {
            return object;
        }

        public boolean validate()
        {
            // Only the exact string "1.0" passes; the default "" fails.
            return getS3SchemaVersion().equals("1.0");
        }

        public String toString(final boolean isDigestOnly)
        {
            if (isDigestOnly)
            {
                return "{" +
                        "bucket: " + bucket.toString(isDigestOnly) +
                        ", object: " + object.toString(isDigestOnly) +
                        "}";
            }

            return "{" +
                    "s3SchemaVersion: '" + s3SchemaVersion + "'" +
                    ", configurationId: '" + configurationId + "'" +
                    ", bucket: " + bucket.toString(isDigestOnly) +
                    ", object: " + object.toString(isDigestOnly) +
                    "}";
        }

        @Override
        public String toString()
        {
            return toString(true);
        }
    }

    private static class Record
    {
        private String eventVersion;
        private String eventSource;
        private String awsRegion;
        private String eventTime;
        private String eventName;
        private Identity userIdentity;
        private RequestParameters requestParameters;
        private ResponseElements responseElements;
        private S3 s3;

        public String getEventVersion()
        {
            return eventVersion;
        }

        public String getEventSource()
        {
            return eventSource;
        }

        public String getAwsRegion()
        {
            return awsRegion;
        }

        public String getEventTime()
        {
            return eventTime;
        }

        public String getEventName()
        {
            return eventName;
        }

        public Identity getUserIdentity()
        {
            return userIdentity;
        }

        public S3 getS3()
        {
            return s3;
        }

        public boolean validate()
        {
            // All four checks must hold. startsWith("2.") accepts "2.1" or "2.3" but not "2" or
            // "20". The event name must be exactly "ObjectCreated:Put", so other creation events
            // fail.
            return getEventVersion().startsWith("2.") && getEventSource().equals("aws:s3") && getEventName().equals("ObjectCreated:Put") && getS3().validate();
        }

        public String toString(final boolean isDigestOnly)
        {
            if (isDigestOnly)
            {
                return "{awsRegion: '" + awsRegion + "'" +
                        ", eventTime: '" + eventTime + "'" +
                        ", s3: " + s3.toString(isDigestOnly) +
                        "}";
            }

            return "{eventVersion: '" + eventVersion + "'" +
                    ", eventSource: '" + eventSource + "'" +
                    ", awsRegion: '" + awsRegion + "'" +
                    ", eventTime: '" + eventTime + "'" +
                    ", eventName: '" + eventName + "'" +
                    ", userIdentity: " + userIdentity +
                    ", requestParameters: " + requestParameters +
                    ", responseElements: " + responseElements +
                    ", s3: " + s3.toString(isDigestOnly) +
                    "}";
        }

        @Override
        public String toString()
        {
            return toString(true);
        }
    }

    public boolean isRecord()
    {
        return records != null;
    }

    private Record getRecord()
    {
        // Only the first record is read; validate rejects arrays whose length is not one,
        // including empty ones, so call validate before the getters.
        return records[0];
    }

    public boolean validate()
    {
        if (isRecord())
        {
            if (records.length == 1)
            {
                // A single record is delegated to Record.validate, which also checks its S3 part.
                return getRecord().validate();
            }
            return false;
        }
        // This branch is reached only when Records is absent; only Service "Amazon S3" together
        // with Event "s3:TestEvent" passes here.
        return service.equals("Amazon S3") && event.equals("s3:TestEvent");
    }

    public String getBucketName()
    {
        if (isRecord())
        {
            return getRecord().getS3().getBucket().getName();
        }
        // The test-event form has no record, so the result is null.
        return null;
    }

    public S3Key getS3Key()
    {
        if (isRecord())
        {
            // A principal id containing "RDS-SqlServerAudit" selects the MsSQL layout; any other
            // id, including the empty default, selects the Redshift layout. The key is passed
            // still encoded, and S3Key decodes it later.
            if (getRecord().getUserIdentity().getPrincipalId().contains("RDS-SqlServerAudit"))
            {
                return new S3KeyMsSQL(getRecord().getS3().getObject().getKey());
            }
            return new S3KeyRedshift(getRecord().getS3().getObject().getKey());
        }
        return null;
    }

    public String toString(final boolean isDigestOnly)
    {
        if (isRecord())
        {
            if (isDigestOnly)
            {
                // Arrays.toString calls each record's toString(), which is the digest form, so the
                // two branches differ only in record detail.
                return "{records: {" + "size: " + records.length + ", records: " + Arrays.toString(records) + "}}";
            }

            final StringBuilder string = new StringBuilder("{records: {" + "size: " + records.length + ", Records: [");
            for (final Record record : records)
            {
                string.append(record.toString(isDigestOnly)).append(", ");
            }
            // The last record is also followed by ", " before the closing "]".
            return string.append("]}}").toString();
        }

        return "{service: '" + service + "'" +
                ", event: '" + event + "'" +
                ", time: '" + time + "'" +
                ", bucket: '" + bucket + "'" +
                ", requestid: '" + requestid + "'" +
                ", hostid: '" + hostid + "'" +
                "}";
    }

    @Override
    public String toString()
    {
        return toString(true);
    }
}
