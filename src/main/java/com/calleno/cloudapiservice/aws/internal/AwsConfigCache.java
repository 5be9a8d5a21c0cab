/*
 * Keeps in-memory lookups of AWS resource descriptions for RDS, EC2, KMS, SNS, S3 and SQS. Each
 * lookup is keyed by an identifier, name, ARN or bucket name. Callers fill it through setters and
 * read it back through getters. A getter returns null for a key that was never set, so a caller
 * can tell "not stored yet" apart from a stored empty list or empty Optional. Bulk setters merge
 * into the existing maps rather than clearing them, and the snapshot setters fill two maps at
 * once. None of the methods synchronize, and every map is a plain HashMap.
 */
package com.calleno.cloudapiservice.aws.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.kms.model.AliasListEntry;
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
import software.amazon.awssdk.services.rds.model.OptionGroup;
import software.amazon.awssdk.services.rds.model.Parameter;
import software.amazon.awssdk.services.s3.model.PublicAccessBlockConfiguration;
import software.amazon.awssdk.services.s3.model.ServerSideEncryptionConfiguration;
import software.amazon.awssdk.services.sns.model.Subscription;
import software.amazon.awssdk.services.sns.model.Topic;

public class AwsConfigCache {
	/**
	 * Keyed by each cluster's dbClusterIdentifier. Both setDBClusters and setDBCluster write here,
	 * and removeDBCluster deletes from it.
	 */
	private final Map<String, DBCluster> dbClustersMap = new HashMap<>();
	private final Map<String, DBClusterParameterGroup> dbClusterParameterGroupsMap = new HashMap<>();
	/**
	 * Keyed by cluster parameter group name. It is kept apart from dbClusterParameterGroupsMap, so
	 * removing a group's parameters leaves the group itself in place.
	 */
	private final Map<String, List<Parameter>> dbClusterParametersMap = new HashMap<>();
	/**
	 * Lists keyed by the owning cluster identifier. dbClusterSnapshotMap below indexes the same
	 * snapshots one by one under their own snapshot identifiers.
	 */
	private final Map<String, List<DBClusterSnapshot>> dbClusterSnapshotsMap = new HashMap<>();
	private final Map<String, DBClusterSnapshot> dbClusterSnapshotMap = new HashMap<>();
	private final Map<String, List<DBClusterSnapshotAttribute>> dbClusterSnapshotAttributesMap = new HashMap<>();
	private final Map<String, DBInstance> dbInstancesMap = new HashMap<>();
	private final Map<String, DBParameterGroup> dbParameterGroupsMap = new HashMap<>();
	private final Map<String, List<Parameter>> dbParametersMap = new HashMap<>();
	private final Map<String, OptionGroup> optionGroupsMap = new HashMap<>();
	private final Map<String, List<DBSnapshot>> dbSnapshotsMap = new HashMap<>();
	private final Map<String, DBSnapshot> dbSnapshotMap = new HashMap<>();
	private final Map<String, List<DBSnapshotAttribute>> dbSnapshotAttributesMap = new HashMap<>();
	private final Map<String, DBSubnetGroup> dbSubnetGroupMap = new HashMap<>();
	/**
	 * Stays null until setEventSubscriptions(List) is called. It is separate from
	 * eventSubscriptionsMap, which the overload taking a name fills.
	 */
	private List<EventSubscription> eventSubscriptions;
	private final Map<String, List<EventSubscription>> eventSubscriptionsMap = new HashMap<>();
	private final Map<String, SecurityGroup> securityGroupsMap = new HashMap<>();
	/**
	 * These three route-table maps are independent. Each one stores whatever list the caller gives
	 * for its key, and nothing here copies entries from one map to another.
	 */
	private final Map<String, List<RouteTable>> routeTablesMapByRouteTableId = new HashMap<>();
	private final Map<String, List<RouteTable>> routeTablesMapBySubnetId = new HashMap<>();
	private final Map<String, List<RouteTable>> routeTablesMapByVpcId = new HashMap<>();
	private final Map<String, List<AliasListEntry>> kmsKeyAliasesMap = new HashMap<>();
	private List<Topic> snsTopics;
	private final Map<String, Map<String, String>> snsTopicAttributesMap = new HashMap<>();
	private final Map<String, List<Subscription>> snsTopicSubscriptionsMap = new HashMap<>();
	/**
	 * A stored Optional.empty() is a different value from a missing key: get returns the empty
	 * Optional for the first and null for the second.
	 */
	private final Map<String, Optional<ServerSideEncryptionConfiguration>> bucketEncryptionMap = new HashMap<>();
	private final Map<String, Optional<String>> bucketPolicyMap = new HashMap<>();
	private final Map<String, Optional<PublicAccessBlockConfiguration>> bucketPublicAccessBlockConfigurationMap = new HashMap<>();
	/**
	 * Stays null until setSqsQueueUrls is called.
	 */
	private List<String> sqsQueueUrls;

