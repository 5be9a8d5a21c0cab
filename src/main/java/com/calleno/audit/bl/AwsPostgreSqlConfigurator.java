package com.calleno.audit.bl;

import com.google.common.annotations.VisibleForTesting;
import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.AwsApiConfig;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.rds.model.ApplyMethod;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DBParameterGroup;
import software.amazon.awssdk.services.rds.model.DBParameterGroupStatus;
import software.amazon.awssdk.services.rds.model.Parameter;

/**
 * This class responsible for adding auditing configuration for AwsPostgreSql instances.
 * The following steps will be applied:
 * 1. extract current parameterGroup of the instance.
 * 2. check name: "default" -> create new parameterGroup with the new configuration
 * "*" -> create a copy and add the new configuration.
 * 3. set the new parameterGroup to the instance (parameters are applied on reboot).
 */
@SuppressWarnings("Duplicates")
public class AwsPostgreSqlConfigurator extends BaseAuditConfigurator {

    private static final Logger logger = LoggerFactory.getLogger(AwsPostgreSqlConfigurator.class);

    private DBInstance instance;

    public AwsPostgreSqlConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
        super(dbInfo, credentials);
    }

    @VisibleForTesting
    public AwsPostgreSqlConfigurator(final DBInfo dbInfo, final AwsApiConfig awsApiConfig) {
        super(dbInfo, awsApiConfig);
    }

    @Override
    protected ApiResult getConfigStatus() {
        //**** extract current parameterGroup of the instance ****
        instance = awsApiConfig.getDBInstance(dbInfo.getDbIdentifier());
        // Only the first parameter group attached to the instance is considered; an instance with
        // no group fails here with an index error.
        final String origParameterGroupName = instance.dbParameterGroups().get(0).dbParameterGroupName();

        // Dots are replaced by hyphens, so "default.postgres12" is looked up and created as
        // "calleno-cds-default-postgres12". createCopyConf builds its name from the unmodified
        // group name instead.
        final String parameterGroupName = origParameterGroupName.replace(".", "-");


        //**** 1. check group name - if db already configured? -> check apply status and return ****
        if (origParameterGroupName.startsWith(CDS_CONF_PREFIX)) {
            logger.debug("instance: {}, already configured with CDS dbParameterGroups.", instance.dbInstanceIdentifier());
            // The instance already carries a group made by this class, so nothing is created; only
            // the apply status of that group is reported.
            return getParameterGroupApplyStatus(origParameterGroupName);
        }

        //**** 2. check dbParameterGroups - if CDS instance exist as a group? -> assign it to the instance and return ****
        final List<DBParameterGroup> dbParameterGroups = awsApiConfig.getDBParameterGroups().stream()
                .filter(group -> group.dbParameterGroupName().equals(CDS_CONF_PREFIX + parameterGroupName))
                .collect(Collectors.toList());

        // Only an exact single match is reused. Zero matches, or more than one, fall through to
        // creating a group.
        if (dbParameterGroups.size() == 1) {   //there's one copy in the cloud
            //check if match by engineVersion
            if (isMatch(dbParameterGroups.get(0).dbParameterGroupFamily(), "parameterGroupFamily")) {
                logger.debug("Found preconfigured dbParameterGroup, assigning it to instance.");
                // The group is changed only while the instance reports "available". Any other
                // status throws and nothing is modified.
                if (instance.dbInstanceStatus().equals("available")) {
                    awsApiConfig.modifyDBInstanceChangeParameterGroup(dbInfo.getDbIdentifier(), dbParameterGroups.get(0).dbParameterGroupName());
                    // The status is read from a fresh describe of the instance after the change,
                    // not from the cached instance.
                    return getParameterGroupApplyStatus(dbParameterGroups.get(0).dbParameterGroupName());
                } else {
                    throw new AuditConfiguratorException("Failed to assign dbParameterGroup, instance isn't available.");
                }
            } else {
                logger.error("The preconfigured dbParameterGroup doesn't match by engine/engine version.");
                return new ApiResult("INTERNAL ERROR, The preconfigured dbParameterGroup doesn't match by engine/engine version, please fix it manually.");
            }
        } else {

            //**** 3. default config -> create and assign new dbParameterGroup ****
            //if new -> assign to instance, return applyStatus
            if (parameterGroupName.startsWith("default")) {
                logger.debug("Default configuration found, about to create new parameterGroup");
                return configFromScratch(CDS_CONF_PREFIX + parameterGroupName);
            }
            //**** 3. custom config -> create a copy and add the new configuration, assign it to the instance, check status. ****
            else {
                logger.debug("non-default configuration found, about to create a copy and add audit config");
                return createCopyConf();
            }
        }
    }

    /**
     * Copies the current custom group under the prefixed name and writes only the audit parameters
     * that differ or are missing. The not-available exception thrown inside is also caught below
     * and wrapped with the copy-failure message.
     */
    private ApiResult createCopyConf() {
        try {
            if (instance.dbInstanceStatus().equals("available")) {
                final String currentName = instance.dbParameterGroups().get(0).dbParameterGroupName();
                final String newName = CDS_CONF_PREFIX + currentName;

                logger.debug("About to create a copy of dbParameterGroup: {}, new name: {}", currentName, newName);
                awsApiConfig.copyDBParameterGroup(currentName, newName, getDescription(currentName));

                logger.debug("About to set audit parameters to dbParameterGroup: {}", newName);
                // Values are read from the source group; the copy is only written to.
                final List<Parameter> currentParametersList = awsApiConfig.getDBParameters(currentName);
                final Map<String, ConfigData> currentParametersMap = createParameterMap(currentParametersList);
                // After this call the map holds just the entries to send: unchanged scalars are
                // removed, and changed, merged or missing ones are present.
                updateParameters(currentParametersMap);


                // PENDING_REBOOT means the new values take effect only after the instance reboots.
                awsApiConfig.modifyDBParameters(newName,
                        createParameterListFromConfigData(currentParametersMap, ApplyMethod.PENDING_REBOOT));

                awsApiConfig.modifyDBInstanceChangeParameterGroup(instance.dbInstanceIdentifier(), newName);
                return getParameterGroupApplyStatus(newName);
            } else {
                throw new AuditConfiguratorException("Failed to assign dbParameterGroup, instance isn't available.");
            }
        } catch (final Exception e) {
            throw new AuditConfiguratorException("Failed to create copy of dbParameterGroup", e);
        }
    }

    /**
     * Creates an empty group in the same family as the current default group, then writes every
     * required value from configMap into it.
     */
    private ApiResult configFromScratch(final String newName) {
        try {
            if (instance.dbInstanceStatus().equals("available")) {
                final String familyType = awsApiConfig.getDBParameterGroup(instance.dbParameterGroups().get(0).dbParameterGroupName()).dbParameterGroupFamily();

                logger.debug("About to create new dbParameterGroup with name: {}", newName);
                awsApiConfig.createDBParameterGroup(newName, getDescription("default"), familyType);

                logger.debug("About to set audit parameters to dbParameterGroup: {}", newName);
                awsApiConfig.modifyDBParameters(newName,
                        createParameterList(configMap, ApplyMethod.PENDING_REBOOT));

                awsApiConfig.modifyDBInstanceChangeParameterGroup(instance.dbInstanceIdentifier(), newName);
                return getParameterGroupApplyStatus(newName);
            } else {
                throw new AuditConfiguratorException("Failed to assign dbParameterGroup, instance isn't available.");
            }
        } catch (final Exception e) {
            throw new AuditConfiguratorException("Failed to create new dbParameterGroup", e);
        }
    }

    /**
     * Throws NoSuchElementException if the freshly described instance does not list a group named
     * pgName.
     */
    protected ApiResult getParameterGroupApplyStatus(final String pgName) {
        final DBInstance dbInstance = awsApiConfig.getDBInstance(dbInfo.getDbIdentifier());
        return new ApiResult(dbInstance.dbParameterGroups().stream()
                .filter(group -> group.dbParameterGroupName().equals(pgName))
                .findFirst().get().parameterApplyStatus());
    }
}
