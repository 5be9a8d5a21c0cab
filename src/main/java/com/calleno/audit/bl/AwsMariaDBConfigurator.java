/*
 * MariaDB reuses the MySQL option-group flow unchanged, including the same audit plugin settings;
 * only the credentials constructor is declared.
 */
package com.calleno.audit.bl;

import com.calleno.audit.api.DBInfo;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

public class AwsMariaDBConfigurator extends AwsMySqlConfigurator {

	public AwsMariaDBConfigurator(final DBInfo dbInfo, final AuthCredentials credentials) {
		super(dbInfo, credentials);
	}

}
