/*
 * Single-method contract for every configurator: config runs it and returns an ApiResult.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.ApiResult;

public interface AuditConfiguratorResolver {
	ApiResult config();
}