	public AwsConfigCache() {
	}

	/**
	 * Builds a new list from the map values on each call, so changing the returned list does not
	 * change the cache. The order follows HashMap iteration, not insertion order.
	 */
	public List<DBCluster> getDBClusters() {
		return new ArrayList<>(dbClustersMap.values());
	}

	/**
	 * Returns the clusters in the order the identifiers were requested and silently skips
	 * identifiers with no entry. For example, ["a","x","b"] with "x" absent yields [a, b]. A
	 * duplicate identifier yields the same cluster twice.
	 */
	public List<DBCluster> getDBClusters(List<String> dbClusterIdentifiers) {
		List<DBCluster> dbClusters = new ArrayList<>();

		dbClusterIdentifiers.forEach(dbClusterIdentifier -> {
			DBCluster dbCluster = getDBCluster(dbClusterIdentifier);
			if (dbCluster != null) {
				dbClusters.add(dbCluster);
			}
		});

		return dbClusters;
	}

	public DBCluster getDBCluster(String dbClusterIdentifier) {
		return dbClustersMap.get(dbClusterIdentifier);
	}

	/**
	 * Merges into the map: entries not in the list stay. If two elements share an identifier, the
	 * later one wins.
	 */
	public void setDBClusters(List<DBCluster> dbClusters) {
		dbClusters.forEach(dbCluster -> dbClustersMap.put(dbCluster.dbClusterIdentifier(), dbCluster));
	}

	public void setDBCluster(DBCluster dbCluster) {
		dbClustersMap.put(dbCluster.dbClusterIdentifier(), dbCluster);
	}

	public void removeDBCluster(String dbClusterIdentifier) {
		dbClustersMap.remove(dbClusterIdentifier);
	}

	public List<DBClusterParameterGroup> getDBClusterParameterGroups() {
		return new ArrayList<>(dbClusterParameterGroupsMap.values());
	}

	public DBClusterParameterGroup getDBClusterParameterGroup(String dbClusterParameterGroupName) {
		return dbClusterParameterGroupsMap.get(dbClusterParameterGroupName);
	}

	public void setDBClusterParameterGroups(List<DBClusterParameterGroup> dbClusterParameterGroups) {
		dbClusterParameterGroups.forEach(dbClusterParameterGroup ->
				dbClusterParameterGroupsMap.put(dbClusterParameterGroup.dbClusterParameterGroupName(), dbClusterParameterGroup));
	}

	public void setDBClusterParameterGroup(DBClusterParameterGroup dbClusterParameterGroup) {
		dbClusterParameterGroupsMap.put(dbClusterParameterGroup.dbClusterParameterGroupName(), dbClusterParameterGroup);
	}

	/**
	 * Returns the stored list itself, or null if no parameters were set for this group name.
	 */
	public List<Parameter> getDBClusterParameters(String dbClusterParameterGroupName) {
		return dbClusterParametersMap.get(dbClusterParameterGroupName);
	}

	public void setDBClusterParameters(String dbClusterParameterGroupName, List<Parameter> parameters) {
		dbClusterParametersMap.put(dbClusterParameterGroupName, parameters);
	}

	public void removeDBClusterParameters(String dbClusterParameterGroupName) {
		dbClusterParametersMap.remove(dbClusterParameterGroupName);
	}

	public List<DBClusterSnapshot> getDBClusterSnapshots(String dbClusterIdentifier) {
		return dbClusterSnapshotsMap.get(dbClusterIdentifier);
	}

