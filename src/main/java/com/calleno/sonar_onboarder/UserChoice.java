/*
 * Interactive console prompts that collect what an onboarding run needs: credentials, AWS account
 * IDs, region IDs, RDS database instances, RDS tags, and yes/no answers about rebooting and adding
 * to DSF. One static Scanner on standard input serves every prompt, so call order decides which
 * line answers which question. The region, account, tag and database selectors keep calling a
 * private getUserChoice method until it returns non-null. Region, account and database choices are
 * validated by multipleOptions against a ", " joined string of allowed values, and accounts come
 * from an Organizations listing with an STS fallback.
 */
package com.calleno.sonar_onboarder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.EnvironmentVariableCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.organizations.OrganizationsClient;
import software.amazon.awssdk.services.organizations.model.AccessDeniedException;
import software.amazon.awssdk.services.organizations.model.Account;
import software.amazon.awssdk.services.organizations.model.AccountStatus;
import software.amazon.awssdk.services.organizations.model.ListAccountsResponse;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.Tag;
import software.amazon.awssdk.services.sts.StsClient;

public class UserChoice {

    /**
     * Region values never shown or accepted; getUserChoiceRegions filters them out of
     * Region.regions(), so typing one makes the answer invalid.
     */
    private final static List<Region> ExcludedRegions = Arrays.asList(Region.US_GOV_EAST_1, Region.AWS_CN_GLOBAL,
            Region.AWS_GLOBAL, Region.US_GOV_WEST_1, Region.AWS_US_GOV_GLOBAL, Region.AWS_ISO_B_GLOBAL,
            Region.AWS_ISO_GLOBAL, Region.US_ISO_EAST_1, Region.US_ISOB_EAST_1, Region.US_ISO_WEST_1);

    /**
     * Shared by all prompts; each nextLine consumes one typed line, so answers are taken in the
     * order the methods run.
     */
    private final static Scanner scanner = new Scanner(System.in);

    /**
     * Keeps asking until every typed region is offered; the result is never null, and "*" gives
     * all non-excluded region IDs.
     */
    public static List<String> selectRegions() {
        List<String> regions;
        System.out.println();
        System.out.println();
        for (regions = getUserChoiceRegions(); regions == null; regions = getUserChoiceRegions())
            // choose valid region
            System.out.println("Invalid regions");

        return regions;
    }

    /**
     * Builds an Organizations client on aws-global with the given credentials; the STS client is
     * handed on so the caller's own account can be found.
     */
    public static List<String> selectAccounts(AwsCredentialsProvider awsCredentialsProvider, StsClient stsClient) {
        List<String> accounts;
        // The client serves only this selection and is closed when it ends, also when it throws.
        OrganizationsClient organizationsClient = OrganizationsClient.builder()
                .credentialsProvider(awsCredentialsProvider)
                .region(Region.of("aws-global")).build();
        System.out.println();
        System.out.println();
        try {
            // Null from getUserChoiceAccounts means a typed ID did not match, so the organization
            // is listed again before reprompting.
            for (accounts = getUserChoiceAccounts(organizationsClient, stsClient); accounts == null; accounts = getUserChoiceAccounts(organizationsClient, stsClient))
                // choose valid account
                System.out.println("Invalid accounts");
        } finally {
            organizationsClient.close();
        }
        return accounts;
    }

    /**
     * Asks again until getUserChoiceTags returns non-null; an empty list is a valid result for a
     * blank answer or "*".
     */
    public static List<Tag> selectTags() {
        List<Tag> tags;
        System.out.println();
        System.out.println();
        for (tags = getUserChoiceTags(); tags == null; tags = getUserChoiceTags())
            // choose valid tag
            System.out.println("Invalid tags");
        return tags;
    }

    /**
     * Each case returns from its block, so none falls through. Any answer other than 1 to 4 prints
     * a message and returns null with no retry, which the caller must handle.
     */
    public static AwsCredentialsProvider selectAuth() {
        System.out.println("1. Environment");
        System.out.println("2. Default profile");
        System.out.println("3. Custom profile");
        System.out.println("4. Keys");
        System.out.print("Choose authentication type: ");
        String response = scanner.nextLine().trim();
        switch (response) {
            case "1": {
                System.out.println("Authenticating...");
                return EnvironmentVariableCredentialsProvider.create();
            }
            case "2": {
                System.out.println("Authenticating...");
                return ProfileCredentialsProvider.create();
            }
            case "3": {
                System.out.print("Profile: ");
                String profile = scanner.nextLine().trim();
                System.out.println("Authenticating...");
                return ProfileCredentialsProvider.create(profile);
            }
            case "4": {
                System.out.print("Access key: ");
                String accessKey = scanner.nextLine().trim();
                System.out.print("Secret key: ");
                String secretKey = scanner.nextLine().trim();
                System.out.println("Authenticating...");
                // The typed access and secret keys become fixed credentials; no environment or
                // profile file is consulted for this option.
                return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
            }
            default: {
                System.out.println("Invalid authentication");
                return null;
            }
        }
    }

