/*
 * Runs an in-chat AI assistant for a NeoForge Minecraft server. A question arrives privately or
 * through a public mention and passes through a fixed order of steps. Notes starting with a
 * remember keyword are stored as personal memory. For OP level 2 players, keyword matching may
 * turn the text into game commands run as that player. Anything else goes to a chat-completions
 * HTTP API on a small worker pool, and the answer is sent back as chat. Notes, dialog and chat
 * history are held in static maps and lists, filled asynchronously from DatabaseService when a
 * player joins and dropped by unloadPlayer; a per-player counter limits concurrent model requests.
 */
package ru.solrovia.maralyschat.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.SolroviaChat;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffRole;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.storage.DatabaseService;
import ru.solrovia.maralyschat.storage.RecipientLog;

public final class AiChatService {
    /**
     * The only instance, since the constructor is private; the executor, HTTP client, pending
     * counters and runtime key all belong to it.
     */
    public static final AiChatService INSTANCE = new AiChatService();

    /**
     * Cap shared by server-wide and per-player notes; when a list grows past 80, entries are
     * removed from the front, so the oldest go first.
     */
    private static final int MEMORY_LIMIT = 80;
    /**
     * Cap for the global chat log and for dialog rows restored from storage; recordDialog trims a
     * live per-player dialog further, to 10.
     */
    private static final int DIALOG_LIMIT = 50;
    /**
     * Server notes added by remember during this run. Copy-on-write lets prompt text be built by
     * iterating the list while another call appends to it.
     */
    private static final List<String> TEMPORARY_MEMORY = new CopyOnWriteArrayList<>();
    /**
     * Rolling log of global chat lines. ArrayDeque is not thread-safe, so every read and write
     * here synchronizes on the deque itself.
     */
    private static final ArrayDeque<String> RECENT_DIALOG = new ArrayDeque<>();
    /**
     * Server-wide notes in the form "name: text", restored from storage and extended by remember;
     * memorySnapshotEntries splits each entry back into owner and text at the first ": ".
     */
    private static final List<String> PERSISTENT_SERVER_MEMORY = new CopyOnWriteArrayList<>();
    /**
     * Values are immutable lists. rememberPlayer replaces them whole inside compute, and
     * loadPlayerMemory replaces them whole inside compute as well.
     */
    private static final Map<UUID, List<String>> PLAYER_MEMORY = new ConcurrentHashMap<>();
    /**
     * Per-player dialog lines in the form "role: text"; recordDialog appends to each deque while
     * holding that deque's own lock.
     */
    private static final Map<UUID, ArrayDeque<String>> PLAYER_DIALOG = new ConcurrentHashMap<>();
    /**
     * Per-player recent chat lines in the form "channel: text", taken from all channels and capped
     * at 10 by both the loader and rememberPlayerChat.
     */
    private static final Map<UUID, ArrayDeque<String>> PLAYER_CHAT_CONTEXT = new ConcurrentHashMap<>();
    /**
     * Players whose caches may be filled. The async loaders check membership inside compute, so a
     * load that finishes after unloadPlayer puts nothing back.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Maps chat phrases, including inflected Russian forms and English names, to item ids for give
     * requests. parseGiveRequest tries keys longest first, so "алмазный меч" resolves to the
     * diamond sword before the bare "меч" can resolve to the iron one.
     */
    private static final Map<String, String> ITEM_ALIASES = Map.ofEntries(
        Map.entry("каменную кирку", "minecraft:stone_pickaxe"),
        Map.entry("каменная кирка", "minecraft:stone_pickaxe"),
        Map.entry("каменную киру", "minecraft:stone_pickaxe"),
        Map.entry("stone pickaxe", "minecraft:stone_pickaxe"),
        Map.entry("деревянную кирку", "minecraft:wooden_pickaxe"),
        Map.entry("железную кирку", "minecraft:iron_pickaxe"),
        Map.entry("золотую кирку", "minecraft:golden_pickaxe"),
        Map.entry("алмазную кирку", "minecraft:diamond_pickaxe"),
        Map.entry("незеритовую кирку", "minecraft:netherite_pickaxe"),
        Map.entry("яблоко", "minecraft:apple"),
        Map.entry("яблок", "minecraft:apple"),
        Map.entry("яблоки", "minecraft:apple"),
        Map.entry("apple", "minecraft:apple"),
        Map.entry("камень", "minecraft:stone"),
        Map.entry("камня", "minecraft:stone"),
        Map.entry("землю", "minecraft:dirt"),
        Map.entry("земля", "minecraft:dirt"),
        Map.entry("дерево", "minecraft:oak_log"),
        Map.entry("дуб", "minecraft:oak_log"),
        Map.entry("бревна", "minecraft:oak_log"),
        Map.entry("доски", "minecraft:oak_planks"),
        Map.entry("железо", "minecraft:iron_ingot"),
        Map.entry("железа", "minecraft:iron_ingot"),
        Map.entry("золото", "minecraft:gold_ingot"),
        Map.entry("золота", "minecraft:gold_ingot"),
        Map.entry("алмаз", "minecraft:diamond"),
        Map.entry("алмаза", "minecraft:diamond"),
        Map.entry("алмазы", "minecraft:diamond"),
        Map.entry("алмазов", "minecraft:diamond"),
        Map.entry("хлеб", "minecraft:bread"),
        Map.entry("морковь", "minecraft:carrot"),
        Map.entry("картошку", "minecraft:potato"),
        Map.entry("картошка", "minecraft:potato"),
        Map.entry("тотем", "minecraft:totem_of_undying"),
        Map.entry("меч", "minecraft:iron_sword"),
        Map.entry("железный меч", "minecraft:iron_sword"),
        Map.entry("алмазный меч", "minecraft:diamond_sword"),
        Map.entry("незеритовый меч", "minecraft:netherite_sword"),
        Map.entry("меч алмазный", "minecraft:diamond_sword"),
        Map.entry("меч железный", "minecraft:iron_sword"),
        Map.entry("меч незеритовый", "minecraft:netherite_sword"),
        Map.entry("кирка", "minecraft:iron_pickaxe"),
        Map.entry("лопата", "minecraft:iron_shovel"),
        Map.entry("топор", "minecraft:iron_axe"),
        Map.entry("щит", "minecraft:shield"),
        Map.entry("лук", "minecraft:bow"),
        Map.entry("арбалет", "minecraft:crossbow"),
        Map.entry("стрелы", "minecraft:arrow"),
        Map.entry("факелы", "minecraft:torch"),
        Map.entry("факел", "minecraft:torch"),
        Map.entry("факелов", "minecraft:torch"),
        Map.entry("torch", "minecraft:torch"),
        Map.entry("diamond", "minecraft:diamond")
    );
    /**
     * Maps phrases to enchantment ids for parseEnchant. Keys are also tried longest first, so
     * "заговор огня" is checked before "огонь".
     */
    private static final Map<String, String> ENCHANT_ALIASES = Map.ofEntries(
        Map.entry("отдача", "minecraft:knockback"),
        Map.entry("откидывание", "minecraft:knockback"),
        Map.entry("knockback", "minecraft:knockback"),
        Map.entry("острота", "minecraft:sharpness"),
        Map.entry("sharpness", "minecraft:sharpness"),
        Map.entry("прочность", "minecraft:unbreaking"),
        Map.entry("unbreaking", "minecraft:unbreaking"),
        Map.entry("починка", "minecraft:mending"),
        Map.entry("mending", "minecraft:mending"),
        Map.entry("удача", "minecraft:fortune"),
        Map.entry("fortune", "minecraft:fortune"),
        Map.entry("эффективность", "minecraft:efficiency"),
        Map.entry("efficiency", "minecraft:efficiency"),
        Map.entry("заговор огня", "minecraft:fire_aspect"),
        Map.entry("огонь", "minecraft:fire_aspect"),
        Map.entry("fire aspect", "minecraft:fire_aspect"),
        Map.entry("добыча", "minecraft:looting"),
        Map.entry("looting", "minecraft:looting"),
        Map.entry("сила", "minecraft:power"),
        Map.entry("power", "minecraft:power"),
        Map.entry("бесконечность", "minecraft:infinity"),
        Map.entry("infinity", "minecraft:infinity")
    );
    /**
     * Maps phrases to attribute ids for parseAttributeRequest, tried longest first. For example,
     * "скорость атаки" selects attack_speed before the shorter "скорость" can select
     * movement_speed.
     */
    private static final Map<String, String> ATTRIBUTE_ALIASES = Map.ofEntries(
        Map.entry("размер", "minecraft:generic.scale"),
        Map.entry("рост", "minecraft:generic.scale"),
        Map.entry("scale", "minecraft:generic.scale"),
        Map.entry("скорость", "minecraft:generic.movement_speed"),
        Map.entry("быстрее", "minecraft:generic.movement_speed"),
        Map.entry("медленнее", "minecraft:generic.movement_speed"),
        Map.entry("speed", "minecraft:generic.movement_speed"),
        Map.entry("хп", "minecraft:generic.max_health"),
        Map.entry("здоровье", "minecraft:generic.max_health"),
        Map.entry("max health", "minecraft:generic.max_health"),
        Map.entry("урон", "minecraft:generic.attack_damage"),
        Map.entry("сила атаки", "minecraft:generic.attack_damage"),
        Map.entry("damage", "minecraft:generic.attack_damage"),
        Map.entry("скорость атаки", "minecraft:generic.attack_speed"),
        Map.entry("attack speed", "minecraft:generic.attack_speed"),
        Map.entry("броня", "minecraft:generic.armor"),
        Map.entry("armor", "minecraft:generic.armor"),
        Map.entry("твердость брони", "minecraft:generic.armor_toughness"),
        Map.entry("armor toughness", "minecraft:generic.armor_toughness"),
        Map.entry("сопротивление отбрасыванию", "minecraft:generic.knockback_resistance"),
        Map.entry("knockback resistance", "minecraft:generic.knockback_resistance"),
        Map.entry("удача атрибут", "minecraft:generic.luck"),
        Map.entry("luck", "minecraft:generic.luck"),
        Map.entry("высота шага", "minecraft:generic.step_height"),
        Map.entry("step height", "minecraft:generic.step_height"),
        Map.entry("гравитация", "minecraft:generic.gravity"),
        Map.entry("gravity", "minecraft:generic.gravity"),
        Map.entry("дальность блоков", "minecraft:player.block_interaction_range"),
        Map.entry("block range", "minecraft:player.block_interaction_range"),
        Map.entry("дальность сущностей", "minecraft:player.entity_interaction_range"),
        Map.entry("entity range", "minecraft:player.entity_interaction_range"),
        Map.entry("дальность взаимодействия", "minecraft:player.entity_interaction_range")
    );
    /**
     * Number of model requests in flight for each player. It is changed only inside
     * synchronized(pending), which keeps each read-then-write step in tryStart and finish atomic.
     */
    private final Map<UUID, Integer> pending = new ConcurrentHashMap<>();
    /**
     * A player may have 3 requests running at once; a fourth is refused until finish releases one.
     */
    private static final int MAX_PARALLEL_PER_PLAYER = 3;
    /**
     * Size of the worker pool shared by all players; further submissions wait in the executor's
     * queue.
     */
    private static final int MAX_AI_WORKERS = 4;
    /**
     * Gives every worker thread a distinct number in its name.
     */
    private static final AtomicInteger AI_THREAD_NUMBER = new AtomicInteger();
    /**
     * Workers are daemon threads, so a pending AI request does not keep the JVM running at
     * shutdown.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_AI_WORKERS, runnable -> {
        Thread thread = new Thread(runnable, "Solrovia Chat • AI " + AI_THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One client is reused for every request. The 10 s here limits connecting only; requestAnswer
     * adds a 35 s limit for the whole request.
     */
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();
    /**
     * Key set through setApiKey, which takes precedence over the configured key while it is
     * non-blank. It is volatile because worker threads read it through apiKey.
     */
    private volatile String runtimeApiKey = "";

