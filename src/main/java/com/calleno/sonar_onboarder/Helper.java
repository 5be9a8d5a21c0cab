/*
 * Turns AWS RDS instance data into JSON bodies for the DSF hub API and sends them over HTTPS with
 * a bearer token. buildDSFAssetPayload describes one database asset tied to a gateway and a parent
 * asset, while buildDSFCloudPayload describes the AWS account itself. dsfRequest posts either body
 * and returns the response text. The ARN helpers split colon-separated ARNs to recover the region,
 * account and identifier, and buildDbInfo packs instance fields into a DBInfo record.
 */
package com.calleno.sonar_onboarder;

import com.calleno.audit.api.CloudVendor;
import com.calleno.audit.api.DBInfo;
import com.calleno.audit.api.DBType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.model.DBInstance;

public class Helper {
    public static String buildDSFAssetPayload(
            DBInstance dbInstance, String email, String username, String password, String region, String gwID, String parentAssetID
    ) {
        // An instance with no database name is sent with an empty database_name instead of the
        // text null.
        String dbName = "";
        String serverType = "";
        if (dbInstance.dbName() != null) {
            dbName = dbInstance.dbName();
        }
        // The engine is lower-cased with Locale.ROOT so case differences don't break matching,
        // while db_engine below still carries the engine exactly as AWS reported it; for example
        // "aurora-mysql" becomes "AWS RDS AURORA MYSQL".
        switch (dbInstance.engine().toLowerCase(Locale.ROOT)) {
            case "postgres":
                serverType = "AWS RDS POSTGRESQL";
                break;
            case "mysql":
                serverType = "AWS RDS MYSQL";
                break;
            case "mariadb":
                serverType = "AWS RDS MARIADB";
                break;
            case "oracle-se2-cdb":
            case "oracle-se2":
            case "oracle-ee-cdb":
            case "oracle-ee":
                serverType = "AWS RDS ORACLE";
                break;
            case "sqlserver-ex":
            case "sqlserver-web":
            case "sqlserver-se":
            case "sqlserver-ee":
                serverType = "AWS RDS MS SQL SERVER";
                break;
            case "aurora-postgresql":
                serverType = "AWS RDS AURORA POSTGRESQL";
                break;
            case "aurora":
            case "aurora-mysql":
                serverType = "AWS RDS AURORA MYSQL";
                break;
            default:
                System.out.println("Unsupported engine: " + dbInstance.engine());
                // Callers get an empty string for any engine not listed, not a payload.
                return "";
        }
        // The JSON is assembled by concatenation, and only username and password pass through
        // escapeJson.
        return "{\"data\":{" +
                "\"applianceType\":\"DSF_HUB\"," +
                "\"applianceId\":1," +
                "\"serverType\":\"" + serverType + "\"," +
                "\"gatewayId\":\"" + gwID + "\"," +
                "\"parentAssetId\":\"" + parentAssetID + "\"," +
                "\"assetData\":{" +
                    "\"Server Port\":\"" + dbInstance.endpoint().port() + "\"," +
                    "\"database_name\":\"" + dbName + "\"," +
                    "\"db_engine\":\"" + dbInstance.engine() + "\"," +
                    "\"auth_mechanism\":\"password\"," +
                    "\"username\":\"" + escapeJson(username) + "\"," +
                    "\"password\":\"" + escapeJson(password) + "\"," +
                    "\"region\":\"" + region + "\"," +
                    "\"asset_source\":\"AWS\"," +
                    "\"Server Host Name\":\"" + dbInstance.endpoint().address() + "\"," +
                    "\"admin_email\":\"" + email + "\"," +
                    "\"arn\":\"" + dbInstance.dbInstanceArn() + "\"," +
                    "\"asset_display_name\":\"" + dbInstance.dbInstanceIdentifier() + "\"" +
                "},\"isMonitored\":true" +
            "}}";
    }

