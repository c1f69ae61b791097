package ru.solrovia.connector;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ConnectorServerConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final ModConfigSpec.ConfigValue<String> SERVER_ID = BUILDER
            .comment("Public server id registered in SOLROVIA Control (for example: astra).")
            .define("serverId", "astra", ConnectorServerConfig::validServerId);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private ConnectorServerConfig() {}

    public static String serverId() {
        // Trimmed and lowercased before the check, so " Astra " becomes "astra". An invalid value
        // becomes "", which turns telemetry off.
        var value = SERVER_ID.get().trim().toLowerCase(Locale.ROOT);
        return validServerId(value) ? value : "";
    }

    private static boolean validServerId(Object value) {
        // After trimming and lowercasing: one letter or digit, then 1 to 63 letters, digits or
        // hyphens, for 2 to 64 characters. A single "a" fails.
        return value instanceof String text
                && text.trim().toLowerCase(Locale.ROOT).matches("^[a-z0-9][a-z0-9-]{1,63}$");
    }
}