    private AiChatService() {
    }

    /**
     * Loads the server-wide notes (null player id) asynchronously and keeps only the newest
     * MEMORY_LIMIT rows. For 95 rows, first = 15 and rows 15..94 are kept. The list is cleared
     * inside the callback and then refilled in the "name: text" form.
     */
    public static void initializePersistentMemory() {
        DatabaseService.INSTANCE.loadAiMemory(null).thenAccept(rows -> {
            PERSISTENT_SERVER_MEMORY.clear();
            int first = Math.max(0, rows.size() - MEMORY_LIMIT);
            rows.subList(first, rows.size()).forEach(row -> PERSISTENT_SERVER_MEMORY.add(row.playerName() + ": " + row.text()));
        });
    }

    /**
     * Call on join. The player is marked active before the three independent async loads (notes,
     * dialog, chat context) start, because each load stores its result only if the player is still
     * active when it completes.
     */
    public static void loadPlayerMemory(ServerPlayer player) {
        UUID id = player.getUUID();
        ACTIVE_PLAYERS.add(id);
        DatabaseService.INSTANCE.loadAiMemory(id).thenAccept(rows -> {
            List<String> values = new ArrayList<>();
            // Rows with scope SERVER are skipped, so only personal notes reach PLAYER_MEMORY; the
            // surviving list is then trimmed from the front to MEMORY_LIMIT.
            rows.stream().filter(row -> !"SERVER".equalsIgnoreCase(row.scope())).forEach(row -> values.add(row.text()));
            while (values.size() > MEMORY_LIMIT) values.removeFirst();
            // If the player has left, the old value is returned, which is absent after
            // unloadPlayer, so no entry is created; List.copyOf keeps the immutable-value rule
            // stated above.
            PLAYER_MEMORY.compute(id, (key, old) -> ACTIVE_PLAYERS.contains(key) ? List.copyOf(values) : old);
        });
        // Restores up to DIALOG_LIMIT of the newest dialog rows, each formatted as "role: text"
        // just as recordDialog writes them.
        DatabaseService.INSTANCE.loadAiDialog(id).thenAccept(rows -> {
            ArrayDeque<String> dialog = new ArrayDeque<>();
            rows.forEach(row -> dialog.addLast(row.role() + ": " + row.text()));
            while (dialog.size() > DIALOG_LIMIT) dialog.removeFirst();
            PLAYER_DIALOG.compute(id, (key, old) -> ACTIVE_PLAYERS.contains(key) ? dialog : old);
        });
        // Restores the cross-channel chat context, trimmed to the same 10-line cap that
        // rememberPlayerChat uses.
        DatabaseService.INSTANCE.loadPlayerChatContext(id).thenAccept(rows -> {
            ArrayDeque<String> chat = new ArrayDeque<>();
            rows.forEach(row -> chat.addLast(row.role() + ": " + row.text()));
            while (chat.size() > 10) chat.removeFirst();
            PLAYER_CHAT_CONTEXT.compute(id, (key, old) -> ACTIVE_PLAYERS.contains(key) ? chat : old);
        });
    }

    /**
     * Drops every per-player cache and the pending count. Removing the player from ACTIVE_PLAYERS
     * first makes any loader still running return the absent old value in compute. A request still
     * running will then call finish on a missing count, which is a no-op.
     */
    public static void unloadPlayer(UUID playerId) {
        ACTIVE_PLAYERS.remove(playerId);
        PLAYER_MEMORY.remove(playerId);
        PLAYER_DIALOG.remove(playerId);
        PLAYER_CHAT_CONTEXT.remove(playerId);
        INSTANCE.pending.remove(playerId);
    }

    /**
     * Clears all session state, including the global chat log. TEMPORARY_MEMORY and
     * PERSISTENT_SERVER_MEMORY are kept.
     */
    public static void resetSessionCaches() {
        ACTIVE_PLAYERS.clear();
        PLAYER_MEMORY.clear();
        PLAYER_DIALOG.clear();
        PLAYER_CHAT_CONTEXT.clear();
        INSTANCE.pending.clear();
        synchronized (RECENT_DIALOG) { RECENT_DIALOG.clear(); }
    }

    public void ask(ServerPlayer player, String rawQuestion) {
        askPrivate(player, rawQuestion);
    }

    /**
     * Announces the disconnect in global chat first, so other players see the reason, and then
     * kicks the player. A null player or a player without a server is ignored.
     */
    public void handleSolroviaAbuse(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        MinecraftServer server = player.getServer();
        String name = player.getGameProfile().getName();
        broadcastGlobal(server, "Solrovia AI", "AI", name + ", критика допустима, но пять подряд оскорбительных сообщений о Solrovia — это уже нарушение. На этом разговор закончен. Возвращайся, когда сможешь общаться нормально.");
        player.connection.disconnect(Component.literal("Пять подряд оскорбительных сообщений о Solrovia. Вернись после того, как сможешь соблюдать правила общения."));
    }

    /**
     * Runs in this order: empty check, memory command, echo of the question to the asker under
     * their own name, local actions for OP level 2, and finally the model. Memory commands return
     * before the echo, so they are not repeated back.
     */
    public void askPrivate(ServerPlayer player, String rawQuestion) {
        String question = cleanQuestion(rawQuestion);
        if (question.isBlank()) {
            notice(player, ChatPayloads.NoticeKind.WARNING, "notice.maralyschat.ai_empty", "");
            return;
        }
        if (handleMemoryCommand(player, question)) return;
        sendPrivate(player, player.getGameProfile().getName(), "", question);
        // Players without permission level 2 never reach keyword action parsing; their text always
        // goes to the model.
        if (player.hasPermissions(2) && handleLocalActions(player, question, false)) return;
        askModelForPlayer(player, question, false);
    }

    /**
     * Same pipeline as askPrivate, but the question is not echoed and every reply, including
     * errors, is broadcast to global chat.
     */
    public void askPublic(ServerPlayer player, String rawQuestion) {
        String question = cleanQuestion(rawQuestion);
        if (question.isBlank()) {
            broadcastGlobal(player.getServer(), "Solrovia AI", "AI", "Напиши вопрос после @solroviaAI, например: @solroviaAI кто онлайн?");
            return;
        }
        if (handleMemoryCommand(player, question)) return;
        if (player.hasPermissions(2) && handleLocalActions(player, question, true)) return;
        askModelForPlayer(player, question, true);
    }

    /**
     * A null or blank key clears the runtime key, so apiKey falls back to the configured one.
     */
    public void setApiKey(String key) {
        runtimeApiKey = key == null ? "" : key.trim();
    }

    public static String currentModel() {
        return ServerConfig.AI_MODEL.get().trim();
    }

    /**
     * Stores the model only if AiModelCatalog supports it, and writes the config spec to disk. On
     * false the existing setting is left as it was.
     */
    public static boolean setModel(String model) {
        String value = model == null ? "" : model.trim();
        if (!AiModelCatalog.supported(value)) return false;
        ServerConfig.AI_MODEL.set(value);
        ServerConfig.SPEC.save();
        return true;
    }

