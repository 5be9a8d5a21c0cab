package com.calleno.cloudapiservice.aws.model.cloudtrail;

import com.google.gson.Gson;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.cloudtrail.model.Event;
import software.amazon.awssdk.services.cloudtrail.model.Resource;

/**
 * One event of a CloudTrail lookup. Absent values stay null; the record JSON is read on demand as
 * a CloudTrailEvent or one of its subclasses.
 */
public class LookupEvent {
    private static final Gson gson = new Gson();

    private final String eventId;
    private final String eventName;
    private final String eventSource;
    private final Instant eventTime;
    private final String username;
    private final String readOnly;
    private final List<Resource> resources;
    private final String cloudTrailEvent;

    public LookupEvent(Event event) {
        this.eventId = event.eventId();
        this.eventName = event.eventName();
        this.eventSource = event.eventSource();
        this.eventTime = event.eventTime();
        this.username = event.username();
        this.readOnly = event.readOnly();
        this.resources = new ArrayList<>(event.resources());
        this.cloudTrailEvent = event.cloudTrailEvent();
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventSource() {
        return eventSource;
    }

    public Instant getEventTime() {
        return eventTime;
    }

    public String getUsername() {
        return username;
    }

    /** "true" or "false" as CloudTrail sends it, or null */
    public String getReadOnly() {
        return readOnly;
    }

    public List<Resource> getResources() {
        return resources;
    }

    /** The raw record JSON, or null. */
    public String getCloudTrailEventJson() {
        return cloudTrailEvent;
    }

    /** null when the event carries no record */
    public CloudTrailEvent getCloudTrailEvent() {
        return getCloudTrailEvent(CloudTrailEvent.class);
    }

    /** Reads the record as the given model, e.g. StartExportTask; null when there is no record. */
    public <T extends CloudTrailEvent> T getCloudTrailEvent(Class<T> eventClass) {
        return cloudTrailEvent == null ? null : gson.fromJson(cloudTrailEvent, eventClass);
    }

    @Override
    public String toString() {
        return "LookupEvent {eventId: '" + eventId + "', eventName: '" + eventName + "', eventSource: '" + eventSource
                + "', eventTime: " + eventTime + ", username: '" + username + "', readOnly: '" + readOnly
                + "', resources: " + resources + "}";
    }
}
