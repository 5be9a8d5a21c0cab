/*
 * Oracle configurator that keeps AwsPostgreSqlConfigurator's behaviour unchanged, declaring only a
 * constructor that takes credentials.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

public class AwsOracleConfigurator extends AwsPostgreSqlConfigurator {

	public AwsOracleConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		super(dbInfo, credentials);
	}

}
