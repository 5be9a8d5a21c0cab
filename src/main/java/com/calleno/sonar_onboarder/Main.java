/*
 * Enables database auditing on AWS RDS instances and, when run with arguments, also registers one
 * instance with a Hub. With no arguments, the run is guided through UserChoice prompts for
 * credentials, accounts, regions, tags and databases; with arguments, it works on the single
 * instance named by the ARN. Both paths resolve AWS credentials, build one shared STS client and
 * obtain RDS clients through AssumeSubAccount, cached per account and region. They then pass each
 * chosen instance to processSingleDB, collect those reporting a pending change and optionally
 * reboot them. Only the argument path then waits for the instance, posts the cloud account, asset
 * and audit-collection request to the Hub, and checks its log aggregators, before main's finally
 * block closes the cached clients and exits with 0 or -1.
 */
package com.calleno.sonar_onboarder;

import com.calleno.audit.api.ApiResult;
import com.calleno.audit.api.AuditLevel;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;
import com.calleno.audit.bl.AuditServiceImpl;
import com.calleno.cloudapiservice.aws.model.AuthCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypesResponse;
import software.amazon.awssdk.services.ec2.model.InstanceTypeInfo;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.CloudwatchLogsExportConfiguration;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DBParameterGroupStatus;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesResponse;
import software.amazon.awssdk.services.rds.model.ModifyDbInstanceRequest;
import software.amazon.awssdk.services.rds.model.OptionGroupMembership;
import software.amazon.awssdk.services.rds.model.RdsException;
import software.amazon.awssdk.services.rds.model.RebootDbInstanceRequest;
import software.amazon.awssdk.services.rds.model.Tag;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * All state is static: main fills the credential fields and the STS client first, and every later
 * helper reads them, so the helpers must not run before that setup.
 */
public class Main {

    /**
     * Built once in main from awsCredentialsProvider; AssumeSubAccount and processSingleDB call
     * getCallerIdentity on it, and it also signs the assume-role requests for other accounts.
     */
    private static StsClient stsClient;
    private static AwsCredentialsProvider awsCredentialsProvider;
    /**
     * Cache of RDS clients keyed by account id, a colon and region id, such as account:us-east-1;
     * filled by main, scanForDatabases and processSingleDB, with every entry closed in main's
     * finally block.
     */
    private static final Map<String, RdsClient> rdsClientMap = new HashMap<>();
    /**
     * Empty means no key was given; main either takes both keys from the seventh and eighth
     * arguments or fills them from the resolved provider, and processSingleDB hands them to the
     * audit service.
     */
    private static String accessKey = "";
    private static String secretKey = "";
    /**
     * Stays null unless the resolved credentials are temporary session credentials.
     */
    private static String sessionToken = null;
    /**
     * Shared round limit for both polling loops: the reboot loop sleeps 10 s per round and
     * waitForInstanceAvailable 20 s per poll, and each runs 41 rounds before giving up.
     */
    private static final int MaxTries = 40;


