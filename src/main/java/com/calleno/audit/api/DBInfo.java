/*
 * Carries one database's identity through an audit configuration call: its vendor, type, engine
 * name and version string, instance and cluster identifiers, and region. Each field is fixed at
 * construction except the cluster identifier, which setClusterIdentifier can replace after the
 * object is built. toString prints every field.
 */
package com.calleno.audit.api;

/**
 * The database to configure, as read from the cloud. The cluster identifier may be filled in later
 * by a configurator that looks it up.
 */
public class DBInfo {
	private final CloudVendor cloudVendor;
	private final DBType dbType;
	/**
	 * Engine name as the caller gives it, kept next to dbType, which DBType.getDbType can derive
	 * from the same string.
	 */
	private final String dbEngine;
	private final String dbEngineVersion;
	private final String dbIdentifier;
	/**
	 * The only field that is not final, so it may be null at construction and be set later through
	 * setClusterIdentifier.
	 */
	private String clusterIdentifier;
	private final String region;

	public DBInfo(final CloudVendor cloudVendor, final DBType dbType, final String dbEngine, final String dbEngineVersion,
				  final String dbIdentifier, final String clusterIdentifier, final String region) {
		this.cloudVendor = cloudVendor;
		this.dbType = dbType;
		this.dbEngine = dbEngine;
		this.dbEngineVersion = dbEngineVersion;
		this.dbIdentifier = dbIdentifier;
		this.clusterIdentifier = clusterIdentifier;
		this.region = region;
	}

	public CloudVendor getCloudVendor() {
		return this.cloudVendor;
	}

	public DBType getDbType() {
		return this.dbType;
	}

	public String getDbEngine() {
		return this.dbEngine;
	}

	public String getDbEngineVersion() {
		return this.dbEngineVersion;
	}

	public String getDbIdentifier() {
		return this.dbIdentifier;
	}

	public String getClusterIdentifier() {
		return this.clusterIdentifier;
	}

	public void setClusterIdentifier(final String clusterIdentifier) {
		this.clusterIdentifier = clusterIdentifier;
	}

	public String getRegion() {
		return this.region;
	}

	@Override
	public String toString() {
		return "DBInfo{" +
				"cloudVendor=" + this.cloudVendor +
				", dbType=" + this.dbType +
				", dbEngine='" + this.dbEngine + '\'' +
				", dbEngineVersion='" + this.dbEngineVersion + '\'' +
				", dbIdentifier='" + this.dbIdentifier + '\'' +
				", clusterIdentifier='" + this.clusterIdentifier + '\'' +
				", region='" + this.region + '\'' +
				'}';
	}
}
