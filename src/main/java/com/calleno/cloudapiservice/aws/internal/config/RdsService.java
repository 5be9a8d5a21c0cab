/*
 * Wraps the AWS SDK RDS client to read and change database configuration: clusters, instances, DB
 * and cluster parameter groups, option groups, snapshots and their attributes, subnet groups and
 * event subscriptions. One set of calls runs through private helpers. Each helper has its own
 * retry loop that maps SDK exceptions to a CloudApiStatus and finally throws a CloudApiException
 * tagged with a CloudApiAction; public wrappers on top of them either follow pagination markers
 * into one list or pick a single match. The other set hands a private handler, a request or
 * marker-to-request function and a fresh HandlerParams to the inherited doRetry. All calls share
 * rdsClient and the inherited awsServiceProvider and logger.
 */
package com.calleno.cloudapiservice.aws.internal.config;

import com.calleno.cloudapiservice.CloudApiAction;
import com.calleno.cloudapiservice.CloudApiException;
import com.calleno.cloudapiservice.CloudApiStatus;
import com.calleno.cloudapiservice.CloudApiUtils;
import com.calleno.cloudapiservice.aws.internal.AwsServiceProvider;
import com.calleno.cloudapiservice.aws.internal.AwsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.CopyDbClusterParameterGroupRequest;
import software.amazon.awssdk.services.rds.model.CopyDbClusterParameterGroupResponse;
import software.amazon.awssdk.services.rds.model.CopyDbParameterGroupRequest;
import software.amazon.awssdk.services.rds.model.CopyDbParameterGroupResponse;
import software.amazon.awssdk.services.rds.model.CopyOptionGroupRequest;
import software.amazon.awssdk.services.rds.model.CopyOptionGroupResponse;
import software.amazon.awssdk.services.rds.model.CreateDbClusterParameterGroupRequest;
import software.amazon.awssdk.services.rds.model.CreateDbClusterParameterGroupResponse;
import software.amazon.awssdk.services.rds.model.CreateDbParameterGroupRequest;
import software.amazon.awssdk.services.rds.model.CreateDbParameterGroupResponse;
import software.amazon.awssdk.services.rds.model.DBCluster;
import software.amazon.awssdk.services.rds.model.DBClusterParameterGroup;
import software.amazon.awssdk.services.rds.model.DBClusterSnapshot;
import software.amazon.awssdk.services.rds.model.DBClusterSnapshotAttribute;
import software.amazon.awssdk.services.rds.model.DBClusterSnapshotAttributesResult;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DBParameterGroup;
import software.amazon.awssdk.services.rds.model.DBSnapshot;
import software.amazon.awssdk.services.rds.model.DBSnapshotAttribute;
import software.amazon.awssdk.services.rds.model.DBSnapshotAttributesResult;
import software.amazon.awssdk.services.rds.model.DBSubnetGroup;
import software.amazon.awssdk.services.rds.model.DbClusterNotFoundException;
import software.amazon.awssdk.services.rds.model.DbClusterSnapshotNotFoundException;
import software.amazon.awssdk.services.rds.model.DbInstanceNotFoundException;
import software.amazon.awssdk.services.rds.model.DbParameterGroupNotFoundException;
import software.amazon.awssdk.services.rds.model.DbSnapshotNotFoundException;
import software.amazon.awssdk.services.rds.model.DbSubnetGroupNotFoundException;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterParameterGroupsRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterParameterGroupsResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterParametersRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterParametersResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterSnapshotAttributesRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterSnapshotAttributesResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterSnapshotsRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbClusterSnapshotsResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbClustersRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbClustersResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbParameterGroupsRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbParameterGroupsResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbParametersRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbParametersResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbSnapshotAttributesRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbSnapshotAttributesResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbSnapshotsRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbSnapshotsResponse;
import software.amazon.awssdk.services.rds.model.DescribeDbSubnetGroupsRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbSubnetGroupsResponse;
import software.amazon.awssdk.services.rds.model.DescribeEventSubscriptionsRequest;
import software.amazon.awssdk.services.rds.model.DescribeEventSubscriptionsResponse;
import software.amazon.awssdk.services.rds.model.DescribeOptionGroupsRequest;
import software.amazon.awssdk.services.rds.model.DescribeOptionGroupsResponse;
import software.amazon.awssdk.services.rds.model.EventSubscription;
import software.amazon.awssdk.services.rds.model.InvalidDbParameterGroupStateException;
import software.amazon.awssdk.services.rds.model.ModifyDbClusterParameterGroupRequest;
import software.amazon.awssdk.services.rds.model.ModifyDbClusterParameterGroupResponse;
import software.amazon.awssdk.services.rds.model.ModifyDbClusterRequest;
import software.amazon.awssdk.services.rds.model.ModifyDbClusterResponse;
import software.amazon.awssdk.services.rds.model.ModifyDbInstanceRequest;
import software.amazon.awssdk.services.rds.model.ModifyDbInstanceResponse;
import software.amazon.awssdk.services.rds.model.ModifyDbParameterGroupRequest;
import software.amazon.awssdk.services.rds.model.ModifyDbParameterGroupResponse;
import software.amazon.awssdk.services.rds.model.ModifyOptionGroupRequest;
import software.amazon.awssdk.services.rds.model.ModifyOptionGroupResponse;
import software.amazon.awssdk.services.rds.model.OptionConfiguration;
import software.amazon.awssdk.services.rds.model.OptionGroup;
import software.amazon.awssdk.services.rds.model.Parameter;
import software.amazon.awssdk.services.rds.model.RdsException;
import software.amazon.awssdk.services.rds.model.SubscriptionNotFoundException;

// Implements rds config
public class RdsService extends RdsServiceBase {

    /**
     * Taken once from the provider at construction and used for every RDS call in this class. The
     * account id and region written into log lines are read from awsServiceProvider on each call
     * instead, so both the client and the logged context come from the same provider object.
     */
    protected final RdsClient rdsClient;

    public RdsService(AwsServiceProvider awsServiceProvider) {

        super(awsServiceProvider);
        // Runs after super so the base class is initialised first. The client is fetched only
        // here, so a provider that later hands out a different client does not change the client
        // this instance uses.
        this.rdsClient = awsServiceProvider.getRdsClient();
    }