    public static void main(String[] args) {
        System.setProperty("LOG_LEVEL","ERROR");
        boolean success = false;
        boolean inlineExecution = false;
        String dbARN = "";
        String hubIP = "";
        String hubToken = "";
        String gwID = "";
        String email = "auto@onboard.example";
        String username = "";
        String password = "";

        // Any argument switches to inline mode, which needs at least six; with six or seven
        // arguments the keys stay empty and credentials come from the environment or a profile,
        // and only with eight are the seventh and eighth taken as keys.
        if (args.length > 0) { //Mode of execution
            if (args.length < 6) {
                System.out.println("Invalid Arguments. Should be:");
                System.out.println("[ARN] [HUB IP] [HUB Token] [GW ID] [DB Username] [DB Password] [Access key] [Secret key]");
                System.exit(-1);
            }
            dbARN = args[0];
            hubIP = args[1];
            hubToken = args[2];
            gwID = args[3];
            username = args[4];
            password = args[5];
            if (args.length>=8){
                accessKey = args[6];
                secretKey = args[7];
            }

            inlineExecution = true;
        }


        boolean stopNow = false;
        try {
            //Select type of AWS auth
            if (inlineExecution){ //inline autonomous auth
                if (!accessKey.isEmpty() && !secretKey.isEmpty()){
                    awsCredentialsProvider = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
                }
                else{
                    // resolveCredentials is called only as a probe: it throws when the key
                    // variables are absent, and the catch then switches to the default profile
                    // provider without resolving it yet.
                    awsCredentialsProvider = EnvironmentVariableCredentialsProvider.create();
                    try {
                        awsCredentialsProvider.resolveCredentials();
                    }
                    catch (Exception e){
                        //Try to find a profile, according to AWS order of credentials
                        awsCredentialsProvider = ProfileCredentialsProvider.create();
                    }
                }
            }
            else{ //Guided AWS auth
                awsCredentialsProvider = UserChoice.selectAuth();
            }
            // A null provider only comes from the guided choice; returning still runs the finally
            // block, which exits with -1 because success is false.
            if (awsCredentialsProvider == null){
                //Interactive abort, clients are closed in finally
                return;
            }
            // Credentials from the environment, a profile or the guided choice are resolved into
            // raw keys, with the session token of temporary ones, here, because processSingleDB
            // passes explicit keys to the audit service. For the profile fallback, this is also
            // the first point where a missing profile fails.
            if (accessKey.isEmpty() || secretKey.isEmpty()){
                // Resolved once, so key, secret and token come from the same set of temporary
                // credentials.
                AwsCredentials credentials = awsCredentialsProvider.resolveCredentials();
                accessKey = credentials.accessKeyId();
                secretKey = credentials.secretAccessKey();
                if (credentials instanceof AwsSessionCredentials){
                    sessionToken = ((AwsSessionCredentials) credentials).sessionToken();
                }
            }

            // Must be built before AssumeSubAccount, scanForDatabases or processSingleDB run,
            // since they all call through stsClient.
            stsClient = StsClient.builder().credentialsProvider(awsCredentialsProvider).build();
            RdsClient rdsClient = null;

            List<DBInstance> selectedDatabases;
            if (inlineExecution){ //inline autonomous database scan
                // In inline mode, account and region come from the ARN itself, so only the client
                // for that one account and region is created.
                Region region = Helper.getRegionFromARN(dbARN);
                String accountId = Helper.getAccountFromARN(dbARN);
                rdsClient = AssumeSubAccount(accountId, region);
                // The key is account id, a colon and the region id, since Region's string form is
                // its id. scanForDatabases, the reboot loop and processSingleDB build the same key,
                // and any change must be made at every site or later lookups return null.
                rdsClientMap.put(accountId + ":" + region, rdsClient);
                // Blocks until the instance is available with parameter and option groups in sync,
                // or for up to 41 polls of 20 s; a null result aborts the run with exit code -1.
                DBInstance dbInstance = waitForInstanceAvailable(rdsClient, dbARN);
                if (dbInstance == null){
                    throw new Exception("Database is not ready (Timeout reached)");
                }
                // selectedDatabases then holds exactly this one instance, which the Hub steps
                // later read as element 0.
                selectedDatabases = Arrays.asList(dbInstance);
            }
            else{ //Guided database scan
                // Guided mode asks for accounts, regions and tags in this order; scanForDatabases
                // returns only available instances carrying every chosen tag, and an empty result
                // aborts with -1.
                List<String> accounts = UserChoice.selectAccounts(awsCredentialsProvider, stsClient);
                List<String> regions = UserChoice.selectRegions();
                List<Tag> tags = UserChoice.selectTags();
                System.out.println();
                System.out.println();
                List<DBInstance> allInstances = scanForDatabases(accounts, regions, tags);
                if (allInstances.isEmpty()){
                    throw new Exception("No databases found");
                }
                //Select databases
                selectedDatabases = UserChoice.selectDatabases(allInstances);
            }



            //Enable Audit - Process selected databases

            List<DBInstance> needRebootDbInstances = new ArrayList<>();
            // Each instance is configured in turn; an exception from processSingleDB, such as an
            // unknown audit result, ends the loop and skips the reboot step and all remaining
            // instances.
            for (DBInstance dbInstance : selectedDatabases){
                if (processSingleDB(dbInstance)){
                    needRebootDbInstances.add(dbInstance);
                }
            }


            System.out.println();
            // The reboot prompt and the completion message appear only when at least one instance
            // reported applying or pending-reboot.
            if (!needRebootDbInstances.isEmpty()){
                boolean reboot = UserChoice.selectReboot();
                if (reboot){
                    int tries = 0;
                    while (!needRebootDbInstances.isEmpty()){
                        // The check runs before the sleep, so with tries counting from 0 and
                        // MaxTries at 40 there are 41 rounds of 10 s before the remaining ARNs are
                        // printed for a manual reboot.
                        if (tries > MaxTries){
                            System.out.println("Error: timeout reached. Make sure to reboot the following instances:");
                            for (DBInstance dbInstance : needRebootDbInstances){
                                System.out.println(dbInstance.dbInstanceArn());
                            }
                            break;
                        }
                        System.out.println("Waiting for changes to take effect, this might take several minutes...");
                        Thread.sleep(10000);

                        for(Iterator<DBInstance> i = needRebootDbInstances.iterator(); i.hasNext(); ) {
                            DBInstance dbInstance = i.next();

                            // The client is looked up by the same account:region id key the
                            // earlier steps stored, and the instance is described again because
                            // the copy in the list still holds the old statuses.
                            rdsClient = rdsClientMap.get(Helper.getAccountFromDbInstance(dbInstance) + ":" + Helper.getRegionFromDbInstance(dbInstance).id());

                            dbInstance = rdsClient.describeDBInstances(DescribeDbInstancesRequest.builder().dbInstanceIdentifier(dbInstance.dbInstanceIdentifier()).build()).dbInstances().get(0);
                            System.out.print(dbInstance.dbInstanceArn() + " - " + dbInstance.dbInstanceStatus() + " - ");
                            // Parameter group apply statuses are joined with a comma and space and
                            // the trailing separator is cut, so pending-reboot and in-sync give
                            // "pending-reboot, in-sync".
                            String statuses = "";
                            for (DBParameterGroupStatus dbParameterGroup : dbInstance.dbParameterGroups()){
                                statuses += dbParameterGroup.parameterApplyStatus() + ", ";
                            }
                            statuses = statuses.substring(0, statuses.length()-2);
                            System.out.print(statuses);
                            // An instance is rebooted only when a group waits for a reboot and the
                            // instance itself is available; one that is still modifying stays in
                            // the list for the next round.
                            if (statuses.contains("pending-reboot") && dbInstance.dbInstanceStatus().equalsIgnoreCase("available")){
                                rdsClient.rebootDBInstance(RebootDbInstanceRequest.builder().dbInstanceIdentifier(dbInstance.dbInstanceIdentifier()).build());
                                System.out.print(" - REBOOTING");
                                i.remove();
                            }
                            // This condition cannot hold after the reboot branch above, since that
                            // branch needs pending-reboot, so an instance is removed at most once
                            // per round; instances still applying remain listed.
                            if (!statuses.contains("applying") && !statuses.contains("pending-reboot")){
                                System.out.print(" - No reboot need");
                                i.remove();
                            }
                            System.out.println();
                        }


                        tries++;
                    }

                }
                System.out.println();
                System.out.println("Audit Enablement Completed!");
            }


            //--------------------------DSF---------------------------

            if (!inlineExecution){ //skip the DSF logic if guided mode
                stopNow = true;
                success = true;
            }
            // From here only inline mode runs; success is set at the end, so any exception in the
            // Hub steps leaves it false and the exit code at -1.
            if (!stopNow){
                Thread.sleep(5000);
                // Region id and account both come from the ARN; the account ARN is arn:aws:iam::
                // followed by the account id with nothing after it.
                String region = Helper.getRegionFromARN(dbARN).id();

                System.out.println("Waiting for audit enablement to be completed");

                // Each wait sleeps 20 s before its first poll and returns once the instance and
                // its groups are in sync, or after 41 polls; the returned instance is not used
                // here.
                waitForInstanceAvailable(rdsClient, dbARN);
                waitForInstanceAvailable(rdsClient, dbARN);
                Thread.sleep(3000);

                String accountARN = "arn:aws:iam::" + Helper.getAccountFromARN(dbARN);

                System.out.println("Adding the cloud account to Hub:");
                String payload = Helper.buildDSFCloudPayload(email,gwID, accountARN, region);
                // Requests go in this order: cloud account, then the asset built from the one
                // selected instance and the database login, then enable-audit-collection on a path
                // that holds the database ARN.
                Helper.dsfRequest("cloud-accounts", "POST", hubIP, hubToken, payload);

                DBInstance dbI = selectedDatabases.get(0);
                System.out.println(dbI.dbInstanceIdentifier() + " :");
                payload = Helper.buildDSFAssetPayload(dbI, email, username, password,
                        region, gwID, accountARN);
                System.out.println("Adding the asset to Hub:");

                Helper.dsfRequest("data-sources", "POST", hubIP, hubToken, payload);

                Thread.sleep(3000);

                System.out.println("Connecting the asset to the GW:");
                Helper.dsfRequest("data-sources/" + dbARN + "/operations/enable-audit-collection", "POST", hubIP, hubToken, "");

                System.out.println("Waiting before validating audit");
                Thread.sleep(60000);

                System.out.println("Getting log aggregators");
                // The 60 s pause comes before this check, which is only a substring search for the
                // database ARN in the response; a miss prints a warning but still counts as
                // success.
                String response = Helper.dsfRequest("log-aggregators", "GET", hubIP, hubToken, "");
                if (!response.contains(dbARN)){
                    System.out.println("Warning: couldn't find log aggregator: ");
                    System.out.println(response);
                }
                else{
                    System.out.println("Success! Log aggregator found.");
                }

                System.out.println("DSF Updating Completed!");
                success = true;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
        finally {
            // Every cached client is closed before exit, including those for scanned accounts or
            // regions with no chosen database; System.exit here also ends the run after the early
            // return.
            for (RdsClient rdsClient : rdsClientMap.values()){
                if (rdsClient != null){
                    rdsClient.close();
                }
            }
            if (stsClient != null){
                stsClient.close();
            }
            if (success){
                System.exit(0);
            }
            else{
                System.exit(-1);
            }
        }

    }

    /**
     * Scans every region of every given account for available instances matching the tags,
     * printing per-region totals of instance count, default vCPUs and memory. An RdsException in a
     * region is printed and the next region is tried; any other exception is caught per account,
     * printed as an account failure, and skips that account's remaining regions. Instances found
     * before a failure stay in the result.
     */
    private static List<DBInstance> scanForDatabases(List<String> accounts, List<String> regions, List<Tag> tags){
        List<DBInstance> dbInstances = new ArrayList<>();
        // Ec2Client.create() uses the SDK default credential chain and region, not
        // awsCredentialsProvider. It is only used to look up instance type sizes.
        Ec2Client ec2Client = Ec2Client.create();
        for (String accountId : accounts) {
            System.out.println("Scanning account: " + accountId);
            try {

                for (String region : regions) {
                    try {
                        System.out.println("Region " + region);
                        // A client is created and cached for every scanned account and region,
                        // even ones with no matches, so processSingleDB later finds it by key.
                        RdsClient rdsClient = AssumeSubAccount(accountId, Region.of(region));
                        rdsClientMap.put(accountId + ":" + region, rdsClient);
                        int totalInstances = 0;
                        int totalVCpu = 0;
                        float totalRamGB = 0;

                        // The paginator fetches pages while iterating, so RDS errors can surface
                        // inside this loop and land in the region's catch.
                        for (DBInstance dbInstance : rdsClient.describeDBInstancesPaginator().dbInstances()) {
                            if (!dbInstance.dbInstanceStatus().equalsIgnoreCase("available")) {
                                continue;
                            }
                            // containsAll compares tags by key and value, so an instance must
                            // carry every chosen tag exactly; an empty selection keeps all
                            // available instances.
                            if (tags.isEmpty() || dbInstance.tagList().containsAll(tags)) {
                                //running & Tag filter
                                dbInstances.add(dbInstance);

                                //Stats
                                totalInstances += 1;
                                // The RDS class minus its db. prefix is looked up as an EC2
                                // instance type, so db.r5.large becomes r5.large; a type with
                                // 16384 MiB adds 16.0 GB and its default vCPUs to the totals.
                                String dbClass = dbInstance.dbInstanceClass();
                                if (dbClass.startsWith("db.")) {
                                    dbClass = dbClass.substring(3);
                                }
                                DescribeInstanceTypesResponse describeInstanceTypesResponse = ec2Client.describeInstanceTypes(
                                        DescribeInstanceTypesRequest.builder().instanceTypesWithStrings(dbClass).build());

                                if (!describeInstanceTypesResponse.instanceTypes().isEmpty()){
                                    InstanceTypeInfo instanceType = describeInstanceTypesResponse.instanceTypes().get(0);
                                    totalVCpu += instanceType.vCpuInfo().defaultVCpus();
                                    totalRamGB += instanceType.memoryInfo().sizeInMiB()/1024f;
                                }
                                else{
                                    // An unknown type leaves the totals unchanged, but the
                                    // instance stays in the result.
                                    System.out.println("Couldn't fetch class metadata: " + dbInstance.dbInstanceClass());
                                }

                            }
                        }

                        if (totalInstances > 0) {
                            System.out.println("Instances: " + totalInstances + " vCPUs: " + totalVCpu + " Memory(GB): " + totalRamGB);
                        }
                    } catch (RdsException e) {
                        System.out.println(e.getMessage());
                    }
                }
            } catch (Exception e) {
                System.out.println();
                System.out.println("Account: " + accountId + " Failed. " + e.getMessage());

            }
        }
        ec2Client.close();
        return dbInstances;
    }

    /**
     * Returns an RDS client for one account and region: the caller's own account uses the base
     * provider directly, and any other account gets a provider that assumes
     * OrganizationAccountAccessRole there through stsClient, with the account id as the session
     * name. Each call makes a getCallerIdentity request, and callers store the client in
     * rdsClientMap so main closes it.
     */
    private static RdsClient AssumeSubAccount(String accountId, Region region) {
        if (stsClient.getCallerIdentity().account().equals(accountId)){
            return RdsClient.builder().credentialsProvider(awsCredentialsProvider).region(region).build();
        }
        String roleArn = "arn:aws:iam::" + accountId + ":role/OrganizationAccountAccessRole";
        Supplier<AssumeRoleRequest> assumeRoleRequestSupplier =
                () -> AssumeRoleRequest.builder().roleArn(roleArn).roleSessionName(accountId).build();
        StsAssumeRoleCredentialsProvider assumeRoleCredentialsProvider =
                StsAssumeRoleCredentialsProvider.builder().refreshRequest(assumeRoleRequestSupplier).stsClient(stsClient).build();
        return RdsClient.builder().credentialsProvider(assumeRoleCredentialsProvider).region(region).build();
    }


    /**
     * Polls one instance and returns it once it is available and every parameter and option group
     * reports in-sync; it returns null after 41 polls or when the describe call lists no instance.
     * tries starts at -1 and is raised after each 20 s sleep, so polls run with tries 0 through
     * 40, about 820 s in total.
     */
    private static DBInstance waitForInstanceAvailable(RdsClient rdsClient, String dbArn){
        String identifier = Helper.getIdentifierFromARN(dbArn);
        int tries = -1;
        while (tries < MaxTries) {
            try {
                // The sleep comes before every poll, including the first, so even a ready instance
                // takes 20 s; an interrupt is printed and polling goes on.
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            tries += 1;
            try {
                // An RdsException is printed and uses up that poll, so API errors are retried
                // until the limit.
                DescribeDbInstancesResponse describeDbInstancesResponse = rdsClient.describeDBInstances(DescribeDbInstancesRequest.builder().dbInstanceIdentifier(identifier).build());
                if (!describeDbInstancesResponse.dbInstances().isEmpty()) {
                    DBInstance dbInstance = describeDbInstancesResponse.dbInstances().get(0);

                    if (dbInstance.dbInstanceStatus().equalsIgnoreCase("available")) {
                        boolean allAvailable = true;
                        // break leaves only the loop over one kind of group, so at most one
                        // not-ready message per kind is printed per poll, and the option groups
                        // are still checked.
                        for (DBParameterGroupStatus dbParameterGroup : dbInstance.dbParameterGroups()){
                            if (!dbParameterGroup.parameterApplyStatus().equalsIgnoreCase("in-sync")){
                                System.out.println("Database PG is not ready yet (" + dbParameterGroup.parameterApplyStatus() + ")");
                                allAvailable = false;
                                break;
                            }
                        }
                        for (OptionGroupMembership optionGroupMembership : dbInstance.optionGroupMemberships()){
                            if (!optionGroupMembership.status().equalsIgnoreCase("in-sync")){
                                System.out.println("Database OG is not ready yet (" + optionGroupMembership.status() + ")");
                                allAvailable = false;
                                break;
                            }
                        }
                        // continue goes straight to the next sleep and poll.
                        if (!allAvailable){
                            continue;
                        }
                        return dbInstance;
                    } else {
                        System.out.println("Database is not ready yet (" + dbInstance.dbInstanceStatus() + ")");
                        continue;
                    }
                } else {
                    // An empty list returns null at once instead of retrying.
                    System.out.println("Couldn't find DB: " + dbArn);
                    return null;
                }
            } catch (RdsException e) {
                System.out.println(e.toString());
            }
        }
        System.out.println("Database waiting reached timeout");
        return null;
    }

    /**
     * Will onboard a single database for audit
     * @param dbInstance - The instance to onboard
     * @return True if a reboot is required
     */
    private static boolean processSingleDB(DBInstance dbInstance) throws Exception{
        // The prefix is printed without a newline so that the audit result printed later completes
        // the same line.
        System.out.print(dbInstance.dbInstanceIdentifier() + " - ");
        String accountId = stsClient.getCallerIdentity().account();
        Region region = Helper.getRegionFromDbInstance(dbInstance);
        String dbAccountId = Helper.getAccountFromDbInstance(dbInstance);
        //Ensure usage of explicit keys when working on the same account, otherwise this IAM user should have an appropriate assumable role
        RdsClient rdsClient = rdsClientMap.getOrDefault(dbAccountId + ":" + region.id(), null);
        // A missing client is created and cached under the same key, so an instance that was not
        // reached by a scan still gets one.
        if (rdsClient == null){
            rdsClient = AssumeSubAccount(dbAccountId, region);
            rdsClientMap.put(dbAccountId + ":" + region.id(), rdsClient);
        }
        // For an instance in another account than the caller's, the audit service gets the keys
        // plus the OrganizationAccountAccessRole ARN in that account, otherwise the keys alone;
        // the session token goes in both cases and is null for long-term keys.
        AuthCredentials authCredentials;
        if (!accountId.equals(dbAccountId)) {
            String roleArn = "arn:aws:iam::" + dbAccountId + ":role/OrganizationAccountAccessRole";
            authCredentials = AuthCredentials.newBuilder()
                    .setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_ROLE_USING_KEYS)
                    .setRoleArn(roleArn)
                    .setAccessKey(accessKey)
                    .setSecretKey(secretKey)
                    .setSessionToken(sessionToken)
                    .build();
        } else {
            authCredentials = AuthCredentials.newBuilder()
                    .setAuthMethod(AuthCredentials.AuthMethod.AUTH_EXPLICIT_KEYS)
                    .setAccessKey(accessKey)
                    .setSecretKey(secretKey)
                    .setSessionToken(sessionToken)
                    .build();
        }

        DBInfo dbInfo = Helper.buildDbInfo(dbInstance, region);
        //Call for audit
        ApiResult configStatus = new AuditServiceImpl().configAudit(AuditLevel.AUDIT_ALL, dbInfo, authCredentials);

        //----------------------------Enable Cloudwatch Logging-------------------------------
        String exportLog =  dbInfo.getDbType().equals(DBType.POSTGRESQL) ? "postgresql" : "audit";
        // PostgreSQL instances export the postgresql log and every other type exports the audit
        // log; the modify request is sent only when that type is not already enabled, and it sets
        // only the log export.
        if (!dbInstance.enabledCloudwatchLogsExports().contains(exportLog)){
            ModifyDbInstanceRequest request = ModifyDbInstanceRequest.builder()
                    .dbInstanceIdentifier(dbInfo.getDbIdentifier())
                    .cloudwatchLogsExportConfiguration(CloudwatchLogsExportConfiguration.builder()
                            .enableLogTypes(exportLog)
                            .build())
                    .build();
            // The log export is requested before the result is checked, so it also happens for a
            // result that then throws.
            rdsClient.modifyDBInstance(request);
        }

        System.out.println(configStatus.getCallResult());
        // Results are compared ignoring case: applying and pending-reboot put the instance on the
        // reboot list, in-sync, pending-apply and success need nothing more, and anything else
        // throws, which stops main's whole run.
        if (configStatus.getCallResult().equalsIgnoreCase("applying") || configStatus.getCallResult().equalsIgnoreCase("pending-reboot")){
            //Add to list of databases to reboot
            return true;
        }
        else{
            if (configStatus.getCallResult().equalsIgnoreCase("in-sync") || configStatus.getCallResult().equalsIgnoreCase("pending-apply") || configStatus.getCallResult().equalsIgnoreCase("success")){
                return false;
            }
            throw new Exception("Error: Unknown call result: " + configStatus.getCallResult());
        }
    }


}
