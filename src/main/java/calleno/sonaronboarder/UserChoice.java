/*
 * Console prompts that gather the choices an onboarding run needs: a credentials provider, AWS
 * account IDs, region IDs, RDS database instances, RDS tags, and yes/no answers on rebooting and
 * adding to DSF. Every prompt reads from one shared Scanner on standard input, so answers are
 * consumed in the order the public select methods are called. The region, account, tag and
 * database pickers repeat a private getUserChoice method until it returns non-null. The region,
 * account and database lookups join the allowed values with ", " and pass that string with the
 * user's line to multipleOptions, which returns the matched values or null.
 */
package calleno.sonaronboarder;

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
     * Regions never offered or accepted: getUserChoiceRegions drops these from Region.regions()
     * before building the option string, so typing one of them makes multipleOptions return null.
     */
    private final static List<Region> ExcludedRegions = List.of(Region.US_GOV_EAST_1, Region.AWS_CN_GLOBAL,
            Region.AWS_GLOBAL, Region.US_GOV_WEST_1, Region.AWS_US_GOV_GLOBAL, Region.AWS_ISO_B_GLOBAL,
            Region.AWS_ISO_GLOBAL, Region.US_ISO_EAST_1, Region.US_ISOB_EAST_1, Region.US_ISO_WEST_1);

    /**
     * The single reader of standard input for every prompt here; each nextLine call consumes one
     * typed line, so the caller's call order decides which answer goes to which question.
     */
    private final static Scanner scanner = new Scanner(System.in);

    /**
     * Never returns null: it reprompts until the typed regions all match, and on "*" returns every
     * non-excluded region ID.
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
     * The Organizations client is built on the aws-global region from the given credentials; the
     * STS client is passed through to identify the caller's own account.
     */
    public static List<String> selectAccounts(AwsCredentialsProvider awsCredentialsProvider, StsClient stsClient) {
        List<String> accounts;
        // Used only for this selection and closed when it ends, also when it throws.
        OrganizationsClient organizationsClient = OrganizationsClient.builder()
                .credentialsProvider(awsCredentialsProvider)
                .region(Region.of("aws-global")).build();
        System.out.println();
        System.out.println();
        try {
            // A null result means some typed ID did not match, so the accounts are fetched and
            // listed again before the next prompt.
            for (accounts = getUserChoiceAccounts(organizationsClient, stsClient); accounts == null; accounts = getUserChoiceAccounts(organizationsClient, stsClient))
                // choose valid account
                System.out.println("Invalid accounts");
        } finally {
            organizationsClient.close();
        }
        return accounts;
    }

    /**
     * Loops until getUserChoiceTags gives a non-null list; the result may be empty, when the
     * answer was blank or "*".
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
     * Maps the trimmed menu number to a credentials provider; any other answer, such as an empty
     * line or "5", prints a message and returns null without reprompting, so the caller must
     * handle null.
     */
    public static AwsCredentialsProvider selectAuth() {
        System.out.println("1. Environment");
        System.out.println("2. Default profile");
        System.out.println("3. Custom profile");
        System.out.println("4. Keys");
        System.out.print("Choose authentication type: ");
        String response = scanner.nextLine().trim();
        switch (response) {
            case "1" -> {
                System.out.println("Authenticating...");
                return EnvironmentVariableCredentialsProvider.create();
            }
            case "2" -> {
                System.out.println("Authenticating...");
                return ProfileCredentialsProvider.create();
            }
            case "3" -> {
                System.out.print("Profile: ");
                String profile = scanner.nextLine().trim();
                System.out.println("Authenticating...");
                return ProfileCredentialsProvider.create(profile);
            }
            case "4" -> {
                System.out.print("Access key: ");
                String accessKey = scanner.nextLine().trim();
                System.out.print("Secret key: ");
                String secretKey = scanner.nextLine().trim();
                System.out.println("Authenticating...");
                // The typed keys are wrapped as fixed credentials, so no environment or profile
                // lookup happens for this choice.
                return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
            }
            default -> {
                System.out.println("Invalid authentication");
                return null;
            }
        }
    }

    /**
     * Returns true only for "reboot" in any letter case and false for an empty line; other text
     * reprompts. The line isn't trimmed, so " reboot" or a lone space also reprompts.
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
        // Only "no" in any case gives false; an empty line or any other text counts as yes.
        return !response.equalsIgnoreCase("no");
    }

    /**
     * Prints the name as a prompt and returns the next line trimmed, an empty string when the line
     * is blank.
     */
    public static String selectStringParam(String name) {
        System.out.print(name + ": ");
        return scanner.nextLine().trim();
    }

    /**
     * Reprompts until the choice matches; for "*" the result is the passed list itself, otherwise
     * a new filtered list.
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
        // ARNs are joined with ", " to match what multipleOptions splits on; e.g. ARNs A and B
        // give "A, B, ", and the substring below cuts the trailing separator to leave "A, B".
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

        // Returns the caller's own list object, not a copy.
        if (response.equals("*"))  // entered all databases
            return dbInstances;

        // Starts from a copy of all instances and removes each one whose ARN wasn't chosen, so the
        // result keeps the input order and an ARN typed twice is not added twice.
        List<DBInstance> filteredDBInstances = new ArrayList<>(dbInstances);
        List<String> filteredDbs = multipleOptions(availableDatabases, response);
        // Null means at least one typed ARN isn't offered, which makes selectDatabases ask again.
        if (filteredDbs == null)
            return null;

        for (DBInstance dbInstance : dbInstances)
            if (!filteredDbs.contains(dbInstance.dbInstanceArn()))
                filteredDBInstances.remove(dbInstance);

        return filteredDBInstances;
    }

    // get accounts from user
    private static List<String> getUserChoiceAccounts(OrganizationsClient organizationsClient, StsClient stsClient) {
        // Only ACTIVE accounts are kept. If listing throws AccessDeniedException, the caller's own
        // account from STS is returned without any prompt.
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
            return List.of(stsClient.getCallerIdentity().account());  // running account
        }

        // With exactly one active account there is nothing to choose, so its ID is returned
        // directly.
        if (accounts.size() == 1) {
            System.out.println("No organization account found");
            return List.of(accounts.get(0).id());  // the only active account
        }

        // Account IDs joined with ", " and the trailing separator cut form the option string that
        // multipleOptions expects.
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

            // STS is asked for the caller identity once per listed account to mark the account
            // these credentials belong to.
            if (ac.id().equals(stsClient.getCallerIdentity().account())) // running account
                main = " - MAIN";

            System.out.println(ac.id() + " (" + ac.email() + ")" + main);
        }

        System.out.println();
        System.out.print("Account IDs: ");
        String response = scanner.nextLine().trim();

        // Typed IDs are checked only against active accounts, so a suspended or unknown ID gives
        // null and a fresh listing.
        return multipleOptions(availableAccounts,response);
    }

    // get regions from user
    private static List<String> getUserChoiceRegions()
    {
        // Each offered ID is the Region's string form, e.g. "us-east-1", so the user must type IDs
        // exactly as printed.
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
        // Gives the matched IDs, every offered ID for "*", or null when any typed ID isn't
        // offered.
        return multipleOptions(availableRegions,response);
    }

    // Asking user for Tags
    private static List<Tag> getUserChoiceTags() {
        // A blank answer and "*" both return this empty list, so the caller receives no tags
        // either way.
        List<Tag> tags = new ArrayList<>();

        System.out.println("Choose a key=value tag, comma seperated multiple tags or * for all");

        System.out.println();
        System.out.print("Tags: ");
        String response = scanner.nextLine().trim();

        if (response.isEmpty() || response.equals("*"))
            return tags;

        // One entry lacking "=" rejects the answer, e.g. "env=prod, team" gives null. "a=b=c"
        // yields key a, value b, and "a=" key a with an empty value.
        for (String tg : response.split(",")) {
            tg = tg.trim();
            if (!tg.contains("="))
                return null;

            // Splitting with limit -1 keeps a trailing empty piece, which is why "a=" gives an
            // empty value at index 1 instead of throwing.
            tags.add(Tag.builder().key(tg.split("=", -1)[0]).value(tg.split("=", -1)[1]).build());
        }
        return tags;
    }

    // match the response against the comma separated options
    public static List<String> multipleOptions(String options,String response)
    {
        // The options must be joined by exactly ", ", since that is the split separator. A line
        // without a comma is matched as one whole option, so an empty answer returns null.
        List<String> optionList = Arrays.asList(options.split(", "));

        // "*" returns every option, not the literal "*".
        if (response.equals("*"))   // entered all options
            return optionList;

        // Only ", " is turned into ",", so "a,b" and "a, b" match, but "a , b" leaves "a ", which
        // fails. Every entry must be offered or the whole answer is null; e.g. options "x, y, z"
        // and answer "z, x" give [z, x] in typed order, and duplicates are kept.
        if (response.contains(","))    // multiple options
        {
            response = response.replaceAll(", ",",");
            List<String> responseList = Arrays.asList(response.split(","));
            if (optionList.containsAll(responseList))
                return responseList;
            else
                return null;
        }

        else    // single option
            if (optionList.contains(response))
                return List.of(response);
            else
                return null;
    }
}
