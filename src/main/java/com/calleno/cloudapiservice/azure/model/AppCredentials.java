/*
 * Holds an Azure application's client id, tenant id and client secret as immutable values, built
 * only through the static factory and read back through getters.
 */
package com.calleno.cloudapiservice.azure.model;

public class AppCredentials {
    private final String clientId;
    private final String tenantId;
    private final String clientSecret;

    private AppCredentials(String clientId, String tenantId, String clientSecret) {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
    }

    public static AppCredentials of(String clientId, String tenantId, String clientSecret) {
        return new AppCredentials(clientId, tenantId, clientSecret);
    }

    public String getClientId() {
        return clientId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String toString() {
        // Leaves the client secret out of the text, so only the client and tenant ids show up when
        // the object is printed or logged.
        return "AppCredentials {" +
                "clientId: '" + clientId + '\'' +  ", tenantId: '" + tenantId + '\'' +
                '}';
    }
}
