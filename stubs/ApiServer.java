/*
 * Stand-in for the item API at https://api.vault-host.example, which can't be had here. It serves
 * /api/v1/method/items.new.php and items.edit.php from memory and prints each stored or changed
 * item on one line. Sign-in is not rebuilt: accessToken is taken as sent.
 *
 * Start: java stubs/ApiServer.java PORT
 * Point the app at it with the system property storage.server=http://127.0.0.1:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ApiServer {

    static final String[] FIELDS = {"category", "itemTitle", "itemLogin", "itemPassw", "itemUrl", "itemDescription"};

    /** The items by id: accountId and the fields, as sent. */
    public final Map<Long, Map<String, String>> items = new ConcurrentHashMap<>();

    public final HttpServer server;

    private final AtomicLong lastId = new AtomicLong();

    public ApiServer(int port) throws IOException {

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/method/items.new.php", exchange -> {

            Map<String, String> params = readParams(exchange);
            Map<String, String> item = new LinkedHashMap<>();
            long itemId = lastId.incrementAndGet();

            item.put("accountId", params.get("accountId"));
            copyFields(params, item);
            items.put(itemId, item);
            System.out.println("new " + itemId + " " + item);

            answer(exchange, "{\"error\": false, \"itemId\": " + itemId + "}");
        });
        server.createContext("/api/v1/method/items.edit.php", exchange -> {

            Map<String, String> params = readParams(exchange);
            Map<String, String> item = null;
            long itemId = -1;

            try {
                itemId = Long.parseLong(params.get("itemId"));
                item = items.get(itemId);
            } catch (NumberFormatException e) {
                // not an id that is held
            }

            if (item == null || !Objects.equals(item.get("accountId"), params.get("accountId"))) {

                answer(exchange, "{\"error\": true}");
                return;
            }

            copyFields(params, item);
            System.out.println("edit " + itemId + " " + item);

            answer(exchange, "{\"error\": false}");
        });
        server.start();
    }

    public int port() {

        return server.getAddress().getPort();
    }

    static void copyFields(Map<String, String> from, Map<String, String> to) {

        for (String field : FIELDS) {
            to.put(field, from.get(field));
        }
    }

    /** The form-encoded params of a POST body, as Volley sends them. */
    static Map<String, String> readParams(HttpExchange exchange) throws IOException {

        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        return params;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {

        ApiServer api = new ApiServer(Integer.parseInt(args[0]));
        System.out.println("Item API stand-in on http://127.0.0.1:" + api.port());
    }
}
