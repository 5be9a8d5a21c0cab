/*
 * Runs the guided mode of Main in a new JVM through MainProcess, feeding its prompts one answer
 * per line. It then checks the printed progress, and reads the RDS state left on the shared AWS
 * stub through AwsApiConfig. One run gives keys and onboards the tagged databases of the main
 * account and a member account, rebooting them. The other run gives wrong answers first, each one
 * asked again, then onboards a single database picked by its ARN.
 */
package com.calleno.sonar_onboarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calleno.stubs.SharedAwsStub;
import com.calleno.cloudapiservice.aws.AwsApiConfig;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.OptionGroup;
import software.amazon.awssdk.services.rds.model.Parameter;

class GuidedOnboardingTest {
    /**
     * Database ARN prefix; the instance identifier is appended.
     */
    private static final String ARN = "arn:aws:rds:us-east-1:111111111111:db:";

    @Test
    void keysAuthOnboardsTaggedDatabasesOfBothAccountsAndReboots() throws Exception {
        // Answers in prompt order: auth choice 4, access key, secret key, * for accounts, region,
        // tag filter, * for databases, then REBOOT.
        MainProcess run = MainProcess.run(SharedAwsStub.env(), List.of(),
                "4\n" + SharedAwsStub.ACCESS_KEY + "\n" + SharedAwsStub.SECRET_KEY + "\n*\nus-east-1\nenv=audit\n*\nREBOOT\n");

        assertTrue(run.output.contains("Scanning account: 222222222222"), run.output);
        assertTrue(run.output.contains("Instances: 1 vCPUs: 2 Memory(GB): 4.0"), run.output);
        assertTrue(run.output.contains("pg-default - pending-reboot"), run.output);
        // The line printed for the member account's database while the tool reboots it.
        assertTrue(run.output.contains(":db:pg-member - available - pending-reboot - REBOOTING"), run.output);
        assertTrue(run.output.contains("Audit Enablement Completed!"), run.output);

        // The main account is read with the keys and the member account through its role, since
        // each database lives in its own account.
        assertAudited(SharedAwsStub.keys(), "pg-default");
        assertAudited(SharedAwsStub.memberRole(), "pg-member");
    }

    private static void assertAudited(AuthCredentials credentials, String identifier) {
        // An in-sync apply status shows the reboot took effect; the parameter group must also
        // carry the three audit values.
        AwsApiConfig config = new AwsApiConfig(credentials, SharedAwsStub.REGION, false);
        DBInstance instance = config.getDBInstance(identifier);
        assertEquals("calleno-cds-default-postgres13", instance.dbParameterGroups().get(0).dbParameterGroupName());
        assertEquals("in-sync", instance.dbParameterGroups().get(0).parameterApplyStatus());
        assertEquals(List.of("postgresql"), instance.enabledCloudwatchLogsExports());
        // Parameters without a value are dropped first, because Collectors.toMap throws on null
        // values.
        Map<String, String> values = config.getDBParameters("calleno-cds-default-postgres13").stream()
                .filter(p -> p.parameterValue() != null).collect(Collectors.toMap(Parameter::parameterName, Parameter::parameterValue));
        assertEquals("pgaudit", values.get("shared_preload_libraries"));
        assertEquals("all", values.get("pgaudit.log"));
        assertEquals("rds_pgaudit", values.get("pgaudit.role"));
    }

    @Test
    void wrongAnswersAreAskedAgainThenTheChosenDatabaseIsOnboarded() throws Exception {
        // Temporary keys in the environment: the audit service needs their session token too.
        Map<String, String> env = new HashMap<>(SharedAwsStub.env());
        env.put("AWS_ACCESS_KEY_ID", "ASIAMAIN0000EXAMPLE");
        env.put("AWS_SESSION_TOKEN", "session-token");
        // After auth choice 1, each of account, region, tags and database ARN gets a wrong answer
        // followed by a corrected one.
        MainProcess run = MainProcess.run(env, List.of(),
                "1\n999999999999\n111111111111\nmars-1\nus-east-1\nenv\nenv=mysql, owner=\n" + ARN + "nope\n" + ARN + "mysql-db\n");

        assertTrue(run.output.contains("Invalid accounts"), run.output);
        assertTrue(run.output.contains("Invalid regions"), run.output);
        assertTrue(run.output.contains("Invalid tags"), run.output);
        assertTrue(run.output.contains("Invalid databases"), run.output);
        // No reboot answer is given, yet the output line shows the database in sync.
        assertTrue(run.output.contains("mysql-db - in-sync"), run.output);

        AwsApiConfig config = new AwsApiConfig(SharedAwsStub.keys(), SharedAwsStub.REGION, false);
        DBInstance instance = config.getDBInstance("mysql-db");
        assertEquals("calleno-cds-default-mysql-8-0", instance.optionGroupMemberships().get(0).optionGroupName());
        assertEquals(List.of("audit"), instance.enabledCloudwatchLogsExports());
        OptionGroup group = config.getOptionGroup("calleno-cds-default-mysql-8-0");
        Map<String, String> settings = group.options().get(0).optionSettings().stream()
                .collect(Collectors.toMap(s -> s.name(), s -> s.value()));
        assertEquals("MARIADB_AUDIT_PLUGIN", group.options().get(0).optionName());
        // Map equality means the option carries exactly these two settings and no others.
        assertEquals(Map.of("SERVER_AUDIT_EVENTS", "CONNECT,QUERY", "SERVER_AUDIT_EXCL_USERS", "rdsadmin"), settings);
    }
}
