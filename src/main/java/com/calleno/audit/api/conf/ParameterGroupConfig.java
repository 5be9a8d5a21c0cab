/*
 * Keeps a parameter group's settings map exactly as passed in and returns it through an
 * unmodifiable view, so getter callers cannot change it but the constructor's caller still can.
 */
package com.calleno.audit.api.conf;

import java.util.Collections;
import java.util.Map;

public class ParameterGroupConfig {
	private String parametersGroupName;
	private final Map<String, String> parametersGroupValues;

	public ParameterGroupConfig(final Map<String, String> valueMap) {
		this.parametersGroupValues = valueMap;
	}

	public Map<String, String> getParametersGroupValues() {
		return Collections.unmodifiableMap(this.parametersGroupValues);
	}

	@Override
	public String toString() {
		return "ParameterGroup{" +
				"parametersGroupName='" + this.parametersGroupName + '\'' +
				", parametersGroupValues=" + this.parametersGroupValues +
				'}';
	}
}
