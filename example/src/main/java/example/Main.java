package example;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

import standin.Host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The host's part, as the game does it: loads the mods named on the command line (all by default) on
 * the stand-in host, starts the integrated server, then runs one action per line of standard input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");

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
