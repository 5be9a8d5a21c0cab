/*
 * Aurora PostgreSQL configurator inheriting all behaviour from AwsPostgreSqlConfigurator; it
 * declares only the credentials constructor.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

public class AwsAuroraPostgreSqlConfigurator extends AwsPostgreSqlConfigurator {

	public AwsAuroraPostgreSqlConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		super(dbInfo, credentials);
	}

}
