// Stand-in for the Telegram Bot API: a loopback HTTP server answering getUpdates and sendMessage at /bot<TOKEN>/<method>.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Every bot (token) sees every incoming message, as bots in one group do; each bot confirms updates
 * with its own getUpdates offset. Parameters are read from the form body that the mods post.
 */
public final class TelegramBotApi {
    /** A message a bot sent with sendMessage; threadId is null when none was given. */
    public record Sent(String token, String chatId, String threadId, String text, Map<String, String> params) {
    }

    private static final long MAX_HOLD_MILLIS = 10_000L;

    private final HttpServer server;
    private final List<JsonObject> updates = new ArrayList<>();
    private final Map<String, Long> confirmed = new HashMap<>();
    private final Map<String, Long> delivered = new HashMap<>();
    private final List<Sent> sent = new ArrayList<>();
    private long nextUpdateId = 1;
    private long nextMessageId = 1;

    private TelegramBotApi(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1 at a free port. */
    public static TelegramBotApi start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TelegramBotApi api = new TelegramBotApi(http);
        http.createContext("/", api::handle);
        // Held getUpdates requests must not stop sendMessage, so each request gets its own daemon thread.
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "telegram-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return api;
    }

    /** The address to set as the mods' API base URL, e.g. http://127.0.0.1:PORT. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        synchronized (this) {
            notifyAll();
        }
    }

    /** An incoming text message in the chat, outside any forum topic. */
    public long queueMessage(String chatId, String text) {
        return queueMessage(chatId, null, text);
    }

    /** An incoming text message in the chat (and forum topic threadId when not null) for every bot; returns its update_id. */
    public synchronized long queueMessage(String chatId, String threadId, String text) {
        JsonObject chat = new JsonObject();
        chat.add("id", idValue(chatId));
        chat.addProperty("type", chatId.startsWith("-") ? "supergroup" : "private");
        JsonObject from = new JsonObject();
        from.addProperty("id", 1);
        from.addProperty("is_bot", false);
        from.addProperty("first_name", "Tester");
        JsonObject message = new JsonObject();
        message.addProperty("message_id", nextMessageId++);
        message.add("from", from);
        message.add("chat", chat);
        message.addProperty("date", System.currentTimeMillis() / 1000);
        if (threadId != null) {
            message.add("message_thread_id", idValue(threadId));
        }
        message.addProperty("text", text);
        JsonObject update = new JsonObject();
        update.addProperty("update_id", nextUpdateId++);
        update.add("message", message);
        updates.add(update);
        notifyAll();
        return nextUpdateId - 1;
    }

    /** Waits up to the given time until every bot that polls has been handed the update. */
    public synchronized void awaitDelivered(long updateId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (delivered.values().stream().anyMatch(id -> id < updateId) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
    }

    /** Everything sent so far, oldest first. */
    public synchronized List<Sent> sent() {
        return List.copyOf(sent);
    }

    /** Waits up to the given time until at least count messages were sent, then returns them all. */
    public synchronized List<Sent> awaitSent(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (sent.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return List.copyOf(sent);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 3 || !path[1].startsWith("bot") || path[1].length() == 3) {
                answer(exchange, 404, error(404, "Not Found"));
                return;
            }
            String token = path[1].substring(3);
            Map<String, String> params = params(exchange);
            String reply = switch (path[2]) {
                case "getUpdates" -> getUpdates(token, params);
                case "sendMessage" -> sendMessage(token, params);
                default -> null;
            };
            if (reply == null) {
                answer(exchange, 404, error(404, "Not Found: method not found"));
            } else {
                answer(exchange, reply.startsWith("{\"ok\":false") ? 400 : 200, reply);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            answer(exchange, 400, error(400, "Bad Request: " + e.getMessage()));
        }
    }

    private synchronized String getUpdates(String token, Map<String, String> params) throws InterruptedException {
        long offset = Long.parseLong(params.getOrDefault("offset", "0"));
        long limit = Long.parseLong(params.getOrDefault("limit", "100"));
        long hold = Math.min(MAX_HOLD_MILLIS, Long.parseLong(params.getOrDefault("timeout", "0")) * 1000L);
        // An offset confirms every earlier update for this bot; they are not returned to it again.
        long from = Math.max(confirmed.getOrDefault(token, 0L), offset);
        confirmed.put(token, from);
        delivered.putIfAbsent(token, from - 1);
        long end = System.currentTimeMillis() + hold;
        JsonArray result = pending(from, limit);
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            result = pending(Math.max(confirmed.get(token), from), limit);
        }
        if (!result.isEmpty()) {
            delivered.merge(token, result.get(result.size() - 1).getAsJsonObject().get("update_id").getAsLong(), Math::max);
            notifyAll();
        }
        return ok(result);
    }

    private JsonArray pending(long from, long limit) {
        JsonArray result = new JsonArray();
        for (JsonObject update : updates) {
            if (update.get("update_id").getAsLong() >= from && result.size() < limit) {
                result.add(update);
            }
        }
        return result;
    }

    private synchronized String sendMessage(String token, Map<String, String> params) {
        String chatId = params.get("chat_id");
        String text = params.get("text");
        if (chatId == null || chatId.isBlank()) {
            return error(400, "Bad Request: chat not found");
        }
        if (text == null || text.isBlank()) {
            return error(400, "Bad Request: message text is empty");
        }
        String threadId = params.get("message_thread_id");
        sent.add(new Sent(token, chatId, threadId, text, Map.copyOf(params)));
        Host.print("[telegram → " + chatId + (threadId == null ? "" : " #" + threadId) + "] " + text);
        notifyAll();
        JsonObject chat = new JsonObject();
        chat.add("id", idValue(chatId));
        JsonObject message = new JsonObject();
        message.addProperty("message_id", nextMessageId++);
        message.add("chat", chat);
        message.addProperty("date", System.currentTimeMillis() / 1000);
        if (threadId != null) {
            message.add("message_thread_id", idValue(threadId));
        }
        message.addProperty("text", text);
        return ok(message);
    }

    /** The form body that the mods post. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (form.isBlank()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Numeric ids are JSON numbers as in the real API; others (e.g. @channel) stay strings. */
    private static JsonElement idValue(String id) {
        try {
            return new JsonPrimitive(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(id);
        }
    }

    private static String ok(JsonElement result) {
        JsonObject root = new JsonObject();
        root.addProperty("ok", true);
        root.add("result", result);
        return root.toString();
    }

    private static String error(int code, String description) {
        JsonObject root = new JsonObject();
        root.addProperty("ok", false);
        root.addProperty("error_code", code);
        root.addProperty("description", description);
        return root.toString();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
