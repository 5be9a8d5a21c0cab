/*
 * Abstract base for the RDS audit configurators: the constructor loads the required audit values
 * for the engine's major version into configMap, and config() hands control to the subclass's
 * getConfigStatus(). The helpers serve the copy path of a subclass in a fixed order:
 * createParameterMap keeps only the group parameters that configMap names, updateParameters merges
 * in the required values and drops those already correct, and createParameterListFromConfigData
 * turns what remains into RDS Parameters. createParameterList builds a list straight from
 * configMap for a brand-new group.
 */
package com.calleno.audit.bl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.AwsApiConfig;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.rds.model.ApplyMethod;
import software.amazon.awssdk.services.rds.model.Parameter;

public abstract class BaseAuditConfigurator implements AuditConfiguratorResolver {

    protected static final Logger logger = LoggerFactory.getLogger(BaseAuditConfigurator.class);

    protected static final String CDS_CONF_PREFIX = "calleno-cds-";
    //Required audit configuration values for the DB type and its major engine version.
    protected final Map<String, String> configMap;

    protected DBInfo dbInfo;
    protected AwsApiConfig awsApiConfig;

    public BaseAuditConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
        this.dbInfo = dbInfo;
        this.awsApiConfig = initAwsApiConfig(credentials);
        // dbInfo must be assigned before this line, because getEngineVer reads it to pick the
        // configuration for the major version.
        this.configMap = dbInfo.getDbType().getDbSettings().getConfigValues(getEngineVer());
    }

    @VisibleForTesting
    public BaseAuditConfigurator(final DBInfo dbInfo, final AwsApiConfig awsApiConfig) {
        this.dbInfo = dbInfo;
        this.awsApiConfig = awsApiConfig;
        this.configMap = dbInfo.getDbType().getDbSettings().getConfigValues(getEngineVer());
    }

    protected int getEngineVer() {
        // Only the text before the first dot counts, so "12.5" gives 12; a version with no dot is
        // parsed whole, and a non-numeric major part throws NumberFormatException.
        final String[] ver = dbInfo.getDbEngineVersion().split("\\.", 2);
        return Integer.parseInt(ver[0]);
    }

    private AwsApiConfig initAwsApiConfig(final AuthCredentials credentials) {
        logger.debug("Initializing AuditConfigurationService: \n dbInfo: {} \n credentials: {}", dbInfo, credentials.toString(false));
        return new AwsApiConfig(credentials, dbInfo.getRegion(), false, false);
    }

    @Override
    public ApiResult config() {
        return getConfigStatus();
    }

    protected abstract ApiResult getConfigStatus();

    protected String getFormattedGmt() {
        final OffsetDateTime date = OffsetDateTime.now();
        final DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        return date.format(formatter);
    }

    protected String getDescription(final String groupName) {
        // The result is "based on: <groupName>_created at: " followed by the current time as an
        // ISO-8601 timestamp with offset.
        return "based on: " + groupName + "_created at: " + getFormattedGmt();
    }

    /**
     * Compares a family string with the instance's engine: the text before the first letter/digit
     * boundary must equal the engine name, and the digits after it must occur in the engine
     * version, so "postgres12" matches engine "postgres" with version "12.5".
     */
    protected boolean isMatch(final String stringToMatch, final String stringName) {
        //split to letters and numbers
        final String[] parts = stringToMatch.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)", 2);
        logger.debug("{} with familyType: {} \n dbEngine: {}, dbEngineVersion: {}", stringName, stringToMatch, dbInfo.getDbEngine(), dbInfo.getDbEngineVersion());
        //substring the '-' from oracle_ee
        if (parts[0].contains("oracle")
                && parts[0].endsWith("-")) {
            // An Oracle family such as "oracle-ee-19" splits as "oracle-ee-" and "19", so the
            // trailing hyphen is dropped to compare "oracle-ee" with the engine name.
            parts[0] = parts[0].substring(0, parts[0].length() - 1);
        }
        return parts[0].equals(dbInfo.getDbEngine())
                && dbInfo.getDbEngineVersion().contains(parts[1]);
    }

    /**
     * This method responsible for merge of RDS config values with CDS required values.
     * Two main Keys types are supported here!!!
     * Scalar - integer, boolean, string.
     * Concat - list
     * The check of the config and decide which config to keep or make the merge is done by matching those Keys types.
     * POSSIBLE ISSUE for multiple Key types!!! - in case we added new keys, and the new keys type won't be matched to those types - the current RDS value is kept with no update.
     */
    @SuppressWarnings("UnstableApiUsage")
    protected void updateParameters(final Map<String, ConfigData> currentDataMap) {
        // On return the map holds only the parameters that must be sent: scalars already equal to
        // the required value are removed, differing ones are replaced, and keys absent from the
        // group are added.
        for (final String key : configMap.keySet()) {
            final ConfigData currentValue = currentDataMap.get(key);
            if (currentValue != null) {
                //if exists -> check if were changed
                final String configValue = configMap.get(key);
                switch (currentValue.dataType.toLowerCase()) {
                    case "integer":
                    case "boolean":
                    case "string":
                        //Nothing to do here.
                        if (currentValue.getDataValue().equals(configValue)) {
                            // Removing the key keeps a value that is already correct out of the
                            // modify request.
                            currentDataMap.remove(key);
                        }//Replace the currentVal -> will be updated.
                        else {
                            // A null data type is enough here, since later steps only read the
                            // value.
                            currentDataMap.put(key, new ConfigData(configValue, null));
                        }
                        break;
                    case "list":
                        // List values are merged instead of replaced: current "a,b" with required
                        // "b,c" becomes the set {a,b,c}, written back comma-joined in set order.
                        final Set<String> paramValues = Utils.getSetOfString(currentValue.getDataValue());
                        final Set<String> configValues = Utils.getSetOfString(configValue);
                        final Sets.SetView<String> unionSet = Sets.union(paramValues, configValues);
                        currentDataMap.put(key, new ConfigData(Utils.getCsvStrFromSet(unionSet), null));
                        break;
                    default:
                        // For an unknown data type the current value stays in the map unchanged,
                        // so it is still sent with its existing value.
                        break;
                }
                //if empty -> set with new values.
            } else {
                currentDataMap.put(key, new ConfigData(configMap.get(key), null));
            }
        }
    }

    protected List<Parameter> createParameterList(final Map<String, String> paramsMap, final ApplyMethod applyMethod) {
        final List<Parameter> parameters = new ArrayList<>(paramsMap.size());
        for (final Map.Entry<String, String> entry : paramsMap.entrySet()) {
            parameters.add(Parameter.builder()
                    .parameterName(entry.getKey())
                    .parameterValue(entry.getValue())
                    .applyMethod(applyMethod)
                    .build());
        }
        return parameters;
    }

    /**
     * The request sends each parameter under the given apply method; the subclass passes
     * PENDING_REBOOT, so changes take effect on reboot.
     */
    protected List<Parameter> createParameterListFromConfigData(final Map<String, ConfigData> paramsMap, final ApplyMethod applyMethod) {
        final List<Parameter> parameters = new ArrayList<>(paramsMap.size());
        for (final Map.Entry<String, ConfigData> entry : paramsMap.entrySet()) {
            parameters.add(Parameter.builder()
                    .parameterName(entry.getKey())
                    .parameterValue(entry.getValue().getDataValue())
                    .applyMethod(applyMethod)
                    .build());
        }
        return parameters;
    }

    protected Map<String, ConfigData> createParameterMap(final List<Parameter> paramsList) {
        // Only parameters that configMap names are kept, and a null current value is stored as an
        // empty string, so the merge compares and splits a non-null value.
        final Map<String, ConfigData> parametersMap = new HashMap<>(paramsList.size(), 1);
        for (final Parameter parameter : paramsList) {
            if (configMap.get(parameter.parameterName()) != null) {
                parametersMap.put(parameter.parameterName(),
                        new ConfigData(Strings.nullToEmpty(parameter.parameterValue()), parameter.dataType()));
            }
        }
        // Runs after the filtering so that the forced type is set only on parameters the group
        // actually has.
        tempEditMap(parametersMap);
        return parametersMap;
    }

    //Forces the "list" type for the server_audit options so their values get merged
    protected void tempEditMap(final Map<String, ConfigData> parametersMap) {
        ConfigData option = parametersMap.get("server_audit_excl_users");
        if (option != null) {
            parametersMap.put("server_audit_excl_users", new ConfigData(option.getDataValue(), "list"));
        }

        option = parametersMap.get("server_audit_events");
        if (option != null) {
            parametersMap.put("server_audit_events", new ConfigData(option.getDataValue(), "list"));
        }
    }

    protected static class ConfigData {
        private final String dataValue;
        private final String dataType;

        public ConfigData(final String data, final String dataType) {
            this.dataValue = data;
            this.dataType = dataType;
        }

        public String getDataValue() {
            return dataValue;
        }

        public String getDataType() {
            // Lower-cases the stored type on each call.
            return dataType.toLowerCase();
        }
    }
}
