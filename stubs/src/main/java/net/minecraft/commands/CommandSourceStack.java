// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission level, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    private CommandResultCallback callback = CommandResultCallback.EMPTY;
    private ServerLevel level;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw CommandSyntaxException.of("A player is required to run this command here");
    }

    public ServerLevel getLevel() {
        if (level != null) {
            return level;
        }
        return entity != null && entity.level() instanceof ServerLevel own ? own : server.overworld();
    }

    /** The same source in another dimension (execute in). */
    public CommandSourceStack withLevel(ServerLevel level) {
        CommandSourceStack copy = withCallback(callback);
        copy.level = level;
        return copy;
    }

    public Vec3 getPosition() {
        return entity != null ? entity.position() : Vec3.ZERO;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return Component.literal(textName);
    }

    public CommandSourceStack withPermission(int level) {
        // This stub also drops the callback and level, unlike Minecraft.
        return new CommandSourceStack(server, entity, level, textName);
    }

    /** The same source whose command runs report to the callback. */
    public CommandSourceStack withCallback(CommandResultCallback callback) {
        // Here the copy keeps neither a level set by withLevel nor suppressed output, unlike
        // Minecraft, whose with-methods keep every other field.
        CommandSourceStack copy = new CommandSourceStack(server, entity, permissionLevel, textName);
        copy.callback = callback;
        return copy;
    }

    CommandResultCallback callback() {
        return callback;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, permissionLevel, textName) {
            @Override
            public void sendSystemMessage(Component message) {
            }
        };
    }

    /**
     * This stub ignores broadcastToAdmins, which in Minecraft also relays the message to operators
     * when allowed.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (entity != null) {
            entity.sendSystemMessage(message);
        } else {
            standin.Host.print("[console] " + message.getString());
        }
    }
}
