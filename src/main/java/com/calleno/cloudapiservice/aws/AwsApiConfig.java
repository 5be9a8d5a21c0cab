/*
 * Reads and changes RDS, EC2, KMS, SNS, SQS and S3 configuration through service wrappers. When
 * caching is switched on at construction, results come from a per-instance AwsConfigCache; when it
 * is off, AWS is called every time. Each cached getter follows one pattern: it looks under the
 * read lock, and on a miss it drops that lock, takes the write lock, looks again, fetches through
 * a newly built wrapper and stores only what it may cache. Full lists are tracked by isDone flags,
 * while keyed lookups treat a null from the cache as a miss. Changes go through
 * changeUnderWriteLock, which evicts before calling AWS. Create, copy and bucket-location calls
 * skip the cache and the lock.
 */
package com.calleno.cloudapiservice.aws;

import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsConfigCache;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.config.Ec2Service;
import com.calleno.cloudapiservice.aws.internal.config.KmsService;
import com.calleno.cloudapiservice.aws.internal.config.RdsService;
import com.calleno.cloudapiservice.aws.internal.config.S3Service;
import com.calleno.cloudapiservice.aws.internal.config.SnsService;
import com.calleno.cloudapiservice.aws.internal.config.SqsService;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.kms.model.AliasListEntry;
import software.amazon.awssdk.services.rds.model.ApplyMethod;
import software.amazon.awssdk.services.rds.model.DBCluster;
import software.amazon.awssdk.services.rds.model.DBClusterParameterGroup;
import software.amazon.awssdk.services.rds.model.DBClusterSnapshot;
import software.amazon.awssdk.services.rds.model.DBClusterSnapshotAttribute;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DBParameterGroup;
import software.amazon.awssdk.services.rds.model.DBSnapshot;
import software.amazon.awssdk.services.rds.model.DBSnapshotAttribute;
import software.amazon.awssdk.services.rds.model.DBSubnetGroup;
import software.amazon.awssdk.services.rds.model.EventSubscription;
import software.amazon.awssdk.services.rds.model.OptionConfiguration;
import software.amazon.awssdk.services.rds.model.OptionGroup;
import software.amazon.awssdk.services.rds.model.OptionSetting;
import software.amazon.awssdk.services.rds.model.Parameter;
import software.amazon.awssdk.services.s3.model.PublicAccessBlockConfiguration;
import software.amazon.awssdk.services.s3.model.ServerSideEncryptionConfiguration;
import software.amazon.awssdk.services.sns.model.Subscription;
import software.amazon.awssdk.services.sns.model.Topic;

/**
 * Entry point for reading and changing RDS, EC2, KMS, SNS, SQS and S3 configuration through the
 * service wrappers. It can keep an optional in-memory cache for each instance. When caching is on,
 * every read and write of awsConfigCache and the isDone flags goes through rwLock. Each cached
 * getter first checks under the read lock, then fetches under the write lock. Each change holds
 * the write lock from its eviction until the change returns, so no cached read in between keeps
 * the state from before it.
 */
public class AwsApiConfig {
    /**
     * Gives credentials and region to every wrapper. Each call builds a new RdsService,
     * Ec2Service, KmsService, SnsService, SqsService or S3Service around this same provider and
     * keeps none of them.
     */
    private final AwsServiceProvider awsServiceProvider;
    /**
     * Fixed at construction. When false, awsConfigCache and rwLock stay null, and every method
     * that would touch them takes its direct branch first.
     */
    private final boolean isUseAwsConfigCache;

    /**
     * Each flag means the matching full list is in the cache and complete. It is set only after a
     * non-null fetch, cleared by clearCache and by a change that evicts one of its entries, and
     * accessed only under rwLock.
     */
    private boolean isDoneGetDBClusters = false;
    /**
     * This flag, and the flags for DB parameter groups, event subscriptions, security groups, SNS
     * topics and SQS queue URLs, are reset only by clearCache. The flags for clusters, instances
     * and option groups are also cleared by the change methods.
     */
    private boolean isDoneGetDBClusterParameterGroup = false;
    private boolean isDoneGetDBInstances = false;
    private boolean isDoneGetDBParameterGroup = false;
    private boolean isDoneGetOptionGroup = false;
    private boolean isDoneGetEventSubscriptions = false;
    private boolean isDoneGetSecurityGroups = false;
    private boolean isDoneListSnsTopics = false;
    private boolean isDoneListSqsQueueUrls = false;
    /**
     * Not final, because clearCache swaps in a new instance. It is read and replaced only under
     * rwLock, and it is null when caching is off.
     */
    private AwsConfigCache awsConfigCache;
    /**
     * Null when caching is off, so it is touched only after checking isUseAwsConfigCache. Readers
     * share it, but a fetch or a change holds it exclusively. A slow AWS call made under the write
     * lock therefore blocks every cached read on this instance until it returns.
     */
    private final ReadWriteLock rwLock;

    /**
     * @param region AWS region.
     * @param isUseAwsConfigCache true - after first getXXX, the result is cached in this instance, so
     *                            if same getXXX is called again, previously cached result is returned. getXXX methods
     *                            check if there is cached data (check if relevant isDoneGetXXX is true) and fetch data only
     *                            if there is not cached data.
     * @param isUseAwsMockServer - sets CloudApiUtils to use a local mock aws server.
     */
    @Deprecated
    public AwsApiConfig(AuthCredentials authCredentials, String region, boolean isUseAwsConfigCache,
                        boolean isUseAwsMockServer) {
        // The call is made on the class itself, not on this object, so the mock-server choice it
        // records is not tied to this AwsApiConfig.
        CloudApiUtils.setUseAwsMockServer(isUseAwsMockServer);
        awsServiceProvider = new AwsServiceProvider(authCredentials, region);
        this.isUseAwsConfigCache = isUseAwsConfigCache;
        // The cache and the lock are created together or not at all. The other methods rely on
        // both being non-null whenever isUseAwsConfigCache is true.
        if (this.isUseAwsConfigCache) {
            this.awsConfigCache = new AwsConfigCache();
            this.rwLock = new ReentrantReadWriteLock();
        } else {
            this.rwLock = null;
        }
    }

    /**
     * @param isUseAwsConfigCache true - after first getXXX, the result is cached in this instance, so
     *                            if same getXXX is called again, previously cached result is returned. getXXX methods
     *                            check if there is cached data (check if relevant isDoneGetXXX is true) and fetch data only
     *                            if there is not cached data.
     */
    public AwsApiConfig(AuthCredentials authCredentials, String region, boolean isUseAwsConfigCache) {
        // Delegates to the package-private constructor, which builds the same cache and lock setup
        // from the provider.
        this(new AwsServiceProvider(authCredentials, region), isUseAwsConfigCache);
    }

