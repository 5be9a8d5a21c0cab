/*
 * Holds the caller identity of an event as a tree: top-level public fields plus a SessionContext
 * that nests a SessionIssuer, WebIdFederationData and Attributes. Each class offers read-only
 * getters. Each toString builds brace-delimited text by concatenating its own fields and
 * delegating to the nested objects' toString. Nothing here assigns the fields, so they hold
 * whatever the code that fills this object sets, and unset ones read as null or false.
 */
package com.calleno.cloudapiservice.aws.model.cloudtrail;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class UserIdentity {
    public String type;
    public String userName;
    public String principalId;
    public String arn;
    public String accountId;
    public String accessKeyId;
    public SessionContext sessionContext;
    public String invokedBy;

    public static class SessionIssuer {
        /**
         * These fields are package-private and have no setters, so only code in this package or
         * reflection can write them.
         */
        String type;
        String userName;
        String principalId;
        String arn;
        String accountId;

        public String getType() {
            return type;
        }

        public String getUserName() {
            return userName;
        }

        public String getPrincipalId() {
            return principalId;
        }

        public String getArn() {
            return arn;
        }

        public String getAccountId() {
            return accountId;
        }

        @Override
        public String toString() {
            return "{type: '" + type + "', userName: '" + userName + "', principalId: '" + principalId + "', arn: '" + arn + "', accountId: '" + accountId + "'}";
        }
    }

    @SuppressFBWarnings("UWF_UNWRITTEN_FIELD")
    public static class WebIdFederationData {
        String federatedProvider;

        public String getFederatedProvider() {
            return federatedProvider;
        }

        @Override
        public String toString() {
            return "{federatedProvider: '" + federatedProvider + "'}";
        }
    }

    @SuppressFBWarnings("UWF_UNWRITTEN_FIELD")
    public static class Attributes {
        String creationDate;
        /**
         * This is a primitive, so an unset value reads as false rather than null and prints as
         * 'mfaAuthenticated: false'.
         */
        boolean mfaAuthenticated;
        String sourceIdentity;

        public String getCreationDate() {
            return creationDate;
        }

        public boolean isMfaAuthenticated() {
            return mfaAuthenticated;
        }

        public String getSourceIdentity() {
            return sourceIdentity;
        }

        @Override
        public String toString() {
            return "{creationDate: '" + creationDate + "', mfaAuthenticated: " + mfaAuthenticated + ", sourceIdentity: '" + sourceIdentity + "'}";
        }
    }

    @SuppressFBWarnings("UWF_UNWRITTEN_FIELD")
    public static class SessionContext {
        SessionIssuer sessionIssuer;
        WebIdFederationData webIdFederationData;
        Attributes attributes;

        public SessionIssuer getSessionIssuer() {
            return sessionIssuer;
        }

        public WebIdFederationData getWebIdFederationData() {
            return webIdFederationData;
        }

        public Attributes getAttributes() {
            return attributes;
        }

        @Override
        public String toString() {
            // Nested parts are concatenated without quotes, so a missing part prints as a bare
            // null, as in '{sessionIssuer: null, ...}'. String fields elsewhere print 'null'
            // inside quotes.
            return "{sessionIssuer: " + sessionIssuer + ", webIdFederationData: " + webIdFederationData + ", attributes: " + attributes + "}";
        }
    }

    public String getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public String getArn() {
        return arn;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public String getInvokedBy() {
        return invokedBy;
    }

    @Override
    public String toString() {
        // sessionContext is the only unquoted value here because its own toString supplies the
        // braces. A null sessionContext prints as sessionContext: null.
        return "{type: '" + type + "', userName: '" + userName + "', principalId: '" + principalId + "', arn: '" + arn + "', accountId: '" + accountId + "', accessKeyId: '" + accessKeyId + "', sessionContext: " + sessionContext + ", invokedBy: '" + invokedBy + "'}";
    }
}