    /**
     * Calls describeDBClusters with a bounded retry and either returns a non-null response or
     * throws. Only two outcomes loop again: a null response, and an RdsException that AwsUtils
     * maps to BAD_REQUEST_RATE_EXCEEDED, which sleeps first. Every other failure ends the loop at
     * once. Example, if getMaxRetries() returned 3 and every call were throttled: tries 1 and 2
     * sleep and loop, try 3 sleeps, the test 3 < 3 fails, and a CloudApiException carrying
     * BAD_REQUEST_RATE_EXCEEDED and the last message is thrown.
     */
    private DescribeDbClustersResponse describeDBClusters(DescribeDbClustersRequest request) {

        // Each path through the try or a catch assigns both this flag and exceptionMessage before
        // the loop test reads them, which is why they need no initial value; the success path
        // returns before the test.
        boolean doRetry;
        String exceptionMessage;
        DescribeDbClustersResponse response = null;
        // Counts attempts including the first. It is raised before the client call, so the log
        // lines and the loop test both see the number of the attempt just made.
        int tryCount = 0;
        // Starts as NOT_OK_UNKNOWN and is changed only in catch blocks. If every attempt returns
        // null, the final exception carries NOT_OK_UNKNOWN with the unknown-failure message; a
        // throttled attempt followed by null ones leaves the throttling status in place instead.
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                response = rdsClient.describeDBClusters(request);
                // A non-null response ends the method at once. Whether it holds any clusters is
                // not checked here; the public callers make that check.
                if (response != null) {
                    return response;
                } else {
                    // A null reply is treated as worth another try, and unlike throttling it is
                    // retried immediately with no sleep.
                    doRetry = true;
                    exceptionMessage = "describeDBClusters unknown failure";
                    logger.warn("Error - describeDBClusters tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbClusterNotFoundException ex) {
                // This catch has to come before the RdsException one because the not-found type is
                // an RDS exception subclass, and Java rejects a subclass catch placed after its
                // superclass. A missing cluster is final for this request, so there is no retry,
                // and the status is fixed to NOT_FOUND rather than parsed from the error details.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusters DbClusterNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                // AwsUtils turns the SDK error details into a CloudApiStatus. That one value both
                // chooses whether to retry and becomes the status of the final exception if this
                // turns out to be the last attempt.
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttling is the only RDS error that is retried, after CloudApiUtils pauses.
                // The pause runs before the loop test, so it also happens after the last allowed
                // attempt, just before the exception is thrown.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                // A status other than NOT_OK_UNKNOWN means the error was recognised, so only its
                // message is logged. For an unrecognised error the second call passes the
                // exception object itself instead of the message, keeping its full detail in the
                // log.
                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBClusters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBClusters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                // Reached for AWS service errors that are not RdsException. None of them is
                // retried. In the SDK RdsException extends AwsServiceException, so this catch must
                // follow the RDS-specific ones.
                doRetry = false;
                response = null;

                // When AwsUtils judges the error details not to match the provider's credentials,
                // the result is reported as FORBIDDEN_NOT_AUTHORIZED instead of whatever status
                // the details would otherwise map to.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusters AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                // Catches anything left, such as SDK client-side failures or runtime errors. It
                // never retries, and it leaves errorStatus as it was: NOT_OK_UNKNOWN unless an
                // earlier throttled attempt set it. The message, which may be null, becomes the
                // exception message.
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusters tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Reached only when the loop stops without returning: after a non-retryable error, or when
        // the attempt limit is hit while throttled or receiving null. The last status and message
        // are wrapped with the RDS_DESCRIBE_DB_CLUSTERS action.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_CLUSTERS, exceptionMessage);
    }

    /**
     * Lists every cluster the client can see by following pagination markers. Each page goes
     * through the retrying helper, so a failure on any page throws and the clusters already
     * gathered are lost to the caller. Example: pages of 100, 100 and 40 clusters, the first two
     * carrying a marker, take three calls and give a list of 240.
     */
    public List<DBCluster> describeDBClusters() {
    	
    	// No filter and no marker, so the first call fetches the first page of all clusters.
    	DescribeDbClustersRequest request = DescribeDbClustersRequest.builder().build();
        List<DBCluster> dbClusters = new ArrayList<>();
        String marker;

        do {

            DescribeDbClustersResponse response = describeDBClusters(request);
            // The helper never returns null, so the null test is only a guard. A page whose
            // cluster list is absent stops the loop without reading its marker.
            if (response != null && response.hasDbClusters()) {
                dbClusters.addAll(response.dbClusters());
                // A null marker means the service has no further pages, and that is the condition
                // that ends the loop.
                marker = response.marker();
                if (marker != null) {
                    // Each later page is requested with a fresh request holding only the marker,
                    // matching the unfiltered first request.
                    request = DescribeDbClustersRequest.builder().marker(marker).build();
                }
            } else {
                marker = null;
            }

        } while (marker != null);
    
        return dbClusters;
    }

    /**
     * Looks up one cluster by identifier. It returns the cluster only when the response lists
     * exactly one; zero or several produce a warning and null. If the service answers with
     * DbClusterNotFoundException, the helper turns it into a CloudApiException with NOT_FOUND, so
     * that case throws rather than returning null.
     */
    public DBCluster describeDBClusters(String dbClusterIdentifier) {
    	
        DescribeDbClustersRequest request = DescribeDbClustersRequest.builder()
                .dbClusterIdentifier(dbClusterIdentifier)
                .build();
        DescribeDbClustersResponse response = describeDBClusters(request);

        // No marker is followed here, so only the first page counts toward the exactly-one test.
        if ((response != null) && response.hasDbClusters() && (response.dbClusters().size() == 1)) {
            return response.dbClusters().get(0);
        } else {
            logger.warn("describeDBClusters awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Lists every cluster parameter group through the inherited doRetry. The marker-to-request
     * function is built once and applied to null to make the first request, and the same function
     * is handed to doRetry with the handler. HandlerParams starts with 0, that first request, a
     * HandlerResult built from false, NOT_OK_UNKNOWN and null, and the action used for errors;
     * both objects are created per call.
     */
    public List<DBClusterParameterGroup> describeDBClusterParameterGroups() {

        CloudApiAction cloudApiAction = CloudApiAction.RDS_DESCRIBE_DB_CLUSTER_PARAMETER_GROUPS;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        // Maps a marker to a request: null builds the first, unmarked request, and a page marker
        // asks for the page after it.
        Function<String, DescribeDbClusterParameterGroupsRequest> requestBuilder =
                m -> DescribeDbClusterParameterGroupsRequest.builder().marker(m).build();

        HandlerParams handlerParams = new HandlerParams(0, requestBuilder.apply(null), handlerResult, cloudApiAction);
        return doRetry(this::describeDBClusterParameterGroupsHandler, requestBuilder, handlerParams);
    }
    /**
     * Runs one describe call for the request it is given and returns only that page's groups. SDK
     * exceptions are not caught here, so they reach doRetry. After each call that returns, it
     * writes the response marker into handlerParams.marker, the field this class uses to carry a
     * page's marker out of the handler, and reports the response to handleResponse with true as
     * the condition.
     */
    private List<DBClusterParameterGroup> describeDBClusterParameterGroupsHandler(DescribeDbClusterParameterGroupsRequest request, HandlerParams handlerParams) {
        DescribeDbClusterParameterGroupsResponse response = rdsClient.describeDBClusterParameterGroups(request);
        // A new list for each call, holding just this page; pages are not combined inside the
        // handler.
        List<DBClusterParameterGroup> dbClusterParameterGroups = new ArrayList<>();
        if (response != null && response.hasDbClusterParameterGroups()) {
            dbClusterParameterGroups.addAll(response.dbClusterParameterGroups());
            handlerParams.marker = response.marker();
        }
        handleResponse(handlerParams, response, true);
        return dbClusterParameterGroups;
    }

    /**
     * Fetches one cluster parameter group by name through doRetry. Here a fixed request is passed
     * instead of a marker function, since a name lookup is not paged by this code.
     */
    public DBClusterParameterGroup describeDBClusterParameterGroup(String dbClusterParameterGroupName) {

        CloudApiAction cloudApiAction = CloudApiAction.RDS_DESCRIBE_DB_CLUSTER_PARAMETER_GROUPS;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        DescribeDbClusterParameterGroupsRequest request = DescribeDbClusterParameterGroupsRequest.builder()
                .dbClusterParameterGroupName(dbClusterParameterGroupName)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        return doRetry(this::describeDBClusterParameterGroupHandler, request, handlerParams);
    }

    /**
     * Returns the group only when the response holds exactly one. handleResponse is called only on
     * that path; for zero or several groups the handler logs a warning and returns null without
     * reporting the response. Client exceptions, such as a not-found error, are left for doRetry.
     */
    private DBClusterParameterGroup describeDBClusterParameterGroupHandler(DescribeDbClusterParameterGroupsRequest request, HandlerParams handlerParams) {
        DescribeDbClusterParameterGroupsResponse response = rdsClient.describeDBClusterParameterGroups(request);
        if ((response != null) && response.hasDbClusterParameterGroups() && response.dbClusterParameterGroups().size() == 1) {
            handleResponse(handlerParams, response, true);
            return response.dbClusterParameterGroups().get(0);

        } else {
            logger.warn("describeDBClusterParameterGroup awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Creates a cluster parameter group with the given name, description and family through
     * doRetry. Nothing is returned to the caller; the created group in the response is not read.
     */
    public void createDBClusterParameterGroup(String clusterParameterGroupName, String description, String familyType) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_CREATE_DB_CLUSTER_PARAMETER_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        CreateDbClusterParameterGroupRequest request = CreateDbClusterParameterGroupRequest.builder()
                .dbClusterParameterGroupName(clusterParameterGroupName)
                .description(description)
                .dbParameterGroupFamily(familyType)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::createDBClusterParameterGroupHandler, request, handlerParams);
    }


    /**
     * One create attempt. The response content is not examined; it is handed to handleResponse
     * with true as the condition.
     */
    private void createDBClusterParameterGroupHandler(CreateDbClusterParameterGroupRequest request, HandlerParams handlerParams) {
        CreateDbClusterParameterGroupResponse response = rdsClient.createDBClusterParameterGroup(request);
        handleResponse(handlerParams, response, true);
    }

    /**
     * Copies an existing cluster parameter group, named by the source identifier, into a new group
     * with the target name and description, through doRetry.
     */
    public void copyDBClusterParameterGroup(String sourceClusterParameterGroupName, String targetClusterParameterGroupName, String targetDescription) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_COPY_DB_CLUSTER_PARAMETER_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        CopyDbClusterParameterGroupRequest request = CopyDbClusterParameterGroupRequest.builder()
                .targetDBClusterParameterGroupIdentifier(targetClusterParameterGroupName)
                .targetDBClusterParameterGroupDescription(targetDescription)
                .sourceDBClusterParameterGroupIdentifier(sourceClusterParameterGroupName)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::copyDBClusterParameterGroupHandler, request, handlerParams);
    }

    /**
     * One copy attempt; like create, it passes true to handleResponse without reading the
     * response.
     */
    private void copyDBClusterParameterGroupHandler(CopyDbClusterParameterGroupRequest request, HandlerParams handlerParams) {
        CopyDbClusterParameterGroupResponse response = rdsClient.copyDBClusterParameterGroup(request);
        handleResponse(handlerParams, response, true);
    }

    /**
     * Points a cluster at another cluster parameter group. applyImmediately(true) asks RDS to make
     * the change now rather than in the next maintenance window. The handler derives the condition
     * given to handleResponse by reading the group name back from the modified cluster.
     */
    public void modifyDBClusterChangeParameterGroup(String dbClusterIdentifier, String dbClusterParameterGroupName) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_MODIFY_DB_CLUSTER_CHANGE_PARAMETER_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        ModifyDbClusterRequest request = ModifyDbClusterRequest.builder()
                .dbClusterIdentifier(dbClusterIdentifier)
                .dbClusterParameterGroupName(dbClusterParameterGroupName)
                .applyImmediately(true)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::modifyDBClusterChangeParameterGroupHandler, request, handlerParams);
    }

    /**
     * Sets cond only when the returned cluster names the requested group as its parameter group;
     * without a response cond stays false. Example: requesting pg-a and getting back a cluster
     * whose dbClusterParameterGroup is pg-a gives true, while pg-b gives false. String.equals
     * makes the comparison case-sensitive.
     */
    private void modifyDBClusterChangeParameterGroupHandler(ModifyDbClusterRequest request, HandlerParams handlerParams) {
        ModifyDbClusterResponse response = rdsClient.modifyDBCluster(request);
        boolean cond = false;
        if (response != null) {
            cond = response.dbCluster().dbClusterParameterGroup().equals(request.dbClusterParameterGroupName());
        }
        handleResponse(handlerParams, response, cond);
    }

    /**
     * Same bounded retry as the cluster helper: null replies and throttled RdsExceptions loop,
     * throttling after a sleep, and every other error stops. Here
     * DbParameterGroupNotFoundException is the type mapped straight to NOT_FOUND, and the final
     * CloudApiException carries RDS_DESCRIBE_DB_CLUSTER_PARAMETERS.
     */
    private DescribeDbClusterParametersResponse describeDBClusterParameters(DescribeDbClusterParametersRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbClusterParametersResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // The caller builds a new request per page, so each retry inside this loop asks
                // for exactly the same page again.
                response = rdsClient.describeDBClusterParameters(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeDBClusterParameters unknown failure";
                    logger.warn("Error - describeDBClusterParameters tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbParameterGroupNotFoundException ex) {
                // An unknown group name is final: no retry, and a fixed NOT_FOUND status.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterParameters DbParameterGroupNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                // The parsed status decides both the retry and, if attempts run out, the status
                // thrown to the caller.
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBClusterParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBClusterParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // Credential mismatch overrides the parsed status with FORBIDDEN_NOT_AUTHORIZED;
                // either way this path does not retry.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterParameters AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterParameters tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_CLUSTER_PARAMETERS, exceptionMessage);
    }

    /**
     * Collects every parameter of one cluster parameter group across pages. The group name is a
     * required field of this request, so each follow-up request sets it again alongside the
     * marker. Example: if the service split 380 parameters into pages of 100, the loop makes four
     * calls, the last one returning no marker, and returns all 380.
     */
    public List<Parameter> describeDBClusterParameters(String dbClusterParameterGroupName) {
    	
        DescribeDbClusterParametersRequest request = DescribeDbClusterParametersRequest.builder()
                .dbClusterParameterGroupName(dbClusterParameterGroupName)
                .build();

        List<Parameter> parameters = new ArrayList<>();
        String marker;
        do {
        	
        	DescribeDbClusterParametersResponse response = describeDBClusterParameters(request);
            // A page without a parameter list ends the loop; its marker is not read.
            if (response != null && response.hasParameters()) {
                parameters.addAll(response.parameters());
                marker = response.marker();
                if (marker != null) {
                    request = DescribeDbClusterParametersRequest.builder()
                            .dbClusterParameterGroupName(dbClusterParameterGroupName)
                            .marker(marker).build();
                }
            } else {
                marker = null;
            }
        } while (marker != null);
    
        return parameters;
    }

    /**
     * Applies a parameter change with the same bounded retry and returns nothing on success. It
     * keeps no response between attempts, and adds a separate catch for
     * InvalidDbParameterGroupStateException that stops without retry and leaves errorStatus
     * unchanged, so that case is reported as NOT_OK_UNKNOWN, or as the status of an earlier
     * throttled attempt.
     */
    private void modifyDBClusterParameters(ModifyDbClusterParameterGroupRequest request) {

        boolean doRetry;
        String exceptionMessage;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // The response only tells success apart from a null reply; its content is
                // discarded.
                ModifyDbClusterParameterGroupResponse response = rdsClient.modifyDBClusterParameterGroup(request);
                if (response != null) {
                    return;
                } else {
                    doRetry = true;
                    exceptionMessage = "modifyDBClusterParameters unknown failure";
                    logger.warn("Error - modifyDBClusterParameters tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }
            } catch (DbParameterGroupNotFoundException ex) {
                // Placed before the RdsException catch as a subclass; a missing group ends the
                // attempts with NOT_FOUND.
                doRetry = false;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBClusterParameters DbParameterGroupNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (InvalidDbParameterGroupStateException ex) {
                // A state conflict ends the loop at once, without a sleep and without setting a
                // status.
                doRetry = false;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBClusterParameters InvalidDbParameterGroupState" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                // Throttling is again the only RDS error retried; its status becomes the final one
                // if the limit is reached.
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - modifyDBClusterParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - modifyDBClusterParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;

                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBClusterParameters AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBClusterParameters tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Success always returns before this point, so reaching it means the change was not
        // confirmed. The exception is tagged RDS_MODIFY_DB_CLUSTER_PARAMETERS.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_MODIFY_DB_CLUSTER_PARAMETERS, exceptionMessage);
    }

    /**
     * Builds one modify request carrying the whole parameter list and sends it through the
     * retrying helper. The list is not split into batches; every parameter goes into this single
     * request.
     */
    public void modifyDBClusterParameters(String dbClusterParameterGroupName, List<Parameter> parameters) {

        ModifyDbClusterParameterGroupRequest request = ModifyDbClusterParameterGroupRequest.builder()
                .dbClusterParameterGroupName(dbClusterParameterGroupName)
                .parameters(parameters)
                .build();
        modifyDBClusterParameters(request);
    }

    /**
     * Bounded-retry describe for cluster snapshots. DbClusterSnapshotNotFoundException maps to
     * NOT_FOUND, and the final error carries RDS_DESCRIBE_DB_CLUSTER_SNAPSHOTS. Both the listing
     * by cluster and the lookup by snapshot identifier go through it.
     */
    private DescribeDbClusterSnapshotsResponse describeDBClusterSnapshots(DescribeDbClusterSnapshotsRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbClusterSnapshotsResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // Retries resend the same request object, so a throttled page is fetched again
                // with the same marker and filters.
                response = rdsClient.describeDBClusterSnapshots(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeDBClusterSnapshots unknown failure";
                    logger.warn("Error - describeDBClusterSnapshots tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbClusterSnapshotNotFoundException ex) {
                // A missing snapshot is final: no retry, and the status is NOT_FOUND.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterSnapshots DbClusterSnapshotNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Only throttling loops, after a pause; other RDS errors are reported straight
                // away with their parsed status.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBClusterSnapshots RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBClusterSnapshots RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // A credential mismatch is reported as FORBIDDEN_NOT_AUTHORIZED regardless of the
                // parsed error details.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterSnapshots AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterSnapshots tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Thrown once the loop gives up, with the last status and message.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_CLUSTER_SNAPSHOTS, exceptionMessage);
    }

    /**
     * Lists the snapshots of one cluster by following markers. includeShared and includePublic are
     * Boolean objects passed straight to the builder, so null leaves that flag unset, and a null
     * cluster identifier leaves that filter unset. Example: pages of 100 and 12 snapshots give 112
     * entries.
     */
    public List<DBClusterSnapshot> describeDBClusterSnapshots(String dbClusterIdentifier, Boolean includeShared,
                                                                   Boolean includePublic) {
    	DescribeDbClusterSnapshotsRequest request = DescribeDbClusterSnapshotsRequest.builder().dbClusterIdentifier(dbClusterIdentifier)
                .includeShared(includeShared).includePublic(includePublic)
                .build();
        List<DBClusterSnapshot> dbClusterSnapshots = new ArrayList<>();
        String marker;
        do {

            DescribeDbClusterSnapshotsResponse response = describeDBClusterSnapshots(request);
            if (response != null && response.hasDbClusterSnapshots()) {
                dbClusterSnapshots.addAll(response.dbClusterSnapshots());
                marker = response.marker();
                if (marker != null) {
                    // Each follow-up request repeats the cluster identifier and both flags along
                    // with the marker, so every page is fetched with the same filters as the
                    // first.
                    request = DescribeDbClusterSnapshotsRequest.builder().dbClusterIdentifier(dbClusterIdentifier)
                            .includeShared(includeShared).includePublic(includePublic).marker(marker).build();
                }
            } else {
                marker = null;
            }

        } while (marker != null);

        return dbClusterSnapshots;
    }

    /**
     * Fetches one cluster snapshot by its identifier, returning it only when exactly one comes
     * back and otherwise logging and returning null. A DbClusterSnapshotNotFoundException becomes
     * a CloudApiException with NOT_FOUND instead. Only the first page is examined.
     */
    public DBClusterSnapshot describeDBClusterSnapshot(String dbClusterSnapshotIdentifier, Boolean includeShared, Boolean includePublic) {

        DescribeDbClusterSnapshotsRequest request = DescribeDbClusterSnapshotsRequest.builder()
                .dbClusterSnapshotIdentifier(dbClusterSnapshotIdentifier)
                .includeShared(includeShared).includePublic(includePublic)
                .build();
        DescribeDbClusterSnapshotsResponse response = describeDBClusterSnapshots(request);
        if ((response != null) && response.hasDbClusterSnapshots() && (response.dbClusterSnapshots().size() == 1)) {
            return response.dbClusterSnapshots().get(0);
        } else {
            logger.warn("describeDBClusterSnapshot awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Bounded-retry call for the attributes of one cluster snapshot, with
     * DbClusterSnapshotNotFoundException mapped to NOT_FOUND and
     * RDS_DESCRIBE_DB_CLUSTER_SNAPSHOT_ATTRIBUTES on the final error. This call is not paged by
     * the code that uses it.
     */
    private DescribeDbClusterSnapshotAttributesResponse describeDBClusterSnapshotAttributes(DescribeDbClusterSnapshotAttributesRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbClusterSnapshotAttributesResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                response = rdsClient.describeDBClusterSnapshotAttributes(request);
                if (response != null) {
                    return response;
                } else {
                    // A null reply loops again without a pause; if every attempt returns null the
                    // caller gets NOT_OK_UNKNOWN with the unknown-failure message.
                    doRetry = true;
                    exceptionMessage = "describeDBClusterSnapshotAttributes unknown failure";
                    logger.warn("Error - describeDBClusterSnapshotAttributes tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbClusterSnapshotNotFoundException ex) {
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterSnapshotAttributes DbClusterSnapshotNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttled calls sleep and retry; any other RDS error stops the loop.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBClusterSnapshotAttributes RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBClusterSnapshotAttributes RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // Credential mismatch is reported as FORBIDDEN_NOT_AUTHORIZED; anything else gets
                // its parsed status.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterSnapshotAttributes AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBClusterSnapshotAttributes tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_CLUSTER_SNAPSHOT_ATTRIBUTES, exceptionMessage);
    }

    /**
     * Returns the attribute list of one cluster snapshot, or null with a warning when the result
     * or its attribute list is absent. The response is never null here, because the helper either
     * returns a non-null response or throws, which is why it is dereferenced without a test. The
     * list is returned as the SDK model holds it, not copied.
     */
    public List<DBClusterSnapshotAttribute> describeDBClusterSnapshotAttributes(String dbClusterSnapshotIdentifier) {

        DescribeDbClusterSnapshotAttributesRequest request = DescribeDbClusterSnapshotAttributesRequest.builder()
                .dbClusterSnapshotIdentifier(dbClusterSnapshotIdentifier)
                .build();
        DescribeDbClusterSnapshotAttributesResponse response = describeDBClusterSnapshotAttributes(request);
        DBClusterSnapshotAttributesResult dbClusterSnapshotAttributesResult = response.dbClusterSnapshotAttributesResult();
        if ((dbClusterSnapshotAttributesResult != null) && dbClusterSnapshotAttributesResult.hasDbClusterSnapshotAttributes()) {

            return dbClusterSnapshotAttributesResult.dbClusterSnapshotAttributes();
        } else {
            logger.warn("describeDBClusterSnapshotAttributes awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Bounded-retry describe for DB instances. DbInstanceNotFoundException maps to NOT_FOUND and
     * the final error carries RDS_DESCRIBE_DB_INSTANCES. Both the full listing and the lookup by
     * identifier call it.
     */
    private DescribeDbInstancesResponse describeDBInstances(DescribeDbInstancesRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbInstancesResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // The same request is sent on every retry, so a retried page keeps its marker.
                response = rdsClient.describeDBInstances(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeDBInstances unknown failure";
                    logger.warn("Error - describeDBInstances tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbInstanceNotFoundException ex) {
                // An unknown instance is final: no retry and a fixed NOT_FOUND status.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBInstances DbInstanceNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttling is retried after a pause; the parsed status also becomes the final
                // one if attempts run out.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBInstances RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBInstances RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // FORBIDDEN_NOT_AUTHORIZED replaces the parsed status when the error details do
                // not match the provider's credentials.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBInstances AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBInstances tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Thrown with the last status and message once no more attempts are made.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_INSTANCES, exceptionMessage);
    }

    /**
     * Lists every DB instance the client can see, page by page. It uses the same marker loop as
     * the cluster listing: an unfiltered first request, marker-only follow-ups, and a stop on a
     * null marker or on a page without an instance list. A failure on any page throws and the
     * partial list is lost to the caller.
     */
    public List<DBInstance> describeDBInstances() {

    	DescribeDbInstancesRequest request = DescribeDbInstancesRequest.builder().build();
        List<DBInstance> dbInstances = new ArrayList<>();
        String marker;
        do {

            DescribeDbInstancesResponse response = describeDBInstances(request);
            if (response != null && response.hasDbInstances()) {
                dbInstances.addAll(response.dbInstances());
                marker = response.marker();
                if (marker != null) {
                    request = DescribeDbInstancesRequest.builder().marker(marker).build();
                }
            } else {
                marker = null;
            }

        } while (marker != null);

        return dbInstances;
    }

    /**
     * Looks up one instance by identifier and returns it only when exactly one comes back; zero or
     * several give a warning and null. A DbInstanceNotFoundException from the service becomes a
     * CloudApiException with NOT_FOUND instead of a null return.
     */
    public DBInstance describeDBInstances(String dbInstanceIdentifier) {

    	DescribeDbInstancesRequest request = DescribeDbInstancesRequest.builder()
                .dbInstanceIdentifier(dbInstanceIdentifier)
                .build();
        DescribeDbInstancesResponse response = describeDBInstances(request);
        if ((response != null) && response.hasDbInstances() && (response.dbInstances().size() == 1)) {
        	
            return response.dbInstances().get(0);
            
        } else {
        	
            logger.warn("describeDBInstances awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
            
        }
    }

    /**
     * Lists every DB parameter group through the inherited doRetry, built the same way as the
     * cluster parameter group listing: a marker function applied to null for the first request,
     * handed to doRetry together with the handler and a fresh HandlerParams.
     */
    public List<DBParameterGroup> describeDBParameterGroups() {

        CloudApiAction cloudApiAction = CloudApiAction.RDS_DESCRIBE_DB_PARAMETER_GROUPS;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        // Null gives the first request; a page marker gives the request for the page after it.
        Function<String, DescribeDbParameterGroupsRequest> requestBuilder =
        		m -> DescribeDbParameterGroupsRequest.builder().marker(m).build();

        HandlerParams handlerParams = new HandlerParams(0, requestBuilder.apply(null), handlerResult, cloudApiAction);
        return doRetry(this::describeDBParameterGroupsHandler, requestBuilder, handlerParams);
    }
    /**
     * Runs one describe call and returns only that page's groups. It records the response marker
     * in handlerParams.marker and reports the response to handleResponse with true. SDK exceptions
     * pass through to doRetry.
     */
    private List<DBParameterGroup> describeDBParameterGroupsHandler(DescribeDbParameterGroupsRequest request, HandlerParams handlerParams) {
        DescribeDbParameterGroupsResponse response = rdsClient.describeDBParameterGroups(request);
        List<DBParameterGroup> dbParameterGroups = new ArrayList<>();
        if (response != null && response.hasDbParameterGroups()) {
            dbParameterGroups.addAll(response.dbParameterGroups());
            handlerParams.marker = response.marker();
        }
        handleResponse(handlerParams, response, true);
        return dbParameterGroups;
    }

    /**
     * Fetches one DB parameter group by name through doRetry with a fixed request, not a marker
     * function.
     */
    public DBParameterGroup describeDBParameterGroup(String dbParameterGroupName) {

        CloudApiAction cloudApiAction = CloudApiAction.RDS_DESCRIBE_DB_PARAMETER_GROUPS;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        DescribeDbParameterGroupsRequest request = DescribeDbParameterGroupsRequest.builder()
                .dbParameterGroupName(dbParameterGroupName)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        return doRetry(this::describeDBParameterGroupHandler, request, handlerParams);
    }

    /**
     * Returns the group only when exactly one comes back, and calls handleResponse only then;
     * otherwise it logs and returns null without reporting the response. Client exceptions are
     * left for doRetry.
     */
    private DBParameterGroup describeDBParameterGroupHandler(DescribeDbParameterGroupsRequest request, HandlerParams handlerParams) {
        DescribeDbParameterGroupsResponse response = rdsClient.describeDBParameterGroups(request);
        if ((response != null) && response.hasDbParameterGroups() && response.dbParameterGroups().size() == 1) {
            handleResponse(handlerParams, response, true);
            return response.dbParameterGroups().get(0);

        } else {
            logger.warn("describeDBParameterGroup awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Creates a DB parameter group with the given name, description and family through doRetry;
     * the created group is not returned.
     */
    public void createDBParameterGroup(String dbParameterGroupName, String description, String familyType) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_CREATE_DB_PARAMETER_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        CreateDbParameterGroupRequest request = CreateDbParameterGroupRequest.builder()
                .dbParameterGroupName(dbParameterGroupName)
                .description(description)
                .dbParameterGroupFamily(familyType)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::createDBParameterGroupHandler, request, handlerParams);
    }

    /**
     * One create attempt; the response is not read, only passed to handleResponse with true.
     */
    private void createDBParameterGroupHandler(CreateDbParameterGroupRequest request, HandlerParams handlerParams) {
        CreateDbParameterGroupResponse response = rdsClient.createDBParameterGroup(request);
        handleResponse(handlerParams, response, true);
    }

    /**
     * Copies a DB parameter group named by the source identifier into a new group with the target
     * name and description, through doRetry.
     */
    public void copyDBParameterGroup(String sourceParameterGroupName, String targetParameterGroupName, String targetDescription) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_COPY_DB_PARAMETER_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        CopyDbParameterGroupRequest request = CopyDbParameterGroupRequest.builder()
                .sourceDBParameterGroupIdentifier(sourceParameterGroupName)
                .targetDBParameterGroupIdentifier(targetParameterGroupName)
                .targetDBParameterGroupDescription(targetDescription)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::copyDBParameterGroupHandler, request, handlerParams);
    }

    /**
     * One copy attempt; the response goes to handleResponse with true, unread.
     */
    private void copyDBParameterGroupHandler(CopyDbParameterGroupRequest request, HandlerParams handlerParams) {
        CopyDbParameterGroupResponse response = rdsClient.copyDBParameterGroup(request);
        handleResponse(handlerParams, response, true);
    }

    /**
     * Points an instance at another DB parameter group. applyImmediately(true) asks RDS to make
     * the change now instead of in the next maintenance window. The handler checks the returned
     * instance for the requested group to set the condition passed to handleResponse.
     */
    public void modifyDBInstanceChangeParameterGroup(String dbInstanceIdentifier, String dbParameterGroupName) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_MODIFY_DB_INSTANCE_CHANGE_PARAMETER_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        ModifyDbInstanceRequest request = ModifyDbInstanceRequest.builder()
                .dbInstanceIdentifier(dbInstanceIdentifier)
                .dbParameterGroupName(dbParameterGroupName)
                .applyImmediately(true)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::modifyDBInstanceChangeParameterGroupHandler, request, handlerParams);
    }

    /**
     * An instance holds a list of parameter group memberships, so the check is anyMatch over them
     * rather than the single comparison used for clusters. Example: memberships pg-old and pg-new
     * with pg-new requested give true. Without a response, or when the instance has no group list,
     * cond stays false; an empty list also gives false because anyMatch on nothing is false.
     */
    private void modifyDBInstanceChangeParameterGroupHandler(ModifyDbInstanceRequest request, HandlerParams handlerParams) {
        ModifyDbInstanceResponse response = rdsClient.modifyDBInstance(request);
        boolean cond = false;
        if ((response != null) && (response.dbInstance().hasDbParameterGroups())) {
            cond = response.dbInstance().dbParameterGroups().stream()
                    .anyMatch(s -> s.dbParameterGroupName().equals(request.dbParameterGroupName()));
        }
        handleResponse(handlerParams, response, cond);
    }

    /**
     * Switches an instance to another option group, applying at once. The handler checks the
     * returned instance's option group memberships to decide the condition passed to
     * handleResponse.
     */
    public void modifyDBInstanceChangeOptionGroup(String dbInstanceIdentifier, String optionGroupName) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_MODIFY_DB_INSTANCE_CHANGE_OPTION_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        ModifyDbInstanceRequest request = ModifyDbInstanceRequest.builder()
                .dbInstanceIdentifier(dbInstanceIdentifier)
                .optionGroupName(optionGroupName)
                .applyImmediately(true)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::modifyDBInstanceChangeOptionGroupHandler, request, handlerParams);
    }

    /**
     * Sets cond when any option group membership of the returned instance has the requested name;
     * a missing response or membership list leaves it false. The match is a case-sensitive
     * String.equals.
     */
    private void modifyDBInstanceChangeOptionGroupHandler(ModifyDbInstanceRequest request, HandlerParams handlerParams) {
        ModifyDbInstanceResponse response = rdsClient.modifyDBInstance(request);
        boolean cond = false;
        if ((response != null) && (response.dbInstance().hasOptionGroupMemberships())) {
            cond = response.dbInstance().optionGroupMemberships().stream()
                    .anyMatch(s -> s.optionGroupName().equals(request.optionGroupName()));
        }
        handleResponse(handlerParams, response, cond);
    }

    /**
     * Bounded-retry describe for the parameters of a DB parameter group.
     * DbParameterGroupNotFoundException maps to NOT_FOUND, and the final error carries
     * RDS_DESCRIBE_DB_PARAMETERS.
     */
    private DescribeDbParametersResponse describeDBParameters(DescribeDbParametersRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbParametersResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // Every retry resends the same request, so the page and group stay fixed across
                // attempts.
                response = rdsClient.describeDBParameters(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeDBParameters unknown failure";
                    logger.warn("Error - describeDBParameters tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbParameterGroupNotFoundException ex) {
                // An unknown group is final, with no retry and a fixed NOT_FOUND.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBParameters DbParameterGroupNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttling is retried after a pause; the parsed status is kept in case it
                // becomes the final one.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // A credential mismatch is reported as FORBIDDEN_NOT_AUTHORIZED in place of the
                // parsed status.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBParameters AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBParameters tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Thrown after a non-retryable error or when the attempt limit is reached.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_PARAMETERS, exceptionMessage);
    }

    /**
     * Collects every parameter of one DB parameter group across pages. Each follow-up request sets
     * the group name again alongside the marker, since the name is part of every request for this
     * group. A page without a parameter list ends the loop.
     */
    public List<Parameter> describeDBParameters(String dbParameterGroupName) {
    	
    	DescribeDbParametersRequest request = DescribeDbParametersRequest.builder()
                .dbParameterGroupName(dbParameterGroupName)
                .build();

        List<Parameter> parameters = new ArrayList<>();
        String marker;
        do {
        	
        	DescribeDbParametersResponse response = describeDBParameters(request);
            if (response != null && response.hasParameters()) {
                parameters.addAll(response.parameters());
                marker = response.marker();
                if (marker != null) {
                    // The rebuilt request keeps the group name and adds only the marker.
                    request = DescribeDbParametersRequest.builder()
                            .dbParameterGroupName(dbParameterGroupName).marker(marker).build();
                }
            } else {
                marker = null;
            }
        } while (marker != null);
    
        return parameters;
    }

    /**
     * Sends one DB parameter group change with the same bounded retry, keeping no response between
     * attempts. InvalidDbParameterGroupStateException stops at once and leaves errorStatus
     * unchanged, so it surfaces as NOT_OK_UNKNOWN or as a status left by an earlier throttled
     * attempt.
     */
    private void modifyDBParameters(ModifyDbParameterGroupRequest request) {

        boolean doRetry;
        String exceptionMessage;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // Only a non-null reply counts as success; nothing in it is read.
                ModifyDbParameterGroupResponse response = rdsClient.modifyDBParameterGroup(request);
                if (response != null) {
                    return;
                } else {
                    doRetry = true;
                    exceptionMessage = "modifyDBParameters unknown failure";
                    logger.warn("Error - modifyDBParameters tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }
            } catch (DbParameterGroupNotFoundException ex) {
                // A missing group ends the attempts with NOT_FOUND.
                doRetry = false;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBParameters DbParameterGroupNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (InvalidDbParameterGroupStateException ex) {
                // A state conflict stops the loop without a pause or a status change.
                doRetry = false;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBParameters InvalidDbParameterGroupState" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                // As elsewhere, only throttling loops, after a sleep.
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - modifyDBParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - modifyDBParameters RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;

                // FORBIDDEN_NOT_AUTHORIZED when the error does not match the provider's
                // credentials; otherwise the parsed status.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBParameters AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - modifyDBParameters tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Reaching this point means the change was not confirmed; it is tagged
        // RDS_MODIFY_DB_PARAMETERS.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_MODIFY_DB_PARAMETERS, exceptionMessage);
    }

    /**
     * Builds one modify request with the full parameter list and sends it through the retrying
     * helper. The list is not split into batches.
     */
    public void modifyDBParameters(String dbParameterGroupName, List<Parameter> parameters) {

        ModifyDbParameterGroupRequest request = ModifyDbParameterGroupRequest.builder()
                .dbParameterGroupName(dbParameterGroupName)
                .parameters(parameters)
                .build();
        modifyDBParameters(request);
    }

    /**
     * Lists every option group through the inherited doRetry, using a marker-to-request function
     * that starts from null and a fresh HandlerParams, like the parameter group listings.
     */
    public List<OptionGroup> describeOptionGroups() {

        CloudApiAction cloudApiAction = CloudApiAction.RDS_DESCRIBE_OPTION_GROUPS;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        Function<String, DescribeOptionGroupsRequest> requestBuilder =
        		m -> DescribeOptionGroupsRequest.builder().marker(m).build();

        HandlerParams handlerParams = new HandlerParams(0, requestBuilder.apply(null), handlerResult, cloudApiAction);
        return doRetry(this::describeOptionGroupsHandler, requestBuilder, handlerParams);
    }
    /**
     * Runs one describe call and returns just this page's option groups. It stores the page marker
     * in handlerParams.marker when the page has a group list, and reports the response to
     * handleResponse with true.
     */
    private List<OptionGroup> describeOptionGroupsHandler(DescribeOptionGroupsRequest request, HandlerParams handlerParams) {
        DescribeOptionGroupsResponse response = rdsClient.describeOptionGroups(request);
        List<OptionGroup> optionGroups = new ArrayList<>();
        if (response != null && response.hasOptionGroupsList()) {
            optionGroups.addAll(response.optionGroupsList());
            handlerParams.marker = response.marker();
        }
        handleResponse(handlerParams, response, true);
        return optionGroups;
    }

    /**
     * Fetches one option group by name through doRetry with a fixed request.
     */
    public OptionGroup describeOptionGroup(String optionGroupName) {

        CloudApiAction cloudApiAction = CloudApiAction.RDS_DESCRIBE_OPTION_GROUPS;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        DescribeOptionGroupsRequest request = DescribeOptionGroupsRequest.builder()
                .optionGroupName(optionGroupName)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        return doRetry(this::describeOptionGroupHandler, request, handlerParams);
    }

    /**
     * Returns the option group only when exactly one comes back, reporting to handleResponse only
     * then; otherwise it logs and returns null.
     */
    private OptionGroup describeOptionGroupHandler(DescribeOptionGroupsRequest request, HandlerParams handlerParams) {
        DescribeOptionGroupsResponse response = rdsClient.describeOptionGroups(request);
        if ((response != null) && response.hasOptionGroupsList() && response.optionGroupsList().size() == 1) {
            handleResponse(handlerParams, response, true);
            return response.optionGroupsList().get(0);

        } else {
            logger.warn("describeOptionGroup awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Copies an option group named by the source identifier into a new one with the target name
     * and description, through doRetry.
     */
    public void copyOptionGroup(String sourceOptionGroupName, String targetOptionGroup, String targetDescription) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_COPY_OPTION_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        CopyOptionGroupRequest request = CopyOptionGroupRequest.builder()
                .sourceOptionGroupIdentifier(sourceOptionGroupName)
                .targetOptionGroupIdentifier(targetOptionGroup)
                .targetOptionGroupDescription(targetDescription)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::copyOptionGroupHandler, request, handlerParams);
    }

    /**
     * One copy attempt; the response is not read and is passed to handleResponse with true.
     */
    private void copyOptionGroupHandler(CopyOptionGroupRequest request, HandlerParams handlerParams) {
        CopyOptionGroupResponse response = rdsClient.copyOptionGroup(request);
        handleResponse(handlerParams, response, true);
    }

    /**
     * Adds or updates options in an option group through doRetry. The varargs array goes into
     * optionsToInclude, so a call with no configurations sends an empty array.
     * applyImmediately(true) asks RDS to apply the change now. The request names no options to
     * remove.
     */
    public void modifyOptionGroup(String optionGroupName, OptionConfiguration... optionConfigurations) {
        CloudApiAction cloudApiAction = CloudApiAction.RDS_MODIFY_OPTION_GROUP;
        HandlerResult handlerResult = HandlerResult.get(false, CloudApiStatus.NOT_OK_UNKNOWN, null);
        ModifyOptionGroupRequest request = ModifyOptionGroupRequest.builder()
                .optionGroupName(optionGroupName)
                .applyImmediately(true)
                .optionsToInclude(optionConfigurations)
                .build();

        HandlerParams handlerParams = new HandlerParams(0, request, handlerResult, cloudApiAction);
        doRetry(this::modifyOptionGroupHandler, request, handlerParams);
    }

    /**
     * One modify attempt; the response is handed to handleResponse with true, without checking
     * which options it lists.
     */
    private void modifyOptionGroupHandler(ModifyOptionGroupRequest request, HandlerParams handlerParams) {
        ModifyOptionGroupResponse response = rdsClient.modifyOptionGroup(request);
        handleResponse(handlerParams, response, true);
    }

    /**
     * Bounded-retry describe for DB snapshots. DbSnapshotNotFoundException maps to NOT_FOUND, and
     * the final error carries RDS_DESCRIBE_DB_SNAPSHOTS. Both the listing by instance and the
     * lookup by snapshot identifier use it.
     */
    private DescribeDbSnapshotsResponse describeDBSnapshots(DescribeDbSnapshotsRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbSnapshotsResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // Retries resend the same request, so a throttled page is fetched again with its
                // own marker and filters.
                response = rdsClient.describeDBSnapshots(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeDBSnapshots unknown failure";
                    logger.warn("Error - describeDBSnapshots tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbSnapshotNotFoundException ex) {
                // A missing snapshot is final, with NOT_FOUND and no retry.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSnapshots DbSnapshotNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttled calls pause and loop; any other RDS error stops with its parsed
                // status.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBSnapshots RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBSnapshots RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // Credential mismatch overrides the parsed status with FORBIDDEN_NOT_AUTHORIZED.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSnapshots AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSnapshots tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Thrown with the last status and message once the loop gives up.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_SNAPSHOTS, exceptionMessage);
    }

    /**
     * Lists the snapshots of one instance by following markers. The two Boolean flags are passed
     * as given, so null leaves them unset, and a null instance identifier leaves that filter
     * unset. Example: three pages of 100, 100 and 7 snapshots give 207 entries after three calls.
     */
    public List<DBSnapshot> describeDBSnapshots(String dbInstanceIdentifier, Boolean includeShared,
                                                                   Boolean includePublic) {
        DescribeDbSnapshotsRequest request = DescribeDbSnapshotsRequest.builder().dbInstanceIdentifier(dbInstanceIdentifier)
                .includeShared(includeShared).includePublic(includePublic)
                .build();
        List<DBSnapshot> dbSnapshots = new ArrayList<>();
        String marker;
        do {

            DescribeDbSnapshotsResponse response = describeDBSnapshots(request);
            if (response != null && response.hasDbSnapshots()) {
                dbSnapshots.addAll(response.dbSnapshots());
                marker = response.marker();
                if (marker != null) {
                    // The instance identifier and both flags are repeated with the marker so every
                    // page uses the first page's filters.
                    request = DescribeDbSnapshotsRequest.builder().dbInstanceIdentifier(dbInstanceIdentifier)
                            .includeShared(includeShared).includePublic(includePublic).marker(marker).build();
                }
            } else {
                marker = null;
            }

        } while (marker != null);

        return dbSnapshots;
    }

    /**
     * Fetches one DB snapshot by identifier, returning it only when exactly one comes back and
     * null with a warning otherwise. DbSnapshotNotFoundException becomes a CloudApiException with
     * NOT_FOUND instead.
     */
    public DBSnapshot describeDBSnapshot(String dbSnapshotIdentifier, Boolean includeShared, Boolean includePublic) {

        DescribeDbSnapshotsRequest request = DescribeDbSnapshotsRequest.builder()
                .dbSnapshotIdentifier(dbSnapshotIdentifier)
                .includeShared(includeShared).includePublic(includePublic)
                .build();
        DescribeDbSnapshotsResponse response = describeDBSnapshots(request);
        if ((response != null) && response.hasDbSnapshots() && (response.dbSnapshots().size() == 1)) {
            return response.dbSnapshots().get(0);
        } else {
            logger.warn("describeDBSnapshot awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Bounded-retry call for the attributes of one DB snapshot, with DbSnapshotNotFoundException
     * mapped to NOT_FOUND and RDS_DESCRIBE_DB_SNAPSHOT_ATTRIBUTES on the final error.
     */
    private DescribeDbSnapshotAttributesResponse describeDBSnapshotAttributes(DescribeDbSnapshotAttributesRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbSnapshotAttributesResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                response = rdsClient.describeDBSnapshotAttributes(request);
                if (response != null) {
                    return response;
                } else {
                    // A null reply loops again at once; repeated nulls end with NOT_OK_UNKNOWN and
                    // the unknown-failure message.
                    doRetry = true;
                    exceptionMessage = "describeDBSnapshotAttributes unknown failure";
                    logger.warn("Error - describeDBSnapshotAttributes tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbSnapshotNotFoundException ex) {
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSnapshotAttributes DbSnapshotNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttling pauses and retries; other RDS errors end the loop.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBSnapshotAttributes RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBSnapshotAttributes RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // A credential mismatch is reported as FORBIDDEN_NOT_AUTHORIZED.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSnapshotAttributes AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSnapshotAttributes tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_SNAPSHOT_ATTRIBUTES, exceptionMessage);
    }

    /**
     * Returns the attribute list of one DB snapshot, or null with a warning when the result or its
     * list is absent. The helper never returns null, so the response is dereferenced without a
     * test. The SDK list is returned as is, not copied.
     */
    public List<DBSnapshotAttribute> describeDBSnapshotAttributes(String dbSnapshotIdentifier) {

        DescribeDbSnapshotAttributesRequest request = DescribeDbSnapshotAttributesRequest.builder()
                .dbSnapshotIdentifier(dbSnapshotIdentifier)
                .build();
        DescribeDbSnapshotAttributesResponse response = describeDBSnapshotAttributes(request);
        DBSnapshotAttributesResult dbSnapshotAttributesResult = response.dbSnapshotAttributesResult();
        if ((dbSnapshotAttributesResult != null) && dbSnapshotAttributesResult.hasDbSnapshotAttributes()) {

            return dbSnapshotAttributesResult.dbSnapshotAttributes();
        } else {
            logger.warn("describeDBSnapshotAttributes awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Bounded-retry describe for DB subnet groups. DbSubnetGroupNotFoundException maps to
     * NOT_FOUND, and the final error carries RDS_DESCRIBE_DB_SUBNET_GROUPS. In this class it is
     * only used for the single lookup by name.
     */
    private DescribeDbSubnetGroupsResponse describeDBSubnetGroups(DescribeDbSubnetGroupsRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeDbSubnetGroupsResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // Retries resend the same request unchanged.
                response = rdsClient.describeDBSubnetGroups(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeDBSubnetGroups unknown failure";
                    logger.warn("Error - describeDBSubnetGroups tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (DbSubnetGroupNotFoundException ex) {
                // An unknown subnet group is final: no retry and NOT_FOUND.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSubnetGroups DbSubnetGroupNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Only throttling is retried, after a pause.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();
                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeDBSubnetGroups RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeDBSubnetGroups RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // FORBIDDEN_NOT_AUTHORIZED replaces the parsed status when the error does not
                // match the provider's credentials.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSubnetGroups AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeDBSubnetGroups tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Thrown after a non-retryable error or spent attempts, with the last status and message.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_DB_SUBNET_GROUPS, exceptionMessage);
    }

    /**
     * Looks up one subnet group by name, returning it only when exactly one comes back and null
     * with a warning otherwise. A DbSubnetGroupNotFoundException becomes a CloudApiException with
     * NOT_FOUND. No marker is followed.
     */
    public DBSubnetGroup describeDBSubnetGroup(String dbSubnetGroupName) {

        DescribeDbSubnetGroupsRequest request = DescribeDbSubnetGroupsRequest.builder()
                .dbSubnetGroupName(dbSubnetGroupName)
                .build();
        DescribeDbSubnetGroupsResponse response = describeDBSubnetGroups(request);
        if ((response != null) && response.hasDbSubnetGroups() && (response.dbSubnetGroups().size() == 1)) {

            return response.dbSubnetGroups().get(0);
        } else {
            logger.warn("describeDBSubnetGroup awsAccountId '{}' region '{}' request {} no info",
                    awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
            return null;
        }
    }

    /**
     * Bounded-retry describe for event subscriptions. SubscriptionNotFoundException maps to
     * NOT_FOUND, and the final error carries RDS_DESCRIBE_EVENT_SUBSCRIPTIONS. Both the full
     * listing and the listing by name call it.
     */
    private DescribeEventSubscriptionsResponse describeEventSubscriptions(DescribeEventSubscriptionsRequest request) {

        boolean doRetry;
        String exceptionMessage;
        DescribeEventSubscriptionsResponse response = null;
        int tryCount = 0;
        CloudApiStatus errorStatus = CloudApiStatus.NOT_OK_UNKNOWN;
        do {

            try {

                tryCount++;
                // Each retry resends the same request, so a retried page keeps its marker and name
                // filter.
                response = rdsClient.describeEventSubscriptions(request);
                if (response != null) {
                    return response;
                } else {
                    doRetry = true;
                    exceptionMessage = "describeEventSubscriptions unknown failure";
                    logger.warn("Error - describeEventSubscriptions tryCount {} awsAccountId '{}' region '{}'" +
                                    " request {} response null",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request);
                }

            } catch (SubscriptionNotFoundException ex) {
                // An unknown subscription name is final, with NOT_FOUND and no retry.
                doRetry = false;
                response = null;
                errorStatus = CloudApiStatus.NOT_FOUND;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeEventSubscriptions SubscriptionNotFound" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (RdsException ex) {
                errorStatus = AwsUtils.parseException(ex.awsErrorDetails());

                // Throttling pauses and loops; other RDS errors stop with their parsed status.
                if (errorStatus == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
                    doRetry = true;
                    CloudApiUtils.sleepBetweenRetries();
                } else {
                    doRetry = false;
                }
                response = null;
                exceptionMessage = ex.getMessage();

                if (errorStatus != CloudApiStatus.NOT_OK_UNKNOWN) {

                    logger.warn("Exception - describeEventSubscriptions RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, exceptionMessage);
                } else {
                    logger.warn("Exception - describeEventSubscriptions RdsException" +
                                    " tryCount {} awsAccountId '{}' region '{}' request {}",
                            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                            awsServiceProvider.getRegion(), request, ex);
                }

            } catch (AwsServiceException ex) {
                doRetry = false;
                response = null;

                // A credential mismatch is reported as FORBIDDEN_NOT_AUTHORIZED.
                if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), ex.awsErrorDetails())) {
                    errorStatus = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;

                } else {
                    errorStatus = AwsUtils.parseException(ex.awsErrorDetails());
                }

                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeEventSubscriptions AwsServiceException" +
                                " tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, exceptionMessage);

            } catch (Exception ex) {
                doRetry = false;
                response = null;
                exceptionMessage = ex.getMessage();
                logger.warn("Exception - describeEventSubscriptions tryCount {} awsAccountId '{}' region '{}' request {}",
                        tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(),
                        awsServiceProvider.getRegion(), request, ex);
            }

        } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

        // Thrown once no more attempts are made, with the last status and message.
        throw new CloudApiException(errorStatus, CloudApiAction.RDS_DESCRIBE_EVENT_SUBSCRIPTIONS, exceptionMessage);
    }

    /**
     * Lists every event subscription by following markers: an unfiltered first request,
     * marker-only follow-ups, and a stop on a null marker or on a page without a subscription
     * list.
     */
    public List<EventSubscription> describeEventSubscriptions() {

    	DescribeEventSubscriptionsRequest request = DescribeEventSubscriptionsRequest.builder()
            .build();
        List<EventSubscription> eventSubscriptions = new ArrayList<>();
        String marker;
        do {

            DescribeEventSubscriptionsResponse response = describeEventSubscriptions(request);
            if (response != null && response.hasEventSubscriptionsList()) {
                eventSubscriptions.addAll(response.eventSubscriptionsList());
                marker = response.marker();
                if (marker != null) {
                    request = DescribeEventSubscriptionsRequest.builder().marker(marker).build();
                }
            } else {
                marker = null;
            }

        } while (marker != null);

        return eventSubscriptions;
    }

    /**
     * Lists the subscriptions matching one name, still as a list and still following markers, with
     * the name repeated on every follow-up request. An unknown name raised by the service as
     * SubscriptionNotFoundException becomes a CloudApiException with NOT_FOUND rather than an
     * empty list; an empty list comes back only when a page lacks the subscription list.
     */
    public List<EventSubscription> describeEventSubscriptions(String subscriptionName) {

        DescribeEventSubscriptionsRequest request = DescribeEventSubscriptionsRequest.builder()
                .subscriptionName(subscriptionName)
                .build();
        List<EventSubscription> eventSubscriptions = new ArrayList<>();
        String marker;
        do {

            DescribeEventSubscriptionsResponse response = describeEventSubscriptions(request);
            if (response != null && response.hasEventSubscriptionsList()) {
                eventSubscriptions.addAll(response.eventSubscriptionsList());
                marker = response.marker();
                if (marker != null) {
                    // The name filter is set again with the marker so later pages stay limited to
                    // the same subscription name.
                    request = DescribeEventSubscriptionsRequest.builder()
                            .subscriptionName(subscriptionName).marker(marker).build();
                }
            } else {
                marker = null;
            }

        } while (marker != null);

        return eventSubscriptions;
    }
}