    /**
     * Package-private. Code in this package can pass a ready-made provider here instead of
     * credentials and a region.
     */
    AwsApiConfig(AwsServiceProvider awsServiceProvider, boolean isUseAwsConfigCache) {
        this.awsServiceProvider = awsServiceProvider;
        this.isUseAwsConfigCache = isUseAwsConfigCache;
        if (this.isUseAwsConfigCache) {
            this.awsConfigCache = new AwsConfigCache();
            this.rwLock = new ReentrantReadWriteLock();
        } else {
            this.rwLock = null;
        }
    }

    /**
     * Runs a change with its cache eviction. With caching on, the write lock is held from the
     * eviction until the change returns or throws, so no cached read in between keeps the state
     * from before it; the eviction stands even if the change fails.
     */
    private void changeUnderWriteLock(Runnable evict, Runnable change) {
        // With caching off the cache is null, so the eviction is skipped rather than run, and only
        // the change itself is sent.
        if (!this.isUseAwsConfigCache) {
            change.run();
            return;
        }
        // Taken before the eviction. Otherwise a getter running between eviction and the AWS call
        // could refill the entry with pre-change data.
        this.rwLock.writeLock().lock();
        try {
            // Example: an instance i-1 is evicted and the instance list flag cleared, then AWS
            // throws. The exception passes through after the unlock in finally, and a later
            // getDBInstance for i-1 misses and fetches again.
            evict.run();
            change.run();
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * clear previously cached data
     */
    public void clearCache() {
        // Without a cache there is nothing to clear. Returning here also keeps the null lock from
        // being used.
        if (!this.isUseAwsConfigCache) return;
        this.rwLock.writeLock().lock();
        try {
            // A new cache object drops every keyed entry at once, including per-name lookups that
            // no isDone flag tracks.
            awsConfigCache = new AwsConfigCache();
            // The flags are reset in the same write-locked block as the swap. A flag left true
            // would make its getter skip the fetch and read the new, unfilled cache.
            this.isDoneGetDBClusters = false;
            this.isDoneGetDBClusterParameterGroup = false;
            this.isDoneGetDBInstances = false;
            this.isDoneGetDBParameterGroup = false;
            this.isDoneGetOptionGroup = false;
            this.isDoneGetEventSubscriptions = false;
            this.isDoneGetSecurityGroups = false;
            this.isDoneListSnsTopics = false;
            this.isDoneListSqsQueueUrls = false;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * With caching on, the list is fetched once and then served from the cache until clearCache
     * or a change of one of its clusters.
     */
    public List<DBCluster> getDBClusters() {
        // Direct path: no lock and no cache, and each call asks AWS through a new RdsService.
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusters();
        }
        // Many threads can read the flag and the cached list together under the shared lock.
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetDBClusters) return awsConfigCache.getDBClusters();
        } finally {
            this.rwLock.readLock().unlock();
        }

        // The read lock is released before this. A ReentrantReadWriteLock cannot upgrade a held
        // read lock, and asking for the write lock while still holding it would block forever.
        this.rwLock.writeLock().lock();
        try {
            // Re-checked for races. Example: threads A and B both miss under the read lock, and A
            // takes the write lock, fetches and sets the flag. B then gets the lock, sees the flag
            // true here and returns A's list without a second remote call.
            if (this.isDoneGetDBClusters) return awsConfigCache.getDBClusters();

            // The remote call runs while the write lock is held, so other cached getters on this
            // instance wait for it rather than fetching the same data in parallel.
            RdsService rdsService = new RdsService(awsServiceProvider);
            List<DBCluster> dbClusters = rdsService.describeDBClusters();
            // A null result is neither cached nor marked as done, so the next call asks AWS again.
            // A non-null list, even an empty one, is cached and answered from the cache until
            // clearCache or a change of one of its clusters.
            if (dbClusters != null) {
                awsConfigCache.setDBClusters(dbClusters);
                this.isDoneGetDBClusters = true;
            }
            return dbClusters;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * An unknown cluster throws CloudApiException NOT_FOUND. With caching on, a cluster held from
     * an earlier full list or single lookup answers without a remote call; one not held, or
     * evicted by a change, is read fresh.
     */
    public DBCluster getDBCluster(@Nonnull String dbClusterIdentifier) {
        // Without caching this is a plain lookup by identifier on a new RdsService.
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusters(dbClusterIdentifier);
        }
        this.rwLock.readLock().lock();
        try {
            // The cluster may be cached from the full list or from an earlier single lookup.
            DBCluster dbCluster = awsConfigCache.getDBCluster(dbClusterIdentifier);
            // A null from the cache means nothing is held, so only a non-null entry ends the read
            // here.
            if (dbCluster != null) return dbCluster;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            // The check is repeated under the write lock because another thread may have filled
            // the list or this entry since the read lock was released.
            DBCluster dbCluster = awsConfigCache.getDBCluster(dbClusterIdentifier);
            if (dbCluster != null) return dbCluster;
            // Only reached after both cache checks miss. This path never sets isDoneGetDBClusters,
            // so getDBClusters still fetches the full list later.
            RdsService rdsService = new RdsService(awsServiceProvider);
            dbCluster = rdsService.describeDBClusters(dbClusterIdentifier);
            if (dbCluster != null) {
                // The single cluster is stored by itself, and a null result is not stored, so the
                // same identifier is asked of AWS again next time.
                awsConfigCache.setDBCluster(dbCluster);
            }
            return dbCluster;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same read-then-write pattern as getDBClusters, keyed on isDoneGetDBClusterParameterGroup.
     * Groups created or copied through this class leave that flag set, so a loaded list stays as
     * it was until clearCache.
     */
    public List<DBClusterParameterGroup> getDBClusterParameterGroups() {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusterParameterGroups();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetDBClusterParameterGroup) return awsConfigCache.getDBClusterParameterGroups();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetDBClusterParameterGroup) return awsConfigCache.getDBClusterParameterGroups();

            RdsService rdsService = new RdsService(awsServiceProvider);
            List<DBClusterParameterGroup> dbClusterParameterGroups = rdsService.describeDBClusterParameterGroups();
            if (dbClusterParameterGroups != null) {
                awsConfigCache.setDBClusterParameterGroups(dbClusterParameterGroups);
                this.isDoneGetDBClusterParameterGroup = true;
            }
            return dbClusterParameterGroups;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Once the full list is loaded, the cache is taken as complete. Whatever it returns for the
     * name, null included, is the answer, and AWS is not asked. Before that, a non-null cached
     * entry is used, and a miss leads to a single-group fetch.
     */
    public DBClusterParameterGroup getDBClusterParameterGroup(@Nonnull String dbClusterParameterGroupName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusterParameterGroup(dbClusterParameterGroupName);
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetDBClusterParameterGroup)
                return awsConfigCache.getDBClusterParameterGroup(dbClusterParameterGroupName);
            DBClusterParameterGroup dbClusterParameterGroup = awsConfigCache.getDBClusterParameterGroup(dbClusterParameterGroupName);
            if (dbClusterParameterGroup != null) return dbClusterParameterGroup;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            // The list flag is checked again under the write lock, since another thread may have
            // loaded the list while no lock was held.
            if (this.isDoneGetDBClusterParameterGroup)
                return awsConfigCache.getDBClusterParameterGroup(dbClusterParameterGroupName);
            DBClusterParameterGroup dbClusterParameterGroup = awsConfigCache.getDBClusterParameterGroup(dbClusterParameterGroupName);
            if (dbClusterParameterGroup != null) return dbClusterParameterGroup;

            RdsService rdsService = new RdsService(awsServiceProvider);
            dbClusterParameterGroup = rdsService.describeDBClusterParameterGroup(dbClusterParameterGroupName);
            // A name that AWS also answers with null is not stored, so a repeated lookup of that
            // name goes to AWS each time.
            if (dbClusterParameterGroup != null) awsConfigCache.setDBClusterParameterGroup(dbClusterParameterGroup);
            return dbClusterParameterGroup;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Goes straight to AWS with no lock and no eviction, even when caching is on.
     */
    public void createDBClusterParameterGroup(@Nonnull String dbClusterParameterGroupName,
                                              @Nonnull String description, @Nonnull String familyType) {
        RdsService rdsService = new RdsService(awsServiceProvider);
        rdsService.createDBClusterParameterGroup(dbClusterParameterGroupName, description, familyType);
    }

    /**
     * Like create, this skips the lock and the cache. The target group shows up only through a
     * lookup that misses the cache.
     */
    public void copyDBClusterParameterGroup(@Nonnull String sourceClusterParameterGroupName,
                                            @Nonnull String targetClusterParameterGroupName,
                                            @Nonnull String targetDescription) {
        RdsService rdsService = new RdsService(awsServiceProvider);
        rdsService.copyDBClusterParameterGroup(sourceClusterParameterGroupName, targetClusterParameterGroupName, targetDescription);
    }

    /**
     * The cached entry for this cluster is removed and the full list marked as not loaded before
     * the change is sent, so the next getDBCluster or getDBClusters fetches it again. This
     * happens even if the AWS call then throws.
     */
    public void modifyDBClusterChangeParameterGroup(@Nonnull String dbClusterIdentifier, @Nonnull String dbClusterParameterGroupName) {
        changeUnderWriteLock(() -> {
            awsConfigCache.removeDBCluster(dbClusterIdentifier);
            // The list flag is cleared along with the entry, because the cached full list would
            // still hold the cluster as it was before the change.
            this.isDoneGetDBClusters = false;
        }, () -> {
            RdsService rdsService = new RdsService(awsServiceProvider);
            rdsService.modifyDBClusterChangeParameterGroup(dbClusterIdentifier, dbClusterParameterGroupName);
        });
    }

    /**
     * Keyed by parameter group name. A null from the cache is the miss marker, so an empty list
     * returned by AWS is cached and answered locally, while a null is not.
     */
    public List<Parameter> getDBClusterParameters(@Nonnull String dbClusterParameterGroupName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusterParameters(dbClusterParameterGroupName);
        }
        this.rwLock.readLock().lock();
        try {
            List<Parameter> parameters = awsConfigCache.getDBClusterParameters(dbClusterParameterGroupName);
            if (parameters != null) return parameters;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<Parameter> parameters = awsConfigCache.getDBClusterParameters(dbClusterParameterGroupName);
            if (parameters != null) return parameters;

            RdsService rdsService = new RdsService(awsServiceProvider);
            parameters = rdsService.describeDBClusterParameters(dbClusterParameterGroupName);
            // Stored under the name passed in, which is also the key that
            // modifyDBClusterParameters evicts.
            if (parameters != null) awsConfigCache.setDBClusterParameters(dbClusterParameterGroupName, parameters);
            return parameters;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    private List<Parameter> getParameterList(Map<String, String> parametersMap) {
        List<Parameter> parameters = new ArrayList<>(parametersMap.size());
        for (Map.Entry<String, String> entry : parametersMap.entrySet()) {
            parameters.add(Parameter.builder().parameterName(entry.getKey())
                    .parameterValue(entry.getValue()).applyMethod(ApplyMethod.IMMEDIATE).build());
        }
        return parameters;
    }

    /**
     * A null or empty list returns before any lock or AWS call, so the cached parameters for the
     * group are kept.
     */
    public void modifyDBClusterParameters(@Nonnull String dbClusterParameterGroupName, List<Parameter> parameters) {
        if (parameters == null || parameters.size() == 0) return;
        changeUnderWriteLock(() -> {
            // Only the parameter list for this group is evicted. The group entry, its list flag
            // and the cluster entries stay as cached.
            awsConfigCache.removeDBClusterParameters(dbClusterParameterGroupName);
        }, () -> {
            RdsService rdsService = new RdsService(awsServiceProvider);
            rdsService.modifyDBClusterParameters(dbClusterParameterGroupName, parameters);
        });
    }

    /**
     * Every path passes true for both include flags, so cached and uncached calls ask for the same
     * snapshots. The cache key is the cluster identifier alone.
     */
    public List<DBClusterSnapshot> getDbClusterSnapshots(@Nonnull String dbClusterIdentifier) {
        if (!this.isUseAwsConfigCache) {
            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusterSnapshots(dbClusterIdentifier,
                    includeShared, includePublic);
        }
        this.rwLock.readLock().lock();
        try {
            List<DBClusterSnapshot> dbClusterSnapshots = awsConfigCache.getDBClusterSnapshots(dbClusterIdentifier);
            if (dbClusterSnapshots != null) return dbClusterSnapshots;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<DBClusterSnapshot> dbClusterSnapshots = awsConfigCache.getDBClusterSnapshots(dbClusterIdentifier);
            if (dbClusterSnapshots != null) return dbClusterSnapshots;

            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            dbClusterSnapshots = rdsService.describeDBClusterSnapshots(dbClusterIdentifier,
                    includeShared, includePublic);
            // Keyed by cluster identifier. No method here evicts snapshot entries, so they stay
            // until clearCache.
            if (dbClusterSnapshots != null) awsConfigCache.setDBClusterSnapshots(dbClusterIdentifier, dbClusterSnapshots);
            return dbClusterSnapshots;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same per-key pattern as the snapshot list, keyed by snapshot identifier, with both include
     * flags true on each path.
     */
    public DBClusterSnapshot getDbClusterSnapshot(@Nonnull String dbClusterSnapshotIdentifier) {
        if (!this.isUseAwsConfigCache) {
            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusterSnapshot(dbClusterSnapshotIdentifier,
                    includeShared, includePublic);
        }
        this.rwLock.readLock().lock();
        try {
            DBClusterSnapshot dbClusterSnapshot = awsConfigCache.getDBClusterSnapshot(dbClusterSnapshotIdentifier);
            if (dbClusterSnapshot != null) return dbClusterSnapshot;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            DBClusterSnapshot dbClusterSnapshot = awsConfigCache.getDBClusterSnapshot(dbClusterSnapshotIdentifier);
            if (dbClusterSnapshot != null) return dbClusterSnapshot;

            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            dbClusterSnapshot = rdsService.describeDBClusterSnapshot(dbClusterSnapshotIdentifier,
                    includeShared, includePublic);
            // Stored under the requested identifier. A null result is not stored and is asked for
            // again on the next call.
            if (dbClusterSnapshot != null) awsConfigCache.setDBClusterSnapshot(dbClusterSnapshotIdentifier, dbClusterSnapshot);
            return dbClusterSnapshot;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Attributes are cached per snapshot identifier and are never evicted by a method here.
     * Changes made to them elsewhere show only after clearCache.
     */
    public List<DBClusterSnapshotAttribute> getDbClusterSnapshotAttributes(@Nonnull String dbClusterSnapshotIdentifier) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBClusterSnapshotAttributes(dbClusterSnapshotIdentifier);
        }
        this.rwLock.readLock().lock();
        try {
            List<DBClusterSnapshotAttribute> dbClusterSnapshotAttributes = awsConfigCache.getDBClusterSnapshotAttributes(dbClusterSnapshotIdentifier);
            if (dbClusterSnapshotAttributes != null) return dbClusterSnapshotAttributes;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<DBClusterSnapshotAttribute> dbClusterSnapshotAttributes = awsConfigCache.getDBClusterSnapshotAttributes(dbClusterSnapshotIdentifier);
            if (dbClusterSnapshotAttributes != null) return dbClusterSnapshotAttributes;

            RdsService rdsService = new RdsService(awsServiceProvider);
            dbClusterSnapshotAttributes = rdsService.describeDBClusterSnapshotAttributes(dbClusterSnapshotIdentifier);
            if (dbClusterSnapshotAttributes != null) {
                awsConfigCache.setDBClusterSnapshotAttributes(dbClusterSnapshotIdentifier, dbClusterSnapshotAttributes);
            }
            return dbClusterSnapshotAttributes;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same pattern as getDBClusters, with isDoneGetDBInstances marking that the full list is
     * loaded; a change of an instance's parameter or option group reads it again.
     */
    public List<DBInstance> getDBInstances() {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBInstances();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetDBInstances) return awsConfigCache.getDBInstances();

        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetDBInstances) return awsConfigCache.getDBInstances();

            RdsService rdsService = new RdsService(awsServiceProvider);
            List<DBInstance> dbInstances = rdsService.describeDBInstances();
            if (dbInstances != null) {
                awsConfigCache.setDBInstances(dbInstances);
                // Set only together with a stored list. The two instance change methods clear it
                // again.
                this.isDoneGetDBInstances = true;
            }
            return dbInstances;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * An instance not in the cache, or evicted by a change, is read fresh from AWS; an unknown
     * identifier throws CloudApiException NOT_FOUND.
     */
    public DBInstance getDBInstance(@Nonnull String dbInstanceIdentifier) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBInstances(dbInstanceIdentifier);
        }
        this.rwLock.readLock().lock();
        try {
            // Looks at the keyed entry only. Unlike the parameter group getters, it does not
            // consult isDoneGetDBInstances, so a miss always leads to a single-instance fetch.
            DBInstance dbInstance = awsConfigCache.getDBInstance(dbInstanceIdentifier);
            if (dbInstance != null) return dbInstance;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            DBInstance dbInstance = awsConfigCache.getDBInstance(dbInstanceIdentifier);
            if (dbInstance != null) return dbInstance;

            RdsService rdsService = new RdsService(awsServiceProvider);
            dbInstance = rdsService.describeDBInstances(dbInstanceIdentifier);
            // The fetched instance is added by itself, and the list flag is left untouched.
            if (dbInstance != null) awsConfigCache.setDBInstance(dbInstance);
            return dbInstance;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same pattern as getDBClusters, keyed on isDoneGetDBParameterGroup. Only clearCache resets
     * that flag.
     */
    public List<DBParameterGroup> getDBParameterGroups() {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBParameterGroups();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetDBParameterGroup) return awsConfigCache.getDBParameterGroups();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            // Re-checked under the write lock, so two callers that both missed do not both fetch
            // the list.
            if (this.isDoneGetDBParameterGroup) return awsConfigCache.getDBParameterGroups();
            RdsService rdsService = new RdsService(awsServiceProvider);
            List<DBParameterGroup> dbParameterGroups = rdsService.describeDBParameterGroups();
            if (dbParameterGroups != null) {
                awsConfigCache.setDBParameterGroups(dbParameterGroups);
                this.isDoneGetDBParameterGroup = true;
            }
            return dbParameterGroups;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    public DBParameterGroup getDBParameterGroup(@Nonnull String dbParameterGroupName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBParameterGroup(dbParameterGroupName);
        }
        this.rwLock.readLock().lock();
        try {
            // With the full list loaded, the cache is taken as complete, and its answer, null
            // included, is returned without asking AWS.
            if (this.isDoneGetDBParameterGroup) return awsConfigCache.getDBParameterGroup(dbParameterGroupName);
            DBParameterGroup dbParameterGroup = awsConfigCache.getDBParameterGroup(dbParameterGroupName);
            if (dbParameterGroup != null) return dbParameterGroup;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetDBParameterGroup) return awsConfigCache.getDBParameterGroup(dbParameterGroupName);
            DBParameterGroup dbParameterGroup = awsConfigCache.getDBParameterGroup(dbParameterGroupName);
            if (dbParameterGroup != null) return dbParameterGroup;

            RdsService rdsService = new RdsService(awsServiceProvider);
            dbParameterGroup = rdsService.describeDBParameterGroup(dbParameterGroupName);
            // Stored without setting the list flag, so getDBParameterGroups still fetches the
            // whole list on its first call.
            if (dbParameterGroup != null) awsConfigCache.setDBParameterGroup(dbParameterGroup);
            return dbParameterGroup;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Skips the cache and the lock. A loaded getDBParameterGroups result does not gain the new
     * group until clearCache.
     */
    public void createDBParameterGroup(@Nonnull String dbParameterGroupName,
                                       @Nonnull String description,
                                       @Nonnull String familyType) {
        RdsService rdsService = new RdsService(awsServiceProvider);
        rdsService.createDBParameterGroup(dbParameterGroupName, description, familyType);
    }

    /**
     * Sent straight to AWS. The cached group list and its flag are left as they were.
     */
    public void copyDBParameterGroup(@Nonnull String sourceParameterGroupName,
                                     @Nonnull String targetParameterGroupName,
                                     @Nonnull String targetDescription) {
        RdsService rdsService = new RdsService(awsServiceProvider);
        rdsService.copyDBParameterGroup(sourceParameterGroupName, targetParameterGroupName, targetDescription);
    }

    /**
     * The cached instance is removed and the full list marked as not loaded before the change, so
     * that its parameter group is read fresh next time. This happens even if the call fails.
     */
    public void modifyDBInstanceChangeParameterGroup(@Nonnull String dbInstanceIdentifier,
                                                     @Nonnull String dbParameterGroupName) {
        changeUnderWriteLock(() -> {
            awsConfigCache.removeDBInstance(dbInstanceIdentifier);
            // Only the instance entry and the list flag are reset. The parameter group and its
            // parameters keep their cached entries.
            this.isDoneGetDBInstances = false;
        }, () -> {
            RdsService rdsService = new RdsService(awsServiceProvider);
            rdsService.modifyDBInstanceChangeParameterGroup(dbInstanceIdentifier, dbParameterGroupName);
        });
    }

    /**
     * The change shows on the instance's option group, so the cached instance is removed and the
     * full list marked as not loaded before the call.
     */
    public void modifyDBInstanceChangeOptionGroup(@Nonnull String dbInstanceIdentifier,
                                                  @Nonnull String optionGroupName) {
        changeUnderWriteLock(() -> {
            awsConfigCache.removeDBInstance(dbInstanceIdentifier);
            // The option group's own entries are not evicted here; only modifyOptionGroup removes
            // those.
            this.isDoneGetDBInstances = false;
        }, () -> {
            RdsService rdsService = new RdsService(awsServiceProvider);
            rdsService.modifyDBInstanceChangeOptionGroup(dbInstanceIdentifier, optionGroupName);
        });
    }

    /**
     * Cached per parameter group name. modifyDBParameters evicts the same key, while moving an
     * instance to another group leaves it.
     */
    public List<Parameter> getDBParameters(@Nonnull String dbParameterGroupName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBParameters(dbParameterGroupName);
        }
        this.rwLock.readLock().lock();
        try {
            List<Parameter> parameters = awsConfigCache.getDBParameters(dbParameterGroupName);
            if (parameters != null) return parameters;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<Parameter> parameters = awsConfigCache.getDBParameters(dbParameterGroupName);
            if (parameters != null) return parameters;

            RdsService rdsService = new RdsService(awsServiceProvider);
            parameters = rdsService.describeDBParameters(dbParameterGroupName);
            if (parameters != null) awsConfigCache.setDBParameters(dbParameterGroupName, parameters);
            return parameters;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    public void modifyDBParameters(@Nonnull String dbParameterGroupName, List<Parameter> parameters) {
        // A null or empty list is a no-op, not an eviction, so nothing is locked or sent.
        if (parameters == null || parameters.size() == 0) return;

        changeUnderWriteLock(() -> {
            // Evicts only this group's parameter list, so getDBParameterGroup keeps returning its
            // cached group entry.
            awsConfigCache.removeDBParameters(dbParameterGroupName);
        }, () -> {
            RdsService rdsService = new RdsService(awsServiceProvider);
            rdsService.modifyDBParameters(dbParameterGroupName, parameters);
        });
    }

    /**
     * The full list is cached once and marked by isDoneGetOptionGroup until a group is changed;
     * its groups also serve getOptionGroup.
     */
    public List<OptionGroup> getOptionGroups() {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeOptionGroups();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetOptionGroup) return awsConfigCache.getOptionGroups();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetOptionGroup) return awsConfigCache.getOptionGroups();
            RdsService rdsService = new RdsService(awsServiceProvider);
            // A null result leaves isDoneGetOptionGroup false, so the next call fetches again. A
            // non-null list sets it until modifyOptionGroup or clearCache.
            List<OptionGroup> optionGroups = rdsService.describeOptionGroups();
            if (optionGroups != null) {
                awsConfigCache.setOptionGroups(optionGroups);
                this.isDoneGetOptionGroup = true;
            }
            return optionGroups;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * A group not in the cache, or evicted by a change, is read fresh; an unknown name throws
     * CloudApiException NOT_FOUND.
     */
    public OptionGroup getOptionGroup(@Nonnull String optionGroupName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeOptionGroup(optionGroupName);
        }
        this.rwLock.readLock().lock();
        try {
            // Checks the keyed entry only, not isDoneGetOptionGroup, so a name the cache does not
            // hold always goes to AWS.
            OptionGroup optionGroup = awsConfigCache.getOptionGroup(optionGroupName);
            if (optionGroup != null) return optionGroup;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            OptionGroup optionGroup = awsConfigCache.getOptionGroup(optionGroupName);
            if (optionGroup != null) return optionGroup;

            RdsService rdsService = new RdsService(awsServiceProvider);
            optionGroup = rdsService.describeOptionGroup(optionGroupName);
            // The single group is stored by itself, without setting the list flag.
            if (optionGroup != null) awsConfigCache.setOptionGroup(optionGroup);
            return optionGroup;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Sent straight to AWS without the lock. A loaded getOptionGroups result does not include the
     * copy until modifyOptionGroup or clearCache resets the flag.
     */
    public void copyOptionGroup(@Nonnull String sourceOptionGroupName,
                                @Nonnull String targetOptionGroup,
                                @Nonnull String targetDescription) {
        RdsService rdsService = new RdsService(awsServiceProvider);
        rdsService.copyOptionGroup(sourceOptionGroupName, targetOptionGroup, targetDescription);
    }

    /**
     * Each map entry becomes one OptionSetting, with the key as name and the value as value, in
     * the map's iteration order. Example: a map with entries A=1 and B=2 gives two settings for
     * the single option optionName. A null map throws NullPointerException at size() before any
     * lock or call.
     */
    public void modifyOptionGroup(@Nonnull String optionGroupName, @Nonnull String optionName,
                                  Map<String, String> optionSettingsMap) {
        List<OptionSetting> optionSettings = new ArrayList<>(optionSettingsMap.size());
        for (Map.Entry<String, String> entry : optionSettingsMap.entrySet()) {
            optionSettings.add(OptionSetting.builder().name(entry.getKey()).value(entry.getValue()).build());
        }
        // Passing a zero-length array lets toArray allocate an array of the list's size, which
        // then feeds the varargs overload.
        modifyOptionGroup(optionGroupName, optionName, optionSettings.toArray(new OptionSetting[0]));
    }

    /**
     * Wraps every setting into one OptionConfiguration for optionName. All three overloads end in
     * the same single modifyOptionGroup request for one group name.
     */
    public void modifyOptionGroup(@Nonnull String optionGroupName, @Nonnull String optionName, OptionSetting... optionSettings) {
        OptionConfiguration optionConfiguration = OptionConfiguration.builder()
                .optionName(optionName).optionSettings(optionSettings).build();

        modifyOptionGroup(optionGroupName, optionConfiguration);
    }

    /**
     * The overload the other two reach. It sends any number of option configurations in one
     * request, with one eviction for the group.
     */
    public void modifyOptionGroup(@Nonnull String optionGroupName, OptionConfiguration... optionConfigurations) {
        changeUnderWriteLock(() -> {
            // The cached group is removed and the full list marked as not loaded before the change
            // is sent, so the next getOptionGroup or getOptionGroups fetches it again. This
            // happens even if the call then fails.
            awsConfigCache.removeOptionGroup(optionGroupName);
            this.isDoneGetOptionGroup = false;
        }, () -> {
            RdsService rdsService = new RdsService(awsServiceProvider);
            rdsService.modifyOptionGroup(optionGroupName, optionConfigurations);
        });
    }

    /**
     * Instance-level counterpart of getDbClusterSnapshots: keyed by instance identifier, both
     * include flags true on each path, and never evicted here.
     */
    public List<DBSnapshot> getDbSnapshots(@Nonnull String dbInstanceIdentifier) {
        if (!this.isUseAwsConfigCache) {
            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBSnapshots(dbInstanceIdentifier,
                    includeShared, includePublic);
        }
        this.rwLock.readLock().lock();
        try {
            List<DBSnapshot> dbSnapshots = awsConfigCache.getDBSnapshots(dbInstanceIdentifier);
            if (dbSnapshots != null) return dbSnapshots;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<DBSnapshot> dbSnapshots = awsConfigCache.getDBSnapshots(dbInstanceIdentifier);
            if (dbSnapshots != null) return dbSnapshots;

            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            dbSnapshots = rdsService.describeDBSnapshots(dbInstanceIdentifier,
                    includeShared, includePublic);
            // Stored under the instance identifier that was asked for. A null result is not stored
            // and is retried on the next call.
            if (dbSnapshots != null) awsConfigCache.setDBSnapshots(dbInstanceIdentifier, dbSnapshots);
            return dbSnapshots;
        } finally {
            this.rwLock.writeLock().unlock();
        }

    }

    /**
     * Keyed by snapshot identifier, with both include flags passed as true on the direct and
     * cached paths alike.
     */
    public DBSnapshot getDbSnapshot(@Nonnull String dbSnapshotIdentifier) {
        if (!this.isUseAwsConfigCache) {
            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBSnapshot(dbSnapshotIdentifier,
                    includeShared, includePublic);
        }
        this.rwLock.readLock().lock();
        try {
            DBSnapshot dbSnapshot = awsConfigCache.getDBSnapshot(dbSnapshotIdentifier);
            if (dbSnapshot != null) return dbSnapshot;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            DBSnapshot dbSnapshot = awsConfigCache.getDBSnapshot(dbSnapshotIdentifier);
            if (dbSnapshot != null) return dbSnapshot;

            Boolean includeShared = true;
            Boolean includePublic = true;
            RdsService rdsService = new RdsService(awsServiceProvider);
            dbSnapshot = rdsService.describeDBSnapshot(dbSnapshotIdentifier,
                    includeShared, includePublic);
            if (dbSnapshot != null) awsConfigCache.setDBSnapshot(dbSnapshotIdentifier, dbSnapshot);
            return dbSnapshot;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same per-key pattern. The cached attribute list is kept until clearCache, since no change
     * method here evicts it.
     */
    public List<DBSnapshotAttribute> getDbSnapshotAttributes(@Nonnull String dbSnapshotIdentifier) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBSnapshotAttributes(dbSnapshotIdentifier);
        }
        this.rwLock.readLock().lock();
        try {
            List<DBSnapshotAttribute> dbSnapshotAttributes = awsConfigCache.getDBSnapshotAttributes(dbSnapshotIdentifier);
            if (dbSnapshotAttributes != null) return dbSnapshotAttributes;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<DBSnapshotAttribute> dbSnapshotAttributes = awsConfigCache.getDBSnapshotAttributes(dbSnapshotIdentifier);
            if (dbSnapshotAttributes != null) return dbSnapshotAttributes;

            RdsService rdsService = new RdsService(awsServiceProvider);
            dbSnapshotAttributes = rdsService.describeDBSnapshotAttributes(dbSnapshotIdentifier);
            if (dbSnapshotAttributes != null) awsConfigCache.setDBSnapshotAttributes(dbSnapshotIdentifier, dbSnapshotAttributes);
            return dbSnapshotAttributes;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Follows the cached per-key pattern. The result is stored under the requested name rather
     * than under anything read from the result, so a later call with the same string hits the
     * entry.
     */
    public DBSubnetGroup describeDBSubnetGroup(@Nonnull String dbSubnetGroupName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeDBSubnetGroup(dbSubnetGroupName);
        }
        this.rwLock.readLock().lock();
        try {
            DBSubnetGroup dbSubnetGroup = awsConfigCache.getDBSubnetGroup(dbSubnetGroupName);
            if (dbSubnetGroup != null) return dbSubnetGroup;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            DBSubnetGroup dbSubnetGroup = awsConfigCache.getDBSubnetGroup(dbSubnetGroupName);
            if (dbSubnetGroup != null) return dbSubnetGroup;

            RdsService rdsService = new RdsService(awsServiceProvider);
            dbSubnetGroup = rdsService.describeDBSubnetGroup(dbSubnetGroupName);
            if (dbSubnetGroup != null) awsConfigCache.setDBSubnetGroup(dbSubnetGroupName, dbSubnetGroup);
            return dbSubnetGroup;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same full-list pattern, keyed on isDoneGetEventSubscriptions. No change method here touches
     * subscriptions.
     */
    public List<EventSubscription> getEventSubscriptions() {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeEventSubscriptions();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetEventSubscriptions) return awsConfigCache.getEventSubscriptions();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetEventSubscriptions) return awsConfigCache.getEventSubscriptions();

            RdsService rdsService = new RdsService(awsServiceProvider);
            List<EventSubscription> eventSubscriptions = rdsService.describeEventSubscriptions();
            if (eventSubscriptions != null) {
                awsConfigCache.setEventSubscriptions(eventSubscriptions);
                this.isDoneGetEventSubscriptions = true;
            }
            return eventSubscriptions;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Returns a list for one subscription name and does not consult isDoneGetEventSubscriptions. A
     * miss in the keyed entry goes to AWS even when the full list is loaded.
     */
    public List<EventSubscription> getEventSubscriptions(@Nonnull String subscriptionName) {
        if (!this.isUseAwsConfigCache) {
            RdsService rdsService = new RdsService(awsServiceProvider);
            return rdsService.describeEventSubscriptions(subscriptionName);
        }
        this.rwLock.readLock().lock();
        try {
            List<EventSubscription> eventSubscriptions = awsConfigCache.getEventSubscriptions(subscriptionName);
            if (eventSubscriptions != null) return eventSubscriptions;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<EventSubscription> eventSubscriptions = awsConfigCache.getEventSubscriptions(subscriptionName);
            if (eventSubscriptions != null) return eventSubscriptions;

            RdsService rdsService = new RdsService(awsServiceProvider);
            eventSubscriptions = rdsService.describeEventSubscriptions(subscriptionName);
            // Stored under the subscription name, apart from the full list. An empty list is
            // cached, while null is not.
            if (eventSubscriptions != null) awsConfigCache.setEventSubscriptions(subscriptionName, eventSubscriptions);
            return eventSubscriptions;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Uses Ec2Service in place of RdsService but follows the same full-list pattern, keyed on
     * isDoneGetSecurityGroups.
     */
    public List<SecurityGroup> getSecurityGroups() {
        if (!this.isUseAwsConfigCache) {
            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            return ec2Service.describeSecurityGroups();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneGetSecurityGroups) return awsConfigCache.getSecurityGroups();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetSecurityGroups) return awsConfigCache.getSecurityGroups();

            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            List<SecurityGroup> securityGroups = ec2Service.describeSecurityGroups();
            if (securityGroups != null) {
                awsConfigCache.setSecurityGroups(securityGroups);
                this.isDoneGetSecurityGroups = true;
            }
            return securityGroups;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    public SecurityGroup getSecurityGroup(@Nonnull String groupId) {
        if (!this.isUseAwsConfigCache) {
            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            return ec2Service.describeSecurityGroups(groupId);
        }
        this.rwLock.readLock().lock();
        try {
            // Once the full list is loaded, the cache's answer for any id, null included, is
            // final. Before that, a keyed miss leads to one describe call for this id.
            if (this.isDoneGetSecurityGroups) return awsConfigCache.getSecurityGroups(groupId);
            SecurityGroup securityGroup = awsConfigCache.getSecurityGroups(groupId);
            if (securityGroup != null) return securityGroup;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneGetSecurityGroups) return awsConfigCache.getSecurityGroups(groupId);
            SecurityGroup securityGroup = awsConfigCache.getSecurityGroups(groupId);
            if (securityGroup != null) return securityGroup;

            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            securityGroup = ec2Service.describeSecurityGroups(groupId);
            // Stored under the requested group id. A null result is not stored, so that id is
            // asked for again next time.
            if (securityGroup != null) awsConfigCache.setSecurityGroups(groupId, securityGroup);
            return securityGroup;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Cached by route table id through its own getter and setter pair on the cache. Nothing in
     * this class evicts route table entries.
     */
    public List<RouteTable> getRouteTablesByRouteTableId(@Nonnull String routeTableId) {
        if (!this.isUseAwsConfigCache) {
            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            return ec2Service.describeRouteTablesByRouteTableId(routeTableId);
        }
        this.rwLock.readLock().lock();
        try {
            List<RouteTable> routeTables = awsConfigCache.getRouteTablesByRouteTableId(routeTableId);
            if (routeTables != null) return routeTables;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<RouteTable> routeTables = awsConfigCache.getRouteTablesByRouteTableId(routeTableId);
            if (routeTables != null) return routeTables;

            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            routeTables = ec2Service.describeRouteTablesByRouteTableId(routeTableId);
            // A null result is not stored. An empty list is stored and answered locally until
            // clearCache.
            if (routeTables != null) awsConfigCache.setRouteTablesByRouteTableId(routeTableId, routeTables);
            return routeTables;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same per-key pattern, but the subnet id is the key and is passed to
     * describeRouteTablesBySubnetId.
     */
    public List<RouteTable> getRouteTablesBySubnetId(@Nonnull String subnetId) {
        if (!this.isUseAwsConfigCache) {
            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            return ec2Service.describeRouteTablesBySubnetId(subnetId);
        }
        this.rwLock.readLock().lock();
        try {
            List<RouteTable> routeTables = awsConfigCache.getRouteTablesBySubnetId(subnetId);
            if (routeTables != null) return routeTables;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<RouteTable> routeTables = awsConfigCache.getRouteTablesBySubnetId(subnetId);
            if (routeTables != null) return routeTables;

            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            routeTables = ec2Service.describeRouteTablesBySubnetId(subnetId);
            if (routeTables != null) awsConfigCache.setRouteTablesBySubnetId(subnetId, routeTables);
            return routeTables;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same per-key pattern, with the VPC id as both the request argument and the cache key.
     */
    public List<RouteTable> getRouteTablesByVpcId(@Nonnull String vpcId) {
        if (!this.isUseAwsConfigCache) {
            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            return ec2Service.describeRouteTablesByVpcId(vpcId);
        }
        this.rwLock.readLock().lock();
        try {
            List<RouteTable> routeTables = awsConfigCache.getRouteTablesByVpcId(vpcId);
            if (routeTables != null) return routeTables;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<RouteTable> routeTables = awsConfigCache.getRouteTablesByVpcId(vpcId);
            if (routeTables != null) return routeTables;

            Ec2Service ec2Service = new Ec2Service(awsServiceProvider);
            routeTables = ec2Service.describeRouteTablesByVpcId(vpcId);
            if (routeTables != null) awsConfigCache.setRouteTablesByVpcId(vpcId, routeTables);
            return routeTables;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * The key id is passed to listAliases and also serves as the cache key. A non-null alias list
     * is kept until clearCache.
     */
    public List<AliasListEntry> getKmsKeyAliases(@Nonnull String keyId) {
        if (!this.isUseAwsConfigCache) {
            KmsService kmsService = new KmsService(awsServiceProvider);
            return kmsService.listAliases(keyId);
        }
        this.rwLock.readLock().lock();
        try {
            List<AliasListEntry> aliases = awsConfigCache.getKmsKeyAliases(keyId);
            if (aliases != null) return aliases;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<AliasListEntry> aliases = awsConfigCache.getKmsKeyAliases(keyId);
            if (aliases != null) return aliases;

            KmsService kmsService = new KmsService(awsServiceProvider);
            aliases = kmsService.listAliases(keyId);
            if (aliases != null) awsConfigCache.setKmsKeyAliases(keyId, aliases);
            return aliases;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Full-list pattern on isDoneListSnsTopics. A null from listTopics is not cached, so the next
     * call asks again.
     */
    public List<Topic> getSnsTopics() {
        if (!this.isUseAwsConfigCache) {
            SnsService snsService = new SnsService(awsServiceProvider);
            return snsService.listTopics();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneListSnsTopics) return awsConfigCache.getSnsTopics();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneListSnsTopics) return awsConfigCache.getSnsTopics();

            SnsService snsService = new SnsService(awsServiceProvider);
            List<Topic> topics = snsService.listTopics();
            if (topics != null) {
                awsConfigCache.setSnsTopics(topics);
                this.isDoneListSnsTopics = true;
            }
            return topics;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Keyed by topic ARN. A null map from the cache is a miss, while an empty map is a cached
     * answer that is returned without asking SNS.
     */
    public Map<String, String> getSnsTopicAttributes(@Nonnull String topicArn) {
        if (!this.isUseAwsConfigCache) {
            SnsService snsService = new SnsService(awsServiceProvider);
            return snsService.getTopicAttributes(topicArn);
        }
        this.rwLock.readLock().lock();
        try {
            Map<String, String> attributes = awsConfigCache.getSnsTopicAttributes(topicArn);
            if (attributes != null) return attributes;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            Map<String, String> attributes = awsConfigCache.getSnsTopicAttributes(topicArn);
            if (attributes != null) return attributes;

            SnsService snsService = new SnsService(awsServiceProvider);
            attributes = snsService.getTopicAttributes(topicArn);
            if (attributes != null) awsConfigCache.setSnsTopicAttributes(topicArn, attributes);
            return attributes;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Subscriptions are cached per topic ARN, separately from the attributes for the same ARN.
     */
    public List<Subscription> getSnsTopicSubscriptions(@Nonnull String topicArn) {
        if (!this.isUseAwsConfigCache) {
            SnsService snsService = new SnsService(awsServiceProvider);
            return snsService.listSubscriptionsByTopic(topicArn);
        }
        this.rwLock.readLock().lock();
        try {
            List<Subscription> subscriptions = awsConfigCache.getSnsTopicSubscriptions(topicArn);
            if (subscriptions != null) return subscriptions;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            List<Subscription> subscriptions = awsConfigCache.getSnsTopicSubscriptions(topicArn);
            if (subscriptions != null) return subscriptions;

            SnsService snsService = new SnsService(awsServiceProvider);
            subscriptions = snsService.listSubscriptionsByTopic(topicArn);
            if (subscriptions != null) awsConfigCache.setSnsTopicSubscriptions(topicArn, subscriptions);
            return subscriptions;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Queue URLs are held as plain strings, with the full-list pattern on isDoneListSqsQueueUrls.
     */
    public List<String> getSqsQueueUrls() {
        if (!this.isUseAwsConfigCache) {
            SqsService sqsService = new SqsService(awsServiceProvider);
            return sqsService.listQueues();
        }
        this.rwLock.readLock().lock();
        try {
            if (this.isDoneListSqsQueueUrls) return awsConfigCache.getSqsQueueUrls();
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            if (this.isDoneListSqsQueueUrls) return awsConfigCache.getSqsQueueUrls();

            SqsService sqsService = new SqsService(awsServiceProvider);
            List<String> queueUrls = sqsService.listQueues();
            if (queueUrls != null) {
                awsConfigCache.setSqsQueueUrls(queueUrls);
                this.isDoneListSqsQueueUrls = true;
            }
            return queueUrls;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Never cached and never locked, even with caching on, so every call asks S3.
     */
    public Optional<String> getBucketLocation(String bucketName) {
        S3Service s3Service = new S3Service(awsServiceProvider);
        return s3Service.getBucketLocation(bucketName);
    }

    /**
     * Optional separates two cases. A null from the cache means the bucket has not been looked up
     * yet, while an empty Optional is a cached answer and is returned without asking S3 again.
     */
    public Optional<ServerSideEncryptionConfiguration> getBucketEncryption(String bucketName) {
        if (!this.isUseAwsConfigCache) {
            S3Service s3Service = new S3Service(awsServiceProvider);
            return s3Service.getBucketEncryption(bucketName);
        }
        try {
            this.rwLock.readLock().lock();
            Optional<ServerSideEncryptionConfiguration> bucketSseConf = awsConfigCache.getBucketSseConf(bucketName);
            if (bucketSseConf != null) return bucketSseConf;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            Optional<ServerSideEncryptionConfiguration> bucketSseConf = awsConfigCache.getBucketSseConf(bucketName);
            if (bucketSseConf != null) return bucketSseConf;

            S3Service s3Service = new S3Service(awsServiceProvider);
            Optional<ServerSideEncryptionConfiguration> optionalBucketEncryption = s3Service.getBucketEncryption(bucketName);
            // Stored whether or not the Optional is empty. Unlike the list getters, there is no
            // null check before storing, so a bucket with no configuration is asked about once
            // until clearCache.
            awsConfigCache.setBucketSseConf(bucketName, optionalBucketEncryption);
            return optionalBucketEncryption;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same Optional-based miss rule as getBucketEncryption: a null from the cache means not looked
     * up yet.
     */
    public Optional<String> getBucketPolicy(String bucketName) {
        if (!this.isUseAwsConfigCache) {
            S3Service s3Service = new S3Service(awsServiceProvider);
            return s3Service.getBucketPolicy(bucketName);
        }
        this.rwLock.readLock().lock();
        try {
            Optional<String> bucketPolicy = awsConfigCache.getBucketPolicy(bucketName);
            if (bucketPolicy != null) return bucketPolicy;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            Optional<String> bucketPolicy = awsConfigCache.getBucketPolicy(bucketName);
            if (bucketPolicy != null) return bucketPolicy;

            S3Service s3Service = new S3Service(awsServiceProvider);
            Optional<String> optionalBucketPolicy = s3Service.getBucketPolicy(bucketName);
            // The Optional is stored as returned, so an empty policy answer is also served from
            // the cache afterwards.
            awsConfigCache.setBucketPolicy(bucketName, optionalBucketPolicy);
            return optionalBucketPolicy;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }

    /**
     * Same pattern for the bucket's public access block setting, cached per bucket name.
     */
    public Optional<PublicAccessBlockConfiguration> getBucketPublicAccessBlock(String bucketName) {
        if (!this.isUseAwsConfigCache) {
            S3Service s3Service = new S3Service(awsServiceProvider);
            return s3Service.getBucketPublicAccessBlock(bucketName);
        }
        this.rwLock.readLock().lock();
        try {
            Optional<PublicAccessBlockConfiguration> bucketPublicAccessBlockConfiguration = awsConfigCache.getBucketPublicAccessBlockConfiguration(bucketName);
            if (bucketPublicAccessBlockConfiguration != null) return bucketPublicAccessBlockConfiguration;
        } finally {
            this.rwLock.readLock().unlock();
        }

        this.rwLock.writeLock().lock();
        try {
            Optional<PublicAccessBlockConfiguration> bucketPublicAccessBlockConfiguration = awsConfigCache.getBucketPublicAccessBlockConfiguration(bucketName);
            if (bucketPublicAccessBlockConfiguration != null) return bucketPublicAccessBlockConfiguration;

            S3Service s3Service = new S3Service(awsServiceProvider);
            Optional<PublicAccessBlockConfiguration> bucketPublicAccessBlock = s3Service.getBucketPublicAccessBlock(bucketName);
            // Stored even when empty, so the next call for this bucket is answered locally until
            // clearCache.
            awsConfigCache.setBucketPublicAccessBlockConfiguration(bucketName, bucketPublicAccessBlock);
            return bucketPublicAccessBlock;
        } finally {
            this.rwLock.writeLock().unlock();
        }
    }
}
