// Stand-in for the Nivora chat server, whose PHP endpoints are not in this repo: a small working
// replacement, in memory, of the endpoints that the app calls, plus inputs that play the other
// users. Run: java stubs/ChatServer.java <port> <token>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ChatServer {
    private final String token;
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final List<Map<String, String>> ringingCalls = new ArrayList<>();
    private long lastCallEvent;

    public ChatServer(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        new ChatServer(args[1]).start(Integer.parseInt(args[0]));
        System.out.println("Nivora stub on http://127.0.0.1:" + args[0]);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String body = "{\"ok\":true}";
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "";
        } else {
            switch (exchange.getRequestURI().getPath()) {
                case "/notifications.php":
                    int after = (int) Math.min(Long.parseLong(params.getOrDefault("despues_de", "0")), messages.size());
                    // The first poll only sets the client's cursor.
                    List<Map<String, String>> news = "1".equals(params.get("inicial")) ? List.of() : messages.subList(after, messages.size());
                    body = "{\"ultimo_id\":" + messages.size() + ",\"notificaciones\":" + json(news) + "}";
                    break;
                case "/call_events.php":
                    body = "{\"ultimo_id\":" + lastCallEvent + ",\"llamadas\":" + json(ringingCalls) + "}";
                    break;
                case "/send_message.php":
                    params.put("id", String.valueOf(messages.size() + 1));
                    messages.add(params);
                    break;
                case "/start_call.php":
                    params.put("id", String.valueOf(++lastCallEvent));
                    ringingCalls.add(params);
                    break;
                case "/call_reject.php":
                case "/end_call.php":
                    lastCallEvent++;
                    ringingCalls.removeIf(call -> call.get("id").equals(params.get("llamada_id")));
                    break;
                default:
                    status = 404;
                    body = "{\"error\":\"No encontrado\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static String json(List<Map<String, String>> items) {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (Map<String, String> item : items) {
            StringJoiner object = new StringJoiner(",", "{", "}");
            item.forEach((key, value) -> object.add(quote(key) + ":" + quote(value)));
            list.add(object.toString());
        }
        return list.toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
