package ru.solrovia.staffmonitor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Two-way relay to the monitoring bot. Outgoing texts wait in a queue that one daemon thread sends
 * with sendMessage, so the server thread never waits on the network. A second daemon thread reads
 * the bot's updates by long polling while telegram_incoming_enabled is on and answers a few
 * commands from the data store. Settings are read from the config on every use, so a reload
 * applies without a restart.
 */
final class TelegramRelay {
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    private static final int QUEUE_LIMIT = 500;

    private final StaffMonitorConfig config;
    private final Logger logger;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10L)).build();
    private final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>(QUEUE_LIMIT);

    private volatile StaffDataStore data;
    /**
     * A thread keeps working only while it is the current one, so a relay started again after stop
     * never has two pollers.
     */
    private volatile Thread sender;
    private volatile Thread poller;
    private volatile long updateOffset;
    private volatile String pollingToken = "";

    TelegramRelay(StaffMonitorConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    synchronized void start(StaffDataStore data) {
        this.data = data;
        this.sender = daemon(this::sendLoop, "Solrovia-StaffMonitor-Telegram-Send");
        this.poller = daemon(this::pollingLoop, "Solrovia-StaffMonitor-Telegram-Poll");
        sender.start();
        poller.start();
    }

    /**
     * The poller stops at once. The sender still sends what is queued, and the server waits for it
     * at most two seconds.
     */
    void stop() {
        Thread stoppedSender;
        synchronized (this) {
            stoppedSender = this.sender;
            Thread stoppedPoller = this.poller;
            this.sender = null;
            this.poller = null;
            if (stoppedPoller != null) {
                stoppedPoller.interrupt();
            }
        }
        // The empty text wakes a sender waiting on an empty queue; it is never sent.
        outgoing.offer("");
        if (stoppedSender != null) {
            try {
                stoppedSender.join(2000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    boolean configured() {
        return config.telegramEnabled()
                && !config.telegramBotToken().isBlank()
                && !config.telegramChatId().isBlank();
    }

    void sendTest(String sourceName) {
        queue("🛡 Solrovia Staff Monitor\nТестовое сообщение от " + sourceName + ". Пересылка в Telegram работает.");
    }

    /**
     * The text is already redacted by the caller. Cancelled commands are marked as such.
     */
    void sendCommand(String group, String playerName, String loggedText, boolean cancelled) {
        if (realtime(config.telegramForwardCommands())) {
            queue("⌨ [" + group + "] " + playerName + ": " + loggedText + (cancelled ? " (отменена)" : ""));
        }
    }

    void sendChat(String group, String playerName, String rawText) {
        if (realtime(config.telegramForwardChat())) {
            queue("💬 [" + group + "] " + playerName + ": " + rawText);
        }
    }

    /**
     * Private messages are sent as commands, so telegram_forward_commands gates them too.
     */
    void sendPrivateMessage(String group, String playerName, boolean incoming, String counterpart, String message) {
        if (realtime(config.telegramForwardCommands())) {
            String direction = incoming ? " — ЛС • входящее ← " : " — ЛС • исходящее → ";
            queue("✉ [" + group + "] " + playerName + direction + counterpart + ": " + message);
        }
    }

    private boolean realtime(boolean forwardEnabled) {
        return forwardEnabled && config.telegramRealtimeEnabled() && configured();
    }

    private void queue(String text) {
        if (!outgoing.offer(text)) {
            logger.warn("Очередь Telegram переполнена, сообщение пропущено.");
        }
    }

    private void sendLoop() {
        Thread self = Thread.currentThread();
        while (sender == self || !outgoing.isEmpty()) {
            String text;
            try {
                text = outgoing.poll(1L, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                return;
            }
            // Texts queued while Telegram was configured are dropped if a reload turned it off.
            if (text != null && !text.isEmpty() && configured()) {
                sendMessage(text);
            }
        }
    }

    private void sendMessage(String text) {
        StringBuilder form = new StringBuilder()
                .append(field("chat_id", config.telegramChatId()))
                .append('&')
                .append(field("text", shorten(text, 4096)));
        // The message goes to the forum topic only when one is configured.
        if (!config.telegramMessageThreadId().isBlank()) {
            form.append('&').append(field("message_thread_id", config.telegramMessageThreadId()));
        }
        try {
            HttpResponse<String> response = post("sendMessage", form.toString(), Duration.ofSeconds(15L));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                logger.warn("Telegram ответил HTTP {} на отправку сообщения.", response.statusCode());
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException exception) {
            logger.warn("Не удалось отправить сообщение в Telegram ({}).", exception.getClass().getSimpleName());
        }
    }

    private void pollingLoop() {
        Thread self = Thread.currentThread();
        while (poller == self) {
            if (!configured() || !config.telegramIncomingEnabled()) {
                pause(5000L);
                continue;
            }
            // A different bot has its own update sequence, so start over from the beginning.
            if (!pollingToken.equals(config.telegramBotToken())) {
                pollingToken = config.telegramBotToken();
                updateOffset = 0L;
            }
            pollOnce();
        }
    }

    private void pollOnce() {
        String form = field("timeout", "20")
                + "&" + field("offset", Long.toString(updateOffset))
                + "&" + field("allowed_updates", "[\"message\"]");
        try {
            // The HTTP timeout is longer than the long-poll timeout, so an idle poll ends with an
            // empty result.
            HttpResponse<String> response = post("getUpdates", form, Duration.ofSeconds(30L));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                logger.warn("Telegram ответил HTTP {} на getUpdates.", response.statusCode());
                pause(5000L);
                return;
            }
            // A poller stopped while it waited leaves the updates to its successor.
            if (poller == Thread.currentThread()) {
                processUpdates(response.body());
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException exception) {
            logger.warn("Не удалось получить команды из Telegram ({}).", exception.getClass().getSimpleName());
            pause(5000L);
        }
    }

    private void processUpdates(String responseBody) {
        JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
        if (!root.has("ok") || !root.get("ok").getAsBoolean()) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray("result")) {
            JsonObject update = element.getAsJsonObject();
            // Ignored updates are confirmed as well, so they are never fetched again.
            updateOffset = Math.max(updateOffset, update.get("update_id").getAsLong() + 1L);
            JsonObject message = update.has("message") ? update.getAsJsonObject("message") : null;
            if (message == null || !message.has("text") || !message.has("chat")) {
                continue;
            }
            // Only the configured chat and, when set, its forum topic may ask, and only while incoming
            // is on: a poll under way may return after a reload turned it off.
            if (!config.telegramIncomingEnabled()
                    || !config.telegramChatId().equals(message.getAsJsonObject("chat").get("id").getAsString())) {
                continue;
            }
            String thread = config.telegramMessageThreadId();
            if (!thread.isBlank() && !(message.has("message_thread_id")
                    && thread.equals(message.get("message_thread_id").getAsString()))) {
                continue;
            }
            String answer = answer(normalizeCommand(message.get("text").getAsString()));
            if (answer != null) {
                queue(answer);
            }
        }
    }

    /**
     * Answers a normalized command, or returns null for text that is no command of this bot. The
     * data store is synchronized, so it is read here on the poller thread.
     */
    private String answer(String command) {
        long now = System.currentTimeMillis();
        if (command.equals("/help solrovia msm") || command.equals("/staffstats")) {
            return helpText();
        }
        if (command.equals("/staffstats list")) {
            return staffListText(data.snapshots(now));
        }
        if (command.equals("/staffstats online")) {
            StaffDataStore.OnlineStats stats = data.onlineStats(now - DAY_MILLIS, now, 24);
            return "📈 Онлайн за 24 ч\n\nМинимум: " + stats.minimum()
                    + "\nМаксимум: " + stats.maximum()
                    + "\nСредний онлайн: " + String.format(Locale.ROOT, "%.1f", stats.average()).replace('.', ',');
        }
        if (command.equals("/staffstats realtime on") || command.equals("/staffstats realtime off")) {
            boolean enabled = command.endsWith(" on");
            if (!config.setTelegramRealtimeEnabled(enabled)) {
                return "⚠ Не удалось сохранить конфигурацию, пересылка не изменена.";
            }
            return enabled ? "🔔 Пересылка в реальном времени включена." : "🔕 Пересылка в реальном времени выключена.";
        }
        if (command.startsWith("/staffstats ") && command.indexOf(' ') == command.lastIndexOf(' ')) {
            String name = command.substring("/staffstats ".length());
            Optional<StaffDataStore.StaffSnapshot> snapshot = data.findByName(name, now);
            return snapshot.map(TelegramRelay::staffText).orElse("Сотрудник " + name + " не найден в журнале.");
        }
        return null;
    }

    private static String helpText() {
        return """
                🤖 Solrovia Staff Monitor — команды

                /staffstats list — список персонала
                /staffstats <ник> — онлайн и частые команды
                /staffstats online — онлайн сервера за 24 ч
                /staffstats realtime on|off — включить или выключить пересылку
                /help solrovia msm — список команд
                """.trim();
    }

    private static String staffListText(List<StaffDataStore.StaffSnapshot> snapshots) {
        if (snapshots.isEmpty()) {
            return "👥 Журнал пока пуст.";
        }
        StringBuilder text = new StringBuilder("👥 Персонал: ").append(snapshots.size()).append("\n\n");
        for (StaffDataStore.StaffSnapshot snapshot : snapshots) {
            String line = (snapshot.online() ? "● " : "○ ") + snapshot.name() + " [" + snapshot.group() + "] — "
                    + SolroviaStaffMonitor.formatDuration(snapshot.playtimeWeekMillis()) + " за 7 дней\n";
            // Stopping at 3900 characters leaves room for the note within the 4096 limit.
            if (text.length() + line.length() > 3900) {
                text.append("\nСписок сокращён. Полный список: /staffstats list в игре.");
                break;
            }
            text.append(line);
        }
        return text.toString().trim();
    }

    private static String staffText(StaffDataStore.StaffSnapshot snapshot) {
        String frequent = snapshot.weeklyCommandCounts().entrySet().stream()
                .limit(8)
                .map(entry -> "/" + entry.getKey() + " ×" + entry.getValue())
                .reduce((left, right) -> left + ", " + right)
                .orElse("нет");
        return "👤 " + snapshot.name() + " [" + snapshot.group() + "]\n\n"
                + "Сейчас: " + (snapshot.online() ? "в игре" : "не в игре") + "\n"
                + "Онлайн: 24 ч — " + SolroviaStaffMonitor.formatDuration(snapshot.playtimeDayMillis())
                + " | 7 дней — " + SolroviaStaffMonitor.formatDuration(snapshot.playtimeWeekMillis())
                + " | 30 дней — " + SolroviaStaffMonitor.formatDuration(snapshot.playtimeMonthMillis()) + "\n"
                + "Команд за 7 дней: " + snapshot.weeklyCommands().size() + " | ЛС: " + snapshot.weeklyPrivateMessages().size() + "\n"
                + "Чаще всего за 7 дней: " + frequent;
    }

    /**
     * Whitespace is collapsed, a bot mention is stripped from the command word, and everything is
     * lower-cased, e.g. "/StaffStats@MonitorBot  Alex" becomes "/staffstats alex". Text without a
     * leading slash becomes "" and gets no answer.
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
     * The method URI is {telegram_api_base_url}/bot{token}/{method}; trailing slashes of the base
     * are dropped. A token that makes an invalid URI throws IllegalArgumentException.
     */
    private HttpResponse<String> post(String method, String form, Duration timeout)
            throws IOException, InterruptedException {
        String baseUrl = config.telegramApiBaseUrl();
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/bot" + config.telegramBotToken() + "/" + method))
                .timeout(timeout)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static String field(String name, String value) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String shorten(String value, int maximumLength) {
        return value.length() <= maximumLength ? value : value.substring(0, maximumLength - 1) + "…";
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads do not keep the JVM alive after the server stops.
        thread.setDaemon(true);
        return thread;
    }

    private static void pause(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