    /**
     * True only for "reboot" in any case, false for an empty line; anything else asks again. The
     * line isn't trimmed, so " reboot" also asks again.
     */
    public static boolean selectReboot() {
        System.out.println("Reboot is required in order to complete the setup.");
        System.out.println("Would you like to reboot instances now?");
        System.out.print("Write REBOOT or leave empty to manually reboot: ");
        String response = scanner.nextLine();
        while (!response.isEmpty() && !response.equalsIgnoreCase("reboot"))
        {
            System.out.print("Write REBOOT or leave empty to manually reboot: ");
            response = scanner.nextLine();
        }

        return !response.isEmpty();
    }

    public static boolean selectAddToDSF() {
        System.out.println();
        System.out.print("Would you like to add these data-sources to DSF? (yes/no): ");
        String response = scanner.nextLine().trim();
        // Only "no", in any case, gives false; a blank line or other text is taken as yes.
        return !response.equalsIgnoreCase("no");
    }

    /**
     * Uses the name as the prompt label and returns the trimmed line, which is empty for a blank
     * answer.
     */
    public static String selectStringParam(String name) {
        System.out.print(name + ": ");
        return scanner.nextLine().trim();
    }

    /**
     * Repeats until the answer matches; "*" returns the passed list itself, other answers a new
     * filtered list.
     */
    public static List<DBInstance> selectDatabases(List<DBInstance> dbInstances) {
        List<DBInstance> dbs;
        System.out.println();
        System.out.println();
        for (dbs = getUserChoiceDatabase(dbInstances); dbs == null; dbs = getUserChoiceDatabase(dbInstances))
            // choose valid db
            System.out.println("Invalid databases");

        return dbs;
    }

    // get databases from user
    private static List<DBInstance> getUserChoiceDatabase(List<DBInstance> dbInstances) {
        // ARNs are joined by ", " as multipleOptions expects; for ARNs A and B this builds "A, B,
        // ", and the substring below removes the final ", " to give "A, B".
        String availableDatabases = "";

        System.out.println("Choose a single DB, comma seperated multiple DBs or * for all");

        System.out.println("Available Databases:");
        for (DBInstance db : dbInstances)
        {
            System.out.println(db.dbInstanceArn());
            availableDatabases += db.dbInstanceArn() + ", ";
        }
        availableDatabases = availableDatabases.substring(0, availableDatabases.length() - 2);

        System.out.print("Databases: ");
        String response = scanner.nextLine().trim();

        // The input list itself is returned here, not a copy.
        if (response.equals("*"))  // entered all databases
            return dbInstances;

        // Copies all instances, then removes any whose ARN wasn't typed, so input order is kept
        // and repeating an ARN doesn't repeat the instance.
        List<DBInstance> filteredDBInstances = new ArrayList<>(dbInstances);
        List<String> filteredDbs = multipleOptions(availableDatabases, response);
        // Null signals an ARN that isn't offered, so selectDatabases prompts again.
        if (filteredDbs == null)
            return null;

        for (DBInstance dbInstance : dbInstances)
            if (!filteredDbs.contains(dbInstance.dbInstanceArn()))
                filteredDBInstances.remove(dbInstance);

        return filteredDBInstances;
    }