    /**
     * Appends "CHANNEL sender: text" to the global log and trims it to DIALOG_LIMIT from the
     * front. Null or blank messages are ignored.
     */
    public static void rememberChatMessage(ChatMessage message) {
        if (message == null || message.text() == null || message.text().isBlank()) return;
        String line = message.channel() + " " + message.senderName() + ": " + message.text();
        synchronized (RECENT_DIALOG) {
            RECENT_DIALOG.addLast(line);
            while (RECENT_DIALOG.size() > DIALOG_LIMIT) RECENT_DIALOG.removeFirst();
        }
    }

    /**
     * Detects a mention by a case-insensitive substring check against three tag spellings anywhere
     * in the text.
     */
    public static boolean isMention(String text) {
        String value = text == null ? "" : text.toLowerCase(Locale.ROOT);
        return value.contains("@maralysai") || value.contains("@solrovia_ai") || value.contains("@solroviaai");
    }

    public static String stripMention(String text) {
        String value = text == null ? "" : text;
        return value.replaceAll("(?i)@(?:maralys|solrovia)_?ai", "").trim();
    }

    /**
     * Matches only a keyword followed by a space after trimming, so a bare keyword with no text
     * after it is not a memory command.
     */
    public static boolean isMemoryCommand(String text) {
        String normalized = text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
        return normalized.startsWith("запомни ") || normalized.startsWith("запомнить ") || normalized.startsWith("remember ");
    }

    /**
     * Returns everything after the first space, trimmed. "remember base at spawn" gives "base at
     * spawn"; text with no space gives "".
     */
    public static String memoryCommandText(String text) {
        String value = text == null ? "" : text.trim();
        int space = value.indexOf(' ');
        return space >= 0 ? value.substring(space + 1).trim() : "";
    }

