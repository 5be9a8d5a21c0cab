/*
 * Gives typed access to an export-task start event. The inherited request JSON is parsed into the
 * six string fields of RequestParameters, and the response JSON into an empty ResponseElements.
 * Both getters parse again on each call, and toString appends both results to the base event text.
 */
package com.calleno.cloudapiservice.aws.model.cloudtrail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class StartExportTask extends CloudTrailEvent {

    @SuppressFBWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
    public static class RequestParameters {
        public String exportTaskIdentifier;
        public String sourceArn;
        public String s3BucketName;
        public String iamRoleArn;
        public String kmsKeyId;
        public String s3Prefix;

        @Override
        public String toString() {
            return "{exportTaskIdentifier: '" + exportTaskIdentifier + "', sourceArn: '" + sourceArn + "', s3BucketName: '" + s3BucketName + "', iamRoleArn: '" + iamRoleArn + "', kmsKeyId: '" + kmsKeyId + "', s3Prefix: '" + s3Prefix + "'}";
        }

    }

    /** Carries no fields. */
    public static class ResponseElements {
    }

    public RequestParameters getRequestParameters() {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // Keys absent from the JSON leave their field null, and toString then prints them as
        // 'null' inside quotes, for example kmsKeyId: 'null'.
        return gson.fromJson(requestParameters, RequestParameters.class);
    }

    public ResponseElements getResponseElements() {
        Gson gson = new GsonBuilder().serializeNulls().create();
        // ResponseElements has no fields, so parsing yields an empty object whose toString is the
        // default Object form, or null when the source is null.
        return gson.fromJson(responseElements, ResponseElements.class);
    }

    @Override
    public String toString() {
        return super.toString() + ", StartExportTask {requestParameters: " + getRequestParameters() + ", responseElements: " + getResponseElements() + "}";
    }
}
