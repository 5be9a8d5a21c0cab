/*
 * Exercises AwsApiConfig's read and modify calls against the shared AWS stub, with its cache both
 * off and on. Each getter is checked to return the seeded RDS, EC2, KMS, SNS, SQS and S3 data.
 * Most tests run the same assertions over several configs, so a cached answer that differed from a
 * direct read would fail. Later tests cover cache refresh after modify calls and retry of a
 * throttled page listing. The last test routes clients to an address set through CloudApiUtils,
 * clearing and then restoring the aws.endpointUrl property that SharedAwsStub sets.
 */
package com.calleno.cloudapiservice.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calleno.stubs.SharedAwsStub;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.rds.model.DBParameterGroup;
import software.amazon.awssdk.services.rds.model.OptionGroup;

/** AwsApiConfig getters against the AWS stand-in, with and without its cache. */
class AwsApiConfigTest {

    /**
     * The third argument turns caching on; the credentials are the main account's explicit keys.
     */
    private static AwsApiConfig config(boolean cache) {
        return new AwsApiConfig(SharedAwsStub.keys(), SharedAwsStub.REGION, cache);
    }

    /** The same reads answer alike with the cache off, with it on, and after clearCache. */
    @Test
    void rdsReadsWithAndWithoutCache() {
        AwsApiConfig cached = config(true);
        // cached.clearCache runs at the end of all three passes, so the second cached pass reads
        // again after its first pass was cleared.
        for (AwsApiConfig config : List.of(config(false), cached, cached)) {
            assertTrue(config.getDBInstances().size() >= 15);
            assertEquals("postgres", config.getDBInstance("pg-default").engine());
            // In every pass, cached or not, a missing instance surfaces as CloudApiException with
            // status NOT_FOUND rather than a null.
            assertEquals(CloudApiStatus.NOT_FOUND, assertThrows(CloudApiException.class, () -> config.getDBInstance("no-such-db")).getStatus());
            assertEquals("aurora-mysql", config.getDBCluster("aurora-mysql-cluster").engine());
            assertTrue(config.getDBClusters().size() >= 3);
            assertEquals("aurora-mysql8.0", config.getDBClusterParameterGroup("custom-aurora-mysql8").dbParameterGroupFamily());
            assertTrue(config.getDBClusterParameterGroups().size() >= 3);
            assertEquals("TABLE", config.getDBClusterParameters("custom-aurora-mysql8").stream()
                    .filter(p -> p.parameterName().equals("server_audit_events")).findFirst().get().parameterValue());
            assertEquals("postgres13", config.getDBParameterGroup("custom-pg13").dbParameterGroupFamily());
            assertTrue(config.getDBParameterGroups().stream().anyMatch(g -> g.dbParameterGroupName().equals("default.oracle-ee-19")));
            // The lists above are checked with lower bounds, which still hold if other tests in
            // the run add items to the shared stub. This count is exact.
            assertEquals(4, config.getDBParameters("default.postgres13").size());
            assertEquals("mariadb", config.getOptionGroup("custom-mariadb").engineName());
            assertTrue(config.getOptionGroups().size() >= 9);
            assertEquals("pg-default-snap-1", config.getDbSnapshots("pg-default").get(0).dbSnapshotIdentifier());
            assertEquals("pg-default", config.getDbSnapshot("pg-default-snap-1").dbInstanceIdentifier());
            assertEquals(List.of("222222222222"), config.getDbSnapshotAttributes("pg-default-snap-1").get(0).attributeValues());
            assertEquals("aurora-mysql-snap-1", config.getDbClusterSnapshots("aurora-mysql-cluster").get(0).dbClusterSnapshotIdentifier());
            assertEquals("aurora-mysql-cluster", config.getDbClusterSnapshot("aurora-mysql-snap-1").dbClusterIdentifier());
            assertEquals("restore", config.getDbClusterSnapshotAttributes("aurora-mysql-snap-1").get(0).attributeName());
            assertEquals("vpc-1", config.describeDBSubnetGroup("default-vpc-1").vpcId());
            assertEquals("audit-events", config.getEventSubscriptions().get(0).custSubscriptionId());
            assertEquals(List.of("pg-default"), config.getEventSubscriptions("audit-events").get(0).sourceIdsList());
            cached.clearCache();
        }
    }

    @Test
    void ec2KmsSnsSqsAndS3Reads() {
        // Each mode gets a fresh config here, so no clearCache is needed between passes.
        for (AwsApiConfig config : List.of(config(false), config(true))) {
            assertEquals(2, config.getSecurityGroups().size());
            assertEquals(5432, config.getSecurityGroup("sg-1").ipPermissions().get(0).fromPort());
            assertEquals(List.of("rtb-main"), ids(config.getRouteTablesByRouteTableId("rtb-main")));
            assertEquals(List.of("rtb-private"), ids(config.getRouteTablesBySubnetId("subnet-1")));
            assertEquals(List.of("rtb-main"), ids(config.getRouteTablesByVpcId("vpc-1")));
            assertEquals("alias/rds-key", config.getKmsKeyAliases("1111aaaa-1111-aaaa-1111-aaaa1111aaaa").get(0).aliasName());
            String topic = config.getSnsTopics().get(0).topicArn();
            assertEquals("arn:aws:sns:us-east-1:111111111111:rds-events", topic);
            assertEquals("alias/rds-key", config.getSnsTopicAttributes(topic).get("KmsMasterKeyId"));
            assertEquals("dba@example.com", config.getSnsTopicSubscriptions(topic).get(0).endpoint());
            assertTrue(config.getSqsQueueUrls().stream().anyMatch(url -> url.endsWith("/111111111111/audit-events")));
            assertEquals("aws:kms", config.getBucketEncryption("audit-logs").get().rules().get(0)
                    .applyServerSideEncryptionByDefault().sseAlgorithmAsString());
            assertTrue(config.getBucketPolicy("audit-logs").get().contains("rds.amazonaws.com"));
            assertTrue(config.getBucketPublicAccessBlock("audit-logs").get().blockPublicAcls());
            // The uploads bucket has no encryption, policy or public-access block. Each getter
            // returns an empty Optional for that rather than throwing.
            assertEquals(Optional.empty(), config.getBucketEncryption("uploads"));
            assertEquals(Optional.empty(), config.getBucketPolicy("uploads"));
            assertEquals(Optional.empty(), config.getBucketPublicAccessBlock("uploads"));
        }
    }

