/*
 * Caches AWS SDK clients so that each distinct credentials-and-region pair gets one
 * AwsClientProvider, created lazily on first request. Lookups go through two maps: credentials
 * select a per-account repository, and the region selects a provider inside it, which returns the
 * requested service client. Both maps are plain HashMaps, each guarded by its own read/write lock
 * with a double-checked create step. No code here removes an entry, so every provider lives as
 * long as this repository.
 */
package com.calleno.cloudapiservice.aws.internal;

import com.calleno.cloudapiservice.aws.internal.client.AwsClientProvider;
import com.calleno.cloudapiservice.aws.internal.client.AwsClientProviderFactory;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import software.amazon.awssdk.services.cloudtrail.CloudTrailClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sqs.SqsClient;

public class AwsClientRepo {
    /**
     * Keys are matched through AuthCredentials equals and hashCode, so two equal credential
     * objects share one account repository. The HashMap is not thread-safe by itself, so every
     * access goes through rwLock.
     */
    private final Map<AuthCredentials, AwsAccountClientRepo>  awsAccountClientRepoMap = new HashMap<>();
    /**
     * Guards only the outer map; each account repository locks its own region map, so creating a
     * provider for one account does not block lookups for another.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Every public getter resolves the account repository first and then asks it for the region,
     * so both cache levels fill on the first call.
     */
    public CloudTrailClient getCloudTrailClient(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getCloudTrailClient(region);
    }

    public Ec2Client getEc2Client(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getEc2Client(region);
    }

    public KmsClient getKmsClient(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getKmsClient(region);
    }

    public RdsClient getRdsClient(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getRdsClient(region);
    }

    public S3Client getS3Client(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getS3Client(region);
    }

    public SnsClient getSnsClient(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getSnsClient(region);
    }

    public SqsClient getSqsClient(AuthCredentials authCredentials, String region) {
        AwsAccountClientRepo awsAccountClientRepo = getAwsAccountClientRepo(authCredentials);
        return awsAccountClientRepo.getSqsClient(region);
    }

    // look up under the read lock, create under the write lock only when missing
    private AwsAccountClientRepo getAwsAccountClientRepo(AuthCredentials authCredentials) {
        AwsAccountClientRepo awsAccountClientRepo;
        // The read lock lets many threads look up existing entries at once, which is the common
        // case after warm-up.
        rwLock.readLock().lock();
        try {
            awsAccountClientRepo = awsAccountClientRepoMap.get(authCredentials);
        } finally {
            rwLock.readLock().unlock();
        }
        // The read lock was released first because a ReentrantReadWriteLock cannot upgrade a read
        // lock to a write lock; taking the write lock while still holding the read lock would
        // deadlock this thread.
        if (awsAccountClientRepo == null) {
            rwLock.writeLock().lock();
            try {
                // Another thread may have inserted the entry between the read unlock and the write
                // lock. Without this second check, a second repository would replace the first,
                // and the clients cached in the first would be lost.
                awsAccountClientRepo = awsAccountClientRepoMap.get(authCredentials);
                if (awsAccountClientRepo == null) {
                    awsAccountClientRepo = new AwsAccountClientRepo(authCredentials);
                    awsAccountClientRepoMap.put(authCredentials, awsAccountClientRepo);
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        // Returned outside the lock; a stored repository is never replaced, so the reference stays
        // valid.
        return awsAccountClientRepo;
    }

    private static class AwsAccountClientRepo {
        /**
         * Keyed by the exact region string, so differently spelled names of one region become
         * separate providers.
         */
        private final Map<String, AwsClientProvider>  regionClientRepoMap = new HashMap<>();
        private final AuthCredentials authCredentials;
        private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

        public AwsAccountClientRepo(AuthCredentials authCredentials) {
            this.authCredentials = authCredentials;
        }

        public CloudTrailClient getCloudTrailClient(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getCloudTrailClient();
        }

        public Ec2Client getEc2Client(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getEc2Client();
        }

        public KmsClient getKmsClient(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getKmsClient();
        }

        public RdsClient getRdsClient(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getRdsClient();
        }

        public S3Client getS3Client(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getS3Client();
        }

        public SnsClient getSnsClient(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getSnsClient();
        }

        public SqsClient getSqsClient(String region) {
            AwsClientProvider awsClientProvider = getAwsClientProvider(region);
            return awsClientProvider.getSqsClient();
        }

        private AwsClientProvider getAwsClientProvider(String region) {
            AwsClientProvider awsClientProvider;
            rwLock.readLock().lock();
            try {
                awsClientProvider = regionClientRepoMap.get(region);
            } finally {
                rwLock.readLock().unlock();
            }
            if (awsClientProvider == null) {
                rwLock.writeLock().lock();
                try {
                    awsClientProvider = regionClientRepoMap.get(region);
                    if (awsClientProvider == null) {
                        // The factory runs while the write lock is held, so at most one provider
                        // is built per region for this account. Other region lookups for this
                        // account wait until it returns.
                        awsClientProvider = AwsClientProviderFactory.getAwsClientProvider(authCredentials, region);
                        regionClientRepoMap.put(region, awsClientProvider);
                    }
                } finally {
                    rwLock.writeLock().unlock();
                }
            }

            return awsClientProvider;
        }
    }
}