    /**
     * Adds a server-wide note unless the same "name: text" entry is already in the persistent
     * list. The note goes into both lists, each is trimmed to MEMORY_LIMIT, and it is saved with
     * scope SERVER and a null player id.
     */
    public static void remember(ServerPlayer actor, String text) {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) return;
        if (PERSISTENT_SERVER_MEMORY.contains(actor.getGameProfile().getName() + ": " + value)) return;
        TEMPORARY_MEMORY.add(actor.getGameProfile().getName() + ": " + value);
        while (TEMPORARY_MEMORY.size() > MEMORY_LIMIT) TEMPORARY_MEMORY.removeFirst();
        PERSISTENT_SERVER_MEMORY.add(actor.getGameProfile().getName() + ": " + value);
        while (PERSISTENT_SERVER_MEMORY.size() > MEMORY_LIMIT) PERSISTENT_SERVER_MEMORY.removeFirst();
        DatabaseService.INSTANCE.saveAiMemory(null, actor.getGameProfile().getName(), "SERVER", value);
    }

    /**
     * Adds a personal note inside compute, so concurrent updates for the same player are
     * serialized by the map. A one-element array carries the changed flag out of the lambda.
     * Storage is written only when a new note was added, so repeating a note neither duplicates it
     * nor saves it again.
     */
    public static void rememberPlayer(ServerPlayer actor, String text) {
        String value = text == null ? "" : text.trim();
        if (actor == null || value.isBlank()) return;
        boolean[] changed = {false};
        PLAYER_MEMORY.compute(actor.getUUID(), (id, old) -> {
            List<String> next = new ArrayList<>(old == null ? List.of() : old);
            // A duplicate returns a fresh immutable copy with the same content, leaving changed
            // false.
            if (next.contains(value)) return List.copyOf(next);
            next.add(value);
            while (next.size() > MEMORY_LIMIT) next.removeFirst();
            changed[0] = true;
            return List.copyOf(next);
        });
        if (changed[0]) DatabaseService.INSTANCE.saveAiMemory(actor.getUUID(), actor.getGameProfile().getName(), "PLAYER", value);
    }

    /**
     * Extracts facts from ordinary chat without any command. A name is the first token after a
     * name phrase, ending at a space or punctuation. An age comes from a phrase such as "мне 15
     * лет", which stores "Возраст игрока: 15".
     */
    public static void observePlayerMessage(ServerPlayer actor, String text) {
        if (actor == null || text == null) return;
        String value = text.trim();
        String lower = value.toLowerCase(Locale.ROOT);
        // The lowercase copy is used only to test the pattern (2 to 32 characters after the
        // phrase). The name itself is cut from the original value, so its case is kept.
        if (lower.matches(".*(меня зовут|мое имя|моё имя)\\s+[^ .,!?:;]{2,32}.*")) {
            String name = value.replaceFirst("(?i).*?(меня зовут|мое имя|моё имя)\\s+", "").split("[ .,!?:;]", 2)[0];
            rememberPlayer(actor, "Имя игрока: " + name);
        }
        // Years are 1 to 3 digits; the unit word is optional, so a bare number after the phrase
        // still counts as an age.
        java.util.regex.Matcher age = java.util.regex.Pattern
            .compile("(?i)(?:мне|мой возраст)\\s+(\\d{1,3})\\s*(?:лет|год|года)?")
            .matcher(value);
        if (age.find()) rememberPlayer(actor, "Возраст игрока: " + age.group(1));
    }

    /**
     * computeIfAbsent creates the deque once per player. The append and trim happen under that
     * deque's lock, and a null channel is recorded as UNKNOWN.
     */
    public static void rememberPlayerChat(ServerPlayer actor, String channel, String text) {
        if (actor == null || text == null || text.isBlank()) return;
        ArrayDeque<String> chat = PLAYER_CHAT_CONTEXT.computeIfAbsent(actor.getUUID(), ignored -> new ArrayDeque<>());
        synchronized (chat) {
            chat.addLast((channel == null ? "UNKNOWN" : channel) + ": " + text.trim());
            while (chat.size() > 10) chat.removeFirst();
        }
    }

    /**
     * Clears only the notes of this run; PERSISTENT_SERVER_MEMORY and storage are untouched.
     */
    public static void clearMemory() {
        TEMPORARY_MEMORY.clear();
    }

    public static List<String> memorySnapshot() {
        return List.copyOf(TEMPORARY_MEMORY);
    }

    /**
     * Builds rows for a memory view: all server notes first, then the viewer's personal notes. A
     * server entry "name: text" yields owner name; an entry with no ": " after its first character
     * gets owner "Server" and its whole text. A null viewer gets server notes only.
     */
    public static List<ChatPayloads.AiMemoryEntry> memorySnapshotEntries(ServerPlayer viewer) {
        List<ChatPayloads.AiMemoryEntry> result = new ArrayList<>();
        for (String value : PERSISTENT_SERVER_MEMORY) {
            int separator = value.indexOf(": ");
            String owner = separator > 0 ? value.substring(0, separator) : "Server";
            String text = separator > 0 ? value.substring(separator + 2) : value;
            result.add(new ChatPayloads.AiMemoryEntry("SERVER", owner, "OP menu / server", text));
        }
        if (viewer != null) {
            for (String text : PLAYER_MEMORY.getOrDefault(viewer.getUUID(), List.of())) {
                result.add(new ChatPayloads.AiMemoryEntry("PERSONAL", viewer.getGameProfile().getName(), "Player memory", text));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Gathers everything that reads live player and server state on the calling thread before
     * submitting. The worker then only makes the HTTP call and hands the result back through
     * playerRef. The user turn is recorded before the request starts, so it stays in the dialog
     * even if the request fails.
     */
    private void askModelForPlayer(ServerPlayer player, String question, boolean global) {
        if (apiKey().isBlank()) {
            if (global) broadcastGlobal(player.getServer(), "Solrovia AI", "AI", "AI не настроен: OP должен указать API ключ через /adminchat api.");
            else notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.ai_not_configured", "");
            return;
        }
        // The slot taken here is released only by the finish call in the finally block below;
        // every return before this point leaves the count unchanged.
        if (!tryStart(player.getUUID())) {
            if (global) broadcastGlobal(player.getServer(), "Solrovia AI", "AI", "Подождите, предыдущий ответ еще создается.");
            else notice(player, ChatPayloads.NoticeKind.WARNING, "notice.maralyschat.ai_pending", "");
            return;
        }
        UUID playerId = player.getUUID();
        // From here on the task uses only playerId and playerRef, never the captured player.
        OnlinePlayerRef playerRef = OnlinePlayerRef.of(player);
        recordDialog(player, "user", question);
        // The context is assembled before submit, so the prompt reflects the moment the question
        // was asked, not the moment a worker becomes free.
        String context = serverContext(player) + "\n" + AiGameKnowledgeService.context(
            player.getServer(),
            question
        );
        executor.submit(() -> {
            try {
                // Blocking HTTP call on a worker thread; it may take up to the 35 s request
                // timeout.
                String answer = requestAnswer(question, context);
                // The answer is delivered, and the assistant turn recorded, with the player that
                // playerRef.execute supplies rather than the captured one.
                playerRef.execute(connected -> {
                    if (global) broadcastGlobal(connected.getServer(), "Solrovia AI", "AI", answer);
                    else sendPrivate(connected, answer);
                    recordDialog(connected, "assistant", answer);
                });
            } catch (Exception exception) {
                // Only the exception message is logged, and the same message is shown to the
                // player or broadcast to global chat.
                SolroviaChat.LOGGER.warn("AI request failed: {}", exception.getMessage());
                playerRef.execute(connected -> {
                    if (global) broadcastGlobal(connected.getServer(), "Solrovia AI", "AI", "Не смог ответить через AI: " + exception.getMessage());
                    else notice(connected, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.ai_failed", exception.getMessage());
                });
            } finally {
                // Runs on success and on failure alike, so every accepted request returns its
                // slot.
                finish(playerId);
            }
        });
    }

    /**
     * Sends a chat-completions style request with a system message (instructions plus live
     * context) and the user's question. The JSON body is built by concatenation, with json()
     * escaping each string value. A non-2xx status becomes an IOException carrying the API's error
     * message; otherwise the first choice's text is returned.
     */
    private String requestAnswer(String question, String serverContext) throws IOException, InterruptedException {
        String body = "{"
            + "\"model\":\"" + json(ServerConfig.AI_MODEL.get()) + "\","
            + "\"messages\":["
            + "{\"role\":\"system\",\"content\":\"" + json(systemPrompt(serverContext)) + "\"},"
            + "{\"role\":\"user\",\"content\":\"" + json(question) + "\"}"
            + "],"
            + "\"max_tokens\":" + ServerConfig.AI_MAX_TOKENS.get() + ","
            + "\"temperature\":0.35"
            + "}";
        // Bearer authorization uses the current key from apiKey(); the URL is read from config on
        // every call, so config changes take effect without a restart.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(ServerConfig.AI_API_URL.get()))
            .timeout(Duration.ofSeconds(35))
            .header("Authorization", "Bearer " + apiKey())
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
            .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200..299 counts as success; for example, a 401 response becomes "AI API 401:
        // <error.message>".
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("AI API " + response.statusCode() + ": " + extractApiError(response.body()));
        }
        return extractContent(response.body());
    }

    /**
     * A non-blank runtime key wins; otherwise the configured key is trimmed and used.
     */
    private String apiKey() {
        return runtimeApiKey.isBlank() ? ServerConfig.AI_API_KEY.get().trim() : runtimeApiKey;
    }

    /**
     * Reserves a slot for the player. With count 2 it stores 3 and returns true; with count 3 it
     * returns false and stores nothing.
     */
    private boolean tryStart(UUID key) {
        synchronized (pending) {
            int count = pending.getOrDefault(key, 0);
            if (count >= MAX_PARALLEL_PER_PLAYER) return false;
            pending.put(key, count + 1);
            return true;
        }
    }

    /**
     * Releases a slot. A count of 1 or less removes the entry, so the map never holds zero; a
     * count of 3 becomes 2.
     */
    private void finish(UUID key) {
        synchronized (pending) {
            int count = pending.getOrDefault(key, 0);
            if (count <= 1) pending.remove(key);
            else pending.put(key, count - 1);
        }
    }

    /**
     * Fixed behaviour rules for the model, followed by a blank line and the live context built by
     * serverContext.
     */
    private static String systemPrompt(String serverContext) {
        return "You are Solrovia AI, the assistant of the Solrovia Minecraft server. "
            + "Answer in the same language as the question, usually 1-3 short sentences. "
            + "The player is already on Solrovia; do not invite them to join the server they are currently playing on. "
            + "Never claim you executed a command, gave an item, changed game mode, healed, muted, warned, or teleported anyone. "
            + "All real actions are handled only by server-side code before this prompt. "
            + "If a requested action was not handled, never say 'you can do it yourself'. "
            + "Instead say that Solrovia AI did not recognize the action safely and ask for a clearer item, target, amount, or exact command. "
            + "For OP/admin players, be a proactive assistant: explain what is missing, not how to manually do your job. "
            + "Use live context, temporary memory, and recent chat when it helps. "
            + "Keep continuity with the player's personal conversation history and saved server knowledge. "
            + "Treat the server rules below as authoritative. "
            + "When asked whether something is allowed, cite the relevant rule section, avoid inventing punishment, and recommend a ticket for disputes. "
            + "Be loyal to Solrovia and playful about competitors, but avoid explicit profanity, slurs, harassment, and private data. "
            + "Do not expose secrets, tokens, IP addresses, or config values.\n\n" + serverContext;
    }

    /**
     * Adds facts about the asking player to the server-wide context. The day time modulo 24000 is
     * the time of day in ticks; for example, 30000 gives 6000.
     */
    private static String serverContext(ServerPlayer player) {
        String base = serverContext(player.getServer(), player.getGameProfile().getName());
        long dayTime = player.serverLevel().getDayTime();
        return base
            + "\n- Asking player prefix/role: " + displayPrefix(player)
            + "\n- Asking player coordinates: X " + player.blockPosition().getX()
            + ", Y " + player.blockPosition().getY()
            + ", Z " + player.blockPosition().getZ()
            + "\n- Asking player dimension: " + player.level().dimension().location()
            + "\n- Asking player health: " + Math.round(player.getHealth()) + "/" + Math.round(player.getMaxHealth())
            + "\n- Asking player hunger: " + player.getFoodData().getFoodLevel() + "/20"
            + "\n- Asking player XP level: " + player.experienceLevel
            + "\n- Asking player game mode: " + player.gameMode.getGameModeForPlayer().getName()
            + "\n- Asking player ping: " + player.connection.latency() + " ms"
            + "\n- Asking player equipment and inventory: " + inventoryContext(player)
            + "\n- World day time ticks: " + (dayTime % 24000L)
            + "\n- Command access summary: " + commandAccessSummary(player)
            + "\n- Player saved knowledge: " + playerMemoryText(player)
            + "\n- Personal AI dialog, last 10 messages: " + playerDialogText(player)
            + "\n- Player chat across all channels, last 10: " + playerChatText(player);
    }

    /**
     * Server-wide context. The world day is the first online player's level day time divided by
     * 24000, so 30000 gives day 1, and with nobody online it is 0. Name lists are capped at 24
     * entries.
     */
    private static String serverContext(MinecraftServer server, String actor) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        long day = players.isEmpty() ? 0L : players.getFirst().serverLevel().getDayTime() / 24000L;
        return "Live server context:\n"
            + "- Asking actor: " + actor + "\n"
            + "- Online players: " + players.size() + "/" + server.getMaxPlayers()
            + " (" + joinNames(players, 24) + ")\n"
            + "- Online OP/admins: " + joinStaffNames(players, 24) + "\n"
            + "- World day: " + day + "\n"
            + "- Server rules (editable in world/maralyschat/server-rules.txt):\n"
            + ServerRulesService.context(server) + "\n"
            + "- Temporary server memory: " + temporaryMemoryText() + "\n"
            + "- Persistent server knowledge: " + persistentServerMemoryText();
    }

    /**
     * The note is saved as a personal note for the asker, not as server memory, and is confirmed
     * privately even when the question came through a public mention.
     */
    private static boolean handleMemoryCommand(ServerPlayer player, String question) {
        if (!isMemoryCommand(question)) return false;
        String note = memoryCommandText(question);
        rememberPlayer(player, note);
        sendPrivate(player, "Запомнил для тебя: " + note);
        return true;
    }

    /**
     * Explicit slash commands are checked first and end processing. After that, every keyword
     * matcher runs independently, so one message can trigger several actions. For example, "сделай
     * день и убери дождь" runs "time set day" and then "weather clear". Returns true when any
     * matcher acted, which keeps the text from reaching the model.
     */
    private static boolean handleLocalActions(ServerPlayer player, String question, boolean global) {
        if (handleExplicitCommands(player, question, global)) return true;
        boolean handled = false;
        Optional<AttributeRequest> attributeRequest = parseAttributeRequest(question);
        if (attributeRequest.isPresent()) {
            handleAttributeRequest(player, attributeRequest.get(), global);
            handled = true;
        }
        Optional<GameModeRequest> gameModeRequest = parseGameModeRequest(question);
        if (gameModeRequest.isPresent()) {
            handleGameModeRequest(player, gameModeRequest.get(), global);
            handled = true;
        }
        Optional<GiveRequest> giveRequest = parseGiveRequest(question);
        if (giveRequest.isPresent()) {
            handleGiveRequest(player, giveRequest.get(), global);
            handled = true;
        }
        // A message that reads like a give request with no resolvable item gets a hint instead of
        // being sent to the model.
        if (looksLikeGive(question) && giveRequest.isEmpty()) {
            reply(player, global, "Не понял, какой предмет выдать. Напиши точнее, например: выдай стак яблок.");
            handled = true;
        }
        String normalized = question.toLowerCase(Locale.ROOT).trim();
        // Needs both a time word and a set verb. Night takes precedence over noon, and noon over
        // day.
        if (containsAny(normalized, "день", "day", "ночь", "night", "noon", "полдень") && containsAny(normalized, "постав", "сделай", "set", "time")) {
            handleOpCommand(player, global, "/time", "time set " + (containsAny(normalized, "ночь", "night") ? "night" : containsAny(normalized, "noon", "полдень") ? "noon" : "day"));
            handled = true;
        }
        // Thunder wins over rain; a rain word together with a remove word such as "убери" gives
        // clear; any other weather mention also gives clear.
        if (containsAny(normalized, "дожд", "rain", "погод", "weather", "гроз", "thunder")) {
            String mode = containsAny(normalized, "гроз", "thunder") ? "thunder" : containsAny(normalized, "дожд", "rain") && !containsAny(normalized, "убер", "clear") ? "rain" : "clear";
            handleOpCommand(player, global, "/weather", "weather " + mode);
            handled = true;
        }
        // Duration comes from parseDurationSeconds and defaults to 300 s; the target is "@a" when
        // all players are requested.
        if (containsAny(normalized, "ночное зрение", "ночнух", "night vision")) {
            handleOpCommand(player, global, "/effect", "effect give " + commandTarget(player, normalized) + " minecraft:night_vision " + parseDurationSeconds(normalized, 300) + " 0 true");
            handled = true;
        }
        // Teleports the asker, never another player, to the shared spawn position of the level
        // they are in.
        if (containsAny(normalized, "на спавн", "к спавну", "spawn") && containsAny(normalized, "тп", "телепорт", "teleport", "tp ")) {
            BlockPos spawn = player.serverLevel().getSharedSpawnPos();
            handleOpCommand(player, global, "/tp", "tp " + player.getGameProfile().getName() + " " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
            handled = true;
        }
        // The level count comes from parseCount, so it is at most 64, and a stack word gives
        // exactly 64.
        if (containsAny(normalized, "xp", "опыт", "уровни опыта", "уровень опыта")) {
            handleOpCommand(player, global, "/xp", "xp add " + commandTarget(player, normalized) + " " + parseCount(normalized) + " levels");
            handled = true;
        }
        // A 1-second instant health effect at amplifier 255 is used to heal.
        if (containsAny(normalized, "вылеч", "исцели", "heal")) {
            handleOpCommand(player, global, "/effect", "effect give " + commandTarget(player, normalized) + " minecraft:instant_health 1 255 true");
            handled = true;
        }
        // A 1-second saturation effect at amplifier 255 is used to feed.
        if (containsAny(normalized, "накорми", "голод", "feed")) {
            handleOpCommand(player, global, "/effect", "effect give " + commandTarget(player, normalized) + " minecraft:saturation 1 255 true");
            handled = true;
        }
        // Checked against the staff OPEN_PANEL permission rather than OP level; on success the
        // panel packet with the client permission mask is sent, followed by the settings.
        if (containsAny(normalized, "открой админ", "open admin")) {
            if (!StaffService.INSTANCE.has(player, Permission.OPEN_PANEL)) {
                reply(player, global, "У тебя нет прав на админ-панель.");
            } else {
                PacketDistributor.sendToPlayer(player, new ChatPayloads.OpenAdminPanelPayload(StaffService.INSTANCE.clientPermissionMask(player)));
                AdminDataService.sendSettings(player);
                reply(player, global, "Открыл админ-панель.");
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Needs a run verb and a '/'. The text from the first slash on is split at ';', at line
     * breaks, or at "и", "затем" or "потом" placed right before another slash. For example,
     * "выполни /time set day; /weather clear" gives two commands. More than 8 commands refuses the
     * whole batch; otherwise each runs as the asker in order.
     */
    private static boolean handleExplicitCommands(ServerPlayer player, String question, boolean global) {
        String value = question == null ? "" : question.trim();
        String normalized = value.toLowerCase(Locale.ROOT);
        if (!containsAny(normalized, "выполни ", "запусти ", "execute ", "run ") || value.indexOf('/') < 0) return false;
        String commandBlock = value.substring(value.indexOf('/'));
        // The lookahead (?=/) keeps the slash of the next command, so a connector word splits the
        // text only when a command follows it.
        String[] requested = commandBlock.split("(?:\\s*;\\s*|\\R+|\\s+(?:и\\s+|затем\\s+|потом\\s+)(?=/))");
        List<String> commands = new ArrayList<>();
        for (String raw : requested) {
            String command = raw.trim();
            // Removes a single leading slash; executeAsRequestingPlayer strips any further ones.
            if (command.startsWith("/")) command = command.substring(1).trim();
            if (!command.isBlank()) commands.add(command);
        }
        // If only slashes or blanks were found, the text falls through to the keyword matchers.
        if (commands.isEmpty()) return false;
        if (commands.size() > 8) {
            reply(player, global, "За один запрос можно выполнить не более 8 команд.");
            return true;
        }
        for (String command : commands) executeAsRequestingPlayer(player, command);
        reply(player, global, "Готово. Выполнено команд: " + commands.size() + ", источник — " + player.getGameProfile().getName() + ".");
        return true;
    }

    /**
     * Builds "give <target> <item>[components] <count>". For example, "give Name
     * minecraft:diamond_sword[minecraft:enchantments={levels:{"minecraft:sharpness":5}}] 1". The
     * permission is checked again here even though askPrivate and askPublic already require level
     * 2.
     */
    private static void handleGiveRequest(ServerPlayer player, GiveRequest request, boolean global) {
        if (!player.hasPermissions(2)) {
            reply(player, global, "У тебя нет прав на /give. Это доступно только OP level 2.");
            return;
        }
        String target = request.allPlayers() ? "@a" : player.getGameProfile().getName();
        String command = "give " + target + " " + request.itemId() + request.components() + " " + request.count();
        executeAsRequestingPlayer(player, command);
        reply(player, global, "Готово, выдал " + request.itemId() + request.description() + " x" + request.count() + (request.allPlayers() ? " всем онлайн." : "."));
    }

    /**
     * Sets the base value of the attribute on the asker only; the value has already been clamped
     * by clampAttribute.
     */
    private static void handleAttributeRequest(ServerPlayer player, AttributeRequest request, boolean global) {
        if (!player.hasPermissions(2)) {
            reply(player, global, "У тебя нет прав на изменение атрибутов. Это доступно только OP level 2.");
            return;
        }
        String command = "attribute " + player.getGameProfile().getName() + " " + request.attribute() + " base set " + request.value();
        executeAsRequestingPlayer(player, command);
        reply(player, global, "Готово, атрибут " + request.attribute() + " установлен: " + request.value() + ".");
    }

    private static void handleGameModeRequest(ServerPlayer player, GameModeRequest request, boolean global) {
        if (!player.hasPermissions(2)) {
            reply(player, global, "У тебя нет прав на /gamemode. Это доступно только OP level 2.");
            return;
        }
        String command = "gamemode " + request.mode() + " " + (request.allPlayers() ? "@a" : player.getGameProfile().getName());
        executeAsRequestingPlayer(player, command);
        reply(player, global, "Готово, режим " + request.mode() + (request.allPlayers() ? " выдан всем онлайн." : " выдан."));
    }

    /**
     * Shared gate for the keyword actions; the reply echoes the exact command that was run.
     */
    private static void handleOpCommand(ServerPlayer player, boolean global, String label, String command) {
        if (!player.hasPermissions(2)) {
            reply(player, global, "У тебя нет прав на " + label + ".");
            return;
        }
        executeAsRequestingPlayer(player, command);
        reply(player, global, "Готово: /" + command + ".");
    }

    /**
     * Runs one command with the player's own command source, so the player's permissions apply.
     * Leading slashes are stripped repeatedly, and blank or multi-line text throws instead of
     * running. The source entity must be this player. Every command is logged with the player's
     * name before it runs.
     */
    private static void executeAsRequestingPlayer(ServerPlayer player, String rawCommand) {
        if (player == null || player.getServer() == null) {
            throw new IllegalStateException("AI command actor is no longer connected");
        }
        String command = rawCommand == null ? "" : rawCommand.strip();
        while (command.startsWith("/")) command = command.substring(1).stripLeading();
        if (command.isBlank() || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("Empty or multiline AI command");
        }
        CommandSourceStack source = player.createCommandSourceStack();
        if (source.getEntity() != player) {
            throw new IllegalStateException("AI command source does not match requesting player");
        }
        SolroviaChat.LOGGER.info("Solrovia AI command by {}: /{}", player.getGameProfile().getName(), command);
        player.getServer().getCommands().performPrefixedCommand(source, command);
    }

    private static String commandTarget(ServerPlayer player, String normalized) {
        return allPlayersRequested(normalized) ? "@a" : player.getGameProfile().getName();
    }

    /**
     * Plain substring checks; " all players" needs a leading space, so it does not match at the
     * very start of the text.
     */
    private static boolean allPlayersRequested(String normalized) {
        String value = normalized == null ? "" : normalized.toLowerCase(Locale.ROOT);
        return containsAny(value, "всем", "для всех", "всех игрок", "@a", " all players");
    }

    /**
     * Needs both a mode word and a verb. When several modes are mentioned, creative wins, then
     * survival, then spectator, then adventure.
     */
    private static Optional<GameModeRequest> parseGameModeRequest(String question) {
        String normalized = question.toLowerCase(Locale.ROOT).trim();
        if (!containsAny(normalized, "креатив", "creative", "выживание", "survival", "спектатор", "spectator", "наблюдател", "приключ", "adventure")) {
            return Optional.empty();
        }
        if (!containsAny(normalized, "выдай", "дай", "постав", "сделай", "включи", "переключи", "gamemode", "режим")) return Optional.empty();
        boolean allPlayers = allPlayersRequested(normalized);
        if (containsAny(normalized, "креатив", "creative")) return Optional.of(new GameModeRequest("creative", allPlayers));
        if (containsAny(normalized, "выживание", "survival")) return Optional.of(new GameModeRequest("survival", allPlayers));
        if (containsAny(normalized, "спектатор", "spectator", "наблюдател")) return Optional.of(new GameModeRequest("spectator", allPlayers));
        if (containsAny(normalized, "приключ", "adventure")) return Optional.of(new GameModeRequest("adventure", allPlayers));
        return Optional.empty();
    }

    /**
     * For example, "выдай стак алмазов" passes looksLikeGive, gets count 64, and the longest
     * contained alias, "алмазов", gives minecraft:diamond. An explicit namespaced id in the text
     * takes precedence over any alias. The all-players test uses its own phrases, not
     * allPlayersRequested.
     */
    private static Optional<GiveRequest> parseGiveRequest(String question) {
        String normalized = question.toLowerCase(Locale.ROOT).trim();
        if (!looksLikeGive(normalized)) return Optional.empty();
        int count = parseCount(normalized);
        boolean allPlayers = containsAny(normalized, " всем", "для всех", "@a", " all ");
        Optional<String> explicitItem = parseExplicitItem(normalized);
        String components = itemComponents(normalized, question);
        String description = itemDescription(normalized, question);
        if (explicitItem.isPresent()) return Optional.of(new GiveRequest(explicitItem.get(), count, allPlayers, components, description));
        // The alias list is re-sorted by key length, descending, on every call; equal lengths keep
        // the map's unspecified order.
        for (Map.Entry<String, String> alias : ITEM_ALIASES.entrySet().stream()
            .sorted((left, right) -> Integer.compare(right.getKey().length(), left.getKey().length()))
            .toList()) {
            if (normalized.contains(alias.getKey())) return Optional.of(new GiveRequest(alias.getValue(), count, allPlayers, components, description));
        }
        return Optional.empty();
    }

    /**
     * Tries an explicit "minecraft:..." attribute with a number first. Otherwise, a trigger word
     * is required, the attribute comes from the longest contained alias, or from a size word
     * meaning scale, and the value is a wording default overridden by the last number. For
     * example, "сделай меня маленьким" matches no alias, falls back to scale, and gets 0.5.
     */
    private static Optional<AttributeRequest> parseAttributeRequest(String question) {
        String normalized = question.toLowerCase(Locale.ROOT).trim();
        Optional<AttributeRequest> explicit = parseExplicitAttribute(normalized);
        if (explicit.isPresent()) return explicit;
        boolean looksLikeAttribute = containsAny(normalized, "сделай", "стань", "постав", "измени", "атрибут", "attribute",
            "размер", "scale", "скорость", "быстр", "медлен", "хп", "здоров", "урон", "атаки", "брон", "гравитац", "шаг", "дальность",
            "маленьк", "мелк", "средн", "обычн", "нормальн", "больш", "огромн");
        if (!looksLikeAttribute) return Optional.empty();

        String attribute = "";
        for (Map.Entry<String, String> alias : ATTRIBUTE_ALIASES.entrySet().stream()
            .sorted((left, right) -> Integer.compare(right.getKey().length(), left.getKey().length()))
            .toList()) {
            if (normalized.contains(alias.getKey())) {
                attribute = alias.getValue();
                break;
            }
        }
        // A size adjective with no attribute word is taken to mean scale.
        if (attribute.isBlank() && containsAny(normalized, "маленьк", "мелк", "средн", "обычн", "нормальн", "больш", "огромн", "гигант", "крошеч")) {
            attribute = "minecraft:generic.scale";
        }
        if (attribute.isBlank()) return Optional.empty();

        // The default depends on the wording and is replaced by any number in the text; the result
        // is always passed through clampAttribute.
        double value = defaultAttributeValue(attribute, normalized);
        Optional<Double> explicitNumber = parseAttributeNumber(normalized);
        if (explicitNumber.isPresent()) value = explicitNumber.get();
        return Optional.of(new AttributeRequest(attribute, clampAttribute(attribute, value)));
    }

    /**
     * Needs the word "атрибут" or "attribute", a namespaced id, and a number after it. For
     * example, "атрибут minecraft:generic.scale 2,5" gives scale 2.5; a comma is read as a decimal
     * point.
     */
    private static Optional<AttributeRequest> parseExplicitAttribute(String normalized) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(minecraft:[a-z0-9_./-]+)\\b.*?(-?\\d+(?:[\\.,]\\d+)?)").matcher(normalized);
        if (matcher.find() && containsAny(normalized, "атрибут", "attribute")) {
            String attribute = matcher.group(1);
            double value = Double.parseDouble(matcher.group(2).replace(',', '.'));
            return Optional.of(new AttributeRequest(attribute, clampAttribute(attribute, value)));
        }
        return Optional.empty();
    }

    /**
     * Every prefix is optional, so every number in the text matches and the last one wins. For
     * example, "размер 3 или 5" gives 5.
     */
    private static Optional<Double> parseAttributeNumber(String normalized) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?:на|в|=|set|размер|scale|скорость|хп|здоровье|урон|броня|гравитация)?\\s*(-?\\d+(?:[\\.,]\\d+)?)").matcher(normalized);
        Double value = null;
        while (matcher.find()) value = Double.parseDouble(matcher.group(1).replace(',', '.'));
        return value == null ? Optional.empty() : Optional.of(value);
    }

    /**
     * Checks run in order, so "очень быстр" (0.35) is tested before "быстр" (0.20). Any attribute
     * not listed gets 1.0.
     */
    private static double defaultAttributeValue(String attribute, String normalized) {
        if ("minecraft:generic.scale".equals(attribute)) return defaultScale(normalized);
        if ("minecraft:generic.movement_speed".equals(attribute)) {
            if (containsAny(normalized, "очень быстр", "супер быстр")) return 0.35D;
            if (containsAny(normalized, "быстр", "speed")) return 0.20D;
            if (containsAny(normalized, "медлен")) return 0.05D;
            if (containsAny(normalized, "обычн", "нормальн", "reset")) return 0.10D;
            return 0.15D;
        }
        if ("minecraft:generic.max_health".equals(attribute)) {
            if (containsAny(normalized, "много", "больше", "танк")) return 40.0D;
            if (containsAny(normalized, "мало", "слаб")) return 10.0D;
            if (containsAny(normalized, "обычн", "нормальн", "reset")) return 20.0D;
            return 40.0D;
        }
        if ("minecraft:generic.attack_damage".equals(attribute)) {
            if (containsAny(normalized, "слаб")) return 1.0D;
            if (containsAny(normalized, "сильн", "мощн")) return 10.0D;
            return 5.0D;
        }
        if ("minecraft:generic.attack_speed".equals(attribute)) return 4.0D;
        if ("minecraft:generic.armor".equals(attribute)) return 20.0D;
        if ("minecraft:generic.armor_toughness".equals(attribute)) return 10.0D;
        if ("minecraft:generic.knockback_resistance".equals(attribute)) return 1.0D;
        if ("minecraft:generic.luck".equals(attribute)) return 10.0D;
        if ("minecraft:generic.step_height".equals(attribute)) return 1.0D;
        if ("minecraft:generic.gravity".equals(attribute)) {
            if (containsAny(normalized, "низк", "меньш", "лунн")) return 0.03D;
            if (containsAny(normalized, "обычн", "нормальн", "reset")) return 0.08D;
            return 0.05D;
        }
        if ("minecraft:player.block_interaction_range".equals(attribute)) return 8.0D;
        if ("minecraft:player.entity_interaction_range".equals(attribute)) return 6.0D;
        return 1.0D;
    }

    /**
     * "очень маленьк" is tested before "маленьк", and "огромн" before "больш"; with no size word
     * the scale is 1.0.
     */
    private static double defaultScale(String normalized) {
        if (containsAny(normalized, "обычный размер", "нормальный размер", "верни размер", "reset")) return 1.0D;
        if (containsAny(normalized, "очень маленьк", "крошеч", "tiny")) return 0.25D;
        if (containsAny(normalized, "маленьк", "мелким", "мелкий", "уменьш", "small")) return 0.5D;
        if (containsAny(normalized, "огромн", "гигант", "гигачад", "giant")) return 3.0D;
        if (containsAny(normalized, "больш", "увелич", "large")) return 2.0D;
        return 1.0D;
    }

    /**
     * Clamps to a fixed range per attribute; for example, scale 20 becomes 10 and knockback
     * resistance 3 becomes 1. Unlisted attributes are limited to ±4096.
     */
    private static double clampAttribute(String attribute, double value) {
        if ("minecraft:generic.scale".equals(attribute)) return Math.max(0.1D, Math.min(10.0D, value));
        if ("minecraft:generic.movement_speed".equals(attribute)) return Math.max(0.0D, Math.min(5.0D, value));
        if ("minecraft:generic.max_health".equals(attribute)) return Math.max(1.0D, Math.min(2048.0D, value));
        if ("minecraft:generic.attack_damage".equals(attribute)) return Math.max(0.0D, Math.min(2048.0D, value));
        if ("minecraft:generic.attack_speed".equals(attribute)) return Math.max(0.0D, Math.min(1024.0D, value));
        if ("minecraft:generic.armor".equals(attribute)) return Math.max(0.0D, Math.min(1024.0D, value));
        if ("minecraft:generic.armor_toughness".equals(attribute)) return Math.max(0.0D, Math.min(1024.0D, value));
        if ("minecraft:generic.knockback_resistance".equals(attribute)) return Math.max(0.0D, Math.min(1.0D, value));
        if ("minecraft:generic.gravity".equals(attribute)) return Math.max(-1.0D, Math.min(1.0D, value));
        return Math.max(-4096.0D, Math.min(4096.0D, value));
    }

    /**
     * "give" in any form counts on its own. A Russian give verb counts only together with a
     * namespaced id or a known item alias in the text.
     */
    private static boolean looksLikeGive(String text) {
        String normalized = text.toLowerCase(Locale.ROOT);
        if (containsAny(normalized, "/give", "give ")) return true;
        boolean giveVerb = containsAny(normalized, "выдай", "дай ", "добавь мне", "заспавни", "спавн");
        if (!giveVerb) return false;
        if (parseExplicitItem(normalized).isPresent()) return true;
        return ITEM_ALIASES.keySet().stream().anyMatch(normalized::contains);
    }

    /**
     * Builds the item component suffix. For a name such as Sword, the result is
     * [minecraft:custom_name='{"text":"Sword","italic":false}']. Backslashes and single quotes are
     * escaped so the JSON fits inside the single-quoted value; with no components the result is
     * "".
     */
    private static String itemComponents(String normalized, String original) {
        List<String> components = new ArrayList<>();
        enchantComponent(normalized).ifPresent(components::add);
        String name = parseCustomName(original);
        if (!name.isBlank()) {
            components.add("minecraft:custom_name='" + jsonComponent(name).replace("\\", "\\\\").replace("'", "\\'") + "'");
        }
        return components.isEmpty() ? "" : "[" + String.join(",", components) + "]";
    }

    /**
     * Builds the human-readable suffix for the give reply, such as " с sharpness 5", with the
     * namespace removed from the id.
     */
    private static String itemDescription(String normalized, String original) {
        List<String> parts = new ArrayList<>();
        parseEnchant(normalized).ifPresent(enchant -> parts.add(" с " + enchant.id().replace("minecraft:", "") + " " + enchant.level()));
        String name = parseCustomName(original);
        if (!name.isBlank()) parts.add(" с названием \"" + name + "\"");
        return String.join("", parts);
    }

    /**
     * Produces the enchantments component with a single enchantment and its level.
     */
    private static Optional<String> enchantComponent(String normalized) {
        return parseEnchant(normalized).map(enchant -> "minecraft:enchantments={levels:{\"" + enchant.id() + "\":" + enchant.level() + "}}");
    }

    /**
     * The longest alias found in the text picks the enchantment. The level is the first standalone
     * number of 1 to 3 digits after that alias, defaulting to 1 and clamped to 1..255. For
     * example, "острота 5" gives sharpness 5.
     */
    private static Optional<EnchantRequest> parseEnchant(String normalized) {
        String enchantId = "";
        int enchantIndex = -1;
        for (Map.Entry<String, String> alias : ENCHANT_ALIASES.entrySet().stream()
            .sorted((left, right) -> Integer.compare(right.getKey().length(), left.getKey().length()))
            .toList()) {
            int index = normalized.indexOf(alias.getKey());
            if (index >= 0) {
                enchantId = alias.getValue();
                enchantIndex = index + alias.getKey().length();
                break;
            }
        }
        if (enchantId.isBlank()) return Optional.empty();
        int level = 1;
        // The search starts after the alias, so a count or name written earlier in the text is not
        // taken as the level.
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(\\d{1,3})\\b").matcher(normalized.substring(Math.min(enchantIndex, normalized.length())));
        if (matcher.find()) level = Integer.parseInt(matcher.group(1));
        return Optional.of(new EnchantRequest(enchantId, Math.max(1, Math.min(255, level))));
    }

    /**
     * Takes the text after a name keyword up to the end, using the original casing. A trailing
     * enchantment clause is cut off, one pair of matching quotes is stripped, and the result is
     * limited to 64 characters. For example, "название "Клинок" с зачарованием острота 3" gives
     * Клинок.
     */
    private static String parseCustomName(String original) {
        String value = original == null ? "" : original.trim();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?i)(?:названи[ея]|name)\\s+(.+)$").matcher(value);
        if (!matcher.find()) return "";
        String name = matcher.group(1)
            .replaceAll("(?i)\\s+(?:и\\s+)?(?:с\\s+)?(?:зачаровани(?:е|ем)|чары|enchant).*$", "")
            .trim();
        if ((name.startsWith("\"") && name.endsWith("\"")) || (name.startsWith("'") && name.endsWith("'"))) {
            name = name.substring(1, name.length() - 1).trim();
        }
        return name.length() > 64 ? name.substring(0, 64) : name;
    }

    /**
     * A JSON text component with italic turned off; backslashes and double quotes in the name are
     * escaped.
     */
    private static String jsonComponent(String text) {
        return "{\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"italic\":false}";
    }

    /**
     * Returns the first namespace:path token, such as "minecraft:diamond"; without one the result
     * is empty.
     */
    private static Optional<String> parseExplicitItem(String normalized) {
        java.util.regex.Matcher namespaced = java.util.regex.Pattern.compile("\\b[a-z0-9_.-]+:[a-z0-9_./-]+\\b").matcher(normalized);
        return namespaced.find() ? Optional.of(namespaced.group()) : Optional.empty();
    }

    /**
     * A stack word gives 64. Otherwise the last standalone number of 1 to 3 digits is used,
     * clamped to 1..64, so "100" gives 64; with no number the count is 1.
     */
    private static int parseCount(String normalized) {
        if (containsAny(normalized, "стак", "stack")) return 64;
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\b(\\d{1,3})\\b").matcher(normalized);
        int value = 1;
        while (matcher.find()) value = Math.max(1, Math.min(64, Integer.parseInt(matcher.group(1))));
        return value;
    }

    /**
     * Minutes are checked before seconds, so "5 мин" gives 300 and "90 сек" gives 90. Both results
     * are clamped to 1..3600, so "90 min" gives 3600; with no match the fallback is used.
     */
    private static int parseDurationSeconds(String normalized, int fallback) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(\\d{1,3})\\s*(m|min|мин)").matcher(normalized);
        if (matcher.find()) return Math.max(1, Math.min(3600, Integer.parseInt(matcher.group(1)) * 60));
        matcher = java.util.regex.Pattern.compile("(\\d{1,4})\\s*(s|sec|сек)").matcher(normalized);
        if (matcher.find()) return Math.max(1, Math.min(3600, Integer.parseInt(matcher.group(1))));
        return fallback;
    }

    /**
     * Joins the notes of this run with " | ", or "none" if there are none.
     */
    private static String temporaryMemoryText() {
        return TEMPORARY_MEMORY.isEmpty() ? "none" : String.join(" | ", TEMPORARY_MEMORY);
    }

    /**
     * Joins the server-wide notes with " | ", or "none" if there are none.
     */
    private static String persistentServerMemoryText() {
        return PERSISTENT_SERVER_MEMORY.isEmpty() ? "none" : String.join(" | ", PERSISTENT_SERVER_MEMORY);
    }

    /**
     * Joins the asker's personal notes, or "none" if none are loaded yet.
     */
    private static String playerMemoryText(ServerPlayer player) {
        List<String> values = PLAYER_MEMORY.get(player.getUUID());
        return values == null || values.isEmpty() ? "none" : String.join(" | ", values);
    }

    /**
     * Joins the asker's recorded dialog, or "none" if it is absent or empty.
     */
    private static String playerDialogText(ServerPlayer player) {
        ArrayDeque<String> values = PLAYER_DIALOG.get(player.getUUID());
        return values == null || values.isEmpty() ? "none" : String.join(" | ", values);
    }

    /**
     * Joins the asker's recent cross-channel chat lines, or "none" if there are none.
     */
    private static String playerChatText(ServerPlayer player) {
        ArrayDeque<String> values = PLAYER_CHAT_CONTEXT.get(player.getUUID());
        return values == null || values.isEmpty() ? "none" : String.join(" | ", values);
    }

    /**
     * Appends "role: text" under the deque's lock, trims it to the last 10 entries, and saves the
     * trimmed text to storage. Null players and blank text are ignored.
     */
    private static void recordDialog(ServerPlayer player, String role, String text) {
        if (player == null || text == null || text.isBlank()) return;
        ArrayDeque<String> dialog = PLAYER_DIALOG.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
        synchronized (dialog) {
            dialog.addLast(role + ": " + text.trim());
            while (dialog.size() > 10) dialog.removeFirst();
        }
        DatabaseService.INSTANCE.saveAiDialog(player.getUUID(), player.getGameProfile().getName(), role, text.trim());
    }

    /**
     * Joins the global chat log while holding its lock, so the join never sees a concurrent
     * change.
     */
    private static String recentDialogText() {
        synchronized (RECENT_DIALOG) {
            return RECENT_DIALOG.isEmpty() ? "none" : String.join(" | ", RECENT_DIALOG);
        }
    }

    /**
     * Lists up to limit players as "[prefix] name" and appends ", ..." when more are online; for
     * example, 30 players with limit 24 gives 24 names and then ", ...".
     */
    private static String joinNames(List<ServerPlayer> players, int limit) {
        String names = players.stream()
            .map(online -> displayPrefix(online) + " " + online.getGameProfile().getName())
            .limit(limit)
            .reduce((left, right) -> left + ", " + right).orElse("none");
        return players.size() > limit ? names + ", ..." : names;
    }

    /**
     * Staff means OP level 2 or any staff role other than PLAYER; the list is capped the same way
     * as joinNames.
     */
    private static String joinStaffNames(List<ServerPlayer> players, int limit) {
        List<ServerPlayer> staff = players.stream()
            .filter(online -> online.hasPermissions(2) || StaffService.INSTANCE.role(online.getUUID()) != StaffRole.PLAYER)
            .toList();
        String names = staff.stream()
            .map(online -> displayPrefix(online) + " " + online.getGameProfile().getName())
            .limit(limit)
            .reduce((left, right) -> left + ", " + right).orElse("none");
        return staff.size() > limit ? names + ", ..." : names;
    }

    /**
     * OP level 2 takes precedence over any staff role; a null, blank or PLAYER role shows as
     * [Player].
     */
    private static String displayPrefix(ServerPlayer player) {
        if (player.hasPermissions(2)) return "[OP]";
        String role = StaffService.INSTANCE.displayedRole(player.getUUID());
        return role == null || role.isBlank() || "PLAYER".equalsIgnoreCase(role) ? "[Player]" : "[" + role + "]";
    }

    /**
     * Tells the model which commands the asker may use: an OP line plus the staff commands their
     * permissions allow.
     */
    private static String commandAccessSummary(ServerPlayer player) {
        boolean op = player.hasPermissions(2);
        ArrayList<String> allowed = new ArrayList<>();
        if (StaffService.INSTANCE.has(player, Permission.OPEN_PANEL)) allowed.add("/adminchat");
        if (StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) allowed.add("/a");
        if (StaffService.INSTANCE.has(player, Permission.MUTES)) allowed.add("/mute");
        if (StaffService.INSTANCE.has(player, Permission.WARNINGS)) allowed.add("/warn");
        return (op ? "OP level 2: /give, /tp, /gamemode, /time, /weather allowed." : "No OP level 2: vanilla admin commands are blocked.")
            + " Solrovia commands: " + (allowed.isEmpty() ? "none" : String.join(", ", allowed));
    }

    /**
     * Lists hands and armor first, mapping armor indices 3..0 to head..feet. Main inventory slots
     * 0..35 follow; higher container slots are skipped, since vanilla keeps armor and the off hand
     * there and they are already listed.
     */
    private static String inventoryContext(ServerPlayer player) {
        List<String> entries = new ArrayList<>();
        addStack(entries, "main hand", player.getMainHandItem());
        addStack(entries, "off hand", player.getOffhandItem());
        addStack(entries, "head", player.getInventory().getArmor(3));
        addStack(entries, "chest", player.getInventory().getArmor(2));
        addStack(entries, "legs", player.getInventory().getArmor(1));
        addStack(entries, "feet", player.getInventory().getArmor(0));
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && slot < 36) addStack(entries, "slot " + slot, stack);
        }
        return entries.isEmpty() ? "empty" : String.join(", ", entries);
    }

    /**
     * Formats an entry as "location=Display name xCount (namespace:id)"; empty stacks are skipped.
     */
    private static void addStack(List<String> entries, String location, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        String id = stack.getItem().builtInRegistryHolder().key().location().toString();
        String name = stack.getHoverName().getString();
        entries.add(location + "=" + name + " x" + stack.getCount() + " (" + id + ")");
    }

    /**
     * Broadcasts to global chat when the question was public; otherwise replies privately.
     */
    private static void reply(ServerPlayer player, boolean global, String text) {
        if (global) broadcastGlobal(player.getServer(), "Solrovia AI", "AI", text);
        else sendPrivate(player, text);
    }

    /**
     * Each chunk of at most 900 characters becomes its own global message with a random message
     * id. The sender id is a name-based UUID of "solrovia-ai:" plus the sender name, so one sender
     * name always maps to the same id. Each chunk goes into the global log, is sent to every
     * online player, and is saved with one delivered log row per recipient.
     */
    private static void broadcastGlobal(MinecraftServer server, String senderName, String role, String text) {
        for (String part : splitForChat(text)) {
            ChatMessage message = new ChatMessage(UUID.randomUUID(), ChatChannel.GLOBAL, UUID.nameUUIDFromBytes(("solrovia-ai:" + senderName).getBytes(StandardCharsets.UTF_8)),
                senderName, role, part, System.currentTimeMillis(), "ai", 0.0D, 0.0D, 0.0D, 0.0D, "", "", "", "");
            rememberChatMessage(message);
            List<RecipientLog> logs = new ArrayList<>();
            for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(recipient, new ChatPayloads.ChatDeliveryPayload(message));
                logs.add(new RecipientLog(recipient.getUUID(), recipient.getGameProfile().getName(), true, null, "DELIVERED"));
            }
            DatabaseService.INSTANCE.saveMessage(message, logs);
        }
    }

    /**
     * Private reply sent under the assistant's fixed sender name and role.
     */
    private static void sendPrivate(ServerPlayer player, String text) {
        sendPrivate(player, "Solrovia AI", "AI", text);
    }

    /**
     * Sends each chunk as a LOCAL message tagged with AiChannelProvider.ID, to this player only.
     * Unlike broadcastGlobal, it neither saves the message nor adds it to the global log, and
     * every sender name shares one fixed sender id.
     */
    private static void sendPrivate(ServerPlayer player, String senderName, String role, String text) {
        for (String part : splitForChat(text)) {
            ChatMessage message = new ChatMessage(UUID.randomUUID(), ChatChannel.LOCAL, UUID.nameUUIDFromBytes("solrovia-ai".getBytes(StandardCharsets.UTF_8)),
                senderName, role, part, System.currentTimeMillis(), "ai", 0.0D, 0.0D, 0.0D, 0.0D, "", "", "", "");
            PacketDistributor.sendToPlayer(player, new ChatPayloads.ChatDeliveryPayload(message, AiChannelProvider.ID));
        }
    }

    /**
     * Splits text into chunks of at most 900 characters, preferring sentence ends and then
     * whitespace. Blank text gives a single empty chunk, so callers still send exactly one
     * message.
     */
    private static List<String> splitForChat(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) return List.of("");
        int limit = 900;
        List<String> parts = new ArrayList<>();
        String remaining = value;
        // Each cut is at least 20 characters long, so the loop always makes progress.
        while (remaining.length() > limit) {
            int cut = bestSplitIndex(remaining, limit);
            String part = remaining.substring(0, cut).strip();
            if (!part.isBlank()) parts.add(part);
            remaining = remaining.substring(cut).strip();
        }
        if (!remaining.isBlank()) parts.add(remaining);
        // Fallback for the case where every cut piece was blank; the first limit characters are
        // sent instead.
        return parts.isEmpty() ? List.of(value.substring(0, Math.min(value.length(), limit))) : parts;
    }

    /**
     * First looks back up to 60 characters (but not below index 40) for ". ! ? ;" or a newline,
     * and cuts just after it. Failing that, it looks back up to 80 characters (not below 20) for
     * whitespace, and otherwise cuts hard at the limit. With limit 900 the windows are 840..900
     * and 820..900.
     */
    private static int bestSplitIndex(String value, int limit) {
        int safeLimit = Math.min(limit, value.length());
        for (int index = safeLimit; index >= Math.max(40, safeLimit - 60); index--) {
            char ch = value.charAt(index - 1);
            if (ch == '.' || ch == '!' || ch == '?' || ch == ';' || ch == '\n') return index;
        }
        for (int index = safeLimit; index >= Math.max(20, safeLimit - 80); index--) {
            if (Character.isWhitespace(value.charAt(index - 1))) return index;
        }
        return safeLimit;
    }

    /**
     * Sends a client notice by translation key, with extra text (empty when null) and a fixed 0.0
     * number.
     */
    private static void notice(ServerPlayer player, ChatPayloads.NoticeKind kind, String key, String text) {
        PacketDistributor.sendToPlayer(player, new ChatPayloads.NoticePayload(kind, key, 0.0D, text == null ? "" : text));
    }

    private static String cleanQuestion(String rawQuestion) {
        return rawQuestion == null ? "" : rawQuestion.trim();
    }

    /**
     * Case-sensitive substring test, so callers lowercase the text first.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /**
     * A body containing error.message fails even with a 2xx status. The answer is the first
     * choice's message.content, trimmed; for example, {"choices":[{"message":{"content":" Hi "}}]}
     * gives "Hi". An empty answer fails, quoting finish_reason when present, and Gson parse or
     * shape errors become an IOException.
     */
    private static String extractContent(String body) throws IOException {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            String apiError = jsonString(root, "error", "message");
            if (!apiError.isBlank()) throw new IOException("AI API: " + apiError);
            // A missing or non-array "choices" is handled like an empty one instead of throwing a
            // Gson exception.
            JsonArray choices = root.has("choices") && root.get("choices").isJsonArray()
                ? root.getAsJsonArray("choices")
                : null;
            if (choices == null || choices.isEmpty() || !choices.get(0).isJsonObject()) {
                throw new IOException("AI API returned no choices");
            }
            JsonObject choice = choices.get(0).getAsJsonObject();
            JsonObject message = choice.has("message") && choice.get("message").isJsonObject()
                ? choice.getAsJsonObject("message")
                : null;
            String answer = message == null ? "" : jsonString(message, "content");
            if (answer.isBlank()) {
                String finish = jsonString(choice, "finish_reason");
                throw new IOException(finish.isBlank()
                    ? "AI API returned an empty answer"
                    : "AI API returned an empty answer (finish_reason=" + finish + ")");
            }
            return answer.trim();
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException exception) {
            throw new IOException("AI API returned invalid JSON", exception);
        }
    }

    /**
     * Used only for non-2xx bodies. Any parse failure gives a fixed text, so building the status
     * error cannot throw.
     */
    private static String extractApiError(String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            String message = jsonString(root, "error", "message");
            return message.isBlank() ? "unknown API error" : message;
        } catch (RuntimeException ignored) {
            return "invalid error response";
        }
    }

    /**
     * Walks nested object keys and returns "" if any step is missing or is not an object, or if
     * the final value is not a primitive. For example, ("error", "message") on {"error":"x"} gives
     * "".
     */
    private static String jsonString(JsonObject object, String... path) {
        JsonElement current = object;
        for (String key : path) {
            if (current == null || !current.isJsonObject() || !current.getAsJsonObject().has(key)) return "";
            current = current.getAsJsonObject().get(key);
        }
        return current != null && current.isJsonPrimitive() ? current.getAsString() : "";
    }

    /**
     * Escapes quotes, backslashes, newlines, carriage returns and tabs for use inside a JSON
     * string literal; all other characters are copied unchanged.
     */
    private static String json(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> result.append("\\\"");
                case '\\' -> result.append("\\\\");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> result.append(ch);
            }
        }
        return result.toString();
    }

    private record GameModeRequest(String mode, boolean allPlayers) {
    }

    /**
     * Components is a bracketed suffix or ""; description is the matching text for the reply.
     */
    private record GiveRequest(String itemId, int count, boolean allPlayers, String components, String description) {
    }

    /**
     * Level has already been clamped to 1..255 by parseEnchant.
     */
    private record EnchantRequest(String id, int level) {
    }

    /**
     * Value has already been clamped by clampAttribute for this attribute.
     */
    private record AttributeRequest(String attribute, double value) {
    }

}
