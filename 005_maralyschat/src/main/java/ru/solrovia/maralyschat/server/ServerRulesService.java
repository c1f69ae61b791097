/*
 * Supplies the server rules text for the AI context from a file in the world folder. The bundled
 * default is copied there when the file is absent. The trimmed text is cached and reused until the
 * path or the file's modification time changes.
 */
package ru.solrovia.maralyschat.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import ru.solrovia.maralyschat.SolroviaChat;

/** Loads the editable admin rule document and limits its size before it enters the AI prompt. */
public final class ServerRulesService {
    /**
     * Classpath resource copied into the world folder only when the rules file does not exist yet.
     */
    private static final String RESOURCE = "/maralyschat/server-rules.txt";
    /**
     * Longer text is cut to its first 14,000 characters, followed by a marker line.
     */
    private static final int MAX_CONTEXT_CHARS = 14_000;
    private static volatile Path cachedPath;
    /**
     * cachedPath starts null, so the first call always reads the file whatever this sentinel
     * holds.
     */
    private static volatile long cachedModified = Long.MIN_VALUE;
    private static volatile String cachedRules = "";

    private ServerRulesService() { }

    public static String context(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve("maralyschat").resolve("server-rules.txt");
        try {
            ensureFile(path);
            long modified = Files.getLastModifiedTime(path).toMillis();
            // The file is re-read when a different world path is used or the modification time
            // differs; otherwise the cached text is returned.
            if (!path.equals(cachedPath) || modified != cachedModified) {
                String text = Files.readString(path, StandardCharsets.UTF_8).trim();
                cachedPath = path;
                cachedModified = modified;
                cachedRules = text.length() > MAX_CONTEXT_CHARS
                        ? text.substring(0, MAX_CONTEXT_CHARS) + "\n[Правила сокращены для контекста AI]"
                        : text;
            }
            return cachedRules;
        } catch (IOException exception) {
            SolroviaChat.LOGGER.warn("Could not load server rules: {}", exception.getMessage());
            return "Правила сервера временно недоступны. Не выдумывай пункты и направляй игрока к администрации.";
        }
    }

    private static void ensureFile(Path path) throws IOException {
        // An existing file is never overwritten, so admin edits persist.
        if (Files.exists(path)) return;
        Files.createDirectories(path.getParent());
        try (InputStream stream = ServerRulesService.class.getResourceAsStream(RESOURCE)) {
            // A missing bundled resource surfaces as an IOException, which context turns into the
            // fallback text.
            if (stream == null) throw new IOException("default rules resource is missing");
            Files.copy(stream, path);
        }
    }
}
