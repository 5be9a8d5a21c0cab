package com.calleno.audit.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Database types by RDS engine, each with the audit settings that its configurator writes: DB
 * parameters for the PostgreSQL family and Oracle, MARIADB_AUDIT_PLUGIN option settings for MySQL
 * and MariaDB (lower-case names), cluster parameters for Aurora MySQL.
 */
public enum DBType {
	POSTGRESQL(DbSettings.PGAUDIT),
	AURORA_POSTGRESQL(DbSettings.PGAUDIT),
	MYSQL(DbSettings.MARIADB_AUDIT_PLUGIN),
	MARIADB(DbSettings.MARIADB_AUDIT_PLUGIN),
	AURORA_MYSQL(DbSettings.AURORA_MYSQL_AUDIT),
	ORACLE(DbSettings.ORACLE_AUDIT_TRAIL),
	SQLSERVER(DbSettings.NONE);

	private final DbSettings dbSettings;

	DBType(final DbSettings dbSettings) {
		this.dbSettings = dbSettings;
	}

	public DbSettings getDbSettings() {
		return this.dbSettings;
	}

	/**
	 * Maps an RDS engine name, in any case, to its type. Plain "aurora" is Aurora MySQL. An engine
	 * not listed throws IllegalArgumentException.
	 */
	public static DBType getDbType(final String engine) {
		switch (engine.toLowerCase(Locale.ROOT)) {
			case "postgres":
				return POSTGRESQL;
			case "aurora-postgresql":
				return AURORA_POSTGRESQL;
			case "mysql":
				return MYSQL;
			case "mariadb":
				return MARIADB;
			case "aurora":
			case "aurora-mysql":
				return AURORA_MYSQL;
			case "oracle-se2-cdb":
			case "oracle-se2":
			case "oracle-ee-cdb":
			case "oracle-ee":
				return ORACLE;
			case "sqlserver-ex":
			case "sqlserver-web":
			case "sqlserver-se":
			case "sqlserver-ee":
				return SQLSERVER;
			default:
				throw new IllegalArgumentException("Unsupported engine: " + engine);
		}
	}

	/**
	 * Required audit values by setting name. The values are the same for every major version the
	 * configurators handle.
	 */
	public static final class DbSettings {
		private static final DbSettings PGAUDIT = new DbSettings(
				"shared_preload_libraries", "pgaudit",
				"pgaudit.role", "rds_pgaudit",
				"pgaudit.log", "all");
		private static final DbSettings MARIADB_AUDIT_PLUGIN = new DbSettings(
				"server_audit_events", "CONNECT,QUERY",
				"server_audit_excl_users", "rdsadmin");
		private static final DbSettings AURORA_MYSQL_AUDIT = new DbSettings(
				"server_audit_logging", "1",
				"server_audit_events", "CONNECT,QUERY",
				"server_audit_logs_upload", "1");
		private static final DbSettings ORACLE_AUDIT_TRAIL = new DbSettings(
				"audit_trail", "DB,EXTENDED");
		private static final DbSettings NONE = new DbSettings();

		private final Map<String, String> values = new LinkedHashMap<>();

		private DbSettings(final String... namesAndValues) {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				this.values.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}

		public Map<String, String> getConfigValues(final int majorVersion) {
			return Collections.unmodifiableMap(this.values);
		}
	}
}
