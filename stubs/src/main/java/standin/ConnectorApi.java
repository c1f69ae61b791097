// Stand-in for the SOLROVIA API that mod 003 calls over HTTP: sign-in service, telemetry, store and its billing (loopback, in memory).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every endpoint the connector mod calls from what it keeps in memory. Accounts start with a
 * balance of 0 and nothing raises it but {@link #credit}, which only test code calls, so a checkout
 * is refused as unpaid. {@link #start} points {@code solrovia.connector.apiBaseUrl} at this server.
 */
public final class ConnectorApi {
    public record Request(String method, String path, String authorization, JsonObject body) {}

    private record Reply(int status, JsonObject body) {}

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String username;
        final String password;
        long balance;
        long seconds;

        Account(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    private static final class Session {
        final Account account;
        long counted;

        Session(Account account) {
            this.account = account;
        }
    }

    private static final class Order {
        final JsonObject view = new JsonObject();
        final JsonArray delivery = new JsonArray();
        Account account;
        String idempotencyKey;
        String claimToken = "";
    }

    private static final Pattern ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final HttpServer http;
    private final String serverToken;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, JsonObject> showcases = new LinkedHashMap<>();
    private final Map<String, JsonObject> experiments = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<JsonObject> attempts = new ArrayList<>();
    private final List<JsonObject> audit = new ArrayList<>();
    private final JsonObject sloPolicy = JsonParser.parseString("{\"availabilityTargetPercent\":99.5,"
            + "\"searchP95Ms\":800,\"checkoutP95Ms\":1500,\"fulfillmentP95Ms\":30000,"
            + "\"staleProcessingSeconds\":600,\"maxManualReview\":5,\"maxExpiredLeases24h\":10}").getAsJsonObject();

    private ConnectorApi(String serverToken) throws IOException {
        this.serverToken = serverToken == null ? "" : serverToken.trim();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on a free loopback port, accepting the server token of SOLROVIA_CONNECTOR_SERVER_TOKEN. */
    public static ConnectorApi start() throws IOException {
        return start(System.getenv().getOrDefault("SOLROVIA_CONNECTOR_SERVER_TOKEN", ""));
    }

    public static ConnectorApi start(String serverToken) throws IOException {
        ConnectorApi api = new ConnectorApi(serverToken);
        System.setProperty("solrovia.connector.apiBaseUrl", api.baseUrl());
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1";
    }

    public void stop() {
        http.stop(0);
    }

    /** A SOLROVIA ID account (the example's {@code account NAME PASSWORD}); its balance is 0. */
    public synchronized void createAccount(String username, String password) {
        accounts.put(username.toLowerCase(Locale.ROOT), new Account(username, password));
    }

    /** Test code only: credits MCoin to an account, so a paid order and its delivery can be tried. */
    public synchronized void credit(String username, long mcoin) {
        account(username).balance += mcoin;
    }

    public synchronized long balance(String username) {
        return account(username).balance;
    }

    /** Every request received so far, in order. */
    public synchronized List<Request> requests() {
        return List.copyOf(requests);
    }

    private Account account(String username) {
        Account account = accounts.get(username.toLowerCase(Locale.ROOT));
        if (account == null) {
            throw new IllegalArgumentException("no account " + username);
        }
        return account;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v1", "");
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body;
        try {
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Reply reply;
        synchronized (this) {
            requests.add(new Request(method, path, authorization, body));
            try {
                reply = route(method, path, query, bearer, body);
            } catch (RuntimeException e) {
                reply = error(400, "bad_request", "Некорректный запрос: " + e.getMessage());
            }
        }
        if (reply.status() == 204) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, String bearer, JsonObject body) {
        Matcher matcher = ID.matcher(path);
        String id = matcher.find() ? matcher.group() : "";
        String key = method + " " + ID.matcher(path).replaceAll("{id}");
        if (key.contains(" /connector/") && (serverToken.isBlank() || !serverToken.equals(bearer))) {
            return error(401, "invalid_client", "Неверный серверный ключ.");
        }
        return switch (key) {
            case "POST /mod/login" -> login(body);
            case "POST /mod/token/refresh" -> {
                Account account = refreshTokens.remove(str(body, "refreshToken"));
                yield account == null ? error(401, "invalid_grant", "Сессия истекла.") : tokens(account);
            }
            case "POST /mod/token/revoke" -> {
                refreshTokens.remove(str(body, "refreshToken"));
                yield ok(new JsonObject());
            }
            case "GET /mod/me" -> me(bearer);
            case "POST /connector/sessions/start" -> sessionStart(body);
            case "POST /connector/sessions/heartbeat" -> heartbeat(body);
            case "POST /connector/store/capability" -> ok(object("serverId", str(body, "serverId"), "version", 1, "checkoutAvailable", true));
            case "GET /content/store/catalog" -> catalog(query);
            case "POST /content/store/discovery" -> discovery(body);
            case "GET /content/store/products/{id}/recommendations" -> recommendations(id, query);
            case "POST /connector/store/privilege-eligibility" -> eligibility(body);
            case "POST /connector/store/orders/player" -> playerOrders(body);
            case "POST /connector/store/orders" -> checkout(body);
            case "POST /connector/store/orders/{id}/cancel" -> cancel(id, body);
            case "POST /connector/store/orders/{id}/resolve" -> resolve(id, body);
            case "POST /connector/store/analytics/events" -> player(body) == null ? unknownSession()
                    : ok(object("accepted", body.has("events") ? body.getAsJsonArray("events").size() : 0));
            case "POST /connector/store/deliveries/claim" -> claim(body);
            case "POST /connector/store/deliveries/{id}/complete" -> complete(id, body);
            default -> admin(key, id, body);
        };
    }

    // ---- sign-in and telemetry ----

    private Reply login(JsonObject body) {
        Account account = accounts.get(str(body, "login").toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(str(body, "password"))) {
            return error(401, "invalid_credentials", "Неверный логин или пароль.");
        }
        return tokens(account);
    }

    private Reply tokens(Account account) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        return ok(object("accessToken", access, "refreshToken", refresh, "expiresIn", 900));
    }

    private Reply me(String bearer) {
        Account account = accessTokens.get(bearer);
        return account == null ? error(401, "invalid_token", "Токен недействителен.")
                : ok(object("id", account.id, "username", account.username, "displayName", account.username));
    }

    private Reply sessionStart(JsonObject body) {
        Account account = accessTokens.get(str(body, "playerAccessToken"));
        if (account == null) {
            return error(401, "invalid_token", "Токен игрока недействителен.");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new Session(account));
        return ok(object("sessionId", sessionId, "player", snapshot(account)));
    }

    private Reply heartbeat(JsonObject body) {
        JsonArray answered = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("sessions")) {
            JsonObject item = element.getAsJsonObject();
            Session session = sessions.get(str(item, "sessionId"));
            if (session == null) {
                continue;
            }
            long cumulative = item.get("cumulativeActiveSeconds").getAsLong();
            session.account.seconds += Math.max(0L, cumulative - session.counted);
            session.counted = Math.max(session.counted, cumulative);
            answered.add(object("sessionId", str(item, "sessionId"), "player", snapshot(session.account)));
        }
        return ok(object("sessions", answered));
    }

    private static JsonObject snapshot(Account account) {
        return object("balanceMcoin", account.balance, "serverTotalSeconds", account.seconds, "totalSeconds", account.seconds);
    }

    private Account player(JsonObject body) {
        Session session = sessions.get(str(body, "sessionId"));
        return session == null ? null : session.account;
    }

    private static Reply unknownSession() {
        return error(401, "player_session_invalid", "Сессия игрока не найдена.");
    }

    // ---- public catalog ----

    private List<JsonObject> activeProducts() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject product : products.values()) {
            JsonObject category = categories.get(str(product, "categoryId"));
            if ("active".equals(str(product, "status")) && (category == null || bool(category, "active"))) {
                JsonObject view = product.deepCopy();
                view.addProperty("categorySlug", category == null ? "" : str(category, "slug"));
                view.addProperty("popularityScore", orders.values().stream()
                        .filter(order -> order.view.toString().contains(str(product, "id"))).count());
                list.add(view);
            }
        }
        list.sort(Comparator.comparingLong((JsonObject p) -> -p.getAsJsonObject("merchandising").get("weight").getAsLong()));
        return list;
    }

    private Reply catalog(Map<String, String> query) {
        List<JsonObject> all = activeProducts();
        int limit = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("limit", "100"))));
        int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
        JsonObject reply = page(all, limit, offset);
        reply.add("categories", views(categories, this::categoryView));
        JsonArray live = new JsonArray();
        showcases.values().stream().filter(s -> bool(s, "active")).forEach(s -> live.add(s.deepCopy()));
        reply.add("showcases", live);
        JsonArray running = new JsonArray();
        experiments.values().stream().filter(e -> "running".equals(str(e, "status"))).forEach(e -> running.add(e.deepCopy()));
        reply.add("experiments", running);
        reply.addProperty("checkoutAvailable", true);
        return ok(reply);
    }

    private static JsonObject page(List<JsonObject> all, int limit, int offset) {
        JsonArray items = new JsonArray();
        all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())).forEach(items::add);
        return object("products", items, "total", all.size(), "limit", limit, "offset", offset,
                "hasMore", offset + limit < all.size(), "nextOffset", offset + items.size());
    }

    private Reply discovery(JsonObject body) {
        String query = str(body, "query").toLowerCase(Locale.ROOT);
        JsonObject showcase = showcases.get(str(body, "showcaseId"));
        List<JsonObject> found = new ArrayList<>();
        JsonArray mods = new JsonArray();
        List<String> seenMods = new ArrayList<>();
        for (JsonObject product : activeProducts()) {
            if (!seenMods.contains(str(product, "sourceModId"))) {
                seenMods.add(str(product, "sourceModId"));
                mods.add(object("id", str(product, "sourceModId"), "name", str(product, "sourceModName")));
            }
            String haystack = (str(product, "titleRu") + " " + str(product, "titleEn") + " " + str(product, "itemId") + " "
                    + product.get("searchAliasesRu") + " " + product.get("searchAliasesEn")).toLowerCase(Locale.ROOT);
            if (haystack.contains(query)
                    && (str(body, "category").isBlank() || str(body, "category").equals(str(product, "categorySlug")))
                    && (str(body, "mod").isBlank() || str(body, "mod").equals(str(product, "sourceModId")))
                    && (showcase == null || showcase.getAsJsonArray("productIds").toString().contains(str(product, "id")))) {
                found.add(product);
            }
        }
        JsonObject reply = page(found, Math.max(1, Math.min(100, body.get("limit").getAsInt())), Math.max(0, body.get("offset").getAsInt()));
        reply.add("facets", object("mods", mods));
        JsonArray suggestions = new JsonArray();
        if (!query.isBlank()) {
            found.stream().limit(3).forEach(p -> suggestions.add(object("productId", str(p, "id"),
                    "titleRu", str(p, "titleRu"), "titleEn", str(p, "titleEn"), "itemId", str(p, "itemId"))));
        }
        reply.add("suggestions", suggestions);
        return ok(reply);
    }

    private Reply recommendations(String id, Map<String, String> query) {
        JsonObject product = products.get(id);
        if (product == null) {
            return error(404, "store_product_not_found", "Товар не найден.");
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "8"));
        JsonArray list = new JsonArray();
        for (JsonObject other : activeProducts()) {
            String reason = product.getAsJsonArray("relatedProductIds").toString().contains(str(other, "id")) ? "team_pick"
                    : str(other, "categoryId").equals(str(product, "categoryId")) ? "same_category"
                    : str(other, "sourceModId").equals(str(product, "sourceModId")) ? "same_mod" : "popular";
            if (!id.equals(str(other, "id")) && list.size() < limit) {
                list.add(object("product", other, "reason", reason));
            }
        }
        return ok(object("recommendations", list));
    }

    // ---- orders, billing and delivery ----

    private Reply playerOrders(JsonObject body) {
        Account account = player(body);
        if (account == null) {
            return unknownSession();
        }
        JsonArray list = new JsonArray();
        orders.values().stream().filter(order -> order.account == account).forEach(order -> list.add(order.view.deepCopy()));
        // Newest first, as an order history reads.
        JsonArray newestFirst = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            newestFirst.add(list.get(i));
        }
        return ok(object("orders", newestFirst));
    }

    /** Privileges of the account's delivered orders whose group the player now holds for good (permanentGroups). */
    private Reply eligibility(JsonObject body) {
        Account account = player(body);
        if (account == null) {
            return unknownSession();
        }
        List<String> permanent = new ArrayList<>();
        if (body.has("permanentGroups")) {
            body.getAsJsonArray("permanentGroups").forEach(group -> permanent.add(group.getAsString().toLowerCase(Locale.ROOT)));
        }
        JsonArray owned = new JsonArray();
        for (Order order : orders.values()) {
            if (order.account != account || !"delivered".equals(str(order.view, "status"))) {
                continue;
            }
            for (int i = 0; i < order.delivery.size(); i++) {
                JsonObject line = order.delivery.get(i).getAsJsonObject();
                String group = str(line.getAsJsonObject("fulfillment"), "group").toLowerCase(Locale.ROOT);
                JsonElement product = order.view.getAsJsonArray("lines").get(i).getAsJsonObject().get("productId");
                if ("privilege".equals(str(line, "kind")) && permanent.contains(group) && !owned.contains(product)) {
                    owned.add(product);
                }
            }
        }
        return ok(object("eligibility", object("serverId", str(body, "serverId"), "ownedProductIds", owned)));
    }

    private Reply checkout(JsonObject body) {
        Account account = player(body);
        if (account == null) {
            return unknownSession();
        }
        for (Order order : orders.values()) {
            if (order.account == account && order.idempotencyKey.equals(str(body, "idempotencyKey"))) {
                return ok(object("order", order.view.deepCopy()));
            }
        }
        JsonArray lines = body.getAsJsonArray("lines");
        if (lines == null || lines.isEmpty()) {
            return error(400, "store_cart_empty", "Корзина пуста.");
        }
        Order order = new Order();
        JsonArray viewLines = new JsonArray();
        long total = 0;
        for (JsonElement element : lines) {
            JsonObject line = element.getAsJsonObject();
            JsonObject product = products.get(str(line, "productId"));
            int quantity = line.get("quantity").getAsInt();
            if (product == null || !"active".equals(str(product, "status"))
                    || !str(product, "revisionId").equals(str(line, "revisionId"))) {
                return error(409, "store_revision_conflict", "Товар изменился. Обновите каталог.");
            }
            if (quantity < 1 || quantity > product.get("maxQuantity").getAsInt()) {
                return error(400, "store_quantity_invalid", "Недопустимое количество товара.");
            }
            long price = product.get("priceMcoin").getAsLong();
            total += price * quantity;
            viewLines.add(object("productId", str(product, "id"), "quantity", quantity, "unitPriceMcoin", price,
                    "titleRu", str(product, "titleRu"), "titleEn", str(product, "titleEn"), "itemId", str(product, "itemId")));
            order.delivery.add(object("kind", str(product, "kind"), "quantity", quantity,
                    "fulfillment", product.getAsJsonObject("fulfillment").deepCopy()));
        }
        if (total > account.balance) {
            return error(402, "store_insufficient_funds",
                    "Недостаточно MCoin: нужно " + total + ", на балансе " + account.balance + ".");
        }
        account.balance -= total;
        order.account = account;
        order.idempotencyKey = str(body, "idempotencyKey");
        String id = UUID.randomUUID().toString();
        order.view.addProperty("id", id);
        order.view.addProperty("status", "pending");
        order.view.addProperty("totalMcoin", total);
        order.view.addProperty("channel", "game");
        order.view.addProperty("createdAt", Instant.now().toString());
        order.view.addProperty("username", account.username);
        order.view.add("lines", viewLines);
        orders.put(id, order);
        return ok(object("order", order.view.deepCopy()));
    }

    private Reply cancel(String id, JsonObject body) {
        Order order = orders.get(id);
        if (order == null || order.account != player(body)) {
            return error(404, "store_order_not_found", "Заказ не найден.");
        }
        if (!List.of("pending", "awaiting_inventory").contains(str(order.view, "status"))) {
            return error(409, "store_order_not_cancelable", "Выдача уже началась, отмена недоступна.");
        }
        return ok(object("order", settle(order, "canceled", true)));
    }

    private JsonObject settle(Order order, String status, boolean refund) {
        order.view.addProperty("status", status);
        if (refund) {
            order.account.balance += order.view.get("totalMcoin").getAsLong();
        }
        return order.view.deepCopy();
    }

    private Reply resolve(String id, JsonObject body) {
        Reply denied = actor(body);
        Order order = orders.get(id);
        if (denied != null) {
            return denied;
        }
        if (order == null || !"manual_review".equals(str(order.view, "status"))) {
            return error(409, "store_order_not_in_review", "Заказ не ожидает проверки.");
        }
        boolean refund = "refund".equals(str(body, "resolution"));
        audit.add(object("action", "order_resolved_" + str(body, "resolution"), "subjectId", id));
        return ok(object("order", settle(order, refund ? "refunded" : "delivered", refund)));
    }

    private Reply claim(JsonObject body) {
        Account account = player(body);
        if (account == null) {
            return unknownSession();
        }
        for (Map.Entry<String, Order> entry : orders.entrySet()) {
            Order order = entry.getValue();
            if (order.account == account && List.of("pending", "awaiting_inventory").contains(str(order.view, "status"))) {
                order.view.addProperty("status", "processing");
                order.claimToken = UUID.randomUUID().toString();
                attempts.add(object("orderId", entry.getKey(), "outcome", "", "state", "processing", "worker", str(body, "worker")));
                return ok(object("order", object("id", entry.getKey(), "claimToken", order.claimToken, "lines", order.delivery.deepCopy())));
            }
        }
        return new Reply(204, new JsonObject());
    }

    private Reply complete(String id, JsonObject body) {
        Order order = orders.get(id);
        if (order == null || !order.claimToken.equals(str(body, "claimToken"))) {
            return error(409, "store_claim_invalid", "Выдача заказа не найдена.");
        }
        String outcome = str(body, "outcome");
        order.view.addProperty("lastError", str(body, "error"));
        attempts.add(object("orderId", id, "outcome", outcome, "state", "completed", "worker", "minecraft:" + str(body, "serverId")));
        return ok(object("order", switch (outcome) {
            case "delivered" -> settle(order, "delivered", false);
            case "refund" -> settle(order, "refunded", true);
            case "awaiting_inventory" -> settle(order, "awaiting_inventory", false);
            default -> settle(order, "manual_review", false);
        }));
    }

    // ---- store management (actor: OP 4 with a live session) ----

    private Reply actor(JsonObject body) {
        return body.has("actorOpLevel") && body.get("actorOpLevel").getAsInt() >= 4 && sessions.containsKey(str(body, "actorSessionId"))
                ? null : error(403, "store_admin_required", "Для управления магазином требуется OP 4.");
    }

    private Reply admin(String key, String id, JsonObject body) {
        if (!key.contains(" /connector/store/")) {
            return error(404, "not_found", "Нет такого адреса: " + key);
        }
        Reply denied = actor(body);
        if (denied != null) {
            return denied;
        }
        JsonObject product = products.get(id);
        if (key.contains("/products/{id}") && product == null) {
            return error(404, "store_product_not_found", "Товар не найден.");
        }
        if (!key.endsWith("/manage") && !key.endsWith("/operations")) {
            audit.add(object("action", key.toLowerCase(Locale.ROOT), "subjectId", id));
        }
        return switch (key) {
            case "POST /connector/store/catalog/manage" -> ok(object("products", views(products, JsonObject::deepCopy),
                    "categories", views(categories, this::categoryView), "showcases", views(showcases, JsonObject::deepCopy),
                    "experiments", views(experiments, JsonObject::deepCopy)));
            case "POST /connector/store/operations" -> operations();
            case "POST /connector/store/categories" -> saveCategory(body);
            case "POST /connector/store/assets" -> str(body, "pngBase64").isBlank()
                    ? error(400, "store_asset_invalid", "Иконка не передана.")
                    : ok(object("assetId", UUID.randomUUID().toString()));
            case "POST /connector/store/products" -> saveProduct(body);
            case "POST /connector/store/showcases" -> {
                JsonObject showcase = upsert(showcases, body, "slug", "slug", "titleRu", "titleEn", "descriptionRu",
                        "descriptionEn", "layout", "position", "active", "startsAt", "endsAt", "productIds");
                showcase.addProperty("state", bool(showcase, "active") ? "live" : "hidden");
                yield ok(object("showcase", showcase.deepCopy()));
            }
            case "POST /connector/store/experiments" -> {
                JsonObject experiment = upsert(experiments, body, "key", "key", "kind", "nameRu", "nameEn", "hypothesisRu",
                        "hypothesisEn", "status", "trafficPercent", "treatmentPercent", "startsAt", "endsAt");
                experiment.addProperty("state", str(experiment, "status"));
                yield ok(object("experiment", experiment.deepCopy()));
            }
            case "PUT /connector/store/products/{id}/merchandising" -> {
                product.add("merchandising", body.getAsJsonObject("merchandising").deepCopy());
                yield ok(object("product", product.deepCopy()));
            }
            case "PUT /connector/store/products/{id}/discovery" -> {
                body.getAsJsonObject("discovery").entrySet().forEach(e -> product.add(e.getKey(), e.getValue().deepCopy()));
                yield ok(object("product", product.deepCopy()));
            }
            case "PUT /connector/store/slo-policy" -> {
                body.getAsJsonObject("policy").entrySet().forEach(e -> sloPolicy.add(e.getKey(), e.getValue().deepCopy()));
                yield ok(object("policy", sloPolicy.deepCopy()));
            }
            case "DELETE /connector/store/products/{id}" -> lifecycle(product, "active", "archived");
            case "POST /connector/store/products/{id}/restore" -> lifecycle(product, "archived", "active");
            default -> error(404, "not_found", "Нет такого адреса: " + key);
        };
    }

    /** Restoring needs an active category and no other active product with the same item. */
    private Reply lifecycle(JsonObject product, String from, String to) {
        JsonObject category = categories.get(str(product, "categoryId"));
        boolean blocked = "active".equals(to) && ((category != null && !bool(category, "active"))
                || products.values().stream().anyMatch(other -> other != product && "active".equals(str(other, "status"))
                        && !str(product, "itemId").isBlank() && str(other, "itemId").equals(str(product, "itemId"))));
        if (blocked || !from.equals(str(product, "status"))) {
            return error(409, "store_product_lifecycle_conflict", blocked ? "Категория скрыта или этот предмет уже продаёт другой товар."
                    : "Товар уже в состоянии " + str(product, "status") + ".");
        }
        product.addProperty("status", to);
        return ok(object("product", product.deepCopy()));
    }

    private Reply saveCategory(JsonObject body) {
        if (!str(body, "slug").matches("[a-z0-9][a-z0-9-]{0,63}") || str(body, "nameRu").isBlank() || str(body, "nameEn").isBlank()) {
            return error(400, "store_category_invalid", "Проверьте slug и названия категории.");
        }
        return ok(object("category", categoryView(upsert(categories, body, "slug", "slug", "nameRu", "nameEn", "position", "active"))));
    }

    private Reply saveProduct(JsonObject body) {
        String kind = str(body, "kind");
        if (!List.of("item", "bundle", "privilege", "command").contains(kind) || str(body, "titleRu").isBlank()
                || str(body, "titleEn").isBlank() || !body.has("priceMcoin") || body.get("priceMcoin").getAsLong() < 1) {
            return error(400, "store_product_invalid", "Проверьте вид, цену и названия товара.");
        }
        JsonObject product = products.get(str(body, "productId"));
        if (product == null) {
            if (!str(body, "productId").isBlank()) {
                return error(404, "store_product_not_found", "Товар не найден.");
            }
            product = object("id", UUID.randomUUID().toString(), "status", "active",
                    "merchandising", object("weight", 0, "badgeRu", "", "badgeEn", ""),
                    "searchAliasesRu", new JsonArray(), "searchAliasesEn", new JsonArray(), "relatedProductIds", new JsonArray());
            products.put(str(product, "id"), product);
        }
        for (String name : List.of("categoryId", "kind", "itemId", "priceMcoin", "maxQuantity", "titleRu", "titleEn",
                "descriptionRu", "descriptionEn", "sourceModId", "sourceModName", "metadata", "fulfillment", "payload",
                "iconItemId", "iconAssetId")) {
            if (body.has(name)) {
                product.add(name, body.get(name).deepCopy());
            }
        }
        if (!product.has("maxQuantity")) {
            product.addProperty("maxQuantity", 1);
        }
        product.addProperty("revisionId", UUID.randomUUID().toString());
        return ok(object("product", product.deepCopy()));
    }

    /** Updates the entry with the body's id (or the same natural key) or adds a new one. */
    private static JsonObject upsert(Map<String, JsonObject> store, JsonObject body, String naturalKey, String... fields) {
        JsonObject entry = store.get(str(body, "id"));
        for (JsonObject candidate : store.values()) {
            if (entry == null && str(candidate, naturalKey).equals(str(body, naturalKey))) {
                entry = candidate;
            }
        }
        if (entry == null) {
            entry = object("id", UUID.randomUUID().toString(), "active", true);
        }
        for (String field : fields) {
            if (body.has(field)) {
                entry.add(field, body.get(field).deepCopy());
            }
        }
        store.put(str(entry, "id"), entry);
        return entry;
    }

    private JsonObject categoryView(JsonObject category) {
        JsonObject view = category.deepCopy();
        long[] counts = new long[4];
        for (JsonObject product : products.values()) {
            if (str(product, "categoryId").equals(str(category, "id"))) {
                counts[0]++;
                counts["active".equals(str(product, "status")) ? 1 : "archived".equals(str(product, "status")) ? 3 : 2]++;
            }
        }
        view.addProperty("productCount", counts[0]);
        view.addProperty("activeProductCount", counts[1]);
        view.addProperty("draftProductCount", counts[2]);
        view.addProperty("archivedProductCount", counts[3]);
        return view;
    }

    private Reply operations() {
        Map<String, Long> byStatus = new HashMap<>();
        long gross = 0;
        JsonArray issues = new JsonArray();
        for (Map.Entry<String, Order> entry : orders.entrySet()) {
            JsonObject view = entry.getValue().view;
            byStatus.merge(str(view, "status"), 1L, Long::sum);
            gross += List.of("canceled", "refunded").contains(str(view, "status")) ? 0 : view.get("totalMcoin").getAsLong();
            if (List.of("manual_review", "awaiting_inventory").contains(str(view, "status"))) {
                issues.add(object("status", str(view, "status"), "username", str(view, "username"), "orderId", entry.getKey(),
                        "totalMcoin", view.get("totalMcoin").getAsLong(), "lastError", str(view, "lastError")));
            }
        }
        long manualReview = byStatus.getOrDefault("manual_review", 0L);
        JsonObject summary = object("checkoutAvailable", true, "orders24h", orders.size(), "grossMcoin24h", gross,
                "pending", byStatus.getOrDefault("pending", 0L), "awaitingInventory", byStatus.getOrDefault("awaiting_inventory", 0L),
                "processing", byStatus.getOrDefault("processing", 0L), "manualReview", manualReview,
                "activeProducts", products.values().stream().filter(p -> "active".equals(str(p, "status"))).count(),
                "expiredAttempts24h", 0);
        boolean degraded = manualReview > sloPolicy.get("maxManualReview").getAsLong();
        JsonArray alerts = new JsonArray();
        if (degraded) {
            alerts.add("manual_review_backlog");
        }
        JsonObject serviceLevel = object("status", degraded ? "degraded" : "healthy", "alerts", alerts, "policy", sloPolicy.deepCopy());
        return ok(object("operations", object("summary", summary, "serviceLevel", serviceLevel, "issues", issues,
                "recentAttempts", recent(attempts), "recentAudit", recent(audit))));
    }

    // ---- small helpers ----

    private static JsonArray recent(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (int i = list.size() - 1; i >= Math.max(0, list.size() - 10); i--) {
            array.add(list.get(i).deepCopy());
        }
        return array;
    }

    private static JsonArray views(Map<String, JsonObject> store, java.util.function.UnaryOperator<JsonObject> view) {
        JsonArray array = new JsonArray();
        store.values().forEach(entry -> array.add(view.apply(entry)));
        return array;
    }

    private static JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            String key = (String) pairs[i];
            if (value instanceof JsonElement element) {
                object.add(key, element);
            } else if (value instanceof Number number) {
                object.addProperty(key, number);
            } else if (value instanceof Boolean bool) {
                object.addProperty(key, bool);
            } else {
                object.addProperty(key, String.valueOf(value));
            }
        }
        return object;
    }

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, object("error", object("code", code, "message", message)));
    }
}
