/*
 * Gives typed access to the request and response parts of a database parameter group reset event,
 * whose raw JSON sits in the inherited requestParameters and responseElements fields. Each getter
 * parses that JSON into one of the nested holder classes on every call. toString appends both
 * parsed views to the base event text.
 */
package com.calleno.cloudapiservice.aws.model.cloudtrail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ResetDBParameterGroup extends CloudTrailEvent {

    @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
    public static class RequestParameters {
        public String dBParameterGroupName;
        /**
         * This field stays false when the JSON omits the key, because Gson leaves unmatched fields
         * at their Java default. So 'resetAllParameters: false' does not tell an absent key from
         * an explicit false.
         */
        public boolean resetAllParameters;
        @Override
        public String toString() {
            return "{dBParameterGroupName: '" + dBParameterGroupName + "', resetAllParameters: " + resetAllParameters + "}";
        }
    }

    @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
    public static class ResponseElements {
        public String dBParameterGroupName;
        @Override
        public String toString() {
            return "{dBParameterGroupName: '" + dBParameterGroupName + "'}";
        }

    }

    /** can be null */
    public RequestParameters getRequestParameters() {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // A new Gson is built on every call, so each call returns a freshly parsed object, and a
        // null source yields null.
        return gson.fromJson(requestParameters, RequestParameters.class);
    }

    /** can be null */
    public ResponseElements getResponseElements() {
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.fromJson(responseElements, ResponseElements.class);
    }

    @Override
    public String toString() {
        return super.toString() + ", ResetDBParameterGroup {requestParameters: " + getRequestParameters() + ", responseElements: " + getResponseElements() + "}";
    }
}
