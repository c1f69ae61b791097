// Stand-in for the LuckPerms mod: a user for each player who joins, and the "lp user NAME parent addtemp GROUP DURATION [accumulate]" command.
package standin;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Mod("luckperms")
public class LuckPermsMod {
    private static final Pattern DURATION = Pattern.compile("(\\d+)(mo|[smhdwy])");

    public LuckPermsMod() {
        // As LuckPerms loads a user before the login completes, the user exists before any mod hears of the login.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, PlayerEvent.PlayerLoggedInEvent.class, e -> user(e.getEntity()));
        // Only the parent addtemp path, with an optional accumulate, is registered in this stub.
        // LuckPerms itself also takes replace and deny at that point, and it has many other lp
        // subcommands.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(Commands.literal("lp")
                .requires(source -> source.hasPermission(Commands.LEVEL_OWNERS))
                .then(Commands.literal("user").then(Commands.argument("user", StringArgumentType.word())
                        .then(Commands.literal("parent").then(Commands.literal("addtemp")
                                .then(Commands.argument("group", StringArgumentType.word())
                                        .then(Commands.argument("duration", StringArgumentType.word())
                                                .executes(ctx -> addTemp(ctx, false))
                                                .then(Commands.literal("accumulate").executes(ctx -> addTemp(ctx, true)))))))))));
    }

    /** The LuckPerms user of the player, made on first sight. */
    public static User user(Player player) {
        User user = LuckPermsProvider.get().getUserManager().getUser(player.getUUID());
        if (user == null) {
            user = new User(LuckPermsProvider.get(), player.getUUID(), player.getGameProfile().getName());
            user.setPrimaryGroup("default", null);
            LuckPermsProvider.get().getUserManager().add(user);
        }
        return user;
    }

    /** The LuckPerms user of a player by id and name, made on first sight (also before the first join). */
    public static User user(UUID id, String name) {
        User user = LuckPermsProvider.get().getUserManager().getUser(id);
        if (user == null) {
            user = new User(LuckPermsProvider.get(), id, name);
            user.setPrimaryGroup("default", null);
            LuckPermsProvider.get().getUserManager().add(user);
        }
        return user;
    }

    private static int addTemp(CommandContext<CommandSourceStack> ctx, boolean accumulate) {
        String name = StringArgumentType.getString(ctx, "user");
        String group = StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
        User user = LuckPermsProvider.get().getUserManager().getUser(name);
        long seconds = seconds(StringArgumentType.getString(ctx, "duration"));
        if (user == null || seconds <= 0) {
            ctx.getSource().sendFailure(Component.literal("[LP] Unknown user or duration."));
            return 0;
        }
        if (!accumulate) {
            user.getNodes().stream().filter(n -> n.getKey().equals("group." + group)).findFirst()
                    .ifPresent(n -> user.addNode(new Node(n.getKey(), n.getValue(), 0)));
        }
        user.addNode(new Node("group." + group, true, System.currentTimeMillis() + seconds * 1000));
        ctx.getSource().sendSuccess(() -> Component.literal("[LP] " + name + " now inherits " + group + " for " + seconds + "s."), true);
        return 1;
    }

    /**
     * Only runs of a number followed by a unit letter (or mo) count here. So a bare unix
     * timestamp, which LuckPerms takes as an absolute expiry, gives -1 in this stub.
     */
    private static long seconds(String text) {
        Matcher matcher = DURATION.matcher(text.toLowerCase(Locale.ROOT));
        long total = 0;
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            long n = Long.parseLong(matcher.group(1));
            total += n * switch (matcher.group(2)) {
                case "s" -> 1L;
                case "m" -> 60L;
                case "h" -> 3600L;
                case "d" -> 86400L;
                case "w" -> 604800L;
                case "mo" -> 2592000L;
                default -> 31536000L;
            };
            end = matcher.end();
        }
        return end == text.length() ? total : -1;
    }
}