    // Escapes backslashes and quotes so the value stays a single JSON string.
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Uses the account ARN both as the asset id and as its arn field, with a fixed port of 443 and
     * auditing off.
     */
    public static String buildDSFCloudPayload(String email, String gwid, String accountARN, String region) {
        return "{\n" +
                "  \"data\": {" +
                "    \"applianceId\": 1," +
                "    \"applianceType\": \"DSF_HUB\"," +
                "    \"id\": \"" + accountARN +  "\"," +
                "    \"serverType\": \"AWS\"," +
                "    \"auditState\": \"NO\"," +
                "    \"assetData\": {" +
                "      \"admin_email\": \"" + email + "\"," +
                "      \"Server Port\": \"443\"," +
                "      \"asset_display_name\": \"Auto Onboard AWS Account\"," +
                "      \"auth_mechanism\":\"default\"," +
                "      \"arn\":\"" + accountARN + "\"," +
                "      \"region\": \"" + region + "\"" +
                "    }," +
                "    \"gatewayId\": \"" + gwid + "\"" +
                "  }" +
                "}";
    }

    public static String dsfRequest(String resource, String method, String hostname, String token, String payload) throws IOException {

        // Every call targets port 8443 under the dsf/api/v1 path, with resource appended as given.
        URL url = new URL("https://" + hostname + ":8443/dsf/api/v1/" + resource);

        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "Chrome");
            con.setRequestProperty("Authorization", "Bearer " + token);

            // Output is enabled before the body check, so a request with an empty payload still
            // has output turned on but sends no bytes.
            con.setDoOutput(true);

            // The payload must not be null, because isEmpty is called on it; an empty string means
            // no request body.
            if (!payload.isEmpty()) {
                try (OutputStream os = con.getOutputStream()) {
                    byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
            // Reading the input stream also sends the request; HttpURLConnection throws an
            // IOException here for error status codes, which the outer catch reports.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder responseB = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Each response line is trimmed and joined with no separator, so a multi-line
                    // JSON reply comes back as one compact string.
                    responseB.append(responseLine.trim());
                }
                System.out.println("Success");
                System.out.println();
                return responseB.toString();
            }
        } catch (Exception e) {
            // Logs which resource failed and rethrows the same exception, so callers still see the
            // original failure.
            System.out.println("DSF API FAILED. Resource: " + resource);
            throw e;
        }
    }


    public static DBInfo buildDbInfo(DBInstance dbInstance, Region region) {
        // The region is stored by its id string, such as "us-east-1", not as the Region object.
        return new DBInfo(
                CloudVendor.AWS,
                DBType.getDbType(dbInstance.engine()),
                dbInstance.engine(),
                dbInstance.engineVersion(),
                dbInstance.dbInstanceIdentifier(),
                dbInstance.dbClusterIdentifier(),
                region.id()
        );
    }

    public static Region getRegionFromDbInstance(DBInstance dbInstance){
        return getRegionFromARN(dbInstance.dbInstanceArn());
    }

    // ARN layout: arn:partition:service:region:account-id:resource
    public static Region getRegionFromARN(String arn){
        // For "arn:aws:rds:us-east-1:123456789012:db:mydb" the split gives index 3 "us-east-1"; an
        // ARN with fewer than four colons throws ArrayIndexOutOfBoundsException.
        return Region.of(arn.split(":")[3]);
    }

    public static String getAccountFromDbInstance(DBInstance dbInstance) {
        return getAccountFromARN(dbInstance.dbInstanceArn());
    }

    public static String getAccountFromARN(String arn){
        // Index 4 of the same split is the account, "123456789012" in the example above.
        return arn.split(":")[4];
    }

    public static String getIdentifierFromARN(String arn) {
        String[] splitted = arn.split(":");
        // Takes the text after the last colon, so "arn:aws:rds:us-east-1:123456789012:db:mydb"
        // yields "mydb".
        return splitted[splitted.length - 1];
    }
}
