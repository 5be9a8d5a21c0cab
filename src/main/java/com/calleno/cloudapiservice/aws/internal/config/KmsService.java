/*
 * Lists the KMS aliases of a key for the account and region of an AwsServiceProvider. The public
 * listAliases follows the marker while a response reports truncation. For each page it calls a
 * private wrapper that invokes KmsClient.listAliases with retries and throws CloudApiException
 * when it gives up. Dependency timeouts, internal KMS errors and throttling are retried after a
 * pause. Invalid input, missing resources and other failures end the call.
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
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.AliasListEntry;
import software.amazon.awssdk.services.kms.model.DependencyTimeoutException;
import software.amazon.awssdk.services.kms.model.InvalidArnException;
import software.amazon.awssdk.services.kms.model.InvalidMarkerException;
import software.amazon.awssdk.services.kms.model.KmsException;
import software.amazon.awssdk.services.kms.model.KmsInternalException;
import software.amazon.awssdk.services.kms.model.ListAliasesRequest;
import software.amazon.awssdk.services.kms.model.ListAliasesResponse;
import software.amazon.awssdk.services.kms.model.NotFoundException;

public class KmsService {


	private static final Logger logger = LoggerFactory.getLogger(KmsService.class);

	private final AwsServiceProvider awsServiceProvider;
	/**
	 * Taken once from the provider in the constructor and reused for every request.
	 */
	private final KmsClient kmsClient;

	public KmsService(AwsServiceProvider awsServiceProvider) {
		this.awsServiceProvider = awsServiceProvider;
		this.kmsClient = awsServiceProvider.getKmsClient();
	}

	/**
	 * Catch order matters: the specific KMS exceptions extend KmsException, which extends
	 * AwsServiceException. KmsException and AwsServiceException errors get a status from their
	 * error details. DependencyTimeout, KmsInternal and throttling are retried after a pause.
	 */
	private ListAliasesResponse listAliases(ListAliasesRequest request) {

		int tryCount = 0;
		// Only the KmsException and AwsServiceException branches change this. DependencyTimeout,
		// KmsInternal, InvalidArn, NotFound and InvalidMarker failures are therefore thrown as
		// NOT_OK_UNKNOWN, unless an earlier throttled attempt set a status.
		CloudApiStatus status = CloudApiStatus.NOT_OK_UNKNOWN;
		boolean doRetry;
		String errorMessage;
		do {
			try {
				tryCount += 1;
				ListAliasesResponse response = kmsClient.listAliases(request);
				if (response != null) {
					return response;
				}

				doRetry = true;
				errorMessage = "listAliases unknown failure";
				logger.warn("Error - listAliases tryCount {} awsAccountId '{}' region '{}' request {} response null",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request);
			} catch (DependencyTimeoutException
					| KmsInternalException e) {
				// These attempts count toward getMaxRetries like any other. After three straight
				// timeouts with a limit of 3, the method throws.
				doRetry = true;
				errorMessage = e.getMessage();
				logger.warn("Exception - listAliases DependencyTimeout | KmsInternal tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
				CloudApiUtils.sleepBetweenRetries();
			} catch (InvalidArnException
					| NotFoundException e) {
				// A bad ARN or a missing key gives the same answer on every attempt, so the loop
				// stops at once.
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listAliases InvalidArn | NotFound tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (InvalidMarkerException e) {
				// The loop stops here, and the public method does not restart paging from the
				// first page.
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listAliases InvalidMarker tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (KmsException e) {
				// Every KMS service error lands here, so it gets the mapping of the
				// AwsServiceException branch; only throttling is retried.
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				doRetry = status == CloudApiStatus.BAD_REQUEST_RATE_EXCEEDED;
				errorMessage = e.getMessage();
				logger.warn("Exception - listAliases KmsException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
				if (doRetry) {
					CloudApiUtils.sleepBetweenRetries();
				}
			} catch (AwsServiceException e) {
				if (AwsUtils.isResourceMismatch(awsServiceProvider.getAuthCredentials(), e.awsErrorDetails())) {
					status = CloudApiStatus.FORBIDDEN_NOT_AUTHORIZED;
				} else {
					status = AwsUtils.parseException(e.awsErrorDetails());
				}
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listAliases AwsServiceException tryCount {} awsAccountId '{}' region '{}' request {} errorMessage '{}'",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, errorMessage);
			} catch (Exception e) {
				doRetry = false;
				errorMessage = e.getMessage();
				logger.warn("Exception - listAliases tryCount {} awsAccountId '{}' region '{}' request {}",
						tryCount, awsServiceProvider.getAuthCredentials().getAwsAccountId(), awsServiceProvider.getRegion(), request, e);
			}
		} while (doRetry && tryCount < CloudApiUtils.getMaxRetries());

		// Reached only when the retries ran out or a failure was not retryable.
		throw new CloudApiException(status, CloudApiAction.KMS_LIST_ALIASES, errorMessage);
	}

	/**
	 * keyId goes into every page's request, so later pages keep the same scope as the first.
	 */
	public List<AliasListEntry> listAliases(String keyId) {

		ListAliasesRequest request = ListAliasesRequest.builder()
				.keyId(keyId)
				.build();
		List<AliasListEntry> aliases = new ArrayList<>();

		String marker;
		do {
			ListAliasesResponse response = listAliases(request);
			// A response without an alias list ends paging even if it reports truncation.
			if (response != null && response.hasAliases()) {
				aliases.addAll(response.aliases());

				// Paging follows the truncated flag: page 1 truncated with marker M leads to a
				// request with M, and page 2 not truncated ends the loop. If truncated is true but
				// nextMarker is null, marker becomes null and the loop also stops.
				if (response.truncated()) {
					marker = response.nextMarker();
					request = ListAliasesRequest.builder()
							.keyId(keyId)
							.marker(marker)
							.build();
				} else {
					marker = null;
				}
			} else {
				marker = null;
			}
		} while (marker != null);

		// Empty when the key has no aliases.
		return aliases;
	}

}
