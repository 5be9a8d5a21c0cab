package calleno.stubs;

import com.calleno.cloudapiservice.aws.model.AuthCredentials;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * One AWS stand-in for the whole test run, loaded from the shipped seed. This JVM reaches it
 * through the SDK's system properties, a started onboarder through its environment.
 */
public final class SharedAwsStub {
    public static final String MAIN_ACCOUNT = "111111111111";
    public static final String MEMBER_ACCOUNT = "222222222222";
    public static final String REGION = "us-east-1";
    public static final String ACCESS_KEY = "AKIAMAIN0000EXAMPLE";
    public static final String SECRET_KEY = "secret";

    private static AwsStub stub;

    private SharedAwsStub() {
    }

    public static synchronized String endpoint() {
        if (stub == null) {
            try {
                stub = new AwsStub(JsonParser.parseString(Files.readString(Path.of("stubs/aws-seed.json"))).getAsJsonObject());
                stub.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + stub.port());
            System.setProperty("aws.region", REGION);
            System.setProperty("aws.accessKeyId", ACCESS_KEY);
            System.setProperty("aws.secretAccessKey", SECRET_KEY);
            // The library retries "Rate exceeded" itself; the SDK is kept from retrying it first.
            System.setProperty("aws.maxAttempts", "1");
        }
        return "http://127.0.0.1:" + stub.port();
    }

    public static Map<String, String> env() {
        return Map.of("AWS_ENDPOINT_URL", endpoint(), "AWS_REGION", REGION,
                "AWS_ACCESS_KEY_ID", ACCESS_KEY, "AWS_SECRET_ACCESS_KEY", SECRET_KEY);
    }

    /** The main account's keys, as the onboarder hands them to the libraries. */
    public static AuthCredentials keys() {
        endpoint();
        return AuthCredentials.newBuilder().setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_KEYS)
                .setAccessKey(ACCESS_KEY).setSecretKey(SECRET_KEY).build();
    }

    /** The member account, through its OrganizationAccountAccessRole assumed with the main keys. */
    public static AuthCredentials memberRole() {
        endpoint();
        return AuthCredentials.newBuilder().setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_ROLE_USING_KEYS)
                .setRoleArn("arn:aws:iam::" + MEMBER_ACCOUNT + ":role/OrganizationAccountAccessRole")
                .setAccessKey(ACCESS_KEY).setSecretKey(SECRET_KEY).build();
    }
}
