// Stand-in for Minecraft's Commands: the server's dispatcher with the vanilla commands the mods run, and how a typed command is run.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The vanilla commands the mods dispatch (ops of level 2): "execute in DIMENSION run COMMAND" runs the
     * command in that dimension, "tp TARGET X Y Z" moves the player there, in the command's dimension.
     */
    public Commands() {
        ArgumentType<String> dimension = reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            return reader.getString().substring(start, reader.getCursor());
        };
        // Only plain numbers parse here, while Minecraft's tp also takes relative ~ and local ^
        // coordinates.
        ArgumentType<Double> coordinate = StringReader::readDouble;
        dispatcher.register(literal("execute").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("in").then(argument("dimension", dimension).then(literal("run")
                        .then(argument("command", StringArgumentType.greedyString()).executes(context -> dispatcher.execute(
                                StringArgumentType.getString(context, "command"), context.getSource().withLevel(level(context)))))))));
        dispatcher.register(literal("tp").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("target", EntityArgument.player()).then(argument("x", coordinate).then(argument("y", coordinate)
                        .then(argument("z", coordinate).executes(context -> {
                            ServerPlayer target = EntityArgument.getPlayer(context, "target");
                            target.setLevel(context.getSource().getLevel());
                            target.teleportTo(context.getArgument("x", Double.class), context.getArgument("y", Double.class),
                                    context.getArgument("z", Double.class));
                            return 1;
                        }))))));
    }

    private static ServerLevel level(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "dimension");
        ResourceLocation location = ResourceLocation.tryParse(id);
        ServerLevel level = location == null ? null
                : context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, location));
        if (level == null) {
            throw CommandSyntaxException.of("Unknown dimension '" + id + "'");
        }
        return level;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command typed with or without the leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(text, source), text);
    }

    /** Posts CommandEvent first; a cancelled event runs nothing. Errors go back to the source; its callback hears the outcome. */
    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        CommandEvent event = NeoForge.EVENT_BUS.post(new CommandEvent(parse));
        if (event.isCanceled()) {
            return;
        }
        try {
            source.callback().onResult(true, dispatcher.execute(event.getParseResults()));
        } catch (CommandSyntaxException e) {
            // Only the message is sent here, while Minecraft also sends the command text up to the
            // error, marked with <--[HERE].
            source.sendFailure(Component.literal(e.getMessage()));
            source.callback().onResult(false, 0);
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(Commands.class).error("Command '{}' failed", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            source.callback().onResult(false, 0);
        }
    }

    /** Throws the parse error of a command that did not parse to its end. */
    public static <S> void validateParseResults(ParseResults<S> parse) throws CommandSyntaxException {
        CommandDispatcher.checkFullyParsed(parse);
    }
}
