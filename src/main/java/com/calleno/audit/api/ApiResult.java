package com.calleno.audit.api;

/**
 * Result of an audit configuration call: the group apply status ("pending-reboot", "in-sync",
 * ...), "success", or an error text.
 */
public class ApiResult {
	private final String callResult;

	public ApiResult(final String callResult) {
		this.callResult = callResult;
	}

	public String getCallResult() {
		return this.callResult;
	}

	@Override
	public String toString() {
		return "ApiResult{callResult='" + this.callResult + "'}";
	}
}
