/*
 * Entry point for audit setup: each call builds a fresh configurator for the given database and
 * credentials and returns whatever its config call returns.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.AuditLevel;
import com.calleno.audit.api.AuditService;
import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

public class AuditServiceImpl implements AuditService {

	/**
	 * The factory holds no state, so one instance serves every call.
	 */
	private final AuditConfigurationFactory configFactory = new AuditConfigurationFactory();

	@Override
	public ApiResult configAudit(final AuditLevel auditLevel, final DBInfo dbInfo, final AuthCredentials credentials) throws AuditConfiguratorException {
		final AuditConfiguratorResolver configurator = this.configFactory.createConfigurator(dbInfo, credentials);
		return configurator.config();
	}
}
