/*
 * Keeps every offline body record in an in-memory map keyed by owner and mirrors that map into a
 * pretty-printed JSON file in the config directory. Each put, remove or markKilled rewrites the
 * whole file, and load, called at server start, replaces the map with the file's contents. Every
 * method is synchronized on the class, so map changes and file writes never interleave.
 */
package ru.solrovia.offlinebody;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

final class BodyRecords {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type FILE_TYPE = new TypeToken<Map<String, BodyRecord>>() {
    }.getType();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("solrovia-offline-bodies.json");

    /**
     * Guarded by the class lock; it is never reached except through the synchronized methods.
     */
    private static final Map<UUID, BodyRecord> RECORDS = new HashMap<>();

    private BodyRecords() {
    }

    static synchronized BodyRecord get(UUID ownerId) {
        return RECORDS.get(ownerId);
    }

    static synchronized void put(BodyRecord record) {
        // Keyed by owner, so a second record for the same owner replaces the first.
        RECORDS.put(record.ownerUuid(), record);
        save();
    }

    static synchronized BodyRecord remove(UUID ownerId) {
        BodyRecord removed = RECORDS.remove(ownerId);
        save();
        return removed;
    }

    /**
     * Does nothing without a record; null arguments are stored as empty strings, which killerUuid
     * and the killed-login message treat as an unknown killer.
     */
    static synchronized void markKilled(UUID ownerId, UUID killerId, String killerName, String deathCause) {
        BodyRecord record = RECORDS.get(ownerId);
        if (record != null) {
            record.killed = true;
            record.killerId = killerId == null ? "" : killerId.toString();
            record.killerName = killerName == null ? "" : killerName;
            record.deathCause = deathCause == null ? "" : deathCause;
            save();
        }
    }

    static synchronized void load() {
        // Cleared first, so a missing or unreadable file leaves no records.
        RECORDS.clear();
        if (!Files.isRegularFile(FILE)) {
            return;
        }

        try {
            Map<String, BodyRecord> stored = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), FILE_TYPE);
            // Gson returns null for an empty file.
            if (stored == null) {
                return;
            }

            for (BodyRecord record : stored.values()) {
                // Parsed one record at a time, so a bad or missing owner id skips only that
                // record.
                try {
                    RECORDS.put(record.ownerUuid(), record);
                } catch (RuntimeException invalid) {
                    SolroviaOfflineBody.LOGGER.warn("Ignoring invalid offline body record");
                }
            }
        } catch (IOException | RuntimeException exception) {
            SolroviaOfflineBody.LOGGER.error("Failed to load offline body records", exception);
        }
    }

    static synchronized void save() {
        Map<String, BodyRecord> output = new HashMap<>();
        // UUID keys are converted to strings to match FILE_TYPE.
        RECORDS.forEach((ownerId, record) -> output.put(ownerId.toString(), record));

        // Write to a temporary file first, then replace the real one
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(temporary, GSON.toJson(output, FILE_TYPE), StandardCharsets.UTF_8);
            try {
                // The atomic move makes the new file appear whole; filesystems without atomic
                // moves fall back to a plain replace.
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Failures are only logged; the in-memory change stays in effect.
            SolroviaOfflineBody.LOGGER.error("Failed to save offline body records", exception);
        }
    }
}
