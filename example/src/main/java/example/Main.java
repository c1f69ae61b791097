package example;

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

import standin.ConnectorApi;
import standin.Host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * The host's part, as the game does it: loads the mods named on the command line (all by default) on
 * the stand-in host, starts the integrated server, then runs one action per line of standard input.
 */
public final class Main {
    /** The connector's API stand-in (003), while its mod is loaded. */
    private static ConnectorApi connectorApi;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showShortLogName", "true");

        Host host = Host.get();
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
        if (connectorApi != null) {
            // The last heartbeat, sent as the server stops, still gets its answer.
            Thread.sleep(500);
            connectorApi.stop();
        }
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
            case "press" -> host.press(Integer.parseInt(rest.trim()));
            case "screen" -> host.printScreen();
            case "shot" -> host.shot(Path.of(rest.trim()));
            case "hurt" -> hurt(host, rest.trim().split(" +"));
            case "entities" -> entities(host);
            case "bed" -> bed(host, rest.trim().split(" +"));
            case "give" -> give(host, rest.trim().split(" +"));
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
