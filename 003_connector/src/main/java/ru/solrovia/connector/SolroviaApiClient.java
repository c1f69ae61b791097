/*
 * Wraps a remote JSON HTTP API in static, asynchronous calls. All of them except revoke return a
 * CompletableFuture of ApiResult instead of throwing for HTTP or transport problems. Every URL
 * comes from endpoint, which reads an optional base-URL system property and refuses non-HTTPS
 * hosts other than loopback. The token calls (login, refresh, redeemLauncherTicket) send through
 * post and parse a TokenSet, and me parses a Profile. The generic get, publicPost and server*
 * calls go through sendObject and parseObjectResponse to return raw JSON objects. Error bodies
 * flow through parseError and localMessage into an error code plus a user-facing message, and one
 * shared HttpClient serves every request.
 */
package ru.solrovia.connector;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public final class SolroviaApiClient {
    public static final String PRODUCTION_API = "https://api.connector.example/api/v1";
    public static final String CLIENT_ID = "solrovia-generic-mod";
    public static final String CONNECTOR_VERSION = "3.0.23";
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Shared by every request. Connection setup is limited to 8 seconds, while each request
     * separately carries REQUEST_TIMEOUT. Redirects are not followed, so a 3xx comes back as an
     * ordinary status; each caller then treats it as a non-200 error.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * expiresIn is never negative when built by parseTokens, and it is 0 when the server omits the
     * field.
     */
    public record TokenSet(String accessToken, String refreshToken, long expiresIn) {}
    public record Profile(String id, String username, String displayName) {}

    /**
     * Success is decided only by a non-null value. A success therefore carries empty errorCode and
     * message, and a failure built without a status keeps statusCode 0, meaning no HTTP response
     * was received.
     */
    public record ApiResult<T>(T value, String errorCode, String message, int statusCode) {
        public static <T> ApiResult<T> success(T value) { return success(value, 200); }
        public static <T> ApiResult<T> success(T value, int statusCode) { return new ApiResult<>(value, "", "", statusCode); }
        public static <T> ApiResult<T> failure(String code, String message) { return failure(code, message, 0); }
        public static <T> ApiResult<T> failure(String code, String message, int statusCode) { return new ApiResult<>(null, code, message, statusCode); }
        public boolean success() { return value != null; }
        public ApiResult<T> withStatusCode(int code) { return new ApiResult<>(value, errorCode, message, code); }
        /**
         * Worked cases: a failure with status 503 is retryable, and so is connection_failed with
         * status 0. A 404 whose code is not_found is not retryable. An invalid_response is
         * retryable even when its status is 200.
         */
        public boolean retryableFailure() {
            if (success()) return false;
            return "connection_failed".equals(errorCode)
                    || "invalid_response".equals(errorCode)
                    || statusCode == 408
                    || statusCode == 425
                    || statusCode == 429
                    || statusCode >= 500;
        }
    }

    private SolroviaApiClient() {}

    /**
     * endpoint runs before any future exists, so a bad base URL throws directly to the caller
     * rather than becoming connection_failed. login and mfaCode must be non-null, because trim and
     * isBlank are called on them here.
     */
    public static CompletableFuture<ApiResult<TokenSet>> login(String login, String password, String mfaCode) {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", CLIENT_ID);
        body.addProperty("login", login.trim());
        body.addProperty("password", password);
        // The code field is sent only when a non-blank MFA code is given, so an empty string means
        // the first attempt without 2FA.
        if (!mfaCode.isBlank()) body.addProperty("code", mfaCode.trim());
        body.add("scopes", com.google.gson.JsonParser.parseString("[\"profile:read\",\"game:connect\"]"));
        // Only exactly 200 is parsed as tokens; any other status, including 201 or a 3xx, is read
        // as an error body. exceptionally turns timeouts and I/O failures into connection_failed.
        return post("/mod/login", body)
                .<ApiResult<TokenSet>>thenApply(response -> response.statusCode() == 200
                        ? parseTokens(response.body())
                        : parseError(response.statusCode(), response.body()))
                .exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * Exchanges a refresh token for a new TokenSet and follows the same 200-or-error handling as
     * login.
     */
    public static CompletableFuture<ApiResult<TokenSet>> refresh(String refreshToken) {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", CLIENT_ID);
        body.addProperty("refreshToken", refreshToken);
        return post("/mod/token/refresh", body)
                .<ApiResult<TokenSet>>thenApply(response -> response.statusCode() == 200
                        ? parseTokens(response.body())
                        : parseError(response.statusCode(), response.body()))
                .exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * Builds its own GET instead of using post, because it needs the bearer access token. A 200
     * whose body lacks id or username still fails as invalid_response.
     */
    public static CompletableFuture<ApiResult<Profile>> me(String accessToken) {
        HttpRequest request = HttpRequest.newBuilder(endpoint("/mod/me"))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + accessToken)
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .GET()
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .<ApiResult<Profile>>thenApply(response -> response.statusCode() == 200
                        ? parseProfile(response.body())
                        : parseError(response.statusCode(), response.body()))
                .exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * Fire-and-forget: it returns before the request completes and ignores the response.
     * exceptionally swallows transport errors, and a null or blank token sends nothing.
     */
    public static void revoke(String refreshToken) {
        if (refreshToken == null || refreshToken.isBlank()) return;
        JsonObject body = new JsonObject();
        body.addProperty("clientId", CLIENT_ID);
        body.addProperty("refreshToken", refreshToken);
        post("/mod/token/revoke", body).exceptionally(error -> null);
    }

    /**
     * Unlike login and refresh, the body carries only the ticket, with no clientId.
     */
    public static CompletableFuture<ApiResult<TokenSet>> redeemLauncherTicket(String ticket) {
        JsonObject body = new JsonObject();
        body.addProperty("ticket", ticket);
        return post("/mod/launcher-ticket", body)
                .<ApiResult<TokenSet>>thenApply(response -> response.statusCode() == 200
                        ? parseTokens(response.body())
                        : parseError(response.statusCode(), response.body()))
                .exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * A missing token yields an already-completed failure without any network call. Its status is
     * 0 and its code is server_auth_missing, so retryableFailure reports false for it.
     */
    public static CompletableFuture<ApiResult<JsonObject>> serverPost(String path, JsonObject body, String token) {
        if (token == null || token.isBlank()) {
            return CompletableFuture.completedFuture(ApiResult.failure(
                    "server_auth_missing",
                    "Серверный ключ Solrovia Connector не настроен."
            ));
        }
        HttpRequest request = HttpRequest.newBuilder(endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return sendObject(request).exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * Sends no Authorization header; transport errors are already mapped inside sendObject.
     */
    public static CompletableFuture<ApiResult<JsonObject>> get(String path) {
        HttpRequest request = HttpRequest.newBuilder(endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .GET()
                .build();
        return sendObject(request);
    }

    public static CompletableFuture<ApiResult<JsonObject>> publicPost(String path, JsonObject body) {
        HttpRequest request = HttpRequest.newBuilder(endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return sendObject(request).exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * HttpRequest has no DELETE shortcut that takes a body, so method("DELETE", ...) is used to
     * send the JSON payload.
     */
    public static CompletableFuture<ApiResult<JsonObject>> serverDelete(String path, JsonObject body, String token) {
        if (token == null || token.isBlank()) {
            return CompletableFuture.completedFuture(ApiResult.failure(
                    "server_auth_missing",
                    "Серверный ключ Solrovia Connector не настроен."
            ));
        }
        HttpRequest request = HttpRequest.newBuilder(endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .method("DELETE", HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return sendObject(request);
    }

    public static CompletableFuture<ApiResult<JsonObject>> serverPut(String path, JsonObject body, String token) {
        if (token == null || token.isBlank()) {
            return CompletableFuture.completedFuture(ApiResult.failure(
                    "server_auth_missing",
                    "Серверный ключ Solrovia Connector не настроен."
            ));
        }
        HttpRequest request = HttpRequest.newBuilder(endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token)
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return sendObject(request).exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * Sends the request and maps any status and body through parseObjectResponse; failures at the
     * HTTP layer become connection_failed.
     */
    private static CompletableFuture<ApiResult<JsonObject>> sendObject(HttpRequest request) {
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .<ApiResult<JsonObject>>thenApply(response -> parseObjectResponse(response.statusCode(), response.body()))
                .exceptionally(SolroviaApiClient::connectionFailure);
    }

    /**
     * A 204 has no body to parse, so it gets an empty object. Any other 2xx is parsed and keeps
     * its real status: 201 with body {} succeeds with 201, while 200 with body [] fails as
     * invalid_response carrying status 200.
     */
    static ApiResult<JsonObject> parseObjectResponse(int statusCode, String body) {
        if (statusCode == 204) return ApiResult.success(new JsonObject(), statusCode);
        return statusCode >= 200 && statusCode < 300
                ? parseObject(body).withStatusCode(statusCode)
                : parseError(statusCode, body);
    }

    private static CompletableFuture<HttpResponse<String>> post(String path, JsonObject body) {
        HttpRequest request = HttpRequest.newBuilder(endpoint(path))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", "Solrovia-Connector/" + CONNECTOR_VERSION)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static URI endpoint(String path) {
        String base = System.getProperty("solrovia.connector.apiBaseUrl", PRODUCTION_API)
                .replaceAll("/+$", "");
        URI uri = URI.create(base + path);
        // Plain HTTP is only accepted for a local development server.
        boolean loopback = "localhost".equalsIgnoreCase(uri.getHost()) || "127.0.0.1".equals(uri.getHost());
        // A URI with no host gives getHost() null, which counts as non-loopback, so it passes only
        // with an https scheme.
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !loopback) {
            throw new IllegalStateException("SOLROVIA API must use HTTPS");
        }
        return uri;
    }

    /**
     * A non-object body makes getAsJsonObject throw, and a malformed one makes the parser throw;
     * the catch turns both into invalid_response.
     */
    private static ApiResult<TokenSet> parseTokens(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String accessToken = string(json, "accessToken");
            String refreshToken = string(json, "refreshToken");
            // A negative lifetime is clamped below, so -5 becomes 0.
            long expiresIn = json.has("expiresIn") ? json.get("expiresIn").getAsLong() : 0;
            // Both tokens are required; a missing field reads as an empty string through the
            // string helper.
            if (accessToken.isBlank() || refreshToken.isBlank()) {
                return ApiResult.failure("invalid_response", "SOLROVIA ID вернул неполный ответ.");
            }
            return ApiResult.success(new TokenSet(accessToken, refreshToken, Math.max(0, expiresIn)));
        } catch (RuntimeException error) {
            return ApiResult.failure("invalid_response", "SOLROVIA ID вернул некорректный ответ.");
        }
    }

    private static ApiResult<JsonObject> parseObject(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return ApiResult.failure("invalid_response", "SOLROVIA API вернул некорректный ответ.");
            }
            return ApiResult.success(element.getAsJsonObject());
        } catch (RuntimeException error) {
            return ApiResult.failure("invalid_response", "SOLROVIA API вернул некорректный ответ.");
        }
    }

    /**
     * displayName may be empty, but id and username must both be present for a profile to count as
     * valid.
     */
    private static ApiResult<Profile> parseProfile(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            String id = string(json, "id");
            String username = string(json, "username");
            String displayName = string(json, "displayName");
            if (id.isBlank() || username.isBlank()) {
                return ApiResult.failure("invalid_response", "SOLROVIA ID не вернул профиль игрока.");
            }
            return ApiResult.success(new Profile(id, username, displayName));
        } catch (RuntimeException error) {
            return ApiResult.failure("invalid_response", "SOLROVIA ID вернул некорректный профиль.");
        }
    }

    /**
     * Two error shapes are accepted: a flat {"error": code, "error_description": text} and a
     * nested {"error": {"code", "message"}}. An unparsable or unknown body keeps request_failed
     * and the default description. A nested error without a code yields an empty code, which
     * localMessage sends to its default branch.
     */
    private static <T> ApiResult<T> parseError(int statusCode, String body) {
        String error = "request_failed";
        String description = "SOLROVIA ID временно недоступен.";
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("error") && json.get("error").isJsonPrimitive()) {
                error = string(json, "error");
                String apiDescription = string(json, "error_description");
                if (!apiDescription.isBlank()) description = apiDescription;
            } else if (json.has("error") && json.get("error").isJsonObject()) {
                JsonObject errorObject = json.getAsJsonObject("error");
                error = string(errorObject, "code");
                String apiDescription = string(errorObject, "message");
                if (!apiDescription.isBlank()) description = apiDescription;
            }
        } catch (RuntimeException ignored) {
        }
        // The HTTP status is kept on the failure so that retryableFailure can classify 408, 425,
        // 429 and 5xx responses.
        return ApiResult.failure(error, localMessage(error, statusCode, description), statusCode);
    }

    /**
     * The throwable is dropped, so timeouts, refused connections and DNS errors all look alike;
     * status 0 marks that no response arrived.
     */
    private static <T> ApiResult<T> connectionFailure(Throwable ignored) {
        return ApiResult.failure(
                "connection_failed",
                "Не удалось связаться с SOLROVIA ID. Проверьте интернет и повторите попытку."
        );
    }

    /**
     * Known codes map to fixed messages whatever the status. Other codes get a generic message
     * when the status is 500 or higher, and otherwise the server's description or the default. For
     * example, request_failed with 404 and no body returns the default description, while the same
     * code with 502 returns the generic outage text.
     */
    private static String localMessage(String error, int statusCode, String fallback) {
        return switch (error) {
            case "invalid_credentials" -> "Неверный email, ник или пароль.";
            case "email_not_verified" -> "Сначала подтвердите email в SOLROVIA ID.";
            case "mfa_required" -> "Введите код двухфакторной аутентификации.";
            case "mfa_code_invalid" -> "Код 2FA или резервный код неверен.";
            case "account_unavailable" -> "Аккаунт SOLROVIA ID недоступен.";
            case "access_denied", "account_banned" -> "Доступ этого аккаунта к серверу ограничен.";
            case "invalid_grant", "session_expired", "invalid_token" ->
                    "Сохранённый вход истёк. Введите пароль ещё раз.";
            case "launcher_session_expired" -> "Сессия лаунчера завершена. Войдите снова.";
            case "invalid_client", "invalid_scope" ->
                    "Сервер использует неверную конфигурацию Solrovia Connector.";
            case "rate_limited" -> "Слишком много попыток входа. Подождите и попробуйте снова.";
            default -> statusCode >= 500
                    ? "SOLROVIA ID временно недоступен. Повторите попытку позже."
                    : fallback;
        };
    }

    /**
     * A missing field or JSON null becomes an empty string, so callers test isBlank instead of
     * null. A value with no string form can throw, and each parser's RuntimeException catch
     * absorbs that.
     */
    private static String string(JsonObject object, String field) {
        if (object == null || !object.has(field)) return "";
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
