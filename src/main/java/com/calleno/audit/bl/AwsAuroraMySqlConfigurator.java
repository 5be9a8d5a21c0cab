/*
 * Finds the cluster to change, looking it up through the instance when DBInfo lacks a cluster id,
 * then keeps an already-prefixed group, attaches an existing prefixed group whose family passes
 * isMatch, or builds a new one. New groups come from configFromScratch when the hyphenated name
 * starts with "default" and from createCopyConf otherwise. getConfigStatus must run first, since
 * it fills the dbCluster field both helpers read.
 */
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
import software.amazon.awssdk.services.rds.model.DBCluster;
import software.amazon.awssdk.services.rds.model.DBClusterParameterGroup;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.Parameter;

/**
 * Points an Aurora MySQL cluster at a cluster parameter group whose name starts with
 * "calleno-cds-". It reuses, creates or copies one as needed.
 */
public class AwsAuroraMySqlConfigurator extends BaseAuditConfigurator {
	private static final Logger logger = LoggerFactory.getLogger(AwsAuroraMySqlConfigurator.class);
	/**
	 * Set on each getConfigStatus call and read by both helpers for the current group name and the
	 * cluster id.
	 */
	private DBCluster dbCluster;

	public AwsAuroraMySqlConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		super(dbInfo, credentials);
	}

	@VisibleForTesting
	public AwsAuroraMySqlConfigurator(final DBInfo dbInfo, final AwsApiConfig awsApiConfig) {
		super(dbInfo, awsApiConfig);
	}

	@Override
	protected ApiResult getConfigStatus() {
		// The missing cluster id is taken from the instance record and stored back into the shared
		// DBInfo, so later steps use it directly.
		if (Utils.isNullOrEmpty(this.dbInfo.getClusterIdentifier())) {
			final DBInstance instance = this.awsApiConfig.getDBInstance(this.dbInfo.getDbIdentifier());
			this.dbInfo.setClusterIdentifier(instance.dbClusterIdentifier());
		}

		this.dbCluster = this.awsApiConfig.getDBCluster(this.dbInfo.getClusterIdentifier());
		final String origClusterParameterGroupName = this.dbCluster.dbClusterParameterGroup();
		// Dots become hyphens before the "calleno-cds-" name is built. For example,
		// "default.aurora-mysql5.7" becomes "default-aurora-mysql5-7".
		final String clusterParameterGroupName = origClusterParameterGroupName.replace(".", "-");
		if (clusterParameterGroupName.startsWith(CDS_CONF_PREFIX)) {
			logger.debug("dbCluster: {}, already configured with CDS ClusterParameterGroup.", this.dbCluster.dbClusterIdentifier());
		} else {
			// Fetches every cluster parameter group and keeps those whose name equals the prefix
			// plus the hyphenated name, e.g. the prefix followed by "default-aurora-mysql5-7".
			final List<DBClusterParameterGroup> clusterParameterGroups = this.awsApiConfig.getDBClusterParameterGroups()
					.stream().filter(s -> s.dbClusterParameterGroupName().equals(CDS_CONF_PREFIX + clusterParameterGroupName))
					.collect(Collectors.toList());
			// Exactly one match is reused; zero or several matches both fall through to building a
			// new group.
			if (clusterParameterGroups.size() == 1) {
				if (this.isMatch(clusterParameterGroups.get(0).dbParameterGroupFamily(), "clusterParameterGroupFamily")) {
					logger.debug("Found preconfigured dbClusterParameterGroup, assigning it to cluster");
					this.awsApiConfig.modifyDBClusterChangeParameterGroup(this.dbInfo.getClusterIdentifier(), clusterParameterGroups.get(0).dbClusterParameterGroupName());
				} else {
					logger.error("The preconfigured dbClusterParameterGroup doesn't match by engine/engine version.");
					return new ApiResult("INTERNAL ERROR, The preconfigured dbClusterParameterGroup doesn't " +
							"match by engine/engine version, please fix it manually.");
				}
			} else {
				if (clusterParameterGroupName.startsWith("default")) {
					logger.debug("Default configuration found, about to create new clusterParameterGroup");
					this.configFromScratch(CDS_CONF_PREFIX + clusterParameterGroupName);
				} else {
					logger.debug("non-default configuration found, about to create a copy and add audit config");
					this.createCopyConf();
				}
			}
		}
		// Every branch that does not return the mismatch message reports "success"; helper
		// failures surface as AuditConfiguratorException instead.
		return new ApiResult("success");
	}

	private String createCopyConf() {
		try {
			// The new name prefixes the group name as stored on the cluster, dots included.
			final String currentName = this.dbCluster.dbClusterParameterGroup();
			final String newName = CDS_CONF_PREFIX + currentName;
			logger.debug("About to create a copy of dbClusterParameterGroup: {}, new name: {}", currentName, newName);
			this.awsApiConfig.copyDBClusterParameterGroup(currentName, newName, this.getDescription(currentName));
			// Values are read back from the copy so its existing settings are kept;
			// updateParameters adjusts this map before every entry is written with
			// ApplyMethod.IMMEDIATE.
			final List<Parameter> currentParametersList = this.awsApiConfig.getDBClusterParameters(newName);
			final Map<String, ConfigData> currentParametersMap = this.createParameterMap(currentParametersList);
			this.updateParameters(currentParametersMap);
			logger.debug("About to set audit parameters to dbClusterParameterGroup: {}", newName);
			this.awsApiConfig.modifyDBClusterParameters(newName, this.createParameterListFromConfigData(currentParametersMap, ApplyMethod.IMMEDIATE));
			// The cluster is switched only after the new group holds the audit values.
			this.awsApiConfig.modifyDBClusterChangeParameterGroup(this.dbCluster.dbClusterIdentifier(), newName);
			return newName;
		} catch (final Exception e) {
			// Any failure in the sequence is wrapped with its cause; steps already completed are
			// not undone.
			throw new AuditConfiguratorException("Failed to create copy of ClusterParameterGroup", e);
		}
	}

	private String configFromScratch(final String newName) {
		try {
			// Reading the current group's family gives the new group that same family.
			final String familyType = this.awsApiConfig.getDBClusterParameterGroup(this.dbCluster.dbClusterParameterGroup()).dbParameterGroupFamily();
			logger.debug("About to create new dbClusterParameterGroup with name: {}", newName);
			this.awsApiConfig.createDBClusterParameterGroup(newName, this.getDescription("default"), familyType);
			logger.debug("About to set audit parameters to dbClusterParameterGroup: {}", newName);
			// Values come straight from configMap, since a freshly created group has no earlier
			// settings to merge.
			this.awsApiConfig.modifyDBClusterParameters(newName, this.createParameterList(this.configMap, ApplyMethod.IMMEDIATE));
			this.awsApiConfig.modifyDBClusterChangeParameterGroup(this.dbCluster.dbClusterIdentifier(), newName);
			return newName;
		} catch (final Exception e) {
			throw new AuditConfiguratorException("Failed to create new ClusterParameterGroup", e);
		}
	}
}
