/*
 * Audit level passed to AuditService.configAudit; AUDIT_ALL is its only value.
 */
package com.calleno.audit.api;

public enum AuditLevel {
	AUDIT_ALL
}
