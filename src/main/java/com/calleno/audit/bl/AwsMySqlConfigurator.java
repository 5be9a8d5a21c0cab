/*
 * Reads the instance's first option group membership and gets it onto a prefixed group: keep one
 * it already has, attach a matching prefixed group, or create one by copying the current group.
 * Both creation paths set the plugin's option settings with uppercase keys, move the instance to
 * the new group, and report that group's membership status from a freshly read instance. The
 * instance field is filled by getConfigStatus and read by the helpers, so it must run first.
 */
package com.calleno.audit.bl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.AwsApiConfig;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.Option;
import software.amazon.awssdk.services.rds.model.OptionGroup;
import software.amazon.awssdk.services.rds.model.OptionGroupMembership;
import software.amazon.awssdk.services.rds.model.OptionSetting;

/**
 * Attaches an instance to an option group whose name starts with "calleno-cds-" and configures
 * MARIADB_AUDIT_PLUGIN on it. Results carry that group's membership status.
 */
public class AwsMySqlConfigurator extends BaseAuditConfigurator {
	private static final Logger logger = LoggerFactory.getLogger(AwsMySqlConfigurator.class);
	private static final String PLUGIN_NAME = "MARIADB_AUDIT_PLUGIN";
	/**
	 * Snapshot from getConfigStatus; getOptionGroupStatus with checkCurrent false reads statuses
	 * from it.
	 */
	private DBInstance instance;

