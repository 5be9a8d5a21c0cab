/*
 * Unchecked exception that tags a failed cloud call with a CloudApiStatus and the CloudApiAction
 * that was attempted. Handlers can branch on both without parsing the message, and the
 * four-argument constructor also keeps the underlying cause.
 */
package com.calleno.cloudapiservice;

public class CloudApiException extends RuntimeException {
    private final CloudApiStatus status;
    private final CloudApiAction operation;

    public CloudApiException(CloudApiStatus status, CloudApiAction operation, String message) {
        super(message);
        this.status = status;
        this.operation = operation;
    }

    public CloudApiException(CloudApiStatus status, CloudApiAction operation, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
        this.operation = operation;
    }

    public CloudApiStatus getStatus() {
        return status;
    }

    public CloudApiAction getOperation() {
        return operation;
    }
}
