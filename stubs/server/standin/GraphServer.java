// Stand-in for Facebook's Graph API, over HTTPS on this machine, for the Facebook SDK: `me` answers
// the user it was started with, `me/objects/<ns>:<type>` keeps an object, `me/<ns>:<action>` keeps
// an action, and a request without an access token is refused with an error body.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GraphServer {
    private final HttpsServer server;
    private final JSONObject user;
    private final AtomicInteger ids = new AtomicInteger(1000);
    public final List<Map<String, String>> objects = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> actions = new CopyOnWriteArrayList<>();

    public GraphServer(String keyStore, String password, String id, String name, String email) throws Exception {
        user = new JSONObject().put("id", id).put("name", name).put("email", email);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The domain to give com.facebook.Settings.setFacebookDomain. */
    public String domain() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(new String(body, StandardCharsets.UTF_8), type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/)?", "");
        // Any non-empty token is accepted, while the Graph API rejects tokens that it did not
        // issue or that have expired.
        if (params.get("access_token") == null || params.get("access_token").isEmpty()) {
            SdkServer.reply(exchange, 400, "{\"error\":{\"message\":\"An active access token must be used.\","
                    + "\"type\":\"OAuthException\",\"code\":2500}}");
        } else if (path.equals("me")) {
            // Always the same three fields, whatever the fields parameter asks for. The Graph API
            // returns only the fields requested that the token's permissions allow.
            SdkServer.reply(exchange, 200, user.toString());
        } else if (path.startsWith("me/objects/")) {
            params.put("id", String.valueOf(ids.incrementAndGet()));
            params.put("path", path);
            objects.add(params);
            SdkServer.reply(exchange, 200, "{\"id\":\"" + params.get("id") + "\"}");
        } else if (path.startsWith("me/") && path.contains(":")) {
            params.put("id", String.valueOf(ids.incrementAndGet()));
            params.put("path", path);
            actions.add(params);
            SdkServer.reply(exchange, 200, "{\"id\":\"" + params.get("id") + "\"}");
        } else {
            SdkServer.reply(exchange, 404, "{\"error\":{\"message\":\"Unknown path " + path + "\",\"code\":803}}");
        }
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(String body, String boundary, Map<String, String> params) {
        for (String part : body.split("--" + boundary)) {
            int name = part.indexOf("name=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name < 0 || start < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            params.put(key, part.substring(start + 4).replaceFirst("\r\n$", ""));
        }
    }
}
