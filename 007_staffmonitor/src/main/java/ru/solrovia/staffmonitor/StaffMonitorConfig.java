/*
 * Loads the staff-monitor settings from a UTF-8 properties file into volatile fields that the
 * getters and the two command checks read without locking. load() starts from the built-in
 * defaults, lets the file override them, and writes the defaults when the file is missing.
 * setTelegramRealtimeEnabled() is the only writer back to disk: it re-reads the file so the other
 * keys survive, then rewrites everything through a temporary file. Both are synchronized, so
 * reloads and updates never interleave.
 */
package ru.solrovia.staffmonitor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

final class StaffMonitorConfig {
    /**
     * Comma-joined so the same string serves as the stored default and as parseSet input; the
     * Cyrillic names are matched after lowercasing like the Latin ones.
     */
    private static final String DEFAULT_GROUPS = String.join(
            ",",
            "helper", "moderator", "admin", "administrator", "owner", "curator",
            "хелпер", "модератор", "администратор", "куратор"
    );
    private static final String DEFAULT_REDACTED_COMMANDS = String.join(
            ",",
            "login", "l", "register", "reg", "auth",
            "changepassword", "changepass", "password", "passwd", "setpassword"
    );
    private static final String DEFAULT_MESSAGE_COMMANDS = String.join(
            ",",
            "msg", "tell", "w", "whisper", "m", "r", "reply"
    );

    private final Path path;
    private final Logger logger;

    /**
     * Each field is replaced as a whole by load(), so readers see either the old or the new value,
     * but during a reload they may see a mix of old and new fields.
     */
    private volatile Set<String> trackedGroups = Set.of();
    private volatile Set<String> redactedCommands = Set.of();
    private volatile Set<String> messageCommands = Set.of();
    private volatile boolean trackOperators;
    private volatile int retentionDays;
    private volatile boolean telegramEnabled;
    private volatile boolean telegramIncomingEnabled;
    private volatile boolean telegramRealtimeEnabled;
    private volatile boolean telegramForwardCommands;
    private volatile boolean telegramForwardChat;
    private volatile String telegramBotToken = "";
    private volatile String telegramChatId = "";
    private volatile String telegramMessageThreadId = "";
    private volatile String telegramApiBaseUrl = "https://api.telegram.org";

    StaffMonitorConfig(Path path, Logger logger) {
        this.path = path;
        this.logger = logger;
    }

