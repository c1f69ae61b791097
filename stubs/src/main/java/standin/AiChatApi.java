// Stand-in for the AI chat-completions API (005's aiApiUrl): a loopback HTTP server that keeps the requests and answers from them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One endpoint, {@code POST /chat/completions}, with {@code Authorization: Bearer <key>} and a JSON
 * body {@code {"model", "messages":[{"role","content"}...], ...}}; no streaming. It answers
 * {@code {"choices":[{"message":{"role":"assistant","content":...},"finish_reason":"stop"}]}} with a
 * short reply quoting the last user message, or an error status with {@code {"error":{"message"}}}
 * for a wrong path, a key other than the one it was started with, or a body without that shape.
 */
public final class AiChatApi implements AutoCloseable {
    public static final String PATH = "/chat/completions";

    /** A request as it arrived: method, path, the two headers the client sets, and the body. */
    public record Request(String method, String path, String authorization, String contentType, String body) {
        /** The content of the last message with role "user", or "" when there is none. */
        public String question() {
            try {
                JsonArray messages = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages");
                String question = "";
                for (JsonElement message : messages) {
                    JsonObject object = message.getAsJsonObject();
                    if ("user".equals(object.get("role").getAsString())) question = object.get("content").getAsString();
                }
                return question;
            } catch (RuntimeException malformed) {
                return "";
            }
        }
    }

    private final HttpServer server;
    private final String apiKey;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private AiChatApi(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    /** Starts on 127.0.0.1 on a free port; only {@code Bearer apiKey} is let in. */
    public static AiChatApi start(String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AiChatApi api = new AiChatApi(server, apiKey);
        server.createContext("/", api::handle);
        server.start();
        return api;
    }

    /** The value for the mod's {@code aiApiUrl}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public List<Request> requests() {
        return List.copyOf(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("Content-Type"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        if (!request.method().equals("POST") || !request.path().equals(PATH)) {
            send(exchange, 404, error("Not Found"));
        } else if (!("Bearer " + apiKey).equals(request.authorization())) {
            send(exchange, 401, error("Authentication Fails, Your api key is invalid"));
        } else if (request.contentType() == null || !request.contentType().startsWith("application/json")) {
            send(exchange, 400, error("Content-Type must be application/json"));
        } else {
            String model;
            try {
                model = JsonParser.parseString(request.body()).getAsJsonObject().get("model").getAsString();
            } catch (RuntimeException malformed) {
                model = null;
            }
            String question = request.question();
            if (model == null || question.isBlank()) {
                send(exchange, 400, error("Invalid request: a model and a user message are required"));
            } else {
                send(exchange, 200, answer(model, "Ответ на «" + question.trim() + "»."));
            }
        }
    }

    private JsonObject answer(String model, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject root = new JsonObject();
        root.addProperty("id", "chatcmpl-" + requests.size());
        root.addProperty("object", "chat.completion");
        root.addProperty("model", model);
        root.add("choices", choices);
        return root;
    }

    private static JsonObject error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
