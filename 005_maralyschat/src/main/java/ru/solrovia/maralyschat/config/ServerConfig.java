package ru.solrovia.maralyschat.config;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

import ru.solrovia.maralyschat.server.AiModelCatalog;

public final class ServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** Current revision of the managed default advertisement content. */
    public static final int ADVERTISING_CONTENT_REVISION = 1;

    /** Default advertisement texts, written into older configs once by the content upgrade. */
    public static final List<String> DEFAULT_ADVERTISING_MESSAGES = List.of(
            "**EXAMPLECRAFT STORE** — привилегии и возможности для комфортной игры: https://shop.example/store",
            "Хочешь выделиться? Выбери **привилегию** в EXAMPLECRAFT STORE: https://shop.example/store",
            "В **EXAMPLECRAFT STORE** доступны игровые предметы, наборы и другие покупки: https://shop.example/store",
            "Поддержи развитие **EXAMPLECRAFT** и получи бонусы для игры — магазин открыт на https://shop.example/store",
            "Привилегии, предметы, наборы и многое другое — всё в **EXAMPLECRAFT STORE**: https://shop.example/store",
            "{player}, загляни в **EXAMPLECRAFT STORE** — возможно, там уже есть то, что тебе нужно: https://shop.example/store");
    public static final ModConfigSpec.BooleanValue GLOBAL_CHAT_ENABLED = BUILDER
            .comment("Enables the GLOBAL player chat channel.")
            .define("globalChatEnabled", true);
    public static final ModConfigSpec.BooleanValue LOCAL_CHAT_ENABLED = BUILDER
            .comment("Enables the LOCAL player chat channel.")
            .define("localChatEnabled", true);
    public static final ModConfigSpec.BooleanValue ADMIN_CHAT_ENABLED = BUILDER
            .comment("Enables the ADMIN chat channel without changing permissions.")
            .define("adminChatEnabled", true);
    public static final ModConfigSpec.BooleanValue LOCAL_CROSS_DIMENSION = BUILDER
            .comment("Allows LOCAL delivery across dimensions.")
            .define("localChatCrossDimension", false);
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_CHANNEL = BUILDER
            .comment("Default channel. Supported values: LOCAL, GLOBAL.")
            .define("defaultChannel", "LOCAL");
    public static final ModConfigSpec.BooleanValue REMEMBER_SELECTED_CHANNEL = BUILDER
            .comment("Remember selected channel during reconnects.")
            .define("rememberSelectedChannel", true);
    public static final ModConfigSpec.BooleanValue UNREAD_INDICATORS_ENABLED = BUILDER
            .comment("Enables unread indicators.")
            .define("unreadIndicatorsEnabled", true);
    public static final ModConfigSpec.BooleanValue SYSTEM_MESSAGES_ENABLED = BUILDER
            .comment("Enables non-critical system messages.")
            .define("systemMessagesEnabled", true);
    public static final ModConfigSpec.BooleanValue QUICK_GLOBAL_PREFIX_ENABLED = BUILDER
            .comment("Enables the quick global prefix.")
            .define("quickGlobalPrefixEnabled", true);
    public static final ModConfigSpec.ConfigValue<String> QUICK_GLOBAL_PREFIX = BUILDER
            .comment("Short prefix for quick GLOBAL messages.")
            .define("quickGlobalPrefix", "!");
    public static final ModConfigSpec.BooleanValue CLAN_COMMAND_ENABLED = BUILDER
            .comment("Enables the clan chat command.")
            .define("clanCommandEnabled", true);
    public static final ModConfigSpec.BooleanValue ADMIN_MESSAGE_COMMAND_ENABLED = BUILDER
            .comment("Enables the quick admin message command.")
            .define("adminMessageCommandEnabled", true);
    public static final ModConfigSpec.ConfigValue<String> ADMIN_MESSAGE_COMMAND = BUILDER
            .comment("Command name for quick admin messages.")
            .define("adminMessageCommand", "a");
    public static final ModConfigSpec.BooleanValue CHAT_LOGGING_ENABLED = BUILDER
            .comment("Master switch for player-chat history logging.")
            .define("chatLoggingEnabled", true);
    public static final ModConfigSpec.BooleanValue GLOBAL_CHAT_LOGGING_ENABLED = BUILDER
            .comment("Logs GLOBAL messages when enabled.")
            .define("globalChatLoggingEnabled", true);
    public static final ModConfigSpec.BooleanValue LOCAL_CHAT_LOGGING_ENABLED = BUILDER
            .comment("Logs LOCAL messages when enabled.")
            .define("localChatLoggingEnabled", true);
    public static final ModConfigSpec.BooleanValue CLAN_CHAT_LOGGING_ENABLED = BUILDER
            .comment("Logs CLAN messages when enabled.")
            .define("clanChatLoggingEnabled", true);
    public static final ModConfigSpec.BooleanValue ADMIN_CHAT_LOGGING_ENABLED = BUILDER
            .comment("Logs ADMIN messages when enabled.")
            .define("adminChatLoggingEnabled", true);
    public static final ModConfigSpec.DoubleValue LOCAL_CHAT_RADIUS = BUILDER
            .comment("Server-validated local chat radius in blocks.")
            .defineInRange("localChatRadius", 100.0D, 1.0D, 10_000.0D);
    public static final ModConfigSpec.BooleanValue DUPLICATE_PROTECTION = BUILDER
            .comment("Blocks repeated normalized messages during the duplicate cooldown.")
            .define("duplicateProtectionEnabled", true);
    public static final ModConfigSpec.DoubleValue DUPLICATE_COOLDOWN_SECONDS = BUILDER
            .defineInRange("duplicateMessageCooldownSeconds", 3.0D, 0.0D, 3_600.0D);
    public static final ModConfigSpec.BooleanValue FLOOD_PROTECTION = BUILDER
            .comment("Blocks any messages sent too quickly, even when their text is different.")
            .define("messageFloodProtectionEnabled", true);
    public static final ModConfigSpec.DoubleValue MESSAGE_COOLDOWN_SECONDS = BUILDER
            .comment("Minimum time between any two accepted player messages. Set to 0 to disable.")
            .defineInRange("messageCooldownSeconds", 1.0D, 0.0D, 60.0D);
    public static final ModConfigSpec.IntValue MAX_MESSAGE_LENGTH = BUILDER
            .defineInRange("maximumMessageLength", 256, 1, 1024);
    public static final ModConfigSpec.IntValue MAX_HISTORY_MESSAGES = BUILDER
            .defineInRange("maximumHistoryMessages", 200, 10, 5_000);
    public static final ModConfigSpec.ConfigValue<String> NO_RECIPIENTS_KEY = BUILDER
            .comment("Client translation key used when no other player heard a local message.")
            .define("nobodyHeardTranslationKey", "notice.maralyschat.nobody_heard");
    public static final ModConfigSpec.ConfigValue<String> DUPLICATE_KEY = BUILDER
            .comment("Client translation key used for duplicate warnings. It receives remaining seconds as an argument.")
            .define("duplicateWarningTranslationKey", "notice.maralyschat.duplicate");
    public static final ModConfigSpec.ConfigValue<String> FLOOD_KEY = BUILDER
            .comment("Client translation key used for rapid-message warnings. It receives remaining seconds as an argument.")
            .define("floodWarningTranslationKey", "notice.maralyschat.flood");
    public static final ModConfigSpec.IntValue PACKETS_PER_SECOND = BUILDER
            .comment("Maximum custom chat packets accepted per player in a rolling one-second window.")
            .defineInRange("maximumPacketsPerSecond", 12, 1, 100);

    public static final ModConfigSpec.ConfigValue<String> DATABASE_TYPE = BUILDER
            .comment("SQLITE, POSTGRESQL or MYSQL.")
            .define("databaseType", "SQLITE", ServerConfig::validDatabaseType);
    public static final ModConfigSpec.ConfigValue<String> JDBC_URL = BUILDER
            .comment("Leave empty for a SQLite database inside the world directory.")
            .define("jdbcUrl", "");
    public static final ModConfigSpec.ConfigValue<String> DATABASE_USERNAME = BUILDER
            .define("databaseUsername", "");
    public static final ModConfigSpec.ConfigValue<String> DATABASE_PASSWORD = BUILDER
            .comment("Stored only in the server config and never synchronized to clients.")
            .define("databasePassword", "");
    public static final ModConfigSpec.IntValue ARCHIVE_PAGE_SIZE = BUILDER
            .defineInRange("archivePageSize", 100, 10, 500);
    public static final ModConfigSpec.IntValue OPERATIVE_LOG_LIMIT = BUILDER
            .defineInRange("operativeLogLimitPerChannel", 500, 10, 5_000);
    public static final ModConfigSpec.IntValue WARNING_LIFETIME_DAYS = BUILDER
            .defineInRange("warningLifetimeDays", 30, 1, 3_650);
    public static final ModConfigSpec.BooleanValue AI_CHAT_ENABLED = BUILDER
            .comment("Enables the AI channel. The API key is stored in the server config only.")
            .define("aiChatEnabled", true);
    public static final ModConfigSpec.ConfigValue<String> AI_API_KEY = BUILDER
            .comment("DeepSeek API key. Do not publish this file.")
            .define("aiApiKey", "");
    public static final ModConfigSpec.ConfigValue<String> AI_API_URL = BUILDER
            .define("aiApiUrl", "https://api.deepseek.com/chat/completions");
    public static final ModConfigSpec.ConfigValue<String> AI_MODEL = BUILDER
            .comment("DeepSeek model selected through the OP-only /changedeepseek command.")
            .define("aiModel", "deepseek-v4-flash",
                    value -> value instanceof String model && AiModelCatalog.supported(model));
    public static final ModConfigSpec.IntValue AI_MAX_TOKENS = BUILDER
            .comment("Maximum number of tokens generated for one AI answer.")
            .defineInRange("aiMaxTokens", 1_400, 64, 4_096);

    public static final ModConfigSpec.BooleanValue ADVERTISING_ENABLED;
    public static final ModConfigSpec.IntValue ADVERTISING_CONTENT_VERSION;
    public static final ModConfigSpec.IntValue ADVERTISING_INITIAL_DELAY_SECONDS;
    public static final ModConfigSpec.IntValue ADVERTISING_INTERVAL_SECONDS;
    public static final ModConfigSpec.IntValue ADVERTISING_MINIMUM_ONLINE;
    public static final ModConfigSpec.ConfigValue<String> ADVERTISING_MODE;
    public static final ModConfigSpec.ConfigValue<String> ADVERTISING_LABEL;
    public static final ModConfigSpec.ConfigValue<String> ADVERTISING_COLOR;
    public static final ModConfigSpec.BooleanValue ADVERTISING_BOLD;
    public static final ModConfigSpec.BooleanValue ADVERTISING_ITALIC;
    public static final ModConfigSpec.BooleanValue ADVERTISING_MARK_UNREAD;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ADVERTISING_CHANNELS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ADVERTISING_MESSAGES;

    static {
        BUILDER.comment(
                "Automatic advertising rotation. Values are read live from the server config.",
                "Message markup: **bold**, *italic*, __underline__, ~~strike~~, `copyable`, URLs are clickable.",
                "Placeholders: {player}, {online}, {max_players}.").push("advertising");
        ADVERTISING_ENABLED = BUILDER
                .comment("Master switch. Kept off by default so placeholder text is never published accidentally.")
                .define("enabled", false);
        ADVERTISING_CONTENT_VERSION = BUILDER
                .comment("Managed advertisement-content revision. Older revisions are replaced in this same file once.")
                .defineInRange("contentRevision", 0, 0, 1_000_000);
        ADVERTISING_INITIAL_DELAY_SECONDS = BUILDER
                .comment("Delay after server start or a live config change before the first advertisement.")
                .defineInRange("initialDelaySeconds", 60, 0, 86_400);
        ADVERTISING_INTERVAL_SECONDS = BUILDER
                .comment("Delay between advertisements.")
                .defineInRange("intervalSeconds", 300, 5, 86_400);
        ADVERTISING_MINIMUM_ONLINE = BUILDER
                .comment("Do not consume the next advertisement until at least this many players are online.")
                .defineInRange("minimumOnlinePlayers", 1, 0, 10_000);
        ADVERTISING_MODE = BUILDER
                .comment("SEQUENTIAL or RANDOM. RANDOM avoids the immediately previous entry when possible.")
                .define("mode", "SEQUENTIAL", value -> value instanceof String mode
                        && (mode.equalsIgnoreCase("SEQUENTIAL") || mode.equalsIgnoreCase("RANDOM")));
        ADVERTISING_LABEL = BUILDER
                .comment("Short label shown before every advertisement.")
                .define("label", "РЕКЛАМА", ServerConfig::validAdvertisingLabel);
        ADVERTISING_COLOR = BUILDER
                .comment("Base label and message color in #RRGGBB form.")
                .define("color", "#E0A458", ServerConfig::validHexColor);
        ADVERTISING_BOLD = BUILDER.comment("Makes the base message style bold.").define("bold", false);
        ADVERTISING_ITALIC = BUILDER.comment("Makes the base message style italic.").define("italic", false);
        ADVERTISING_MARK_UNREAD = BUILDER
                .comment("Marks non-selected advertising target tabs as unread.")
                .define("markUnreadChannels", false);
        ADVERTISING_CHANNELS = BUILDER
                .comment("Target tabs. Supported values: GLOBAL, LOCAL, AI.")
                .defineList("channels", List.of("GLOBAL", "LOCAL", "AI"), () -> "GLOBAL",
                        ServerConfig::validAdvertisingChannel);
        ADVERTISING_MESSAGES = BUILDER
                .comment("Rotating advertisement texts. An empty list pauses delivery safely.",
                        "A content-revision upgrade replaces this list; it never appends duplicate entries.")
                .defineListAllowEmpty("messages", DEFAULT_ADVERTISING_MESSAGES,
                        () -> "Новый текст рекламы", ServerConfig::validAdvertisingMessage);
        BUILDER.pop();
    }

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfig() {}

    private static boolean validDatabaseType(Object value) {
        return value instanceof String type
                && (type.equals("SQLITE") || type.equals("POSTGRESQL") || type.equals("MYSQL"));
    }

    private static boolean validAdvertisingLabel(Object value) {
        return value instanceof String label && !label.isBlank() && label.length() <= 48
                && label.indexOf('\n') < 0 && label.indexOf('\r') < 0;
    }

    private static boolean validHexColor(Object value) {
        return value instanceof String color && color.matches("#[0-9A-Fa-f]{6}");
    }

    private static boolean validAdvertisingChannel(Object value) {
        return value instanceof String channel
                && (channel.equalsIgnoreCase("GLOBAL")
                || channel.equalsIgnoreCase("LOCAL")
                || channel.equalsIgnoreCase("AI"));
    }

    private static boolean validAdvertisingMessage(Object value) {
        return value instanceof String message && !message.isBlank()
                && message.length() <= 900 && message.indexOf('\u0000') < 0;
    }

    public static boolean upgradeAdvertisingContent() {
        if (ADVERTISING_CONTENT_VERSION.getAsInt() >= ADVERTISING_CONTENT_REVISION) {
            return false;
        }
        ADVERTISING_MESSAGES.set(new ArrayList<>(DEFAULT_ADVERTISING_MESSAGES));
        ADVERTISING_CONTENT_VERSION.set(ADVERTISING_CONTENT_REVISION);
        SPEC.save();
        return true;
    }
}
