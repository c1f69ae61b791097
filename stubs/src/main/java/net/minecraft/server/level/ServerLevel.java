// Stand-in for Minecraft's ServerLevel: a server dimension that keeps, ticks, saves and loads its entities (on the tick after their chunk loads).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    /** Saved entities whose chunk has not loaded since the start, and the chunks loaded so far. */
    private final List<Entity> unloaded = new ArrayList<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The level's saved data: world/data for the overworld, world/dimensions/NAMESPACE/PATH/data for the others. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            ResourceLocation id = dimension().location();
            dataStorage = new DimensionDataStorage(server.getServerDirectory().resolve("world").resolve(dimension() == Level.OVERWORLD
                    ? "data" : "dimensions/" + id.getNamespace() + "/" + id.getPath() + "/data"));
        }
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, 64, 0);
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || getEntity(entity.getUUID()) != null) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Loads the chunk; the entities saved in it join on the next tick, as the game loads them after the chunk. */
    public void getChunkAt(BlockPos pos) {
        loadedChunks.add(ChunkPos.asLong(pos));
    }

    public boolean areEntitiesLoaded(long chunk) {
        return unloaded.stream().noneMatch(entity -> ChunkPos.asLong(entity.blockPosition()) == chunk);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && box.contains(entity.getX(), entity.getY(), entity.getZ())
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** The level's entities (not players) as tags, each with its type "id". */
    public ListTag saveEntities() {
        ListTag list = new ListTag();
        List<Entity> saved = new ArrayList<>(entities);
        saved.addAll(unloaded);
        for (Entity entity : saved) {
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) {
                list.add(tag);
            }
        }
        return list;
    }

    /** Makes each saved entity from its type and tag again; it joins once its chunk has loaded. */
    public void loadEntities(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
            Entity entity = type == null ? null : type.create(this);
            if (entity != null) {
                entity.load(tag);
                unloaded.add(entity);
            }
        }
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /** The level's non-player entities, then its players. */
    public List<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.removeIf(Entity::isRemoved);
        all.addAll(players());
        return all;
    }

    /**
     * One tick: the game time advances, the saved entities of loaded chunks (those asked for and those
     * players stand in) join, each player ticks (PlayerTickEvent.Pre), then the other entities.
     */
    public void tick() {
        gameTime++;
        players().forEach(player -> loadedChunks.add(ChunkPos.asLong(player.blockPosition())));
        for (Entity entity : List.copyOf(unloaded)) {
            if (loadedChunks.contains(ChunkPos.asLong(entity.blockPosition()))) {
                unloaded.remove(entity);
                addFreshEntity(entity);
            }
        }
        for (ServerPlayer player : players()) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
        }
        entities.removeIf(Entity::isRemoved);
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }
}
