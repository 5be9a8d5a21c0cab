/*
 * Checks how AwsUtils.parseException turns an AWS error's service name and message into a
 * CloudApiStatus. The same text can map to different statuses for different services, and
 * unmatched pairs or null details give NOT_OK_UNKNOWN.
 */
package com.calleno.cloudapiservice.aws.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calleno.cloudapiservice.CloudApiStatus;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.awscore.exception.AwsErrorDetails;

class AwsUtilsTest {

    /**
     * Builds error details that hold only a service name and a message.
     */
    private static CloudApiStatus parse(String service, String message) {
        return AwsUtils.parseException(AwsErrorDetails.builder().serviceName(service).errorMessage(message).build());
    }

    @Test
    void parseExceptionMapsKnownMessagesPerService() {
        assertEquals(CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED, parse("Rds", "Rate exceeded"));
        assertEquals(CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED, parse("Sqs", "Rate exceeded"));
        // CloudTrail's invalid-token message means a restricted region, while the Rds one that
        // ends in a period means not authorized.
        assertEquals(CloudApiStatus.BAD_REQUEST_RESTRICTED_REGION, parse("CloudTrail", "The security token included in the request is invalid"));
        // The not-authorized wording gives BAD_REQUEST_NOT_AUTHORIZED for CloudTrail but
        // FORBIDDEN_NOT_AUTHORIZED for Sts.
        assertEquals(CloudApiStatus.BAD_REQUEST_NOT_AUTHORIZED, parse("CloudTrail",
                "User: arn:aws:iam::1:user/a is not authorized to perform: cloudtrail:LookupEvents because no identity-based policy allows the cloudtrail:LookupEvents action"));
        assertEquals(CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED, parse("Ec2", "You are not authorized to perform this operation."));
        assertEquals(CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED, parse("Rds", "The security token included in the request is invalid."));
        assertEquals(CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED, parse("Sts",
                "User: arn:aws:iam::1:user/a is not authorized to perform: sts:AssumeRole on resource: arn:aws:iam::2:role/r"));
        assertEquals(CloudApiStatus.BAD_REQUEST_MODIFY_DEFAULT_FORBIDDEN, parse("Rds", "Cannot modify a default parameter group."));
        assertEquals(CloudApiStatus.BAD_REQUEST_MODIFY_DEFAULT_FORBIDDEN, parse("Rds", "Default option groups cannot be modified."));
        assertEquals(CloudApiStatus.BAD_REQUEST_MODIFIED_VALUE_NOT_IN_RANGE, parse("Rds", "Value 0 is outside of range 1-10"));
        assertEquals(CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED, parse("Sqs", "The specified queue does not exist or you do not have access to it."));
        // The match is exact down to punctuation: the Rds token message without its final period
        // is unknown, unlike the same text with it.
        assertEquals(CloudApiStatus.NOT_OK_UNKNOWN, parse("Rds", "The security token included in the request is invalid"));
        // S3 access denials are not mapped.
        assertEquals(CloudApiStatus.NOT_OK_UNKNOWN, parse("S3", "Access Denied"));
        // Null details do not throw; they map to NOT_OK_UNKNOWN.
        assertEquals(CloudApiStatus.NOT_OK_UNKNOWN, AwsUtils.parseException(null));
    }
}
