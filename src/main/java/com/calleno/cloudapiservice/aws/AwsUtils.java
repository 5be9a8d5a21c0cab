package com.calleno.cloudapiservice.aws;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import software.amazon.awssdk.arns.Arn;
import software.amazon.awssdk.arns.ArnResource;

public class AwsUtils {
    /**
     * Taking parts by position means a string with fewer than four colon-separated parts throws
     * ArrayIndexOutOfBoundsException. Interior empty fields are kept, so "arn:aws:s3:::bucket"
     * gives an empty region.
     */
    public static String getArnRegion(String arn) {
        // split arn by ":" and take region ([arn]:[partition]:[service]:[region]:[account]:[resource-id])
        String[] parts = arn.split(":");
        return parts[3];
    }

    /**
     * Needs at least five parts, or ArrayIndexOutOfBoundsException is thrown. In
     * "arn:aws:s3:::bucket" the account is empty.
     */
    public static String getArnAccount(String arn) {
        // split arn by ":" and take account ([arn]:[partition]:[service]:[region]:[account]:[resource-id])
        String[] parts = arn.split(":");
        return parts[4];
    }

    public static String getArnResourceType(String arn) {
        // parse the arn and take the type of its resource part, empty if none
        Arn awsArn = Arn.fromString(arn);
        ArnResource arnResource = awsArn.resource();
        Optional<String> resourceType = arnResource.resourceType();
        return resourceType.orElse("");
    }

    public static String getArnResourceName(String arn) {
        // parse the arn and take its resource name, followed by ":" and the qualifier if present
        Arn awsArn = Arn.fromString(arn);
        ArnResource arnResource = awsArn.resource();
        Optional<String> qualifier = arnResource.qualifier();
        return qualifier.map(value -> arnResource.resource() + ":" + value).orElseGet(arnResource::resource);
    }

    /**
     * ISO_INSTANT carries no zone of its own, and ZonedDateTime.parse needs one, so UTC is
     * attached. The input must end in "Z"; one second after the epoch gives 1000.
     */
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter.ISO_INSTANT
            .withZone(ZoneId.of("UTC"));

    public static long getEventTimestamp(String eventTime) {
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(eventTime, timestampFormatter);
        return zonedDateTime.toInstant().toEpochMilli();
    }
}
