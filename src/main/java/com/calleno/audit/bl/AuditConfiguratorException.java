/*
 * Unchecked failure raised when no configurator fits or a configuration step fails, optionally
 * carrying the underlying cause.
 */
package com.calleno.audit.bl;

public class AuditConfiguratorException extends RuntimeException {
    public AuditConfiguratorException(final String message, final Exception e) {
        super(message, e);
    }

    public AuditConfiguratorException(final String message) {
        super(message);
    }
}
