package ru.solrovia.connector.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Opt-in store analytics: off until the player turns it on with DATA: ON. The choice is kept in
 * a small file in the game folder.
 */
final class StoreAnalyticsConsent {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Boolean enabled;

    private StoreAnalyticsConsent() {}

    static synchronized boolean enabled() {
        if (enabled == null) {
            try {
                enabled = Files.exists(file()) && "true".equals(Files.readString(file(), StandardCharsets.UTF_8).trim());
            } catch (IOException exception) {
                enabled = false;
            }
        }
        return enabled;
    }

    /** Flips the choice, keeps it and returns the new state. */
    static synchronized boolean toggle() {
        enabled = !enabled();
        try {
            Files.writeString(file(), Boolean.toString(enabled), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Could not save the store analytics choice", exception);
        }
        return enabled;
    }

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("solrovia-store-analytics-consent.txt");
    }
}
