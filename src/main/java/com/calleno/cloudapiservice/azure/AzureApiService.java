package com.calleno.cloudapiservice.azure;

import com.calleno.cloudapiservice.azure.internal.AzureService;
import com.calleno.cloudapiservice.azure.internal.service.BlobHandler;
import com.calleno.cloudapiservice.azure.model.AppCredentials;

import java.io.InputStream;

/**
 * Entry point for Azure blob uploads. Any upload failure surfaces as a CloudApiException thrown by
 * BlobHandler.
 */
public class AzureApiService {

    private final AzureService azureService;

    public AzureApiService(AppCredentials appCredentials) {
        this(new AzureService(appCredentials));
    }

    /**
     * Package-private so code in this package can supply its own AzureService.
     */
    AzureApiService(AzureService azureService) {
        this.azureService = azureService;
    }

    /**
     * Upload the blob from the file
     * @param accountName       azure storage account name - must provide
     * @param containerName     azure storage account blob container name - must provide
     * @param blobName          azure blob name - must provide
     * @param filePath          local file to be uploaded
     * @param overwrite         overwrite the blob if already exists
     */
    public void blobUpload(String accountName, String containerName, String blobName, String filePath, boolean overwrite) {
        // The handler is shared across calls, but each upload still builds a fresh storage client
        // and credential.
        BlobHandler blobHandler = azureService.getBlobHandler();
        blobHandler.upload(accountName, containerName, blobName, filePath, overwrite);
    }

    /**
     * Upload the blob from InputStream
     * @param accountName       azure storage account name - must provide
     * @param containerName     azure storage account blob container name - must provide
     * @param blobName          azure blob name - must provide
     * @param inputStream       input stream to be uploaded
     * @param contentLength     the content length
     * @param overwrite         overwrite the blob if already exists
     */
    public void blobUpload(String accountName, String containerName, String blobName, InputStream inputStream, long contentLength, boolean overwrite) {
        BlobHandler blobHandler = azureService.getBlobHandler();
        blobHandler.upload(accountName, containerName, blobName, inputStream, contentLength, overwrite);
    }
}
