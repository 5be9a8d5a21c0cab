/*
 * Wraps an option group's settings map, kept by reference from the constructor and exposed through
 * a read-only view; toString prints both fields with the name quoted.
 */
package com.calleno.audit.api.conf;

import java.util.Collections;
import java.util.Map;

public class OptionGroupConfig {
	private String optionGroupName;
	private final Map<String, String> optionGroupValues;

	public OptionGroupConfig(final Map<String, String> valueMap) {
		this.optionGroupValues = valueMap;
	}

	public Map<String, String> getOptionGroupValues() {
		return Collections.unmodifiableMap(this.optionGroupValues);
	}

	@Override
	public String toString() {
		return "OptionGroup{" +
				"optionGroupName='" + this.optionGroupName + '\'' +
				", optionGroupValues=" + this.optionGroupValues +
				'}';
	}
}
