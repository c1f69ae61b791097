package ru.solrovia.tickets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class posts form-encoded requests to the Telegram Bot API, directly or through the
 * configured proxy. The status and body are returned for every HTTP status; only transport
 * failures throw. It keeps no state besides one client per proxy setting, so the poller and the
 * common pool may call it at the same time.
 */
final class TelegramHttp {
    private static final Map<ProxySettings, HttpClient> CLIENTS = new ConcurrentHashMap<>();

    private TelegramHttp() {
    }

    static Response post(URI uri, String form, Duration timeout, ProxySettings proxy)
            throws IOException, InterruptedException {
        // The JDK's HttpClient only knows HTTP proxies. A SOCKS proxy is used through
        // HttpURLConnection instead.
        if (proxy.kind() == Proxy.Type.SOCKS) {
            return postThroughSocks(uri, form, timeout, proxy);
        }

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = CLIENTS.computeIfAbsent(proxy, TelegramHttp::client)
                .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new Response(response.statusCode(), response.body());
    }

    private static HttpClient client(ProxySettings proxy) {
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10L));

        if (proxy.kind() == Proxy.Type.HTTP) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.host().trim(), proxy.port())));

            // The JDK answers a proxy's login request with these credentials. For https targets it
            // sends Basic credentials only when jdk.http.auth.tunneling.disabledSchemes allows it.
            if (!proxy.username().isBlank()) {
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY
                                ? new PasswordAuthentication(proxy.username(), proxy.password().toCharArray())
                                : null;
                    }
                });
            }
        }

        return builder.build();
    }

    /**
     * The JDK takes SOCKS credentials only from the process-wide Authenticator, so a SOCKS proxy
     * is used here without a login.
     */
    private static Response postThroughSocks(URI uri, String form, Duration timeout, ProxySettings proxy)
            throws IOException {
        Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.host().trim(), proxy.port()));
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(socks);
        int timeoutMillis = (int) Math.min(Integer.MAX_VALUE, timeout.toMillis());

        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            try (OutputStream output = connection.getOutputStream()) {
                output.write(form.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, which may be absent.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            if (body == null) {
                return new Response(status, "");
            }

            try (body) {
                return new Response(status, new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    record Response(int statusCode, String body) {
    }

    /**
     * The type comes raw from the config file. "http" and "https" mean an HTTP proxy, "socks",
     * "socks4" and "socks5" a SOCKS proxy; "none", a blank or unknown type, a blank host or a port
     * outside 1..65535 mean a direct connection.
     */
    record ProxySettings(String type, String host, int port, String username, String password) {
        static final ProxySettings DIRECT = new ProxySettings("none", "", 0, "", "");

        Proxy.Type kind() {
            if (host.isBlank() || port < 1 || port > 65535) {
                return Proxy.Type.DIRECT;
            }

            return switch (type.trim().toLowerCase(Locale.ROOT)) {
                case "http", "https" -> Proxy.Type.HTTP;
                case "socks", "socks4", "socks5" -> Proxy.Type.SOCKS;
                default -> Proxy.Type.DIRECT;
            };
        }
    }
}
