/*
 * Cloud that a DBInfo describes; AWS is the only vendor listed.
 */
package com.calleno.audit.api;

public enum CloudVendor {
	AWS
}
