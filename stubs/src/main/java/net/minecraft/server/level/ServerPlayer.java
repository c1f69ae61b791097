// Stand-in for Minecraft's ServerPlayer: a connected player that keeps and prints the messages and payloads sent to it (the local client's player also sees its chat lines in the client's chat).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();
    private final List<CustomPacketPayload> payloads = new ArrayList<>();
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player to the position and look in the level (another dimension too). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    /** Every message this player received, oldest first. */
    public List<Component> getReceivedMessages() {
        return messages;
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        messages.add(message);
        standin.Host.print("[to " + getGameProfile().getName() + "] " + (overlay ? "(action bar) " : "") + message.getString());
        // The local client's player sees a chat line in its chat, unless a mod cancels it on the client.
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.getUUID().equals(getUUID()) && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System(message, overlay)).isCanceled() && !overlay) {
            minecraft.gui.getChat().addMessage(message);
        }
    }

    /** A chat line, or with actionBar the line above the hotbar. */
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Payloads sent to this player while it is not the local client's, oldest first. */
    public List<CustomPacketPayload> getReceivedPayloads() {
        return payloads;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // The forced and sendMessage arguments are ignored here, whereas Minecraft keeps forced
        // and, with sendMessage, tells the player the spawn was set.
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = angle;
    }

    /** After death: the items drop where the player stands and the death is printed; the player stays dead. */
    @Override
    protected void afterDeath(DamageSource source) {
        // Every stack drops whatever the keepInventory rule says, unlike Minecraft, which keeps
        // the inventory while that rule is on.
        for (ItemStack stack : getInventory().getItems()) {
            if (!stack.isEmpty()) {
                serverLevel().addFreshEntity(new ItemEntity(serverLevel(), getX(), getY(), getZ(), stack.copy()));
            }
        }
        getInventory().clearContent();
        Entity killer = source.getEntity();
        standin.Host.print("[death] " + getGameProfile().getName() + " (" + source.getMsgId()
                + (killer == null ? "" : " by " + killer.getName().getString()) + ")");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // No SpawnForced entry is written, unlike Minecraft's player save.
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SpawnX")) {
            setRespawnPosition(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                    ResourceLocation.parse(tag.getString("SpawnDimension"))),
                    new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ")), tag.getFloat("SpawnAngle"), true, false);
        }
    }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode.getGameModeForPlayer() == gameMode) {
            return false;
        }
        this.gameMode.setGameModeForPlayer(gameMode);
        standin.Host.print("[gamemode " + getGameProfile().getName() + "] " + gameMode.getName());
        return true;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getPermissionLevel(), getGameProfile().getName());
    }
}
