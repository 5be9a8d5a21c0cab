/*
 * Runs the inline mode of Main in a new JVM with positional arguments: database ARN, hub address,
 * hub token, gateway id, database user and password, and optionally the access and secret keys.
 * The runs go against the shared AWS stub and a HubStub HTTPS server. The hub starts once for the
 * class with its token and writes a trust store that every run gets through JVM flags, so the
 * child accepts its certificate. Each test then checks the output, the RDS instance state and what
 * the hub recorded: the cloud account, the data source and the log aggregator.
 */
package com.calleno.sonar_onboarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calleno.stubs.HubStub;
import calleno.stubs.SharedAwsStub;
import com.calleno.cloudapiservice.aws.AwsApiConfig;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.RdsClient;

/** The inline mode as a user starts it, against the AWS and DSF hub stand-ins (full runs take minutes). */
class InlineOnboardingTest {
    private static final String ARN = "arn:aws:rds:us-east-1:111111111111:db:";
    private static final String TOKEN = "hub-token";
    /**
     * One hub serves all tests of the class, started before the first and stopped after the last.
     */
    private static HubStub hub;
    private static List<String> trust;

    @BeforeAll
    static void startHub() throws Exception {
        hub = new HubStub(TOKEN);
        Path dir = Path.of("target", "hub-test");
        // Listens on port 8443 and writes its trust store into target/hub-test.
        hub.start(8443, dir);
        // Flags for the child JVM so that it trusts the hub's certificate.
        trust = List.of("-Djavax.net.ssl.trustStore=" + dir.resolve("hub-trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + HubStub.STORE_PASSWORD);
    }

    @AfterAll
    static void stopHub() {
        hub.stop();
    }

    @Test
    void keysGivenWaitsForTheDatabaseRebootsAndRegistersItWithTheHub() throws Exception {
        // Only the endpoint and region are in the environment, so the keys come as the last two
        // arguments. The password holds a double quote, to check that it reaches the hub
        // unchanged.
        MainProcess run = MainProcess.run(Map.of("AWS_ENDPOINT_URL", SharedAwsStub.endpoint(), "AWS_REGION", SharedAwsStub.REGION),
                trust, "REBOOT\n", ARN + "pg-inline", "127.0.0.1", TOKEN, "gw-1", "auditor", "pa\"ss",
                SharedAwsStub.ACCESS_KEY, SharedAwsStub.SECRET_KEY);

        assertEquals(0, run.exitCode, run.output);
        // The instance is still modifying at first, so the run has to wait before going on.
        assertTrue(run.output.contains("Database is not ready yet (modifying)"), run.output);
        assertTrue(run.output.contains(ARN + "pg-inline - available - pending-reboot - REBOOTING"), run.output);
        assertTrue(run.output.contains("Success! Log aggregator found."), run.output);
        assertTrue(run.output.contains("DSF Updating Completed!"), run.output);
        assertEquals("calleno-cds-default-postgres13", new AwsApiConfig(SharedAwsStub.keys(), SharedAwsStub.REGION, false)
                .getDBInstance("pg-inline").dbParameterGroups().get(0).dbParameterGroupName());

        // The cloud account is keyed by the account's IAM ARN prefix.
        JsonObject account = hub.cloudAccount("arn:aws:iam::111111111111");
        assertEquals("gw-1", account.get("gatewayId").getAsString());
        JsonObject asset = hub.dataSource(ARN + "pg-inline").getAsJsonObject("assetData");
        assertEquals("pg-inline.abcdefghij.us-east-1.rds.amazonaws.com", asset.get("Server Host Name").getAsString());
        assertEquals("5432", asset.get("Server Port").getAsString());
        assertEquals("pa\"ss", asset.get("password").getAsString());
        assertTrue(hub.logAggregators().toString().contains(ARN + "pg-inline"));
    }

    @Test
    void keysFromTheEnvironmentAndAManualReboot() throws Exception {
        // Only six arguments, so the keys are read from the environment. The empty line leaves the
        // reboot prompt unanswered, and once the waiting line appears the test reboots the
        // database itself.
        MainProcess run = MainProcess.run(SharedAwsStub.env(), trust, "\n", "Waiting for audit enablement to be completed",
                () -> reboot("pg-inline-2"), ARN + "pg-inline-2", "127.0.0.1", TOKEN, "gw-2", "auditor", "secret");

        assertEquals(0, run.exitCode, run.output);
        // The tool rebooted nothing itself.
        assertFalse(run.output.contains("REBOOTING"), run.output);
        assertTrue(run.output.contains("DSF Updating Completed!"), run.output);
        // An in-sync status shows the manual reboot was picked up.
        assertEquals("in-sync", new AwsApiConfig(SharedAwsStub.keys(), SharedAwsStub.REGION, false)
                .getDBInstance("pg-inline-2").dbParameterGroups().get(0).parameterApplyStatus());
        assertEquals("inline", hub.dataSource(ARN + "pg-inline-2").getAsJsonObject("assetData").get("database_name").getAsString());
    }

    @Test
    void wrongHubTokenFailsTheRun() throws Exception {
        // Empty input and a token the hub rejects.
        MainProcess run = MainProcess.run(SharedAwsStub.env(), trust, "", ARN + "mysql-inline", "127.0.0.1", "wrong-token",
                "gw-3", "auditor", "secret");

        // 255 is an exit code of -1 as the parent sees it, taken modulo 256.
        assertEquals(255, run.exitCode, run.output);
        assertTrue(run.output.contains("DSF API FAILED. Resource: cloud-accounts"), run.output);
        // The run stops at the cloud-account call, so no data source is registered.
        assertNull(hub.dataSource(ARN + "mysql-inline"));
    }

    /** What the user does by hand after leaving the reboot prompt empty. */
    private static void reboot(String identifier) {
        // Built with the stub keys and region, it reboots the instance directly, outside the
        // onboarder process.
        try (RdsClient rds = RdsClient.builder().region(Region.of(SharedAwsStub.REGION)).credentialsProvider(
                StaticCredentialsProvider.create(AwsBasicCredentials.create(SharedAwsStub.ACCESS_KEY, SharedAwsStub.SECRET_KEY))).build()) {
            rds.rebootDBInstance(b -> b.dbInstanceIdentifier(identifier));
        }
    }
}