	/**
	 * Stores the list under the cluster identifier and also indexes each snapshot by its own
	 * identifier, so getDBClusterSnapshot can find it. Replacing a cluster's list later does not
	 * remove per-snapshot entries that are missing from the new list.
	 */
	public void setDBClusterSnapshots(String dbClusterIdentifier, List<DBClusterSnapshot> dbClusterSnapshots) {
		dbClusterSnapshotsMap.put(dbClusterIdentifier, dbClusterSnapshots);
		dbClusterSnapshots.forEach(dbClusterSnapshot -> setDBClusterSnapshot(dbClusterSnapshot.dbClusterSnapshotIdentifier(), dbClusterSnapshot));
	}

	public DBClusterSnapshot getDBClusterSnapshot(String dbClusterSnapshotIdentifier) {
		return dbClusterSnapshotMap.get(dbClusterSnapshotIdentifier);
	}

	public void setDBClusterSnapshot(String dbClusterSnapshotIdentifier, DBClusterSnapshot dbClusterSnapshot) {
		dbClusterSnapshotMap.put(dbClusterSnapshotIdentifier, dbClusterSnapshot);
	}

	/**
	 * Keyed by snapshot identifier, not by cluster. Returns null until set.
	 */
	public List<DBClusterSnapshotAttribute> getDBClusterSnapshotAttributes(String dbClusterSnapshotIdentifier) {
		return dbClusterSnapshotAttributesMap.get(dbClusterSnapshotIdentifier);
	}

	public void setDBClusterSnapshotAttributes(String dbClusterSnapshotIdentifier, List<DBClusterSnapshotAttribute> dbClusterSnapshotAttributes) {
		dbClusterSnapshotAttributesMap.put(dbClusterSnapshotIdentifier, dbClusterSnapshotAttributes);
	}

	public List<DBInstance> getDBInstances() {
		return new ArrayList<>(dbInstancesMap.values());
	}

	/**
	 * Same lookup as getDBClusters(List): the result keeps the request order and skips unknown
	 * identifiers.
	 */
	public List<DBInstance> getDBInstances(List<String> dbInstanceIdentifiers) {
		List<DBInstance> dbInstances = new ArrayList<>();

		dbInstanceIdentifiers.forEach(dbInstanceIdentifier -> {
			DBInstance dbInstance = getDBInstance(dbInstanceIdentifier);
			if (dbInstance != null) {
				dbInstances.add(dbInstance);
			}
		});

		return dbInstances;
	}

	public DBInstance getDBInstance(String dbInstanceIdentifier) {
		return dbInstancesMap.get(dbInstanceIdentifier);
	}

	/**
	 * Merges by dbInstanceIdentifier. Existing instances not in the list remain, and a later
	 * duplicate overwrites an earlier one.
	 */
	public void setDBInstances(List<DBInstance> dbInstances) {
		dbInstances.forEach(dbInstance -> dbInstancesMap.put(dbInstance.dbInstanceIdentifier(), dbInstance));
	}

	public void setDBInstance(DBInstance dbInstance) {
		dbInstancesMap.put(dbInstance.dbInstanceIdentifier(), dbInstance);
	}

	/**
	 * Removes only the instance entry. Snapshot lists stored under the same identifier in
	 * dbSnapshotsMap stay.
	 */
	public void removeDBInstance(String dbInstanceIdentifier) {
		dbInstancesMap.remove(dbInstanceIdentifier);
	}

	public List<DBParameterGroup> getDBParameterGroups() {
		return new ArrayList<>(dbParameterGroupsMap.values());
	}

	public DBParameterGroup getDBParameterGroup(String dbParameterGroupName) {
		return dbParameterGroupsMap.get(dbParameterGroupName);
	}

	public void setDBParameterGroups(List<DBParameterGroup> dbParameterGroups) {
		dbParameterGroups.forEach(dbParameterGroup -> dbParameterGroupsMap.put(dbParameterGroup.dbParameterGroupName(), dbParameterGroup));
	}

	public void setDBParameterGroup(DBParameterGroup dbParameterGroup) {
		dbParameterGroupsMap.put(dbParameterGroup.dbParameterGroupName(), dbParameterGroup);
	}

	public List<Parameter> getDBParameters(String dbParameterGroupName) {
		return dbParametersMap.get(dbParameterGroupName);
	}

	public void setDBParameters(String dbParameterGroupName, List<Parameter> parameters) {
		dbParametersMap.put(dbParameterGroupName, parameters);
	}

