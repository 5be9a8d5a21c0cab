/*
 * Unit-tests the merge rules and family matching on a PostgreSQL configurator built with a null
 * AwsApiConfig, so no test here reaches AWS. updateParameters works in place on a map from name to
 * ConfigData, and the tests below fix what it keeps, replaces, removes and adds.
 */
package com.calleno.audit.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calleno.audit.api.CloudVendor;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;
import com.calleno.cloudapiservice.aws.AwsApiConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the configurators rest on: the merge of current and required values, and isMatch. */
class BaseAuditConfiguratorTest {

    /**
     * Builds the PostgreSQL configurator whatever engine is given. Only the DBInfo differs between
     * calls, and the isMatch results change with it.
     */
    private static BaseAuditConfigurator configurator(String engine, String version) {
        DBInfo dbInfo = new DBInfo(CloudVendor.AWS, DBType.getDbType(engine), engine, version, "db", null, "us-east-1");
        return new AwsPostgreSqlConfigurator(dbInfo, (AwsApiConfig) null);
    }

    @Test
    void updateParametersMergesListsReplacesChangedScalarsDropsEqualOnesAndAddsMissing() {
        BaseAuditConfigurator configurator = configurator("postgres", "13.7");
        Map<String, BaseAuditConfigurator.ConfigData> current = new HashMap<>();
        current.put("shared_preload_libraries", new BaseAuditConfigurator.ConfigData("pg_stat_statements,pgaudit", "list"));
        current.put("pgaudit.role", new BaseAuditConfigurator.ConfigData("rds_pgaudit", "string"));

        // Traced: the list that already holds pgaudit stays the same set. pgaudit.role, equal to
        // the required value, is removed from the map, and the absent pgaudit.log is added as all.
        configurator.updateParameters(current);

        assertEquals(Set.of("pg_stat_statements", "pgaudit"), Set.of(current.get("shared_preload_libraries").getDataValue().split(",")));
        assertFalse(current.containsKey("pgaudit.role"));
        assertEquals("all", current.get("pgaudit.log").getDataValue());


        Map<String, BaseAuditConfigurator.ConfigData> changed = new HashMap<>();
        changed.put("pgaudit.role", new BaseAuditConfigurator.ConfigData("other", "string"));
        // A string that differs from the required value is overwritten with it.
        configurator.updateParameters(changed);
        assertEquals("rds_pgaudit", changed.get("pgaudit.role").getDataValue());
    }

    @Test
    void unknownTypesKeepTheCurrentValue() {
        BaseAuditConfigurator configurator = configurator("postgres", "13.7");
        Map<String, BaseAuditConfigurator.ConfigData> current = new HashMap<>();
        // With a type the merge does not handle, here float, the differing value is left as it is.
        current.put("pgaudit.role", new BaseAuditConfigurator.ConfigData("other", "float"));
        configurator.updateParameters(current);
        assertEquals("other", current.get("pgaudit.role").getDataValue());
    }

    @Test
    void isMatchComparesEngineAndMajorVersionOfTheFamily() {
        // Families are matched on engine name and major version. postgres14 fits 14.9, but not
        // 15.4 or a mysql engine. oracle-ee-19 fits a 19.x version, and the option-group form
        // mysql8.0 fits 8.0.35.
        assertTrue(configurator("postgres", "14.9").isMatch("postgres14", "family"));
        assertFalse(configurator("postgres", "15.4").isMatch("postgres14", "family"));
        assertFalse(configurator("mysql", "14.9").isMatch("postgres14", "family"));
        assertTrue(configurator("oracle-ee", "19.0.0.0.ru-2023-10").isMatch("oracle-ee-19", "family"));
        assertTrue(configurator("mysql", "8.0.35").isMatch("mysql8.0", "optionGroupFamilyType"));
    }
}
