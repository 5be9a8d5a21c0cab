/*
 * Runs AuditServiceImpl.configAudit end to end against the shared AWS stub, one test per engine
 * path. Each test checks the returned status string and also the groups the stub holds afterwards.
 * Each call builds a DBInfo from an engine name through DBType.getDbType and signs in with the
 * main account's explicit keys. The read-back goes through a separate AwsApiConfig with caching
 * off. All tests share one stub for the whole run, and each works on different instance
 * identifiers.
 */
package com.calleno.audit.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calleno.stubs.SharedAwsStub;
import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.AuditLevel;
import com.calleno.audit.api.CloudVendor;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;
import com.calleno.cloudapiservice.aws.AwsApiConfig;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.rds.model.OptionSetting;
import software.amazon.awssdk.services.rds.model.Parameter;

/** AuditServiceImpl.configAudit against the AWS stand-in, one engine path each. */
class AuditServiceTest {

    /**
     * The engine string both picks the DBType and is stored as dbEngine, so it alone sets the
     * audit values required. The cluster is null except where a test names the cluster itself.
     */
    private static ApiResult configAudit(String engine, String version, String identifier, String cluster) {
        DBInfo dbInfo = new DBInfo(CloudVendor.AWS, DBType.getDbType(engine), engine, version, identifier, cluster, SharedAwsStub.REGION);
        return new AuditServiceImpl().configAudit(AuditLevel.AUDIT_ALL, dbInfo, SharedAwsStub.keys());
    }

    /**
     * Third argument false keeps the cache off, as in AwsApiConfigTest, so each read after
     * configAudit asks the stub again.
     */
    private static AwsApiConfig config() {
        return new AwsApiConfig(SharedAwsStub.keys(), SharedAwsStub.REGION, false);
    }

    /**
     * Flattens parameters into a name-to-value map; a repeated name would overwrite the earlier
     * entry.
     */
    private static Map<String, String> values(Iterable<Parameter> parameters) {
        Map<String, String> values = new java.util.HashMap<>();
        parameters.forEach(p -> values.put(p.parameterName(), p.parameterValue()));
        return values;
    }

    /**
     * Splits a comma list into a set, so assertions ignore order. Set.of throws on a repeated
     * item, so a merge that duplicated an entry fails the test.
     */
    private static Set<String> csv(String value) {
        return Set.of(value.split(","));
    }

    private static String parameterGroupOf(String identifier) {
        return config().getDBInstance(identifier).dbParameterGroups().get(0).dbParameterGroupName();
    }

    @Test
    void customPostgresGroupIsCopiedWithListValuesMerged() {
        // The instance moves to a copied group while custom-pg13 keeps its value, as the last
        // assertion shows. In the copy, pg_stat_statements,auto_explain gains pgaudit, and
        // pgaudit.log gains all.
        assertEquals("pending-reboot", configAudit("postgres", "13.7", "pg-custom", null).getCallResult());
        assertEquals("calleno-cds-custom-pg13", parameterGroupOf("pg-custom"));
        Map<String, String> values = values(config().getDBParameters("calleno-cds-custom-pg13"));
        assertEquals(Set.of("pg_stat_statements", "auto_explain", "pgaudit"), csv(values.get("shared_preload_libraries")));
        assertEquals(Set.of("none", "all"), csv(values.get("pgaudit.log")));
        assertEquals("rds_pgaudit", values.get("pgaudit.role"));
        assertEquals("pg_stat_statements,auto_explain", values(config().getDBParameters("custom-pg13")).get("shared_preload_libraries"));
    }

    @Test
    void matchingCdsGroupIsReusedAndAMismatchedOneIsReported() {
        // Counting groups first lets the equal count afterwards show that an existing group for
        // postgres14 was attached and no new group was created.
        int groups = config().getDBParameterGroups().size();
        assertEquals("pending-reboot", configAudit("postgres", "14.9", "pg-reuse", null).getCallResult());
        assertEquals("calleno-cds-default-postgres14", parameterGroupOf("pg-reuse"));
        assertEquals(groups, config().getDBParameterGroups().size());

        // For 15.4 the expected outcome is an INTERNAL ERROR text, with the instance left on
        // default.postgres15.
        ApiResult mismatch = configAudit("postgres", "15.4", "pg-mismatch", null);
        assertTrue(mismatch.getCallResult().startsWith("INTERNAL ERROR"), mismatch.getCallResult());
        assertEquals("default.postgres15", parameterGroupOf("pg-mismatch"));
    }