	/**
	 * Clears only the parameter list, leaving the parameter group in dbParameterGroupsMap.
	 */
	public void removeDBParameters(String dbParameterGroupName) {
		dbParametersMap.remove(dbParameterGroupName);
	}

	public List<OptionGroup> getOptionGroups() {
		return new ArrayList<>(optionGroupsMap.values());
	}

	public OptionGroup getOptionGroup(String optionGroupName) {
		return optionGroupsMap.get(optionGroupName);
	}

	/**
	 * Merges by option group name. A later element with the same name overwrites an earlier one.
	 */
	public void setOptionGroups(List<OptionGroup> optionGroups) {
		optionGroups.forEach(optionGroup -> optionGroupsMap.put(optionGroup.optionGroupName(), optionGroup));
	}

	public void setOptionGroup(OptionGroup optionGroup) {
		optionGroupsMap.put(optionGroup.optionGroupName(), optionGroup);
	}

	public void removeOptionGroup(String optionGroupName) {
		optionGroupsMap.remove(optionGroupName);
	}

	public List<DBSnapshot> getDBSnapshots(String dbInstanceIdentifier) {
		return dbSnapshotsMap.get(dbInstanceIdentifier);
	}

	/**
	 * Stores the list under the instance identifier and indexes each snapshot under its own
	 * dbSnapshotIdentifier. Old per-snapshot entries survive a later replacement of the list.
	 */
	public void setDBSnapshots(String dbInstanceIdentifier, List<DBSnapshot> dbSnapshots) {
		dbSnapshotsMap.put(dbInstanceIdentifier, dbSnapshots);
		dbSnapshots.forEach(dbSnapshot -> setDBSnapshot(dbSnapshot.dbSnapshotIdentifier(), dbSnapshot));
	}

	public DBSnapshot getDBSnapshot(String dbSnapshotIdentifier) {
		return dbSnapshotMap.get(dbSnapshotIdentifier);
	}

	public void setDBSnapshot(String dbSnapshotIdentifier, DBSnapshot dbSnapshot) {
		dbSnapshotMap.put(dbSnapshotIdentifier, dbSnapshot);
	}

	public List<DBSnapshotAttribute> getDBSnapshotAttributes(String dbSnapshotIdentifier) {
		return dbSnapshotAttributesMap.get(dbSnapshotIdentifier);
	}

	public void setDBSnapshotAttributes(String dbSnapshotIdentifier, List<DBSnapshotAttribute> dbSnapshotAttributes) {
		dbSnapshotAttributesMap.put(dbSnapshotIdentifier, dbSnapshotAttributes);
	}

	public DBSubnetGroup getDBSubnetGroup(String dbSubnetGroupName) {
		return dbSubnetGroupMap.get(dbSubnetGroupName);
	}

	/**
	 * The key is the name passed in, not a value read from the group, so the caller must keep the
	 * two consistent.
	 */
	public void setDBSubnetGroup(String dbSubnetGroupName, DBSubnetGroup dbSubnetGroup) {
		dbSubnetGroupMap.put(dbSubnetGroupName, dbSubnetGroup);
	}

	/**
	 * Returns the list stored by the one-argument setter, or null. Lists stored per name live in
	 * eventSubscriptionsMap and are not part of it.
	 */
	public List<EventSubscription> getEventSubscriptions() {
		return eventSubscriptions;
	}

	public void setEventSubscriptions(List<EventSubscription> eventSubscriptions) {
		this.eventSubscriptions = eventSubscriptions;
	}

	public List<EventSubscription> getEventSubscriptions(String subscriptionName) {
		return eventSubscriptionsMap.get(subscriptionName);
	}

	public void setEventSubscriptions(String subscriptionName, List<EventSubscription> eventSubscriptions) {
		eventSubscriptionsMap.put(subscriptionName, eventSubscriptions);
	}

	public List<SecurityGroup> getSecurityGroups() {
		return new ArrayList<>(securityGroupsMap.values());
	}

	/**
	 * Returns a single group looked up by group id, or null if none is stored.
	 */
	public SecurityGroup getSecurityGroups(String groupId) {
		return securityGroupsMap.get(groupId);
	}

	/**
	 * Merges by each group's groupId. Groups already stored and not in the list remain.
	 */
	public void setSecurityGroups(List<SecurityGroup> securityGroups) {
		securityGroups.forEach(securityGroup -> securityGroupsMap.put(securityGroup.groupId(), securityGroup));
	}

