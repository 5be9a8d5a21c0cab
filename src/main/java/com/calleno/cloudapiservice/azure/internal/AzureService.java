/*
 * Holds the app credentials and lazily creates one BlobHandler, which reads them back through
 * getAppCredentials whenever it builds a client.
 */
package com.calleno.cloudapiservice.azure.internal;

import com.calleno.cloudapiservice.azure.internal.service.BlobHandler;
import com.calleno.cloudapiservice.azure.model.AppCredentials;

public class AzureService {

    private final AppCredentials appCredentials;
    private BlobHandler blobHandler;

    public AzureService(AppCredentials appCredentials) {
        this.appCredentials = appCredentials;
    }

    public AppCredentials getAppCredentials() {
        return appCredentials;
    }

    /**
     * This method is synchronized so that concurrent first calls cannot each create a handler.
     * Every call on one instance returns the same BlobHandler.
     */
    public synchronized BlobHandler getBlobHandler() {
        if (blobHandler == null) {
            blobHandler = new BlobHandler(this);
        }
        return blobHandler;
    }
}
