/*
 * Holds static settings for the cloud API layer, along with helpers that use them. The settings
 * cover retry count and delay, the download work directory and whether it is emptied, a CloudTrail
 * event cap, and mock server use and address. A setter changes the value that the matching getter
 * and every helper here read afterwards. Both createWorkDir and createDestination resolve under
 * getDownloadWorkDir, so changing that setting moves every later download path. Only
 * getMetricsReporter is synchronized.
 */
package com.calleno.cloudapiservice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudApiUtils {
    private static final Logger logger = LoggerFactory.getLogger(CloudApiUtils.class);
    private static MetricsReporter metricsReporter;
    private static int maxRetries = 3;
    private static int sleepBetweenRetriesMs = 1000;
    private static String downloadWorkDir = "/tmp/work";
    private static boolean isCleanDownloadWorkDir = true;
    private static int maxCloudTrailEvents = 1000;
    private static boolean isUseAwsMockServer = false;
    private static String awsMockServer = "http://aws-mock:1080";

    /**
     * Creates a no-op reporter on first use so callers never receive null. The synchronized
     * keyword stops two threads from each creating one.
     */
    public static synchronized MetricsReporter getMetricsReporter() {
        if (metricsReporter == null) {
            metricsReporter = new NullMetricsReporter();
        }
        return metricsReporter;
    }

    /**
     * Passing null here makes the next getMetricsReporter call install a fresh
     * NullMetricsReporter.
     */
    public static void setMetricsReporter(MetricsReporter metricsReporter) {
        CloudApiUtils.metricsReporter = metricsReporter;
    }

    public static int getMaxRetries() {
        return maxRetries;
    }

    public static void setMaxRetries(int maxRetries) {
        CloudApiUtils.maxRetries = maxRetries;
    }

    public static int getSleepBetweenRetriesMs() {
        return sleepBetweenRetriesMs;
    }

    public static void setSleepBetweenRetriesMs(int sleepBetweenRetriesMs) {
        CloudApiUtils.sleepBetweenRetriesMs = sleepBetweenRetriesMs;
    }

    /**
     * Any failure ends the wait early and is logged, so this never throws; an interrupt stays set
     * on the thread. A negative delay, for example, makes Thread.sleep throw, and the retry
     * proceeds immediately.
     */
    public static void sleepBetweenRetries() {
        try {
            Thread.sleep(getSleepBetweenRetriesMs());
        } catch (Exception e) {
            logger.error("Failed to sleep", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static String getDownloadWorkDir() {
        return downloadWorkDir;
    }

    public static void setDownloadWorkDir(String downloadWorkDir) {
        CloudApiUtils.downloadWorkDir = downloadWorkDir;
    }

    public static boolean isCleanDownloadWorkDir() {
        return isCleanDownloadWorkDir;
    }

    public static void setCleanDownloadWorkDir(boolean cleanDownloadWorkDir) {
        isCleanDownloadWorkDir = cleanDownloadWorkDir;
    }

    public static int getMaxCloudTrailEvents() {
        return maxCloudTrailEvents;
    }

    public static void setMaxCloudTrailEvents(int maxCloudTrailEvents) {
        CloudApiUtils.maxCloudTrailEvents = maxCloudTrailEvents;
    }

    public static boolean isUseAwsMockServer() {
        return isUseAwsMockServer;
    }

    public static void setUseAwsMockServer(boolean useAwsMockServer) {
        CloudApiUtils.isUseAwsMockServer = useAwsMockServer;
    }

    public static String getAwsMockServer() {
        return awsMockServer;
    }

    public static void setAwsMockServer(String awsMockServer) {
        CloudApiUtils.awsMockServer = awsMockServer;
    }

    /**
     * If the directory exists and cleaning is on, its contents are deleted and the directory
     * itself is kept. Otherwise createDirectories runs, which leaves an existing directory and its
     * files untouched. Errors are only logged, so the returned path may not exist.
     */
    public static Path createWorkDir() {
        String workDir = getDownloadWorkDir();
        Path path = Paths.get(workDir);
        try {
            // Example: with the defaults, an existing /tmp/work is emptied, and a missing one is
            // created with any absent parents.
            if (Files.exists(path) && isCleanDownloadWorkDir()) {
                FileUtils.cleanDirectory(path.toFile());
            } else {
                Files.createDirectories(path);
            }
        } catch (Exception e) {
            logger.error("Exception - createWorkDir workDir '{}' path '{}'", workDir, path, e);
        }
        return path;
    }

    /**
     * Builds workDir/destinationPath/name and creates only the directories, never the file itself.
     * For example, "/tmp/work" with "a/b" and "x.json" gives /tmp/work/a/b/x.json. If creating the
     * directories fails, the error is logged and the path is still returned.
     */
    public static Path createDestination(String destinationPath, String name) {
        String workDir = getDownloadWorkDir();
        Path path = Paths.get(workDir, destinationPath);
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (Exception e) {
            logger.error("Exception - createDestination workDir '{}' destinationPath '{}' name '{}' path '{}'", workDir, destinationPath, name, path, e);
        }
        return Paths.get(path.toString(), name);
    }
}
