package example;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import standin.AiChatApi;
import standin.ConnectorApi;
import standin.Host;
import standin.LuckPermsMod;
import standin.TelegramBotApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The host's part, as the game does it: loads the mods named on the command line (all by default) on
 * the stand-in host, starts the integrated server, then runs one action per line of standard input.
 */
public final class Main {
    private static TelegramBotApi telegram;
    private static final String AI_KEY = "sk-example-0123456789abcdef";
    /** The connector's API stand-in (003), while its mod is loaded. */
    private static ConnectorApi connectorApi;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");

        // The stand-in's HTTP thread keeps the JVM alive until it is stopped, so it is stopped on any exit.
        telegram = TelegramBotApi.start();
        try {
            session(args);
        } finally {
            telegram.stop();
        }
    }

    private static void session(String[] args) throws Exception {
        pointTelegram();
        Host host = Host.get();
        AiChatApi ai = AiChatApi.start(AI_KEY);
        pointChatAiAt(ai);
        host.load(List.of(args));
        ModList.get().getMods().forEach(mod -> Host.print("[mod] " + mod.getModId() + " " + mod.getVersion()));
        if (ModList.get().isLoaded("solrovia_connector")) {
            // The mod reads SOLROVIA_CONNECTOR_SERVER_TOKEN at start; the stand-in accepts the same token.
            connectorApi = ConnectorApi.start();
            Host.print("[connector api] " + connectorApi.baseUrl() + (System.getenv("SOLROVIA_CONNECTOR_SERVER_TOKEN") == null
                    ? " (SOLROVIA_CONNECTOR_SERVER_TOKEN not set: telemetry and store stay off)" : ""));
        }
        host.startServer();
        Host.print("[ready] type an action per line; quit ends");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Host.print("> " + line);
            try {
                if (!run(host, line)) {
                    break;
                }
            } catch (RuntimeException | java.io.IOException e) {
                Host.print("[error] " + e);
            }
        }
        host.stop();
        ai.close();
        if (connectorApi != null) {
            // The last heartbeat, sent as the server stops, still gets its answer.
            Thread.sleep(500);
            connectorApi.stop();
        }
    }

    /**
     * 005's AI answers come from the AI chat-completions stand-in: its config file gets the
     * stand-in's loopback URL and key (aiApiUrl, aiApiKey) before the mod reads it.
     */
    private static void pointChatAiAt(AiChatApi ai) throws java.io.IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve("maralyschat-server.toml");
        CommentedConfig config = Files.exists(file) ? new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR) : TomlFormat.newConfig();
        config.set("aiApiUrl", ai.url());
        config.set("aiApiKey", AI_KEY);
        new TomlWriter().write(config, file, WritingMode.REPLACE);
        Host.print("[ai] Solrovia AI stand-in at " + ai.url());
    }

    /**
     * Points the Telegram settings of 007 and 008 at the Bot API stand-in and turns them on; a token
     * or chat id already set in the file is kept.
     */
    private static void pointTelegram() throws IOException {
        Path config = FMLPaths.CONFIGDIR.get();
        Properties tickets = point(config.resolve("solrovia_tickets_telegram.properties"),
                Map.of("enabled", "true", "api_base_url", telegram.baseUrl()),
                Map.of("bot_token", "tickets-bot", "chat_id", "100"));
        Properties monitor = point(config.resolve("solrovia-staff-monitor.properties"),
                Map.of("telegram_enabled", "true", "telegram_api_base_url", telegram.baseUrl()),
                Map.of("telegram_bot_token", "monitor-bot", "telegram_chat_id", "200"));
        Host.print("[telegram] Bot API stand-in at " + telegram.baseUrl() + "; tickets bot in chat "
                + tickets.getProperty("chat_id") + ", staff monitor bot in chat " + monitor.getProperty("telegram_chat_id"));
    }

    private static Properties point(Path file, Map<String, String> set, Map<String, String> ifBlank) throws IOException {
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        properties.putAll(set);
        ifBlank.forEach((key, value) -> {
            if (properties.getProperty(key, "").isBlank()) {
                properties.setProperty(key, value);
            }
        });
        // Stored as ASCII with escapes, so both mods read it back whether they load bytes or characters.
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
        return properties;
    }

    /** An incoming message for the bots; waits until each polling bot has fetched it. */
    private static void telegram(String chat, String text) {
        try {
            telegram.awaitDelivered(telegram.queueMessage(chat, text), 3000);
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** drag X Y TOX TOY [alt]: a left-button drag on the open screen, with Alt held when alt is given. */
    private static void drag(Host host, String[] args) {
        host.drag(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                Double.parseDouble(args[3]), args.length > 4 && args[4].equals("alt"));
    }


    /** Runs one action; false once the session should end. */
    private static boolean run(Host host, String line) throws java.io.IOException {
        String[] words = line.split(" ", 3);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (words[0]) {
            case "quit" -> {
                return false;
            }
            case "join" -> host.join(words[1], words.length > 2 && words[2].startsWith("op ")
                    ? Integer.parseInt(words[2].substring(3).trim()) : 0);
            case "leave" -> host.leave(player(host, words[1]));
            case "say" -> host.say(player(host, words[1]), words.length > 2 ? words[2] : "");
            case "console" -> host.console(rest);
            case "tick" -> host.tick(rest.isEmpty() ? 1 : Integer.parseInt(rest.trim()));
            case "key" -> host.key(rest.trim());
            case "click" -> host.click(Double.parseDouble(words[1]), Double.parseDouble(words[2].trim()));
            case "type" -> host.type(rest);
            case "drag" -> drag(host, rest.trim().split(" +"));
            case "press" -> press(host, rest.trim().split("\\+"));
            case "screen" -> host.printScreen();
            case "shot" -> host.shot(Path.of(rest.trim()));
            case "guiscale" -> guiScale(Integer.parseInt(rest.trim()));
            case "config" -> config(rest.trim());
            case "hurt" -> hurt(host, rest.trim().split(" +"));
            case "entities" -> entities(host);
            case "bed" -> bed(host, rest.trim().split(" +"));
            case "give" -> give(host, rest.trim().split(" +"));
            case "group" -> group(rest.trim().split(" +", 3));
            case "telegram" -> telegram(words[1], words.length > 2 ? words[2] : "");
            case "move" -> move(host, rest.trim().split(" +"));
            case "wait" -> waitSeconds(host, Double.parseDouble(rest.trim()));
            case "account" -> {
                connectorApi.createAccount(words[1], words[2].trim());
                Host.print("[account] SOLROVIA ID " + words[1]);
            }
            default -> Host.print("[error] unknown action: " + words[0]);
        }
        return true;
    }

    /** press KEYCODE[+KEYCODE...]: the keys before the last are held down while the last one is pressed. */
    private static void press(Host host, String[] codes) {
        host.press(java.util.Arrays.stream(codes).mapToInt(code -> Integer.parseInt(code.trim())).toArray());
    }

    /** guiscale N: the GUI scale option (0 automatic: 480×270 on the 1920×1080 window, 2: 960×540); the open screen is laid out anew. */
    private static void guiScale(int scale) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        minecraft.options.guiScale().set(scale);
        minecraft.resizeDisplay();
        Host.print("[gui] " + minecraft.getWindow().getGuiScaledWidth() + "x" + minecraft.getWindow().getGuiScaledHeight());
    }

    /** config MODID: the mods list's Config button for that mod; its config screen opens over the open screen. */
    private static void config(String modId) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        net.neoforged.fml.ModContainer container = ModList.get().getModContainerById(modId).orElseThrow(() -> new IllegalArgumentException("no mod " + modId));
        minecraft.setScreen(container.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalArgumentException(modId + " has no config screen")).createScreen(container, minecraft.screen));
    }

    /** hurt TARGET AMOUNT [by NAME]: TARGET and NAME are player names or entity ids. */
    private static void hurt(Host host, String[] args) {
        LivingEntity target = (LivingEntity) entity(host, args[0]);
        Entity attacker = args.length > 3 && args[2].equals("by") ? entity(host, args[3]) : null;
        boolean hurt = target.hurt(attacker == null ? target.damageSources().generic() : target.damageSources().attackBy(attacker),
                Float.parseFloat(args[1]));
        Host.print("[hurt] " + target.getName().getString() + (hurt ? " health " + target.getHealth() : " took no damage"));
    }

    private static Entity entity(Host host, String nameOrId) {
        ServerPlayer player = host.player(nameOrId);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : host.getServer().getAllLevels()) {
            Entity entity = nameOrId.matches("\\d+") ? level.getEntity(Integer.parseInt(nameOrId)) : null;
            if (entity != null) {
                return entity;
            }
        }
        throw new IllegalArgumentException("no player or entity " + nameOrId);
    }

    /** Each entity: id, type, position, name and health (items show their stack). */
    private static void entities(Host host) {
        for (ServerLevel level : host.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                String what = entity instanceof LivingEntity living ? " health " + living.getHealth()
                        + (living.getSleepingPos().isPresent() ? " sleeping" : "") : "";
                if (entity instanceof ItemEntity item) {
                    what = " " + item.getItem();
                }
                Host.print(String.format("[entity] %d %s %s (%.1f, %.1f, %.1f) \"%s\"%s", entity.getId(), entity.getType(),
                        level.dimension().location(), entity.getX(), entity.getY(), entity.getZ(), entity.getName().getString(), what));
                for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                    ItemStack stack = entity instanceof LivingEntity living ? living.getItemBySlot(slot) : ItemStack.EMPTY;
                    if (!stack.isEmpty() && !(entity instanceof ServerPlayer)) {
                        Host.print("    " + slot + ": " + stack);
                    }
                }
            }
        }
    }

    /** bed NAME X Y Z: a bed block there, set as the player's respawn point. */
    private static void bed(Host host, String[] args) {
        ServerPlayer player = player(host, args[0]);
        BlockPos pos = new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        player.serverLevel().setBlockAndUpdate(pos, Blocks.RED_BED.defaultBlockState());
        player.setRespawnPosition(player.serverLevel().dimension(), pos, 0.0F, false, false);
        Host.print("[bed] " + player.getGameProfile().getName() + " at " + pos.toShortString());
    }

    /** give NAME ITEM [COUNT]: the items go into the player's inventory. */
    private static void give(Host host, String[] args) {
        ServerPlayer player = player(host, args[0]);
        ItemStack stack = new ItemStack(Items.byId(ResourceLocation.parse(args[1])), args.length > 2 ? Integer.parseInt(args[2]) : 1);
        Host.print("[give] " + stack + " to " + player.getGameProfile().getName() + (player.getInventory().add(stack) ? "" : ": inventory full"));
    }

    /** group NAME GROUP [PREFIX]: the player's LuckPerms primary group and prefix (TAB shows the same prefix). */
    private static void group(String[] args) {
        LuckPermsMod.user(Host.offlineUuid(args[0]), args[0]).setPrimaryGroup(args[1], args.length > 2 ? args[2] : null);
        Host.print("[group] " + args[0] + " in " + args[1].toLowerCase(java.util.Locale.ROOT) + (args.length > 2 ? " prefix " + args[2] : ""));
    }

    /** move NAME X Y Z: the player walks there. */
    private static void move(Host host, String[] args) {
        player(host, args[0]).setPos(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
    }

    /** wait SECONDS: real time passes at 20 server and client ticks a second (answers of outside servers arrive). */
    private static void waitSeconds(Host host, double seconds) {
        for (long tick = 0; tick < Math.round(seconds * 20); tick++) {
            host.tick(1);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static ServerPlayer player(Host host, String name) {
        ServerPlayer player = host.player(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }
}
