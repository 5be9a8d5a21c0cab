/*
 * STAND-IN, not a DSF hub: a small HTTPS server on loopback answering the hub calls the onboarder
 * makes under /dsf/api/v1/ (cloud-accounts, data-sources, enable-audit-collection, log-aggregators),
 * keeping what is posted in memory. It accepts only the bearer token it was started with. Its
 * self-signed certificate is made with the JDK's keytool at start, beside a trust store for clients.
 *
 * Start: HubStub PORT TOKEN DIR   (clients: -Djavax.net.ssl.trustStore=DIR/hub-trust.p12
 *                                            -Djavax.net.ssl.trustStorePassword=changeit)
 */
package calleno.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves loopback HTTPS through one synchronized handler that routes on method and path under the
 * API prefix, checks the bearer header before reading any body, and stores posted accounts and
 * data sources in maps keyed by id and by assetData arn. Enabling audit collection marks a stored
 * data source and appends a log-aggregator record holding its gateway id. The getters take the
 * same lock, so tests can read state between requests. start must run before stop, and it calls
 * keytool only when the trust store file is missing.
 */
public class HubStub {
    public static final String STORE_PASSWORD = "changeit";
    private static final String PREFIX = "/dsf/api/v1/";

    private final String token;
    private final Map<String, JsonObject> cloudAccounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> dataSources = new LinkedHashMap<>();
    private final JsonArray logAggregators = new JsonArray();
    private HttpsServer server;

    public HubStub(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws Exception {
        HubStub hub = new HubStub(args[1]);
        hub.start(Integer.parseInt(args[0]), Path.of(args[2]));
        System.out.println("DSF hub stand-in listening on https://127.0.0.1:" + args[0] + PREFIX
                + " (trust store " + Path.of(args[2], "hub-trust.p12") + ")");
    }

    /** Makes the key store and the clients' trust store in dir when missing, then serves HTTPS. */
    public void start(int port, Path dir) throws Exception {
        Path keys = dir.resolve("hub-keys.p12");
        Path trust = dir.resolve("hub-trust.p12");
        if (!Files.exists(trust)) {
            Files.createDirectories(dir);
            Path cert = dir.resolve("hub.crt");
            keytool("-genkeypair", "-alias", "hub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keys.toString());
            keytool("-exportcert", "-alias", "hub", "-keystore", keys.toString(), "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "hub", "-file", cert.toString(), "-storetype", "PKCS12",
                    "-keystore", trust.toString());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", STORE_PASSWORD));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", args));
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonObject cloudAccount(String id) {
        return cloudAccounts.get(id);
    }

    public synchronized JsonObject dataSource(String arn) {
        return dataSources.get(arn);
    }

    public synchronized JsonArray logAggregators() {
        return logAggregators.deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String method = exchange.getRequestMethod();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, error("Unauthorized"));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && resource.equals("log-aggregators")) {
            JsonObject list = new JsonObject();
            list.add("data", logAggregators);
            reply(exchange, 200, list);
        } else if (method.equals("POST") && resource.equals("cloud-accounts")) {
            JsonObject data = data(body);
            if (data == null || !data.has("id")) {
                reply(exchange, 400, error("Expected {\"data\": {\"id\": ..., \"assetData\": {...}}}"));
                return;
            }
            cloudAccounts.put(data.get("id").getAsString(), data);
            reply(exchange, 200, wrap(data));
        } else if (method.equals("POST") && resource.equals("data-sources")) {
            JsonObject data = data(body);
            if (data == null || !data.getAsJsonObject("assetData").has("arn")) {
                reply(exchange, 400, error("Expected {\"data\": {\"assetData\": {\"arn\": ...}}}"));
                return;
            }
            dataSources.put(data.getAsJsonObject("assetData").get("arn").getAsString(), data);
            reply(exchange, 200, wrap(data));
        } else if (method.equals("POST") && resource.startsWith("data-sources/") && resource.endsWith("/operations/enable-audit-collection")) {
            String arn = resource.substring("data-sources/".length(), resource.length() - "/operations/enable-audit-collection".length());
            JsonObject dataSource = dataSources.get(arn);
            if (dataSource == null) {
                reply(exchange, 404, error("Data source not found: " + arn));
                return;
            }
            dataSource.addProperty("auditState", "YES");
            JsonObject aggregator = new JsonObject();
            aggregator.addProperty("id", UUID.randomUUID().toString());
            aggregator.addProperty("gatewayId", dataSource.has("gatewayId") ? dataSource.get("gatewayId").getAsString() : null);
            aggregator.addProperty("dataSourceArn", arn);
            aggregator.addProperty("status", "collecting");
            logAggregators.add(aggregator);
            reply(exchange, 200, wrap(dataSource));
        } else {
            reply(exchange, 404, error("No such resource: " + method + " " + resource));
        }
    }

    /** The "data" object of a posted body holding "data.assetData", or null. */
    private static JsonObject data(String body) {
        try {
            JsonElement json = JsonParser.parseString(body);
            JsonObject data = json.isJsonObject() ? json.getAsJsonObject().getAsJsonObject("data") : null;
            return data != null && data.has("assetData") && data.get("assetData").isJsonObject() ? data : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject wrap(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errors", message);
        return reply;
    }

    static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
