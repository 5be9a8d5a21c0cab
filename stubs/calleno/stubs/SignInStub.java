/*
 * STAND-IN, not Microsoft Entra ID: a small HTTPS server answering the two sign-in calls that the
 * Azure SDK's ClientSecretCredential makes (instance discovery and the client-credentials token
 * request), so AzureApiService can reach Azurite on this machine. It checks only the client secret
 * it was started with and issues an unsigned JWT-shaped token for https://storage.azure.com, which
 * Azurite's basic OAuth accepts. Started by stubs/azure-start.sh.
 *
 * Start: SignInStub HOST PORT KEYSTORE.p12 CLIENT-SECRET
 */
package calleno.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInStub {
    private static final String HOST = "login.microsoftonline.com";

    public static void main(String[] args) throws Exception {
        String clientSecret = args[3];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, HubStub.STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, HubStub.STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> handle(exchange, clientSecret));
        server.start();
        System.out.println("Sign-in stand-in listening on https://" + args[0] + ":" + args[1]);
    }

    private static void handle(HttpExchange exchange, String clientSecret) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        if (exchange.getRequestMethod().equals("GET") && path.endsWith("/discovery/instance")) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("preferred_network", HOST);
            metadata.addProperty("preferred_cache", HOST);
            JsonArray aliases = new JsonArray();
            aliases.add(HOST);
            metadata.add("aliases", aliases);
            JsonArray list = new JsonArray();
            list.add(metadata);
            JsonObject reply = new JsonObject();
            reply.addProperty("tenant_discovery_endpoint", "https://" + HOST + "/" + parts[0] + "/v2.0/.well-known/openid-configuration");
            reply.addProperty("api-version", "1.1");
            reply.add("metadata", list);
            HubStub.reply(exchange, 200, reply);
        } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JsonObject reply = new JsonObject();
            // Only grant_type and client_secret are checked here; client_id, the tenant path
            // segment and any scope field are accepted whatever they hold, unlike the real sign-in
            // service, which rejects an unknown client or tenant.
            if (!"client_credentials".equals(form.get("grant_type")) || !clientSecret.equals(form.get("client_secret"))) {
                reply.addProperty("error", "invalid_client");
                reply.addProperty("error_description", "AADSTS7000215: Invalid client secret provided.");
                HubStub.reply(exchange, 401, reply);
                return;
            }
            reply.addProperty("token_type", "Bearer");
            reply.addProperty("expires_in", 3600);
            reply.addProperty("ext_expires_in", 3600);
            reply.addProperty("access_token", token(parts[0], form.get("client_id")));
            HubStub.reply(exchange, 200, reply);
        } else {
            JsonObject reply = new JsonObject();
            reply.addProperty("error", "not_found");
            HubStub.reply(exchange, 404, reply);
        }
    }

    /** header.claims.signature, base64url; the signature is not a real one. */
    private static String token(String tenant, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        header.addProperty("typ", "JWT");
        header.addProperty("alg", "RS256");
        JsonObject claims = new JsonObject();
        // The audience is always storage, whatever scope the request names, whereas the real
        // service sets the audience from the requested scope.
        claims.addProperty("aud", "https://storage.azure.com");
        claims.addProperty("iss", "https://sts.windows.net/" + tenant + "/");
        claims.addProperty("iat", now - 60);
        claims.addProperty("nbf", now - 60);
        claims.addProperty("exp", now + 3600);
        claims.addProperty("appid", clientId);
        claims.addProperty("oid", UUID.nameUUIDFromBytes(String.valueOf(clientId).getBytes(StandardCharsets.UTF_8)).toString());
        claims.addProperty("tid", tenant);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString("unsigned".getBytes(StandardCharsets.UTF_8));
    }
}
