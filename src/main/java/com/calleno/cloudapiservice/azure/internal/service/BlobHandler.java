/*
 * Uploads data to Azure Blob Storage, from a local file path or from a stream, using the client
 * id, tenant id and secret held by the owning AzureService. Each upload builds a fresh service
 * client for the account and times the transfer. It records a duration histogram and a per-account
 * counter through the metrics reporter. Any failure inside the transfer is converted into a
 * CloudApiException with status NOT_OK_UNKNOWN and an action that names the upload kind.
 */
package com.calleno.cloudapiservice.azure.internal.service;

import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.MetricNames;
import com.calleno.cloudapiservice.MetricsReporter;
import com.calleno.cloudapiservice.azure.internal.AzureService;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobHandler {

    private static final Logger logger = LoggerFactory.getLogger(BlobHandler.class);

    private final AzureService azureService;

    public BlobHandler(AzureService azureService) {
        this.azureService = azureService;
    }

    private BlobServiceClient getBlobServiceClient(String accountName) {
        String endpoint = String.format(Locale.ROOT, "https://%s.blob.core.windows.net", accountName);
        return new BlobServiceClientBuilder()
                .endpoint(endpoint)
                .credential(new ClientSecretCredentialBuilder()
                        .clientId(azureService.getAppCredentials().getClientId())
                        .tenantId(azureService.getAppCredentials().getTenantId())
                        .clientSecret(azureService.getAppCredentials().getClientSecret())
                        .build())
                .buildClient();
    }

    /**
     * Upload the blob from the file
     * @param accountName       azure storage account name - must provide
     * @param containerName     azure storage account blob container name - must provide
     * @param blobName          azure blob name - must provide
     * @param filePath          local file to be uploaded
     * @param overwrite         overwrite the blob if already exists
     */
    public void upload(String accountName, String containerName, String blobName, String filePath, boolean overwrite) {
        logger.debug("upload accountName '{}' containerName '{}' blobName '{}' filePath '{}' overwrite {}", accountName, containerName, blobName, filePath, overwrite);
        // Client construction happens before the try, so an error here propagates as is rather
        // than as a CloudApiException.
        BlobServiceClient blobServiceClient = getBlobServiceClient(accountName);
        BlobClient blobClient = blobServiceClient
                .getBlobContainerClient(containerName)
                .getBlobClient(blobName);
        String errorMessage;
        try {
            // Wall-clock milliseconds are taken around the single transfer call, and the
            // difference feeds the histogram. An exception from the metric calls below is also
            // caught and reported as a failed upload, even though the transfer finished.
            long start = System.currentTimeMillis();
            blobClient.uploadFromFile(filePath, overwrite); // exception if overwrite == false && blob already exists
            long diff = System.currentTimeMillis() - start;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.BLOB_UPLOAD_FROM_FILE_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.BLOB_UPLOAD_FROM_FILE, MetricsReporter.Pair.of("accountName", accountName));
            logger.debug("uploadFromFile time {} ms accountName '{}' containerName '{}' blobName '{}' filePath '{}' overwrite {}", diff, accountName, containerName, blobName, filePath, overwrite);
            // Returning here means the throw after the catch blocks runs only on failure.
            return;
        } catch (UncheckedIOException e) {
            errorMessage = e.getMessage();
            logger.warn("Exception - uploadFromFile UncheckedIO accountName '{}' containerName '{}' blobName '{}' filePath '{}' overwrite {} errorMessage '{}'", accountName, containerName, blobName, filePath, overwrite, errorMessage);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            // Passing e as the extra last argument makes SLF4J log it with its stack trace instead
            // of filling a placeholder.
            logger.warn("Exception - uploadFromFile accountName '{}' containerName '{}' blobName '{}' filePath '{}' overwrite {}", accountName, containerName, blobName, filePath, overwrite, e);
        }
        // Reached for any failure in the try, including overwrite false on an existing blob. Only
        // the message is carried over, not the original exception.
        throw new CloudApiException(CloudApiStatus.NOT_OK_UNKNOWN, CloudApiAction.BLOB_UPLOAD_FROM_FILE, errorMessage);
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
    public void upload(String accountName, String containerName, String blobName, InputStream inputStream, long contentLength, boolean overwrite) {
        logger.debug("upload accountName '{}' containerName '{}' blobName '{}' inputStream length {} overwrite {}", accountName, containerName, blobName, contentLength, overwrite);
        BlobServiceClient blobServiceClient = getBlobServiceClient(accountName);
        BlobClient blobClient = blobServiceClient
                .getBlobContainerClient(containerName)
                .getBlobClient(blobName);
        // Follows the same pattern as the file upload, but with its own metric names and action,
        // and the throw sits inside the catch. This method never closes inputStream, so the caller
        // keeps ownership of it. contentLength is passed to the client unchecked.
        try {
            long start = System.currentTimeMillis();
            blobClient.upload(inputStream, contentLength, overwrite); // exception if overwrite == false && blob already exists
            long diff = System.currentTimeMillis() - start;
            CloudApiUtils.getMetricsReporter().updateHistogram(MetricNames.BLOB_UPLOAD_TIME_MS, diff);
            CloudApiUtils.getMetricsReporter().incrementCounter(MetricNames.BLOB_UPLOAD, MetricsReporter.Pair.of("accountName", accountName));
            logger.debug("upload time {} ms succeeded: accountName '{}' containerName '{}' blobName '{}' inputStream length {} overwrite {}", diff, accountName, containerName, blobName, contentLength, overwrite);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            logger.warn("Exception - upload accountName '{}' containerName '{}' blobName '{}' inputStream length {} overwrite {}", accountName, containerName, blobName, contentLength, overwrite, e);
            throw new CloudApiException(CloudApiStatus.NOT_OK_UNKNOWN, CloudApiAction.BLOB_UPLOAD, errorMessage);
        }
    }

}
