package com.calleno.cloudapiservice.aws.model;

import com.calleno.cloudapiservice.aws.AwsUtils;

import java.util.Objects;

/**
 * How the library signs in to AWS: the host's own credentials, explicit keys, a role, or a role
 * assumed with explicit keys. Equal values share cached clients.
 */
public class AuthCredentials {

    public enum AuthMethod {
        AUTH_IMPLICIT,
        AUTH_EXPLICIT_KEYS,
        AUTH_EXPLICIT_ROLE,
        AUTH_EXPLICIT_ROLE_USING_KEYS
    }

    private final AuthMethod authMethod;
    private final String roleArn;
    private final String accessKey;
    private final String secretKey;
    /**
     * Set only for temporary keys; null for long-term ones.
     */
    private final String sessionToken;

    private AuthCredentials(Builder builder) {
        this.authMethod = builder.authMethod;
        this.roleArn = builder.roleArn;
        this.accessKey = builder.accessKey;
        this.secretKey = builder.secretKey;
        this.sessionToken = builder.sessionToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * The account of the role ARN, or null when no role is set.
     */
    public String getAwsAccountId() {
        return roleArn == null ? null : AwsUtils.getArnAccount(roleArn);
    }

    public String getRoleArn() {
        return roleArn;
    }

    /**
     * No external id is set for the roles this library assumes.
     */
    public String getExternalId() {
        return null;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuthCredentials)) return false;
        AuthCredentials that = (AuthCredentials) o;
        return authMethod == that.authMethod && Objects.equals(roleArn, that.roleArn)
                && Objects.equals(accessKey, that.accessKey)
                && Objects.equals(secretKey, that.secretKey)
                && Objects.equals(sessionToken, that.sessionToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authMethod, roleArn, accessKey, secretKey, sessionToken);
    }

    /**
     * The secret key and session token are never printed; the access key only when
     * isShowAccessKey is true.
     */
    public String toString(boolean isShowAccessKey) {
        return "AuthCredentials {authMethod: " + authMethod + ", roleArn: '" + roleArn + "', accessKey: '" + (isShowAccessKey || accessKey == null ? accessKey : "****") + "'}";
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public static class Builder {
        private AuthMethod authMethod;
        private String roleArn;
        private String accessKey;
        private String secretKey;
        private String sessionToken;

        public Builder setAuthMethod(AuthMethod authMethod) {
            this.authMethod = authMethod;
            return this;
        }

        public Builder setRoleArn(String roleArn) {
            this.roleArn = roleArn;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public AuthCredentials build() {
            return new AuthCredentials(this);
        }
    }
}
