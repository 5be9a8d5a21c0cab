/*
 * Holds a DB cluster parameter group's settings as a name-to-value map, exposing it read-only and
 * printing both fields in toString.
 */
package com.calleno.audit.api.conf;

import java.util.Collections;
import java.util.Map;

public class DBClusterParameterGroupConfig {
	private String clusterParametersGroupName;
	private final Map<String, String> clusterParametersGroupValues;

	public DBClusterParameterGroupConfig(final Map<String, String> valueMap) {
		this.clusterParametersGroupValues = valueMap;
	}

	/**
	 * The result is a live view rather than a copy, so later changes to the map given to the
	 * constructor still show through it.
	 */
	public Map<String, String> getClusterParametersGroupValues() {
		return Collections.unmodifiableMap(this.clusterParametersGroupValues);
	}

	@Override
	public String toString() {
		return "DBClusterParameterGroup{" +
				"clusterParametersGroupName=" + this.clusterParametersGroupName +
				", clusterParametersGroupValues=" + this.clusterParametersGroupValues +
				'}';
	}
}
