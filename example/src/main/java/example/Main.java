package example;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import net.neoforged.fml.loading.FMLPaths;

import standin.Host;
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
        host.load(List.of(args));
        ModList.get().getMods().forEach(mod -> Host.print("[mod] " + mod.getModId() + " " + mod.getVersion()));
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
            } catch (RuntimeException e) {
                Host.print("[error] " + e);
            }
        }
        host.stop();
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

    /** Runs one action; false once the session should end. */
    private static boolean run(Host host, String line) {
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
            case "telegram" -> telegram(words[1], words.length > 2 ? words[2] : "");
            default -> Host.print("[error] unknown action: " + words[0]);
        }
        return true;
    }

    private static ServerPlayer player(Host host, String name) {
        ServerPlayer player = host.player(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }
}
