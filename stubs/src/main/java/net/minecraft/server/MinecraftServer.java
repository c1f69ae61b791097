// Stand-in for Minecraft's integrated server: levels, players, commands and the tick loop, all on the caller's thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MinecraftServer {
    private final Path serverDirectory;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList(this);
    private final net.minecraft.server.players.GameProfileCache profileCache = new net.minecraft.server.players.GameProfileCache();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public net.minecraft.server.players.GameProfileCache getProfileCache() {
        return profileCache;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public net.minecraft.core.HolderLookup.Provider registryAccess() {
        // Always an empty lookup here, whereas Minecraft's server gives its loaded registries.
        return net.minecraft.core.HolderLookup.Provider.EMPTY;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public int getTickCount() {
        return tickCount;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, Commands.LEVEL_OWNERS, "Server");
    }

    public int getMaxPlayers() {
        // Fixed at 20 here, whereas Minecraft reads the limit from the server's settings.
        return 20;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean usesAuthentication() {
        return false;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // Always false here, so no player counts as the host, unlike an integrated server's own
        // player.
        return false;
    }

    public GameType getDefaultGameType() {
        return GameType.SURVIVAL;
    }

    /** Op level of the profile: the one given when the player joined, 0 for others. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public boolean isRunning() {
        return running;
    }

    public void markStopped() {
        running = false;
    }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void submit(Runnable task) {
        // Always queues, even on the server thread, and returns nothing, whereas Minecraft's
        // submit returns a CompletableFuture.
        tasks.add(task);
    }

    /** One server tick: queued tasks, then each level's entities. The host posts the tick events around it. */
    public void tickServer() {
        tickCount++;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
    }
}
