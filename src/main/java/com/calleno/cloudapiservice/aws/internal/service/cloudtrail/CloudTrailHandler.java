/*
 * Turns CloudTrail event lookups into lists of LookupEvent model objects. Each public method
 * builds a new CloudTrailService from the held provider, passes its arguments straight to the
 * matching service query, and wraps every returned SDK Event in a LookupEvent in the order the
 * service returned them. Any CloudApiException from the service reaches the caller unchanged, and
 * an empty result gives an empty list.
 */
package com.calleno.cloudapiservice.aws.internal.service.cloudtrail;

import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.model.cloudtrail.LookupEvent;

import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.cloudtrail.model.Event;

public class CloudTrailHandler {

    /**
     * Only used to build a CloudTrailService per call; the handler itself keeps no client or
     * results between calls.
     */
    private final AwsServiceProvider awsServiceProvider;

    public CloudTrailHandler(AwsServiceProvider awsServiceProvider) {
        this.awsServiceProvider = awsServiceProvider;
    }

    /**
     * Event id lookups take no start time; the service passes 0, which leaves the request without
     * a lower time bound.
     */
    public List<LookupEvent> lookupEventsByEventId(String eventId) {
        // A new service per call makes it fetch the CloudTrail client from the provider again each
        // time, so no service state carries over between lookups.
        CloudTrailService cloudTrailService = new CloudTrailService(this.awsServiceProvider);
        List<Event> events = cloudTrailService.lookupEventsByEventId(eventId);
        List<LookupEvent> lookupEvents = new ArrayList<>();
        events.forEach(event -> lookupEvents.add(new LookupEvent(event)));
        return lookupEvents;
    }

    public List<LookupEvent> lookupEventsByEventName(String eventName, long startTime) {
        CloudTrailService cloudTrailService = new CloudTrailService(this.awsServiceProvider);
        List<Event> events = cloudTrailService.lookupEventsByEventName(eventName, startTime);
        List<LookupEvent> lookupEvents = new ArrayList<>();
        events.forEach(event -> lookupEvents.add(new LookupEvent(event)));
        return lookupEvents;
    }

    /**
     * The boolean is passed as is; the service turns it into the string "true" or "false" for the
     * lookup attribute.
     */
    public List<LookupEvent> lookupEventsByReadOnly(boolean readOnly, long startTime) {
        CloudTrailService cloudTrailService = new CloudTrailService(this.awsServiceProvider);
        List<Event> events = cloudTrailService.lookupEventsByReadOnly(readOnly, startTime);
        List<LookupEvent> lookupEvents = new ArrayList<>();
        events.forEach(event -> lookupEvents.add(new LookupEvent(event)));
        return lookupEvents;
    }

    public List<LookupEvent> lookupEventsByResourceType(String resourceType, long startTime) {
        CloudTrailService cloudTrailService = new CloudTrailService(this.awsServiceProvider);
        List<Event> events = cloudTrailService.lookupEventsByResourceType(resourceType, startTime);
        List<LookupEvent> lookupEvents = new ArrayList<>();
        events.forEach(event -> lookupEvents.add(new LookupEvent(event)));
        return lookupEvents;
    }

    public List<LookupEvent> lookupEventsByResourceName(String resourceName, long startTime) {
        CloudTrailService cloudTrailService = new CloudTrailService(this.awsServiceProvider);
        List<Event> events = cloudTrailService.lookupEventsByResourceName(resourceName, startTime);
        List<LookupEvent> lookupEvents = new ArrayList<>();
        events.forEach(event -> lookupEvents.add(new LookupEvent(event)));
        return lookupEvents;
    }

    public List<LookupEvent> lookupEventsByEventSource(String eventSource, long startTime) {
        CloudTrailService cloudTrailService = new CloudTrailService(this.awsServiceProvider);
        List<Event> events = cloudTrailService.lookupEventsByEventSource(eventSource, startTime);
        List<LookupEvent> lookupEvents = new ArrayList<>();
        events.forEach(event -> lookupEvents.add(new LookupEvent(event)));
        return lookupEvents;
    }
}