    /**
     * Route table ids in returned order, so list equality also checks that only the expected table
     * matched.
     */
    private static List<String> ids(List<RouteTable> tables) {
        return tables.stream().map(RouteTable::routeTableId).collect(Collectors.toList());
    }

    /** The cached lists, read before the single getters, still hold a changed item, as changed. */
    @Test
    void cachedGettersReadAgainAfterAChange() {
        // Uses a region of its own in the stub. The lists are read first so that they sit in the
        // cache before any change.
        AwsApiConfig config = new AwsApiConfig(SharedAwsStub.keys(), "eu-west-1", true);
        config.getDBInstances();
        config.getDBClusters();
        config.getOptionGroups();

        // After each modify call, both the cached list and the single getter must show the new
        // value. A modify therefore has to refresh or drop the cached entries it touches.
        config.modifyDBInstanceChangeParameterGroup("pg-eu", "custom-eu-1");
        assertEquals("custom-eu-1", config.getDBInstances().stream().filter(i -> i.dbInstanceIdentifier().equals("pg-eu"))
                .findFirst().get().dbParameterGroups().get(0).dbParameterGroupName());
        assertEquals("custom-eu-1", config.getDBInstance("pg-eu").dbParameterGroups().get(0).dbParameterGroupName());
        config.modifyDBClusterChangeParameterGroup("eu-cluster", "custom-eu-cluster");
        assertEquals("custom-eu-cluster", config.getDBClusters().stream().filter(c -> c.dbClusterIdentifier().equals("eu-cluster"))
                .findFirst().get().dbClusterParameterGroup());
        assertEquals("custom-eu-cluster", config.getDBCluster("eu-cluster").dbClusterParameterGroup());
        config.modifyOptionGroup("custom-eu-og", "MARIADB_AUDIT_PLUGIN", Map.of("SERVER_AUDIT_EVENTS", "CONNECT"));
        assertTrue(config.getOptionGroups().stream().anyMatch(g -> g.optionGroupName().equals("custom-eu-og")
                && g.options().get(0).optionSettings().get(0).value().equals("CONNECT")));
        OptionGroup group = config.getOptionGroup("custom-eu-og");
        assertEquals("CONNECT", group.options().get(0).optionSettings().get(0).value());
        // Getting the same object back on a second read shows that getOptionGroup answers from the
        // cache once it has been refreshed.
        assertSame(group, config.getOptionGroup("custom-eu-og"));
    }

    @Test
    void listingRetriedAfterRateExceededHoldsEachPageOnce() {
        // The eu-west-1 seed pages two groups at a time and throttles the second page once.
        List<DBParameterGroup> groups = new AwsApiConfig(SharedAwsStub.keys(), "eu-west-1", false).getDBParameterGroups();
        // Pages of two, with the second page throttled once, must still give three groups in
        // order, with no page repeated or lost.
        assertEquals(List.of("default.postgres13", "custom-eu-1", "custom-eu-2"),
                groups.stream().map(DBParameterGroup::dbParameterGroupName).collect(Collectors.toList()));
    }

    @Test
    void mockServerSwitchSendsEveryClientToTheAddressSet() {
        // endpoint() starts the stub if needed before the property is cleared, and its address is
        // kept for the restore.
        String endpoint = SharedAwsStub.endpoint();
        // These keys differ from the main ones, so they are not equal credentials and do not pick
        // up clients cached for the main keys.
        AuthCredentials other = AuthCredentials.newBuilder().setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_KEYS)
                .setAccessKey("AKIAMOCK0000EXAMPLE").setSecretKey("secret").build();
        // With the property gone, setAwsMockServer is the only thing left that sends these clients
        // to the stub.
        System.clearProperty("aws.endpointUrl");
        try {
            CloudApiUtils.setAwsMockServer(endpoint);
            // uploads is answered as eu-west-1 even though the client region is us-east-1.
            assertEquals("eu-west-1", new AwsApiService(other, SharedAwsStub.REGION, true).getBucketLocation("uploads").get());
            assertEquals("pg-default", new AwsApiConfig(other, SharedAwsStub.REGION, false, true).getDBInstance("pg-default").dbInstanceIdentifier());
        } finally {
            // Switching the mock off and putting the property back run even when an assertion
            // fails, since later tests in this JVM read the property.
            CloudApiUtils.setUseAwsMockServer(false);
            System.setProperty("aws.endpointUrl", endpoint);
        }
    }
}
