/*
 * Builds AWS credential providers and STS clients for the auth methods in AuthCredentials, and
 * maps AWS error details to CloudApiStatus values. Both getCredentialsProvider overloads pick a
 * method from the auth method: getCredentialsProviderRole wraps an STS assume-role call, and
 * getCredentialsProviderKeys wraps fixed keys. Every STS client uses the region from getEnvRegion.
 * isResourceMismatch and parseException share two compiled regexes for AWS "not authorized"
 * messages. Every member is static and there is no other shared state.
 */
package com.calleno.cloudapiservice.aws.internal;

import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

public class AwsUtils {
    private static final Logger logger = LoggerFactory.getLogger(AwsUtils.class);

    /**
     * Resolves the region through the SDK default chain: environment, system properties, profile
     * and instance metadata. The SDK throws if no source yields a region, so the STS clients here
     * and the implicit client provider depend on it.
     */
    public static Region getEnvRegion() {
        return new DefaultAwsRegionProviderChain().getRegion();
    }

    /**
     * The STS client always uses the environment region, not the region the caller later uses for
     * its service clients.
     */
    private static StsClient getStsClient(AwsCredentialsProvider credentialsProvider) {
        final Region region = AwsUtils.getEnvRegion();

        return StsClient.builder().credentialsProvider(credentialsProvider).region(region).build();
    }

    private static StsClient getStsClient() {
        final AwsCredentialsProvider credentialsProvider = DefaultCredentialsProvider.create();
        return getStsClient(credentialsProvider);
    }

    private static AwsCredentialsProvider getCredentialsProviderRole(
            AuthCredentials authCredentials, StsClient stsClient) {
        // The session name is the account id plus a fixed suffix, e.g. "123456789012@calleno-cds".
        final String roleSessionName = authCredentials.getAwsAccountId() + "@calleno-cds";

        final String roleArn = authCredentials.getRoleArn();

        final String externalId = authCredentials.getExternalId();

        // A supplier rather than one request, so the provider can rebuild the request on each
        // refresh; the three values are captured once, when the provider is built.
        final Supplier<AssumeRoleRequest> assumeRoleRequestSupplier =
                () -> AssumeRoleRequest.builder().roleArn(roleArn).externalId(externalId)
                        .roleSessionName(roleSessionName).build();

        // pass the assumeRoleRequestSupplier to StsAssumeRoleCredentialsProvider that
        // manage the credentials lifecycle
        return StsAssumeRoleCredentialsProvider.builder().refreshRequest(assumeRoleRequestSupplier)
                .stsClient(stsClient).build();
    }

    private static AwsCredentialsProvider getCredentialsProviderKeys(AuthCredentials authCredentials) {
        final String accessKey = authCredentials.getAccessKey();
        final String secretKey = authCredentials.getSecretKey();
        // Temporary keys are only valid together with their session token.
        final AwsCredentials awsCredentials = authCredentials.getSessionToken() == null
                ? AwsBasicCredentials.create(accessKey, secretKey)
                : AwsSessionCredentials.create(accessKey, secretKey, authCredentials.getSessionToken());
        return StaticCredentialsProvider.create(awsCredentials);
    }

    /**
     * Overload for callers that bring their own STS client, such as the mock-server provider. It
     * handles only AUTH_EXPLICIT_ROLE and AUTH_EXPLICIT_KEYS, so AUTH_IMPLICIT and
     * AUTH_EXPLICIT_ROLE_USING_KEYS reach the RuntimeException.
     */
    public static AwsCredentialsProvider getCredentialsProvider(AuthCredentials authCredentials, StsClient stsClient) {
        switch (authCredentials.getAuthMethod()) {
            case AUTH_EXPLICIT_ROLE:
                return getCredentialsProviderRole(authCredentials, stsClient);
            case AUTH_EXPLICIT_KEYS:
                return getCredentialsProviderKeys(authCredentials);
            default:
                throw new RuntimeException("getCredentialsProvider unknown auth method " + authCredentials.getAuthMethod());
        }
    }

    /**
     * Builds a new STS client on each call. For a plain role, STS is signed by the default
     * credential chain. For AUTH_EXPLICIT_ROLE_USING_KEYS, STS is first signed with the explicit
     * keys, and the role is then assumed with them. AUTH_IMPLICIT throws here.
     */
    public static AwsCredentialsProvider getCredentialsProvider(AuthCredentials authCredentials) {
        switch (authCredentials.getAuthMethod()) {
            case AUTH_EXPLICIT_ROLE:
                return getCredentialsProviderRole(authCredentials, getStsClient());
            case AUTH_EXPLICIT_KEYS:
                return getCredentialsProviderKeys(authCredentials);
            case AUTH_EXPLICIT_ROLE_USING_KEYS:
                return getCredentialsProviderRole(authCredentials,
                        getStsClient(getCredentialsProviderKeys(authCredentials)));
            default:
                throw new RuntimeException("getCredentialsProvider unknown auth method " + authCredentials.getAuthMethod());
        }
    }

    /**
     * Matches the missing identity-based policy message; parseException uses it only as a yes/no
     * test, so its groups are never read.
     */
    private static final String notAuthorizedPolicyRegex =
            "User: (.+) is not authorized to perform: (.+) because no " + "identity-based policy allows the (.+) action";

    private static final Pattern notAuthorizedPolicyPattern = Pattern.compile(notAuthorizedPolicyRegex);

