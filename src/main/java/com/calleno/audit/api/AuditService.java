package com.calleno.audit.api;

import com.calleno.cloudapiservice.aws.model.AuthCredentials;

/**
 * Turns on database auditing for one database.
 */
public interface AuditService {
	ApiResult configAudit(AuditLevel auditLevel, DBInfo dbInfo, AuthCredentials credentials);
}
