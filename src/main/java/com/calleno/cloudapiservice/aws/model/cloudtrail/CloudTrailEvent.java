/*
 * Plain holder for one CloudTrail record, which Gson fills by matching field names to the record's
 * JSON keys, so renaming a field stops that key from being read. The fields are protected and have
 * no setters, which leaves subclasses to add typed access to requestParameters and
 * responseElements. LookupEvent.getCloudTrailEvent is one path that creates instances, either as
 * this class or as a subclass.
 */
package com.calleno.cloudapiservice.aws.model.cloudtrail;

import com.google.gson.JsonElement;

/**
 * A CloudTrail record, bound by Gson from the record JSON; field names are the record's keys. The
 * request parameters and response elements stay raw JSON, read by the subclasses.
 */
public class CloudTrailEvent {
    protected String eventVersion;
    protected UserIdentity userIdentity;
    /**
     * Kept in the record's string form and not parsed here, unlike the Instant that LookupEvent
     * carries.
     */
    protected String eventTime;
    protected String eventSource;
    protected String eventName;
    protected String awsRegion;
    protected String sourceIPAddress;
    protected String userAgent;
    /**
     * Like every other reference field, this is null whenever the record lacks the key.
     */
    protected String errorCode;
    protected String errorMessage;
    /** may be null or JSON null */
    protected JsonElement requestParameters;
    /** may be null or JSON null */
    protected JsonElement responseElements;
    protected String requestID;
    protected String eventID;
    protected String eventType;
    /**
     * A primitive, so a record without this key reads as false rather than null.
     */
    protected boolean readOnly;
    protected String recipientAccountId;

    public String getEventVersion() {
        return eventVersion;
    }

    public UserIdentity getUserIdentity() {
        return userIdentity;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getEventName() {
        return eventName;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public String getSourceIPAddress() {
        return sourceIPAddress;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRequestID() {
        return requestID;
    }

    public String getEventID() {
        return eventID;
    }

    public String getEventType() {
        return eventType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getRecipientAccountId() {
        return recipientAccountId;
    }

    /**
     * Leaves out requestParameters and responseElements, so the raw JSON bodies do not appear in
     * this output.
     */
    @Override
    public String toString() {
        return "CloudTrailEvent {eventVersion: '" + eventVersion + "', userIdentity: " + userIdentity + ", eventTime: '" + eventTime
                + "', eventSource: '" + eventSource + "', eventName: '" + eventName + "', awsRegion: '" + awsRegion
                + "', sourceIPAddress: '" + sourceIPAddress + "', userAgent: '" + userAgent + "', errorCode: '" + errorCode
                + "', errorMessage: '" + errorMessage + "', requestID: '" + requestID + "', eventID: '" + eventID
                + "', eventType: '" + eventType + "', readOnly: " + readOnly + ", recipientAccountId: '" + recipientAccountId + "'}";
    }
}
