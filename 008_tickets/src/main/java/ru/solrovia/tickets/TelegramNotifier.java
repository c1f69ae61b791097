/*
 * Sends a Telegram message when a new ticket arrives and answers three list and help commands
 * posted in one configured chat, driven by a properties file in the config directory. initialize
 * stores the server, loads the settings and starts a single daemon thread that long-polls
 * getUpdates. Matching commands are passed back to the server thread with execute, which reads
 * ticket data and replies through sendText. Replies are posted asynchronously, so neither the
 * server thread nor the poller waits on them. Settings are cached and reread whenever the file's
 * modification time changes, so edits apply without a restart.
 */
package ru.solrovia.tickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class TelegramNotifier {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("solrovia_tickets_telegram.properties");
    /**
     * Makes sure only one poller thread is ever started, however many times initialize is called.
     */
    private static final AtomicBoolean POLLER_STARTED = new AtomicBoolean();

    private static volatile Settings cachedSettings;
    /**
     * Together with a null cachedSettings, this starting value makes the first settings() call
     * read the file.
     */
    private static volatile long cachedModifiedAt = Long.MIN_VALUE;
    /**
     * Volatile because the server thread writes it and the poller thread reads it.
     */
    private static volatile MinecraftServer activeServer;
    /**
     * Next update id to request from getUpdates. Telegram drops updates below the offset that is
     * sent, so advancing it acknowledges them.
     */
    private static volatile long updateOffset;
    /**
     * Bot token that updateOffset belongs to. It starts empty, so the first ready token always
     * differs and resets the offset to zero.
     */
    private static volatile String pollingToken = "";
    /**
     * Set once the "missing token or chat" warning is logged and cleared on every reload, so the
     * warning appears once per version of the file.
     */
    private static boolean missingSettingsLogged;

    private TelegramNotifier() {
    }

    /**
     * Calling settings() here creates the default config file on first start. A later call
     * replaces the stored server but never starts a second poller.
     */
    public static void initialize(MinecraftServer server) {
        activeServer = server;
        settings();

        if (POLLER_STARTED.compareAndSet(false, true)) {
            Thread poller = new Thread(TelegramNotifier::pollingLoop, "Solrovia-Tickets-Telegram");
            // A daemon thread so the endless polling loop does not keep the JVM alive at shutdown.
            poller.setDaemon(true);
            poller.start();
        }
    }

    /**
     * The comment is cut to 700 characters, leaving room for the other fields within the 4096
     * characters that sendText allows.
     */
    public static void notifyNewTicket(TicketRecord ticket) {
        Settings settings = settings();

        if (!isReady(settings)) {
            logMissingSettings(settings);
            return;
        }

        StringBuilder text = new StringBuilder()
                .append("🎫 Solrovia Tickets\n")
                .append("Поступил новый тикет №")
                .append(ticket.number())
                .append("\n\n")
                .append("Игрок: ").append(ticket.reporterName()).append('\n')
                .append("Тема: ").append(ticket.subject()).append('\n')
                .append("Комментарий: ").append(shorten(ticket.message(), 700));

        if (!ticket.attachmentUrl().isBlank()) {
            text.append("\nВложение: ").append(ticket.attachmentUrl());
        }

        text.append("\n\nОткрыть в игре: /tickets");
        sendText(settings, text.toString());
    }

    /**
     * Rereads settings on every pass, so switching enabled to true in the file starts polling
     * within about five seconds without a restart.
     */
    private static void pollingLoop() {
        while (true) {
            Settings settings = settings();

            if (!isReady(settings)) {
                sleep(5000L);
                continue;
            }

            // A different bot has its own update sequence, so start over from the beginning.
            if (!pollingToken.equals(settings.botToken())) {
                pollingToken = settings.botToken();
                updateOffset = 0L;
            }

            pollOnce(settings);
        }
    }

    /**
     * timeout=20 asks Telegram to hold the request for up to 20 seconds. The 30 second HTTP
     * timeout below stays longer than that wait.
     */
    private static void pollOnce(Settings settings) {
        String form = field("timeout", "20")
                + "&" + field("offset", Long.toString(updateOffset))
                + "&" + field("allowed_updates", "[\"message\"]");
        URI uri;

        try {
            uri = botMethodUri(settings, "getUpdates");
        } catch (IllegalArgumentException exception) {
            sleep(5000L);
            return;
        }

        try {
            TelegramHttp.Response response = TelegramHttp.post(
                    uri,
                    form,
                    Duration.ofSeconds(30L),
                    settings.proxy()
            );

            // On a non-2xx status the offset is left alone, so the same updates are requested
            // again after the pause.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                LOGGER.warn("Telegram getUpdates returned HTTP status {}.", response.statusCode());
                sleep(5000L);
                return;
            }

            processUpdates(settings, response.body());
        } catch (IOException exception) {
            LOGGER.warn("Could not poll Telegram commands ({}).", exception.getClass().getSimpleName());
            sleep(5000L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not parse Telegram updates ({}).", exception.getClass().getSimpleName());
            sleep(5000L);
        }
    }

    private static void processUpdates(Settings settings, String responseBody) {
        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();

        // A reply without "ok": true is ignored, and the offset stays where it was.
        if (!root.has("ok") || !root.get("ok").getAsBoolean()) {
            return;
        }

        JsonArray updates = root.getAsJsonArray("result");

        for (JsonElement updateElement : updates) {
            JsonObject update = updateElement.getAsJsonObject();
            long updateId = update.get("update_id").getAsLong();
            // The offset moves past every update before any filtering, so updates from other chats
            // and non-text messages are acknowledged too. Example: ids 41 and 42 give offset 43.
            // Math.max keeps it from going back.
            updateOffset = Math.max(updateOffset, updateId + 1L);

            if (!update.has("message")) {
                continue;
            }

            JsonObject message = update.getAsJsonObject("message");

            if (!message.has("text") || !message.has("chat")) {
                continue;
            }

            // Only accept commands from the configured chat and, when set, its forum topic.
            String incomingChatId = message.getAsJsonObject("chat").get("id").getAsString();

            if (!settings.chatId().equals(incomingChatId)) {
                continue;
            }

            // With a topic id set, messages outside that topic, including ones with no
            // message_thread_id, are skipped.
            if (!settings.messageThreadId().isBlank()) {
                boolean matchingTopic = message.has("message_thread_id")
                        && settings.messageThreadId().equals(message.get("message_thread_id").getAsString());

                if (!matchingTopic) {
                    continue;
                }
            }

            String command = normalizeCommand(message.get("text").getAsString());
            MinecraftServer server = activeServer;

            if (server != null && !command.isBlank()) {
                // Ticket data is read on the server thread. The lambda keeps the settings from
                // this poll for its reply.
                server.execute(() -> handleCommand(server, settings, command));
            }
        }
    }

    /**
     * The commands are matched exactly after normalizeCommand, and any other text gets no reply.
     */
    private static void handleCommand(MinecraftServer server, Settings settings, String command) {
        if (command.equals("/ticket list")) {
            sendText(settings, currentTicketsText(server));
        } else if (command.equals("/ticket list delete")) {
            sendText(settings, deletedTicketsText(server));
        } else if (command.equals("/help solrovia ticket")) {
            sendText(settings, helpText());
        }
    }

    /**
     * Lists at most 100 tickets, and the header count is the size of that list even when the loop
     * stops early.
     */
    private static String currentTicketsText(MinecraftServer server) {
        List<TicketRecord> tickets = TicketSavedData.get(server).newestFirst(100);

        if (tickets.isEmpty()) {
            return "🎫 Текущих тикетов нет.";
        }

        StringBuilder text = new StringBuilder("🎫 Текущие тикеты: ")
                .append(tickets.size())
                .append("\n\n");

        for (TicketRecord ticket : tickets) {
            String line = "№" + ticket.number()
                    + " | " + ticket.status().displayName()
                    + " | " + ticket.reporterName()
                    + " | " + ticket.subject() + '\n';

            // Stops before the text passes 3900 characters, which leaves room for the notice
            // within Telegram's 4096-character limit. Example: at 3850 characters, a 60-character
            // line is not added.
            if (text.length() + line.length() > 3900) {
                text.append("\nСписок сокращён. Остальные тикеты доступны через /tickets.");
                break;
            }

            text.append(line);
        }

        // trim drops the trailing newline of the last line.
        return text.toString().trim();
    }

    /**
     * Builds the deleted-ticket list the same way as currentTicketsText, using the same 100-entry
     * and 3900-character limits.
     */
    private static String deletedTicketsText(MinecraftServer server) {
        List<DeletedTicketRecord> tickets = TicketSavedData.get(server).newestDeletedFirst(100);

        if (tickets.isEmpty()) {
            return "🗑 Архив удалённых тикетов пуст.";
        }

        StringBuilder text = new StringBuilder("🗑 Удалённые тикеты: ")
                .append(tickets.size())
                .append("\n\n");

        for (DeletedTicketRecord deleted : tickets) {
            TicketRecord ticket = deleted.ticket();
            String line = "№" + ticket.number()
                    + " | " + ticket.reporterName()
                    + " | " + ticket.subject()
                    + " | удалил: " + deleted.deletedByAdminName() + '\n';

            if (text.length() + line.length() > 3900) {
                text.append("\nСписок сокращён.");
                break;
            }

            text.append(line);
        }

        return text.toString().trim();
    }

    private static String helpText() {
        return """
                🤖 Solrovia Tickets — команды

                /ticket list — список текущих тикетов
                /ticket list delete — список удалённых тикетов
                /help solrovia ticket — список команд
                """.trim();
    }

    /**
     * Collapses whitespace, strips a bot-name suffix from the first word and lowercases it all.
     * Example: "  /Ticket@somebot   LIST " becomes "/ticket list". Text without a leading slash
     * becomes "", which processUpdates skips.
     */
    private static String normalizeCommand(String value) {
        String normalized = value.trim().replaceAll("\\s+", " ");

        if (!normalized.startsWith("/")) {
            return "";
        }

        int firstSpace = normalized.indexOf(' ');
        String command = firstSpace < 0 ? normalized : normalized.substring(0, firstSpace);
        int botSuffix = command.indexOf('@');

        if (botSuffix >= 0) {
            command = command.substring(0, botSuffix);
        }

        String arguments = firstSpace < 0 ? "" : normalized.substring(firstSpace);
        return (command + arguments).toLowerCase(Locale.ROOT);
    }

    /**
     * The text is capped at 4096 characters. message_thread_id is sent only when configured, so
     * the message goes to that forum topic.
     */
    private static void sendText(Settings settings, String text) {
        if (!isReady(settings)) {
            logMissingSettings(settings);
            return;
        }

        StringBuilder form = new StringBuilder()
                .append(field("chat_id", settings.chatId()))
                .append('&')
                .append(field("text", shorten(text, 4096)));

        if (!settings.messageThreadId().isBlank()) {
            form.append('&').append(field("message_thread_id", settings.messageThreadId()));
        }

        URI uri;

        try {
            uri = botMethodUri(settings, "sendMessage");
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Telegram notification configuration contains an invalid bot token.");
            return;
        }

        // The request runs on the common fork-join pool, so callers return at once. Failures are
        // only logged, with the exception type and no details.
        CompletableFuture.runAsync(() -> {
            try {
                TelegramHttp.Response response = TelegramHttp.post(
                        uri,
                        form.toString(),
                        Duration.ofSeconds(15L),
                        settings.proxy()
                );

                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    LOGGER.warn("Telegram ticket message returned HTTP status {}.", response.statusCode());
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException exception) {
                LOGGER.warn("Could not send the Telegram ticket message ({}).", exception.getClass().getSimpleName());
            }
        });
    }

    private static URI botMethodUri(Settings settings, String method) {
        String baseUrl = settings.apiBaseUrl();

        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        return URI.create(baseUrl + "/bot" + settings.botToken() + "/" + method);
    }

    /**
     * Both polling and sending require enabled=true plus a non-blank token and chat id.
     */
    private static boolean isReady(Settings settings) {
        return settings.enabled()
                && !settings.botToken().isBlank()
                && !settings.chatId().isBlank();
    }

    private static void logMissingSettings(Settings settings) {
        if (settings.enabled() && !missingSettingsLogged) {
            missingSettingsLogged = true;
            LOGGER.warn("Telegram notifications are enabled, but bot_token or chat_id is empty in {}", CONFIG_PATH);
        }
    }

    /**
     * Synchronized because both the server thread and the poller call it. If the file cannot be
     * read, it returns DISABLED, which pauses sending and polling until a later call succeeds.
     */
    private static synchronized Settings settings() {
        try {
            ensureConfigExists();
            long modifiedAt = Files.getLastModifiedTime(CONFIG_PATH).toMillis();

            if (cachedSettings != null && cachedModifiedAt == modifiedAt) {
                return cachedSettings;
            }

            Properties properties = new Properties();

            try (InputStream input = Files.newInputStream(CONFIG_PATH)) {
                properties.load(input);
            }

            // The main keys are trimmed, but the proxy type, host, user and password keep their
            // raw values. Only the port is trimmed, inside parsePort.
            cachedSettings = new Settings(
                    Boolean.parseBoolean(properties.getProperty("enabled", "false").trim()),
                    properties.getProperty("bot_token", "").trim(),
                    properties.getProperty("chat_id", "").trim(),
                    properties.getProperty("message_thread_id", "").trim(),
                    properties.getProperty("api_base_url", "https://api.telegram.org").trim(),
                    new TelegramHttp.ProxySettings(
                            properties.getProperty("proxy_type", "none"),
                            properties.getProperty("proxy_host", ""),
                            parsePort(properties.getProperty("proxy_port", "0")),
                            properties.getProperty("proxy_username", ""),
                            properties.getProperty("proxy_password", "")
                    )
            );
            cachedModifiedAt = modifiedAt;
            missingSettingsLogged = false;
            return cachedSettings;
        } catch (IOException exception) {
            LOGGER.warn("Could not read Telegram notification settings from {}.", CONFIG_PATH);
            return Settings.DISABLED;
        }
    }

    /**
     * Writes every key with blank values and enabled=false, so a new install stays off until the
     * file is edited.
     */
    private static void ensureConfigExists() throws IOException {
        if (Files.exists(CONFIG_PATH)) {
            return;
        }

        Files.createDirectories(CONFIG_PATH.getParent());
        Properties defaults = new Properties();
        defaults.setProperty("enabled", "false");
        defaults.setProperty("bot_token", "");
        defaults.setProperty("chat_id", "");
        defaults.setProperty("message_thread_id", "");
        defaults.setProperty("api_base_url", "https://api.telegram.org");
        defaults.setProperty("proxy_type", "none");
        defaults.setProperty("proxy_host", "");
        defaults.setProperty("proxy_port", "0");
        defaults.setProperty("proxy_username", "");
        defaults.setProperty("proxy_password", "");

        try (OutputStream output = Files.newOutputStream(CONFIG_PATH)) {
            defaults.store(output, "Solrovia Tickets Telegram: message_thread_id is optional for forum topics");
        }

        LOGGER.info("Created Telegram notification config at {}", CONFIG_PATH);
    }

    /**
     * Encodes both the name and the value as UTF-8 form data. Cyrillic text, spaces and the
     * brackets and quotes of allowed_updates are escaped this way.
     */
    private static String field(String name, String value) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * A missing or non-numeric port becomes 0 rather than failing the whole settings load.
     */
    private static int parsePort(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * The result is never longer than maximumLength. Example: 800 characters with a limit of 700
     * give 699 characters plus "…". The limit must be at least 1.
     */
    private static String shorten(String value, int maximumLength) {
        if (value.length() <= maximumLength) {
            return value;
        }

        return value.substring(0, maximumLength - 1) + "…";
    }

    /**
     * Restores the interrupt flag instead of throwing, so callers just keep running after a
     * shortened pause.
     */
    private static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private record Settings(
            boolean enabled,
            String botToken,
            String chatId,
            String messageThreadId,
            String apiBaseUrl,
            TelegramHttp.ProxySettings proxy
    ) {
        /**
         * Fallback when the config file cannot be read. enabled=false makes isReady reject it, and
         * the proxy is set to a direct connection.
         */
        private static final Settings DISABLED = new Settings(
                false,
                "",
                "",
                "",
                "https://api.telegram.org",
                TelegramHttp.ProxySettings.DIRECT
        );
    }
}