    /**
     * Group 1 is the user, group 2 the action and group 3 the resource ARN; the greedy last group
     * runs to the end of the message.
     */
    private static final String notAuthorizedResourceRegex =
            "User: (.+) is not authorized to perform: (.+) on resource: (.+)";

    private static final Pattern notAuthorizedResourcePattern = Pattern.compile(notAuthorizedResourceRegex);

    /**
     * Returns true when an access-denied error names a resource outside the configured account or,
     * for a failed AssumeRole, a role other than the configured one. Missing details and messages
     * that don't fit the resource pattern return false.
     */
    public static boolean isResourceMismatch(AuthCredentials authCredentials, AwsErrorDetails awsErrorDetails) {
        if (awsErrorDetails == null || awsErrorDetails.errorMessage() == null) {
            logger.error("isResourceMismatch awsErrorDetails {}", awsErrorDetails);
            return false;
        }

        final String errorMessage = awsErrorDetails.errorMessage();
        final Matcher matcher = notAuthorizedResourcePattern.matcher(errorMessage);
        if (!matcher.find()) {
            return false;
        }

        // For "User: X is not authorized to perform: sts:AssumeRole on resource:
        // arn:aws:iam::123456789012:role/r", group 2 is "sts:AssumeRole" and group 3 is the role
        // ARN.
        final String resourceArn = matcher.group(3);
        final String awsAccountId = com.calleno.cloudapiservice.aws.AwsUtils.getArnAccount(resourceArn);
        // If the ARN yields no account id, this counts as a mismatch, because equals(null) is
        // false. Credentials without an account (plain keys) have nothing to compare.
        boolean isResourceMismatch = authCredentials.getAwsAccountId() != null
                && !authCredentials.getAwsAccountId().equals(awsAccountId);
        final String serviceName = awsErrorDetails.serviceName();
        final String action = matcher.group(2);
        // Only for AUTH_EXPLICIT_ROLE: with the same account, a configured role ending "role/a"
        // against resource "role/b" passes the account check, but this comparison still sets the
        // result to true.
        if (serviceName.equals("Sts") && action.equals("sts:AssumeRole")) {
            if (authCredentials.getAuthMethod() == AuthCredentials.AuthMethod.AUTH_EXPLICIT_ROLE) {
                isResourceMismatch |= !authCredentials.getRoleArn().equals(resourceArn);
            }
        }

        if (isResourceMismatch) {
            logger.warn(
                    "isResourceMismatch authCredentials awsAccountId '{}' <=> resource awsAccountId '{}' "
                            + "roleArn '{}' <=> resourceArn '{}'",
                    authCredentials.getAwsAccountId(), awsAccountId, authCredentials.getRoleArn(), resourceArn);
        }

        return isResourceMismatch;
    }

    /**
     * Maps a message per service by exact text, prefix, substring or regex; anything unmatched
     * ends as NOT_OK_UNKNOWN.
     */
    public static CloudApiStatus parseException(AwsErrorDetails awsErrorDetails) {
        if (awsErrorDetails == null || awsErrorDetails.errorMessage() == null) {
            logger.error("parseException awsErrorDetails {}", awsErrorDetails);
            return CloudApiStatus.NOT_OK_UNKNOWN;
        }

        final String errorMessage = awsErrorDetails.errorMessage();

        // Checked before the service switch, so this exact message means the rate-limit status for
        // every service.
        if (errorMessage.equals("Rate exceeded")) {
            return CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED;
        }

        final String serviceName = awsErrorDetails.serviceName();
        switch (serviceName) {
            case "CloudTrail":
                if (errorMessage.equals("The security token included in the request is invalid")) {
                    return CloudApiStatus.BAD_REQUEST_RESTRICTED_REGION;
                }
                if (notAuthorizedPolicyPattern.matcher(errorMessage).find()) {
                    return CloudApiStatus.BAD_REQUEST_NOT_AUTHORIZED;
                }
                break;
            case "Ec2":
                if (errorMessage.equals("You are not authorized to perform this operation.")) {
                    return CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
                }
                break;
            case "Rds":
                // The not-authorized tests come first, so a message that also fits the
                // default-group or range test is reported as forbidden.
                if (errorMessage.equals("The security token included in the request is invalid.")
                        || notAuthorizedResourcePattern.matcher(errorMessage).find()) {
                    return CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
                }
                if (errorMessage.startsWith("Cannot modify a default")
                        || errorMessage.startsWith("Default option groups")) {
                    return CloudApiStatus.BAD_REQUEST_MODIFY_DEFAULT_FORBIDDEN;
                }
                if (errorMessage.contains("outside of range")) {
                    return CloudApiStatus.BAD_REQUEST_MODIFIED_VALUE_NOT_IN_RANGE;
                }
                break;
            case "Sts":
                if (notAuthorizedResourcePattern.matcher(errorMessage).find()) {
                    return CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
                }
                break;
            case "Sqs":
                if (errorMessage.equals("The specified queue does not exist or you do not have access to it.")) {
                    return CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
                }
                break;
            // Only unlisted services are logged; a listed service whose message matches nothing
            // returns NOT_OK_UNKNOWN without a log entry.
            default:
                logger.error("parseException unsupported serviceName '{}' errorMessage '{}'", serviceName, errorMessage);
                break;
        }

        return CloudApiStatus.NOT_OK_UNKNOWN;
    }
}