    @Test
    void alreadyConfiguredInstanceReportsItsStatus() {
        // The instance keeps its group and the call returns that group's status, here in-sync
        // rather than pending-reboot.
        assertEquals("in-sync", configAudit("postgres", "13.7", "pg-configured", null).getCallResult());
        assertEquals("calleno-cds-legacy", parameterGroupOf("pg-configured"));
    }

    @Test
    void auroraPostgresAndOracleGetNewParameterGroups() {
        // The new group's name carries the engine and major version 15, and
        // shared_preload_libraries holds only pgaudit. For Oracle, the major version 19 comes from
        // the front of the long version string.
        assertEquals("pending-reboot", configAudit("aurora-postgresql", "15.4", "aurora-pg-1", "aurora-pg-cluster").getCallResult());
        assertEquals("calleno-cds-default-aurora-postgresql15", parameterGroupOf("aurora-pg-1"));
        assertEquals("pgaudit", values(config().getDBParameters("calleno-cds-default-aurora-postgresql15")).get("shared_preload_libraries"));

        assertEquals("pending-reboot", configAudit("oracle-ee", "19.0.0.0.ru-2023-10.rur-2023-10.r1", "oracle-db", null).getCallResult());
        assertEquals("calleno-cds-default-oracle-ee-19", parameterGroupOf("oracle-db"));
        assertEquals("DB,EXTENDED", values(config().getDBParameters("calleno-cds-default-oracle-ee-19")).get("audit_trail"));
    }

    @Test
    void mariaDbOptionGroupIsCopiedWithPluginListsMerged() {
        // MariaDB is configured through an option group with upper-case setting names. The event
        // and excluded-user lists are merged as sets: TABLE gains CONNECT and QUERY, and admin
        // gains rdsadmin. An unrelated setting, file rotations, keeps its source value 9.
        assertEquals("in-sync", configAudit("mariadb", "10.6.14", "mariadb-db", null).getCallResult());
        assertEquals("calleno-cds-custom-mariadb", config().getDBInstance("mariadb-db").optionGroupMemberships().get(0).optionGroupName());
        Map<String, String> settings = config().getOptionGroup("calleno-cds-custom-mariadb").options().get(0).optionSettings().stream()
                .collect(Collectors.toMap(OptionSetting::name, OptionSetting::value));
        assertEquals(Set.of("TABLE", "CONNECT", "QUERY"), csv(settings.get("SERVER_AUDIT_EVENTS")));
        assertEquals(Set.of("admin", "rdsadmin"), csv(settings.get("SERVER_AUDIT_EXCL_USERS")));
        assertEquals("9", settings.get("SERVER_AUDIT_FILE_ROTATIONS"));
    }

    @Test
    void auroraMySqlClustersGetAuditClusterParameterGroups() {
        // aurora-mysql-1 is passed with no cluster, yet aurora-mysql-cluster's group changes, so
        // the cluster is found from the instance. Aurora MySQL returns success rather than a group
        // status.
        assertEquals("success", configAudit("aurora-mysql", "8.0.mysql_aurora.3.05.2", "aurora-mysql-1", null).getCallResult());
        assertEquals("calleno-cds-default-aurora-mysql8-0", config().getDBCluster("aurora-mysql-cluster").dbClusterParameterGroup());
        Map<String, String> values = values(config().getDBClusterParameters("calleno-cds-default-aurora-mysql8-0"));
        assertEquals("1", values.get("server_audit_logging"));
        assertEquals("CONNECT,QUERY", values.get("server_audit_events"));
        assertEquals("1", values.get("server_audit_logs_upload"));

        // With the cluster named directly, the instance identifier plays no part in what is
        // checked. The custom cluster's TABLE event list gains CONNECT and QUERY.
        assertEquals("success", configAudit("aurora-mysql", "8.0.mysql_aurora.3.05.2", "unused", "aurora-mysql-custom").getCallResult());
        assertEquals("calleno-cds-custom-aurora-mysql8", config().getDBCluster("aurora-mysql-custom").dbClusterParameterGroup());
        assertEquals(Set.of("TABLE", "CONNECT", "QUERY"),
                csv(values(config().getDBClusterParameters("calleno-cds-custom-aurora-mysql8")).get("server_audit_events")));
    }

    @Test
    void sqlServerIsRejected() {
        // SQL Server's DbSettings are empty. configAudit throws rather than returning an error
        // text, and the instance keeps its default group.
        assertThrows(AuditConfiguratorException.class, () -> configAudit("sqlserver-se", "15.00.4345.5.v1", "mssql-db", null));
        assertEquals("default.sqlserver-se-15.0", parameterGroupOf("mssql-db"));
    }
}