    /**
     * Keys in the file override the defaults, and keys absent from the file keep their defaults.
     * If reading fails midway, the entries Properties already loaded stay in place and the rest
     * stay at their defaults. The in-memory values are still replaced, and the error is only
     * logged.
     */
    synchronized void load() {
        Properties properties = defaultProperties();
        if (Files.isRegularFile(this.path)) {
            try (Reader reader = Files.newBufferedReader(this.path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException exception) {
                this.logger.error("Не удалось прочитать конфигурацию {}", this.path, exception);
            }
        } else {
            // The defaults are written only when the file is missing, so a file that exists but
            // cannot be read is never overwritten here.
            writeDefaults(properties);
        }

        this.trackedGroups = parseSet(properties.getProperty("tracked_groups", DEFAULT_GROUPS));
        this.redactedCommands = parseSet(properties.getProperty(
                "redacted_commands", DEFAULT_REDACTED_COMMANDS
        ));
        this.messageCommands = parseSet(properties.getProperty(
                "telegram_message_commands", DEFAULT_MESSAGE_COMMANDS
        ));
        this.trackOperators = Boolean.parseBoolean(
                properties.getProperty("track_operators", "true")
        );
        // Clamped to 7..3650 days: "3" becomes 7 and "5000" becomes 3650. A missing, non-numeric
        // or int-overflowing value falls back to 90.
        this.retentionDays = parseInt(properties.getProperty("retention_days"), 90, 7, 3650);
        this.telegramEnabled = Boolean.parseBoolean(
                properties.getProperty("telegram_enabled", "false")
        );
        this.telegramIncomingEnabled = Boolean.parseBoolean(
                properties.getProperty("telegram_incoming_enabled", "true")
        );
        this.telegramRealtimeEnabled = Boolean.parseBoolean(
                properties.getProperty("telegram_realtime_enabled", "true")
        );
        this.telegramForwardCommands = Boolean.parseBoolean(
                properties.getProperty("telegram_forward_commands", "true")
        );
        this.telegramForwardChat = Boolean.parseBoolean(
                properties.getProperty("telegram_forward_chat", "true")
        );
        // Strings are trimmed so stray spaces around the token, chat id or URL in the file do not
        // end up in requests.
        this.telegramBotToken = properties.getProperty("telegram_bot_token", "").trim();
        this.telegramChatId = properties.getProperty("telegram_chat_id", "").trim();
        this.telegramMessageThreadId = properties.getProperty("telegram_message_thread_id", "").trim();
        this.telegramApiBaseUrl = properties.getProperty("telegram_api_base_url", "https://api.telegram.org").trim();
    }

    Set<String> trackedGroups() {
        return this.trackedGroups;
    }

    boolean trackOperators() {
        return this.trackOperators;
    }

    int retentionDays() {
        return this.retentionDays;
    }

    boolean telegramEnabled() {
        return this.telegramEnabled;
    }

    boolean telegramIncomingEnabled() {
        return this.telegramIncomingEnabled;
    }

    boolean telegramRealtimeEnabled() {
        return this.telegramRealtimeEnabled;
    }

    boolean telegramForwardCommands() {
        return this.telegramForwardCommands;
    }

    boolean telegramForwardChat() {
        return this.telegramForwardChat;
    }

    String telegramBotToken() {
        return this.telegramBotToken;
    }

    String telegramChatId() {
        return this.telegramChatId;
    }

    String telegramMessageThreadId() {
        return this.telegramMessageThreadId;
    }

    String telegramApiBaseUrl() {
        return this.telegramApiBaseUrl;
    }

    /**
     * Sets the field first and restores the previous value if the file cannot be read or written,
     * so memory and disk agree after a failed call. Only this one key is changed in the file, and
     * no other field is reloaded. If the file is missing, the full default set is written with the
     * new value.
     */
    synchronized boolean setTelegramRealtimeEnabled(boolean enabled) {
        boolean previousValue = this.telegramRealtimeEnabled;
        this.telegramRealtimeEnabled = enabled;
        Properties properties = defaultProperties();
        if (Files.isRegularFile(this.path)) {
            try (Reader reader = Files.newBufferedReader(this.path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException exception) {
                this.logger.error(
                        "Не удалось прочитать конфигурацию перед обновлением {}", this.path, exception
                );
                this.telegramRealtimeEnabled = previousValue;
                return false;
            }
        }
        properties.setProperty("telegram_realtime_enabled", Boolean.toString(enabled));
        boolean saved = writeProperties(properties);
        if (!saved) {
            this.telegramRealtimeEnabled = previousValue;
        }
        return saved;
    }

    /**
     * The configured sets hold lower-cased names, so matching ignores case: "LOGIN" matches
     * "login". A null argument throws.
     */
    boolean isRedactedCommand(String baseCommand) {
        return this.redactedCommands.contains(baseCommand.toLowerCase(Locale.ROOT));
    }

    boolean isMessageCommand(String baseCommand) {
        return this.messageCommands.contains(baseCommand.toLowerCase(Locale.ROOT));
    }

    /**
     * Lists every known key, so a freshly written file shows all settings, and a file that omits a
     * key still yields its default.
     */
    private Properties defaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("tracked_groups", DEFAULT_GROUPS);
        properties.setProperty("track_operators", "true");
        properties.setProperty("retention_days", "90");
        properties.setProperty("redacted_commands", DEFAULT_REDACTED_COMMANDS);
        properties.setProperty("telegram_message_commands", DEFAULT_MESSAGE_COMMANDS);
        properties.setProperty("telegram_enabled", "false");
        properties.setProperty("telegram_incoming_enabled", "true");
        properties.setProperty("telegram_realtime_enabled", "true");
        properties.setProperty("telegram_forward_commands", "true");
        properties.setProperty("telegram_forward_chat", "true");
        properties.setProperty("telegram_bot_token", "");
        properties.setProperty("telegram_chat_id", "");
        properties.setProperty("telegram_message_thread_id", "");
        properties.setProperty("telegram_api_base_url", "https://api.telegram.org");
        return properties;
    }

    private void writeDefaults(Properties properties) {
        writeProperties(properties);
    }

    /**
     * Writes to "<name>.tmp" beside the target and then moves it over the target, so a failed
     * write leaves the old file intact. The header lines come before Properties.store, which adds
     * its own timestamp comment line. Because store is given a Writer, non-ASCII values are
     * written as UTF-8 text rather than escaped. The return value reports success to
     * setTelegramRealtimeEnabled.
     */
    private boolean writeProperties(Properties properties) {
        Path temporary = this.path.resolveSibling(this.path.getFileName() + ".tmp");
        try {
            Files.createDirectories(this.path.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                writer.write("# Solrovia Staff Monitor\n");
                writer.write("# Группы LuckPerms, которые считаются персоналом.\n");
                writer.write("# Также можно выдать право solrovia.staffmonitor.track.\n");
                writer.write("# Telegram-пересылка двусторонняя и использует отдельного бота мониторинга.\n");
                properties.store(writer, null);
            }
            Files.move(temporary, this.path, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            this.logger.error("Не удалось создать конфигурацию {}", this.path, exception);
            return false;
        }
    }

    /**
     * Splits on commas, trims, drops empty entries and lower-cases each item. The LinkedHashSet
     * keeps first-seen order and removes duplicates: " Admin, ,admin,Owner" gives [admin, owner].
     */
    private static Set<String> parseSet(String value) {
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .map(item -> item.toLowerCase(Locale.ROOT))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for malformed or
     * overflowing text, so all of these return the fallback, while parsed numbers are clamped into
     * [minimum, maximum].
     */
    private static int parseInt(String value, int fallback, int minimum, int maximum) {
        try {
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
