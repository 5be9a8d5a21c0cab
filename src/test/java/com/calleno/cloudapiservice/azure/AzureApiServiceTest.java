/*
 * Uploads blobs through AzureApiService, signed in with app credentials, then reads them back
 * through a separate shared-key container client, so the checks do not depend on the code under
 * test. The tests cover the file and stream upload overloads, the overwrite flag refusing to
 * replace an existing blob, and a wrong client secret writing nothing. The whole class is skipped
 * unless the JVM got the host-file flag that the start script writes.
 */
package com.calleno.cloudapiservice.azure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.azure.model.AppCredentials;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AzureApiService against Azurite and the sign-in stand-in, both started by stubs/azure-start.sh;
 * this JVM reaches them through the flags it writes (.ci/run passes them as -DazureTestArgs).
 */
class AzureApiServiceTest {
    private static final String ACCOUNT = "callenoaudit";
    private static final String TENANT = "0000000a-0000-0000-0000-000000000001";
    /**
     * One service is shared by all tests; each call names the storage account and the container.
     */
    private static final AzureApiService SERVICE = new AzureApiService(AppCredentials.of("onboarder-app", TENANT, "local-secret"));
    private static BlobContainerClient container;

    @BeforeAll
    static void container() {
        // jdk.net.hosts.file makes the JVM resolve host names from a file; without it the blob
        // host would not reach the local service, so the class is skipped instead of failing.
        assumeTrue(System.getProperty("jdk.net.hosts.file") != null, "run stubs/azure-start.sh and pass its jvm-flags");
        container = new BlobServiceClientBuilder().endpoint("https://" + ACCOUNT + ".blob.core.windows.net")
                .credential(new StorageSharedKeyCredential(ACCOUNT, "Y2DtnEAgoy9fx8FvwU7iJ0BiuL53PHxphC=="))
                .buildClient().getBlobContainerClient("audit");
        // The container outlives a run, so it is created only when missing.
        if (!container.exists()) {
            container.create();
        }
    }

    private static byte[] read(String blob) {
        return container.getBlobClient(blob).downloadContent().toBytes();
    }

    @Test
    void uploadsFromAFileAndReplacesOnlyWithOverwrite(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("audit.log"), "first\n");
        // Overwrite is true on the first upload, so a blob left by an earlier run does not fail
        // it.
        SERVICE.blobUpload(ACCOUNT, "audit", "logs/audit.log", file.toString(), true);
        assertArrayEquals("first\n".getBytes(StandardCharsets.UTF_8), read("logs/audit.log"));

        Files.writeString(file, "second\n");
        // With overwrite false an existing blob makes the upload throw, and the next check shows
        // the old bytes were kept.
        assertThrows(CloudApiException.class, () -> SERVICE.blobUpload(ACCOUNT, "audit", "logs/audit.log", file.toString(), false));
        assertArrayEquals("first\n".getBytes(StandardCharsets.UTF_8), read("logs/audit.log"));
        SERVICE.blobUpload(ACCOUNT, "audit", "logs/audit.log", file.toString(), true);
        assertArrayEquals("second\n".getBytes(StandardCharsets.UTF_8), read("logs/audit.log"));
    }

    @Test
    void uploadsFromAStream() {
        byte[] data = "streamed audit records".getBytes(StandardCharsets.UTF_8);
        SERVICE.blobUpload(ACCOUNT, "audit", "streams/records.bin", new ByteArrayInputStream(data), data.length, true);
        assertArrayEquals(data, read("streams/records.bin"));
        // The blob exists from the upload just above, so overwrite false must throw.
        assertThrows(CloudApiException.class, () -> SERVICE.blobUpload(ACCOUNT, "audit", "streams/records.bin",
                new ByteArrayInputStream(data), data.length, false));
    }

    @Test
    void wrongClientSecretIsRefused() {
        AzureApiService wrong = new AzureApiService(AppCredentials.of("onboarder-app", TENANT, "not-the-secret"));
        byte[] data = "x".getBytes(StandardCharsets.UTF_8);
        assertThrows(CloudApiException.class, () -> wrong.blobUpload(ACCOUNT, "audit", "denied.bin", new ByteArrayInputStream(data), 1, true));
        // A refused sign-in must leave no blob behind.
        assertFalse(container.getBlobClient("denied.bin").exists());
    }
}