	public AwsMySqlConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		super(dbInfo, credentials);
	}

	@VisibleForTesting
	public AwsMySqlConfigurator(final DBInfo dbInfo, final AwsApiConfig awsApiConfig) {
		super(dbInfo, awsApiConfig);
	}

	@Override
	protected ApiResult getConfigStatus() {
		this.instance = this.awsApiConfig.getDBInstance(this.dbInfo.getDbIdentifier());
		// Only the first membership is considered; an empty membership list makes get(0) throw
		// IndexOutOfBoundsException.
		final String origOptionGroupName = this.instance.optionGroupMemberships().get(0).optionGroupName();
		// Colons become hyphens before the "calleno-cds-" prefix is checked or added.
		final String optionGroupName = origOptionGroupName.replace(":", "-");
		if (optionGroupName.startsWith(CDS_CONF_PREFIX)) {
			logger.debug("instance: {}, already configured with CDS optionGroup.", this.instance.dbInstanceIdentifier());
			// No change is made on this path, so the cached snapshot is enough for the status.
			return this.getOptionGroupStatus(optionGroupName, false);
		} else {
			final List<OptionGroup> optionGroupList = this.awsApiConfig.getOptionGroups().stream()
					.filter(s -> s.optionGroupName().equals(CDS_CONF_PREFIX + optionGroupName)).collect(Collectors.toList());
			// Exactly one exactly-named group is reused; none or several lead to creating a new
			// one.
			if (optionGroupList.size() == 1) {
				// The family string joins engine name and major version, so "mysql" and "8.0" give
				// "mysql8.0".
				if (this.isMatch(this.getFamilyType(optionGroupList.get(0)), "optionGroupFamilyType")) {
					logger.debug("Found preconfigured optionGroup, assigning it to rds instance");
					this.awsApiConfig.modifyDBInstanceChangeOptionGroup(this.dbInfo.getDbIdentifier(), optionGroupList.get(0).optionGroupName());
					return this.getOptionGroupStatus(optionGroupList.get(0).optionGroupName());
				} else {
					logger.error("The preconfigured optionGroup doesn't match by engine/engine version.");
					return new ApiResult("INTERNAL ERROR, The preconfigured optionGroup doesn't " +
							"match by engine/engine version, please fix it manually.");
				}
			} else {
				if (optionGroupName.startsWith("default")) {
					logger.debug("Default configuration found, about to create new optionGroup");
					// This path also starts with copyOptionGroup rather than a create call.
					return this.configFromScratch(CDS_CONF_PREFIX + optionGroupName);
				} else {
					logger.debug("non-default configuration found, about to create a copy and add audit config");
					return this.createCopyConf();
				}
			}
		}
	}

	private ApiResult createCopyConf() {
		try {
			final String currentName = this.instance.optionGroupMemberships().get(0).optionGroupName();
			final String newName = CDS_CONF_PREFIX + currentName;
			logger.debug("About to create a copy of optionGroup: {}, new name: {}", currentName, newName);
			this.awsApiConfig.copyOptionGroup(currentName, newName, this.getDescription(currentName));
			// Only plugin settings that configMap has a value for are read; updateParameters then
			// adjusts them before they are written back.
			final Map<String, ConfigData> currentOptionMap = this.getRelevantOptionsMapFromGroup(newName);
			this.updateParameters(currentOptionMap);
			final Map<String, String> parametersMapForUpdate = new HashMap<>();
			// Map keys are lowercase but the option settings are sent uppercase, so a key
			// "abc_def" goes out as "ABC_DEF".
			for (final String key : currentOptionMap.keySet()) {
				parametersMapForUpdate.put(key.toUpperCase(), currentOptionMap.get(key).getDataValue());
			}
			logger.debug("About to set audit parameters to optionGroup: {}", newName);
			this.awsApiConfig.modifyOptionGroup(newName, PLUGIN_NAME, parametersMapForUpdate);
			this.awsApiConfig.modifyDBInstanceChangeOptionGroup(this.instance.dbInstanceIdentifier(), newName);
			// The instance is re-read so the status reflects the group change just made.
			return this.getOptionGroupStatus(newName);
		} catch (final Exception e) {
			throw new AuditConfiguratorException("Failed to create copy of optionGroup", e);
		}
	}

	private ApiResult configFromScratch(final String newName) {
		try {
			final OptionGroup optionGroup = this.awsApiConfig.getOptionGroup(this.instance.optionGroupMemberships().get(0).optionGroupName());
			logger.debug("About to create new optionGroup with name: {}", newName);
			this.awsApiConfig.copyOptionGroup(optionGroup.optionGroupName(), newName, this.getDescription("default"));
			logger.debug("About to set audit options to optionGroup: {}", newName);
			// Only configMap's own values are sent, without reading the copied group's current
			// settings.
			final Map<String, String> parametersMapForUpdate = new HashMap<>(this.configMap.size());
			this.setKeysToUppercase(parametersMapForUpdate);
			this.awsApiConfig.modifyOptionGroup(newName, PLUGIN_NAME, parametersMapForUpdate);
			this.awsApiConfig.modifyDBInstanceChangeOptionGroup(this.instance.dbInstanceIdentifier(), newName);
			return this.getOptionGroupStatus(newName);
		} catch (final Exception e) {
			throw new AuditConfiguratorException("Failed to configFromScratch optionGroup", e);
		}
	}

	/**
	 * Copies configMap into the given map with uppercased keys; keys differing only in case
	 * collapse to one entry, the last one iterated winning. Protected so subclasses can reuse it.
	 */
	protected void setKeysToUppercase(final Map<String, String> parametersMapForUpdate) {
		for (final String key : this.configMap.keySet()) {
			parametersMapForUpdate.put(key.toUpperCase(), this.configMap.get(key));
		}
	}

	private String getFamilyType(final OptionGroup optionGroup) {
		return optionGroup.engineName().concat(optionGroup.majorEngineVersion());
	}

	/**
	 * Builds a lowercase-keyed map of the group's plugin settings that configMap has a non-null
	 * value for, turning a null setting value into an empty string and lowercasing the data type,
	 * then passes the map through tempEditMap before returning it.
	 */
	private Map<String, ConfigData> getRelevantOptionsMapFromGroup(final String optionGroupName) {
		final OptionGroup optionGroup = this.awsApiConfig.getOptionGroup(optionGroupName);
		final Map<String, ConfigData> optionMap = new HashMap<>(optionGroup.options().size(), 1);
		if (optionGroup.hasOptions()) {
			for (final Option option : optionGroup.options()) {
				if (option.optionName().equals(PLUGIN_NAME)) {
					for (final OptionSetting optionSetting : option.optionSettings()) {
						if (this.configMap.get(optionSetting.name().toLowerCase()) != null) {
							optionMap.put(optionSetting.name().toLowerCase(),
									new ConfigData(Strings.nullToEmpty(optionSetting.value()), optionSetting.dataType().toLowerCase()));
						}
					}
				}
			}
		}
		this.tempEditMap(optionMap);
		return optionMap;
	}

	private ApiResult getOptionGroupStatus(final String optionGroupName) {
		return this.getOptionGroupStatus(optionGroupName, true);
	}

	/**
	 * checkCurrent true fetches the instance again to see the latest membership status, while
	 * false uses the snapshot; if the named group is not among the memberships, get() throws
	 * NoSuchElementException.
	 */
	protected ApiResult getOptionGroupStatus(final String optionGroupName, final boolean checkCurrent) {
		if (checkCurrent) {
			final DBInstance localInstance = this.awsApiConfig.getDBInstance(this.instance.dbInstanceIdentifier());
			return new ApiResult(localInstance.optionGroupMemberships().stream().filter(og -> og.optionGroupName()
					.equals(optionGroupName)).findAny().get().status());
		} else {
			return new ApiResult(this.instance.optionGroupMemberships().stream().filter(og -> og.optionGroupName()
					.equals(optionGroupName)).findAny().get().status());
		}
	}
}
