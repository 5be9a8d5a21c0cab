/*
 * Client provider that uses the process's own identity: the SDK default credential chain and the
 * environment region, with no credentials or region from the caller.
 */
package com.calleno.cloudapiservice.aws.internal.client;

import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

public class AwsClientProviderImplicit extends AwsClientProviderBase implements AwsClientProvider {
    public AwsClientProviderImplicit() {
        this.credentialsProvider = DefaultCredentialsProvider.create();
        this.region = AwsUtils.getEnvRegion();
    }
}
