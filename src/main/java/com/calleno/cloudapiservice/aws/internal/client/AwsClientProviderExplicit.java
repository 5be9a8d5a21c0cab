/*
 * Client provider for the explicit auth methods: credentials come from
 * AwsUtils.getCredentialsProvider, the region from the caller's string, and the inherited base
 * getters build the clients.
 */
package com.calleno.cloudapiservice.aws.internal.client;

import com.calleno.cloudapiservice.aws.internal.AwsUtils;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import software.amazon.awssdk.regions.Region;

public class AwsClientProviderExplicit extends AwsClientProviderBase implements AwsClientProvider {
    public AwsClientProviderExplicit(AuthCredentials authCredentials, String region) {
        this.credentialsProvider = AwsUtils.getCredentialsProvider(authCredentials);
        this.region = Region.of(region);
    }
}