	/**
	 * Stores under the given id without checking it against securityGroup.groupId().
	 */
	public void setSecurityGroups(String groupId, SecurityGroup securityGroup) {
		securityGroupsMap.put(groupId, securityGroup);
	}

	public List<RouteTable> getRouteTablesByRouteTableId(String routeTableId) {
		return routeTablesMapByRouteTableId.get(routeTableId);
	}

	public void setRouteTablesByRouteTableId(String routeTableId, List<RouteTable> routeTables) {
		routeTablesMapByRouteTableId.put(routeTableId, routeTables);
	}

	public List<RouteTable> getRouteTablesBySubnetId(String subnetId) {
		return routeTablesMapBySubnetId.get(subnetId);
	}

	public void setRouteTablesBySubnetId(String subnetId, List<RouteTable> routeTables) {
		routeTablesMapBySubnetId.put(subnetId, routeTables);
	}

	public List<RouteTable> getRouteTablesByVpcId(String vpcId) {
		return routeTablesMapByVpcId.get(vpcId);
	}

	public void setRouteTablesByVpcId(String vpcId, List<RouteTable> routeTables) {
		routeTablesMapByVpcId.put(vpcId, routeTables);
	}

	/**
	 * Keyed by the key id string exactly as given. Returns the stored alias list itself, or null.
	 */
	public List<AliasListEntry> getKmsKeyAliases(String keyId) {
		return kmsKeyAliasesMap.get(keyId);
	}

	public void setKmsKeyAliases(String keyId, List<AliasListEntry> aliases) {
		kmsKeyAliasesMap.put(keyId, aliases);
	}

	/**
	 * Null until setSnsTopics is called. The stored list is returned as is, not copied.
	 */
	public List<Topic> getSnsTopics() {
		return snsTopics;
	}

	public void setSnsTopics(List<Topic> snsTopics) {
		this.snsTopics = snsTopics;
	}

	/**
	 * Keyed by topic ARN. Returns the stored attribute map itself, or null if none was set.
	 */
	public Map<String, String> getSnsTopicAttributes(String topicArn) {
		return snsTopicAttributesMap.get(topicArn);
	}

	public void setSnsTopicAttributes(String topicArn, Map<String, String> attributes) {
		snsTopicAttributesMap.put(topicArn, attributes);
	}

	public List<Subscription> getSnsTopicSubscriptions(String topicArn) {
		return snsTopicSubscriptionsMap.get(topicArn);
	}

	public void setSnsTopicSubscriptions(String topicArn, List<Subscription> subscriptions) {
		snsTopicSubscriptionsMap.put(topicArn, subscriptions);
	}

	/**
	 * Three possible results: null if never stored, Optional.empty() if an empty value was stored,
	 * or the stored configuration.
	 */
	public Optional<ServerSideEncryptionConfiguration> getBucketSseConf(String bucketName) {
		return bucketEncryptionMap.get(bucketName);
	}

	public void setBucketSseConf(String bucketName, Optional<ServerSideEncryptionConfiguration> sseConf) {
		bucketEncryptionMap.put(bucketName, sseConf);
	}

	/**
	 * Like getBucketSseConf, this returns null when nothing is stored for the bucket and otherwise
	 * the stored Optional, which may be empty.
	 */
	public Optional<String> getBucketPolicy(String bucketName) {
		return bucketPolicyMap.get(bucketName);
	}

	public void setBucketPolicy(String bucketName, Optional<String> bucketPolicy) {
		bucketPolicyMap.put(bucketName, bucketPolicy);
	}

	public Optional<PublicAccessBlockConfiguration> getBucketPublicAccessBlockConfiguration(String bucketName) {
		return bucketPublicAccessBlockConfigurationMap.get(bucketName);
	}

	public void setBucketPublicAccessBlockConfiguration(String bucketName, Optional<PublicAccessBlockConfiguration> pabConf) {
		bucketPublicAccessBlockConfigurationMap.put(bucketName, pabConf);
	}

	/**
	 * Null until set. The stored list is returned without copying.
	 */
	public List<String> getSqsQueueUrls() {
		return sqsQueueUrls;
	}

	public void setSqsQueueUrls(List<String> sqsQueueUrls) {
		this.sqsQueueUrls = sqsQueueUrls;
	}
}
