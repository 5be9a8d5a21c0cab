/*
 * Chooses the client provider for a set of credentials. When CloudApiUtils reports the mock server
 * in use, the auth method is not checked here and the mock provider is returned. Otherwise
 * AUTH_IMPLICIT gets the implicit provider, the three explicit methods share the explicit
 * provider, and any other value throws.
 */
package com.calleno.cloudapiservice.aws.internal.client;

import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

public class AwsClientProviderFactory {
    public static AwsClientProvider getAwsClientProvider(AuthCredentials authCredentials, String region) {
        if (!CloudApiUtils.isUseAwsMockServer()) {
            switch (authCredentials.getAuthMethod()) {
                case AUTH_IMPLICIT:
                    return new AwsClientProviderImplicit();
                case AUTH_EXPLICIT_KEYS:
                case AUTH_EXPLICIT_ROLE:
                case AUTH_EXPLICIT_ROLE_USING_KEYS:
                    return new AwsClientProviderExplicit(authCredentials, region);
                default:
                    throw new RuntimeException("getAwsClientProvider unknown auth method " + authCredentials.getAuthMethod());
            }
        }
        return new AwsClientProviderAwsMock(authCredentials, region);
    }
}
