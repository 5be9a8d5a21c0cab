/*
 * Chooses a configurator for a database by cloud vendor first and then by engine type, passing the
 * DBInfo and credentials straight to its constructor; any unsupported combination ends in an
 * AuditConfiguratorException.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

class AuditConfigurationFactory {

	public AuditConfiguratorResolver createConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		// Only AWS is handled; a null vendor makes the enum switch throw NullPointerException
		// before default is reached.
		switch (dbInfo.getCloudVendor()) {
			case AWS:
				return createAwsConfigurator(dbInfo, credentials);
			default:
				throw new AuditConfiguratorException("Unsupported vendor: " + dbInfo.getCloudVendor());
		}
	}

	private AuditConfiguratorResolver createAwsConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		// Each engine type maps to one configurator, for example AURORA_POSTGRESQL yields an
		// AwsAuroraPostgreSqlConfigurator.
		switch (dbInfo.getDbType()) {
			case POSTGRESQL:
				return new AwsPostgreSqlConfigurator(dbInfo, credentials);
			case AURORA_POSTGRESQL:
				return new AwsAuroraPostgreSqlConfigurator(dbInfo, credentials);
			case MYSQL:
				return new AwsMySqlConfigurator(dbInfo, credentials);
			case AURORA_MYSQL:
				return new AwsAuroraMySqlConfigurator(dbInfo, credentials);
			case MARIADB:
				return new AwsMariaDBConfigurator(dbInfo, credentials);
			case ORACLE:
				return new AwsOracleConfigurator(dbInfo, credentials);
			default:
				throw new AuditConfiguratorException("Unsupported DB Type: " + dbInfo.getDbType() + " for AWS vendor");
		}
	}

}
