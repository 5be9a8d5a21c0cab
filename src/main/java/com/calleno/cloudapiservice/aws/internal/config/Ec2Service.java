/*
 * Reads EC2 security groups and route tables for the account and region of an AwsServiceProvider.
 * Public methods build a request and page through results, calling a private per-operation retry
 * wrapper until a response carries no next token. The wrappers call the Ec2Client and retry only
 * on null responses and rate-limit errors. On any other failure they throw CloudApiException with
 * a status mapped from the AWS error. Id lookups use EC2 filters, and the single security-group
 * lookup returns null unless exactly one match comes back.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeRouteTablesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.RouteTable;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;

public class Ec2Service {

  private static final Logger logger = LoggerFactory.getLogger(Ec2Service.class);

  private final AwsServiceProvider awsServiceProvider;
  /**
   * Taken once from the provider in the constructor; every later call reuses this instance.
   */
  private final Ec2Client ec2Client;

  public Ec2Service(AwsServiceProvider awsServiceProvider) {
    this.awsServiceProvider = awsServiceProvider;
    this.ec2Client = awsServiceProvider.getEc2Client();
  }

  /**
   * Returns a non-null response or throws; it never returns null. A null response is retried, and
   * so is a throttled Ec2Exception, after CloudApiUtils.sleepBetweenRetries(). Any other failure
   * stops the loop at once. With getMaxRetries() of 3 and constant throttling, attempts 1 to 3
   * each sleep, then the method throws BAD_REQUEST_RATE_EXCEEDED.
   */
  private DescribeSecurityGroupsResponse describeSecurityGroups(DescribeSecurityGroupsRequest request) {

    int tryCount = 0;
    // This stays NOT_OK_UNKNOWN when only null responses occurred, so that case is thrown with the
    // unknown status.
    CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
    boolean doRetry;
    String errorMessage;
    do {
      try {
        tryCount += 1;
        DescribeSecurityGroupsResponse response = ec2Client.describeSecurityGroups(request);
        if (response != null) {
          return response;
        }

        doRetry = true;
        errorMessage = "describeSecurityGroups unknown failure";
        logger.warn("Error - describeSecurityGroups tryCount {} awsAccountId '{}' region '{}' request {} response null",
            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
      } catch (Ec2Exception e) {
        // parseException maps the error details to a CloudApiStatus. Only the rate-exceeded status
        // is treated as worth retrying.
        status = AwsUtils.parseException(e.awsErrorDetails());
        if (status == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
          doRetry = true;
          CloudApiUtils.sleepBetweenRetries();
        } else {
          doRetry = false;
        }
        errorMessage = e.getMessage();
        // Mapped statuses log only the message. An unmapped error passes the exception as an extra
        // argument, so SLF4J logs its stack trace.
        if (status != CloudApiStatus.NOT_OK_UNKNOWN) {
          logger.warn("Exception - describeSecurityGroups Ec2Exception tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
              tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } else {
          logger.warn("Exception - describeSecurityGroups Ec2Exception tryCount {} awsAccountId '{}' region '{}' request {}",
              tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
        }
      } catch (AwsServiceException e) {
        // Ec2Exception extends AwsServiceException and is caught above, so only other service
        // errors reach this branch. An error that isResourceMismatch matches against the
        // provider's credentials is reported as FORBIDDEN_NOT_AUTHORIZED.
        if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
          status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
        } else {
          status = AwsUtils.parseException(e.awsErrorDetails());
        }
        doRetry = false;
        errorMessage = e.getMessage();
        logger.warn("Exception - describeSecurityGroups AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
      } catch (Exception e) {
        // Non-service failures end the loop. status keeps whatever an earlier attempt set, or
        // NOT_OK_UNKNOWN if none did.
        doRetry = false;
        errorMessage = e.getMessage();
        logger.warn("Exception - describeSecurityGroups tryCount {} awsAccountId '{}' region '{}' request {}",
            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
      }
    } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

    // Reached only when the retries ran out or a failure was not retryable.
    throw new CloudApiException(status, CloudApiAction.EC2_DESCRIBE_SECURITY_GROUPS, errorMessage);
  }

  /**
   * Collects groups across pages by following nextToken. A response without a security group list
   * ends paging, and the result is empty when the first response has none.
   */
  public List<SecurityGroup> describeSecurityGroups() {

    // No filters or ids are set, so the request is not narrowed.
    DescribeSecurityGroupsRequest request = DescribeSecurityGroupsRequest.builder().build();
    List<SecurityGroup> securityGroups = new ArrayList<>();

    String nextToken;
    do {
      DescribeSecurityGroupsResponse response = describeSecurityGroups(request);
      if (response != null && response.hasSecurityGroups()) {
        securityGroups.addAll(response.securityGroups());

        nextToken = response.nextToken();
        if (nextToken != null) {
          // The follow-up request carries only the token, which matches the first request because
          // that one had no filters to repeat.
          request = DescribeSecurityGroupsRequest.builder()
              .nextToken(nextToken)
              .build();
        }
      } else {
        nextToken = null;
      }
    } while (nextToken != null);


    return securityGroups;
  }

  /**
   * Uses the group-id filter and reads only the first page. Zero matches or more than one return
   * null rather than throwing, while service errors still throw CloudApiException.
   */
  public SecurityGroup describeSecurityGroups(String groupId) {

    Filter filter = Filter.builder()
        .name("group-id")
        .values(groupId)
        .build();

    DescribeSecurityGroupsRequest request = DescribeSecurityGroupsRequest.builder()
        .filters(filter)
        .build();
    DescribeSecurityGroupsResponse response = describeSecurityGroups(request);
    if (response != null && response.hasSecurityGroups() && response.securityGroups().size() == 1) {
      return response.securityGroups().get(0);
    }
    return null;
  }

  /**
   * Follows the same retry and status rules as the security group wrapper, for
   * DescribeRouteTables, and throws with EC2_DESCRIBE_ROUTE_TABLES.
   */
  private DescribeRouteTablesResponse describeRouteTables(DescribeRouteTablesRequest request) {

    int tryCount = 0;
    CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
    boolean doRetry;
    String errorMessage;
    do {
      try {
        tryCount += 1;
        DescribeRouteTablesResponse response = ec2Client.describeRouteTables(request);
        if (response != null) {
          return response;
        }

        doRetry = true;
        errorMessage = "describeRouteTables unknown failure";
        logger.warn("Error - describeRouteTables tryCount {} awsAccountId '{}' region '{}' request {} response null",
            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
      } catch (Ec2Exception e) {
        status = AwsUtils.parseException(e.awsErrorDetails());
        if (status == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED) {
          doRetry = true;
          CloudApiUtils.sleepBetweenRetries();
        } else {
          doRetry = false;
        }
        errorMessage = e.getMessage();
        if (status != CloudApiStatus.NOT_OK_UNKNOWN) {
          logger.warn("Exception - describeRouteTables Ec2Exception tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
              tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
        } else {
          logger.warn("Exception - describeRouteTables Ec2Exception tryCount {} awsAccountId '{}' region '{}' request {}",
              tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
        }
      } catch (AwsServiceException e) {
        if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
          status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
        } else {
          status = AwsUtils.parseException(e.awsErrorDetails());
        }
        doRetry = false;
        errorMessage = e.getMessage();
        logger.warn("Exception - describeRouteTables AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
      } catch (Exception e) {
        doRetry = false;
        errorMessage = e.getMessage();
        logger.warn("Exception - describeRouteTables tryCount {} awsAccountId '{}' region '{}' request {}",
            tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
      }
    } while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

    throw new CloudApiException(status, CloudApiAction.EC2_DESCRIBE_ROUTE_TABLES, errorMessage);
  }

  /**
   * A route table must match every given filter. Each follow-up request repeats the filters with
   * the token, so later pages stay within the same filtered set. Called with no filters, the
   * request is not narrowed.
   */
  public List<RouteTable> describeRouteTables(Filter... filters) {

    DescribeRouteTablesRequest request = DescribeRouteTablesRequest.builder()
        .filters(filters)
        .build();
    List<RouteTable> routeTables = new ArrayList<>();

    String nextToken;
    do {
      DescribeRouteTablesResponse response = describeRouteTables(request);
      if (response != null && response.hasRouteTables()) {
        routeTables.addAll(response.routeTables());

        nextToken = response.nextToken();
        if (nextToken != null) {
          request = DescribeRouteTablesRequest.builder()
              .filters(filters)
              .nextToken(nextToken)
              .build();
        }
      } else {
        nextToken = null;
      }
    } while (nextToken != null);


    return routeTables;
  }

  /**
   * Matches route tables by their own id.
   */
  public List<RouteTable> describeRouteTablesByRouteTableId(String routeTableId) {
    Filter filter = Filter.builder()
        .name("route-table-id")
        .values(routeTableId)
        .build();
    return describeRouteTables(filter);
  }

  /**
   * Matches route tables that have an explicit association with the subnet.
   */
  public List<RouteTable> describeRouteTablesBySubnetId(String subnetId) {
    Filter filter = Filter.builder()
        .name("association.subnet-id")
        .values(subnetId)
        .build();
    return describeRouteTables(filter);
  }

  /**
   * EC2 requires a table to match both filters, so this returns only the VPC's main route table,
   * the one whose association is flagged main.
   */
  public List<RouteTable> describeRouteTablesByVpcId(String vpcId) {
    Filter filter1 = Filter.builder()
        .name("vpc-id")
        .values(vpcId)
        .build();
    Filter filter2 = Filter.builder()
        .name("association.main")
        .values("true")
        .build();

    return describeRouteTables(filter1, filter2);
  }
}
