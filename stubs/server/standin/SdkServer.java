// Stand-in for the Solberen SDK's server, on this machine: mobile account, play event and payment
// logs, each checking the request's HMAC-SHA256 signature. Run alone: java standin.SdkServer [port].
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    private final HttpServer server;
    private final String appId;
    private final String mobileKey;
    private final AtomicLong lastNaid = new AtomicLong(1000);
    private final Map<String, Long> naids = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    public final List<JSONObject> playEvents = new CopyOnWriteArrayList<>();
    public final List<JSONObject> paymentLogs = new CopyOnWriteArrayList<>();

    public SdkServer(int port, String appId, String mobileKey) throws IOException {
        this.appId = appId;
        this.mobileKey = mobileKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String signature = exchange.getRequestHeaders().getFirst("X-Solberen-Signature");
        if (signature == null || !signature.equals(appId + ":" + sign(resource, body))) {
            reply(exchange, 403, "{\"error\":\"bad signature\"}");
            return;
        }
        try {
            answer(exchange, resource, new JSONObject(body));
        } catch (JSONException e) {
            reply(exchange, 400, "{\"error\":\"bad body\"}");
        }
    }

    private void answer(HttpExchange exchange, String resource, JSONObject json) throws IOException, JSONException {
        switch (resource) {
            case "/mobile/account": {
                long naid = naids.computeIfAbsent(json.getString("uniqueAccountId"), k -> lastNaid.incrementAndGet());
                String token = UUID.randomUUID().toString();
                tokens.put(token, naid);
                reply(exchange, 200, new JSONObject().put("naid", naid).put("token", token).toString());
                break;
            }
            case "/bi/event":
                if (!Long.valueOf(json.getLong("naid")).equals(tokens.get(json.optString("token")))) {
                    reply(exchange, 401, "{\"error\":\"unknown token\"}");
                    break;
                }
                playEvents.add(json);
                reply(exchange, 200, "{}");
                break;
            case "/payment/log":
                paymentLogs.add(json);
                reply(exchange, 201, "{}");
                break;
            default:
                reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private String sign(String resource, String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mobileKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((resource + "\n" + body).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        new SdkServer(port, "YOUR_SOLBEREN_APP_ID", "YOUR_SOLBEREN_MOBILE_KEY");
        System.out.println("SDK server stand-in on http://localhost:" + port);
    }
}