    // get accounts from user
    private static List<String> getUserChoiceAccounts(OrganizationsClient organizationsClient, StsClient stsClient) {
        // Keeps only ACTIVE accounts from every page. AccessDeniedException from the listing makes
        // the caller's STS account the answer with no prompt.
        List<Account> accounts = new ArrayList<>();
        try {
            // Every page of the organization's accounts is read.
            for (ListAccountsResponse page : organizationsClient.listAccountsPaginator())
                for (Account account : page.accounts())
                    if (account.status().equals(AccountStatus.ACTIVE))
                        accounts.add(account);
        }catch (AccessDeniedException e)
        {
            System.out.println("No organization account found");
            return Arrays.asList(stsClient.getCallerIdentity().account());  // running account
        }

        // A single active account leaves no choice, so its ID is returned without asking.
        if (accounts.size() == 1) {
            System.out.println("No organization account found");
            return Arrays.asList(accounts.get(0).id());  // the only active account
        }

        // Joins the account IDs with ", " and trims the last separator to build the option string
        // for multipleOptions.
        String availableAccounts = "";
        for (Account ac : accounts)
            availableAccounts += ac.id() + ", ";
        availableAccounts = availableAccounts.substring(0, availableAccounts.length() - 2);

        System.out.println("Choose a single account, comma seperated multiple accounts or * for all");

        System.out.println();
        System.out.println("Available Accounts:");
        for (Account ac : accounts)
        {
            String main = "";

            // The caller identity is requested from STS for each printed account to label the one
            // these credentials belong to.
            if (ac.id().equals(stsClient.getCallerIdentity().account())) // running account
                main = " - MAIN";

            System.out.println(ac.id() + " (" + ac.email() + ")" + main);
        }

        System.out.println();
        System.out.print("Account IDs: ");
        String response = scanner.nextLine().trim();

        // Only active accounts are valid answers; an inactive or unknown ID returns null and
        // triggers a new listing.
        return multipleOptions(availableAccounts,response);
    }

    // get regions from user
    private static List<String> getUserChoiceRegions()
    {
        // Offered IDs are the Region string forms such as "us-east-1", and answers must match them
        // exactly.
        String availableRegions = "";
        for (Region reg : Region.regions())
            if (!ExcludedRegions.contains(reg))
                availableRegions += reg.toString() + ", ";
        availableRegions = availableRegions.substring(0,availableRegions.length() - 2);

        System.out.println("Choose a single region, comma seperated multiple regions or * for all");

        System.out.println();
        System.out.println("Available Regions: " + availableRegions);

        System.out.println();
        System.out.print("Regions: ");
        String response = scanner.nextLine().trim();
        // Returns the typed IDs, all offered IDs for "*", or null if any typed ID isn't offered.
        return multipleOptions(availableRegions,response);
    }

    // Asking user for Tags
    private static List<Tag> getUserChoiceTags() {
        // This empty list is the result for both a blank answer and "*", so either way no tags are
        // returned.
        List<Tag> tags = new ArrayList<>();

        System.out.println("Choose a key=value tag, comma seperated multiple tags or * for all");

        System.out.println();
        System.out.print("Tags: ");
        String response = scanner.nextLine().trim();

        if (response.isEmpty() || response.equals("*"))
            return tags;

        // Any entry without "=" rejects the whole answer, e.g. "env=prod, team" returns null. Only
        // the first two "=" pieces are used, so "a=b=c" gives key a, value b; "a=" gives key a, an
        // empty value.
        for (String tg : response.split(",")) {
            tg = tg.trim();
            if (!tg.contains("="))
                return null;

            // The -1 limit keeps trailing empty pieces, so "a=" has an index 1 holding an empty
            // string rather than throwing.
            tags.add(Tag.builder().key(tg.split("=", -1)[0]).value(tg.split("=", -1)[1]).build());
        }
        return tags;
    }

    // match the response against the comma separated options
    public static List<String> multipleOptions(String options,String response)
    {
        // Splitting on exactly ", " means options must be joined that way. Without a comma the
        // whole line must equal one option, so an empty answer gives null.
        List<String> optionList = Arrays.asList(options.split(", "));

        // "*" yields the full option list rather than the literal "*".
        if (response.equals("*"))   // entered all options
            return optionList;

        if (response.contains(","))    // multiple options
        {
            // Only ", " is normalised to ",", so "a,b" and "a, b" work but "a , b" leaves "a ",
            // which doesn't match. One unmatched entry nulls the whole answer; e.g. options "x, y,
            // z" with answer "z, x" return [z, x] in typed order, duplicates included.
            response = response.replaceAll(", ",",");
            List<String> responseList = Arrays.asList(response.split(","));
            if (optionList.containsAll(responseList))
                return responseList;
            else
                return null;
        }

        else    // single option
            if (optionList.contains(response))
                return Arrays.asList(response); // convert single response to list
            else
                return null;
    }
}
