/*
 * Turns a player's logout into an offline body entity and settles that body on their next login.
 * Damage other than fall damage sets a 30-second combat deadline and tells the client. At logout,
 * a live deadline produces a combat body that holds the inventory at the logout spot; otherwise a
 * decorative body is placed on the respawn bed, if that bed still exists. Each body is stored in
 * BodyRecords, keyed by owner. On login the record's body is found, and then the owner is killed,
 * or gets the items back with penalties, or the body is simply discarded. Logins whose body chunk
 * has not loaded its entities yet are queued and replayed every server tick.
 */
package ru.solrovia.offlinebody;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BodyEvents {
    /**
     * 30 seconds at 20 ticks per second gives 600 ticks; clients receive this tick count for their
     * countdown.
     */
    public static final int COMBAT_DURATION_TICKS = 30 * 20;

    /**
     * 600 ticks × 50 ms per tick is 30,000 ms; the 50L literal keeps the arithmetic in long.
     */
    private static final long COMBAT_DURATION_MILLIS = COMBAT_DURATION_TICKS * 50L;
    /**
     * Maps each player's UUID to the wall-clock millisecond at which their combat tag ends;
     * expired entries are purged every tick, and a player's entry is dropped at logout.
     */
    private static final Map<UUID, Long> COMBAT_UNTIL = new ConcurrentHashMap<>();
    /**
     * Online owners whose login found the entities of their body's chunk not yet loaded; each tick
     * handles their login again.
     */
    private static final Set<UUID> PENDING_LOGINS = ConcurrentHashMap.newKeySet();
    /**
     * Set while the server is stopping so that the logouts caused by shutdown create no bodies;
     * cleared again on start.
     */
    private static volatile boolean serverStopping;

    private BodyEvents() {
    }

    /**
     * Zero movement speed and full knockback resistance keep the body where it was placed; it has
     * the usual 20 health.
     */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        AttributeSupplier attributes = OfflineBodyEntity.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .build();

        event.put(SolroviaOfflineBody.OFFLINE_BODY.get(), attributes);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Static fields outlive a server within the same JVM, so each start resets the stopping
        // flag and any combat tags left over.
        serverStopping = false;
        COMBAT_UNTIL.clear();
        // Records must be in memory before the first login looks one up.
        BodyRecords.load();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The flag is set before saving, so the logouts that shutdown triggers return early and
        // leave the saved records unchanged.
        serverStopping = true;
        COMBAT_UNTIL.clear();
        BodyRecords.save();
    }

    @SubscribeEvent
    public static void onPlayerDamaged(LivingDamageEvent.Post event) {
        // Only server players who took a positive amount of damage from a non-fall source are
        // tagged.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getNewDamage() <= 0.0F
                || event.getSource().is(DamageTypeTags.IS_FALL)) {
            return;
        }

        // Each hit moves the deadline to now + 30,000 ms rather than adding time: a hit at 1,000
        // ms sets it to 31,000, and a hit at 20,000 ms moves it to 50,000.
        COMBAT_UNTIL.put(player.getUUID(), System.currentTimeMillis() + COMBAT_DURATION_MILLIS);
        PacketDistributor.sendToPlayer(player, new CombatSync.CombatTagPayload(COMBAT_DURATION_TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        // isCombatActive compares against the clock too, so purging here only keeps the map small.
        COMBAT_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= now);
        // The copy fixes which owners are handled this tick; an owner re-queued by findBody during
        // the replay waits for the next tick.
        for (UUID owner : List.copyOf(PENDING_LOGINS)) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(owner);
            if (player != null) {
                // A synthetic login event; because the owner is still in PENDING_LOGINS, the skin
                // request and the tag reset are not sent a second time.
                onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(player));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed before any check, so an owner who leaves while their body's chunk is loading is
        // no longer replayed.
        PENDING_LOGINS.remove(event.getEntity().getUUID());
        if (serverStopping || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A remaining record means an earlier body was not settled at login, for example a combat
        // body that could not be found; a new body would replace that record and lose track of it.
        if (BodyRecords.get(player.getUUID()) != null) {
            SolroviaOfflineBody.LOGGER.warn("Not creating a second offline body for {}", player.getGameProfile().getName());
            return;
        }

        // The tag is read and then dropped, so the next login starts untagged whichever body is
        // made.
        boolean combat = isCombatActive(player.getUUID());
        COMBAT_UNTIL.remove(player.getUUID());

        if (combat) {
            createCombatBody(player);
        } else {
            createDecorativeBody(player);
        }
    }

    private static boolean isCombatActive(UUID playerId) {
        Long until = COMBAT_UNTIL.get(playerId);
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * The inventory moves into the body before the body is spawned; if spawning fails, it goes
     * straight back to the player so no items are lost.
     */
    private static void createCombatBody(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        OfflineBodyEntity body = createBody(level, player);
        if (body == null) {
            return;
        }

        body.takeInventoryFrom(player);
        body.enableCombatBody();
        body.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());

        if (!addAndRecord(level, player, body, true)) {
            body.restoreInventoryTo(player);
            return;
        }

        SolroviaOfflineBody.LOGGER.info("Created PvP offline body for {} at logout position", player.getGameProfile().getName());
    }

    /**
     * Only a respawn point that is still a bed block in the respawn dimension gets a body; a
     * missing or broken bed, or a non-bed respawn point, gets none.
     */
    private static void createDecorativeBody(ServerPlayer player) {
        BlockPos bedPosition = player.getRespawnPosition();
        if (bedPosition == null) {
            return;
        }

        ServerLevel level = player.server.getLevel(player.getRespawnDimension());
        if (level == null || !level.getBlockState(bedPosition).is(BlockTags.BEDS)) {
            return;
        }

        OfflineBodyEntity body = createBody(level, player);
        if (body == null) {
            return;
        }

        body.initializeFrom(player);
        // Centred on the bed block and 0.6875 of a block above its base, facing the stored respawn
        // angle with level pitch.
        body.moveTo(
                bedPosition.getX() + 0.5D,
                bedPosition.getY() + 0.6875D,
                bedPosition.getZ() + 0.5D,
                player.getRespawnAngle(),
                0.0F
        );
        body.bindToBed(bedPosition);

        // No inventory was taken, so a failed spawn needs no undo.
        if (!addAndRecord(level, player, body, false)) {
            return;
        }

        SolroviaOfflineBody.LOGGER.info(
                "Created decorative offline body for {} at bed {} in {}",
                player.getGameProfile().getName(), bedPosition, level.dimension().location()
        );
    }

    /**
     * The entity type's create may return null; the error is logged here and callers stop.
     */
    private static OfflineBodyEntity createBody(ServerLevel level, ServerPlayer player) {
        OfflineBodyEntity body = SolroviaOfflineBody.OFFLINE_BODY.get().create(level);
        if (body == null) {
            SolroviaOfflineBody.LOGGER.error("Failed to create offline body for {}", player.getGameProfile().getName());
        }
        return body;
    }

    /**
     * The record is written only after the entity is in the level, using the body's actual
     * coordinates; findBody later loads and searches around that point, and the combat flag
     * decides how login treats the body.
     */
    private static boolean addAndRecord(ServerLevel level, ServerPlayer player, OfflineBodyEntity body, boolean combat) {
        if (!level.addFreshEntity(body)) {
            SolroviaOfflineBody.LOGGER.error("Failed to add offline body for {}", player.getGameProfile().getName());
            return false;
        }

        BodyRecords.put(new BodyRecord(
                player.getUUID(),
                player.getGameProfile().getName(),
                body.getUUID(),
                level.dimension().location().toString(),
                body.getX(),
                body.getY(),
                body.getZ(),
                combat
        ));
        return true;
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Sent on every login, whether or not a body exists; a login handled again while its body's
        // entities load has sent them already.
        if (!PENDING_LOGINS.remove(player.getUUID())) {
            PacketDistributor.sendToPlayer(player, BodySkinSync.RequestSkinPayload.INSTANCE);
            // The tag was dropped at logout, so a countdown the client kept from before stops (0 clears it).
            PacketDistributor.sendToPlayer(player, new CombatSync.CombatTagPayload(0));
        }

        BodyRecord record = BodyRecords.get(player.getUUID());
        if (record == null) {
            return;
        }

        // findBody may queue the owner and return null when the chunk's entities are not loaded
        // yet.
        OfflineBodyEntity body = findBody(player.server, record);
        // A deferred login keeps the record untouched; the tick replay tries again.
        if (PENDING_LOGINS.contains(player.getUUID())) {
            return;
        }
        // A killed combat body kills the owner on arrival; the body, if it is found, and the
        // record are both removed.
        if (record.combatBody && record.killed) {
            handleKilledBodyLogin(player, record);
            if (body != null) {
                body.discard();
            }
            BodyRecords.remove(player.getUUID());
            return;
        }

        if (record.combatBody && !record.killed) {
            // The record is kept, so the items stay tied to that body and a later logout is
            // refused another one.
            if (body == null) {
                SolroviaOfflineBody.LOGGER.error("PvP body {} for {} is missing; inventory was not restored", record.entityId, record.ownerName);
                return;
            }
            // Items come back first, then the debuffs are applied.
            body.restoreInventoryTo(player);
            applySurvivalPenalties(player);
        }

        // Decorative bodies and restored combat bodies end up here; a missing body is logged only
        // when the record is not marked killed.
        if (body != null) {
            body.discard();
        } else if (!record.killed) {
            SolroviaOfflineBody.LOGGER.warn("Offline body {} for {} could not be found", record.entityId, record.ownerName);
        }

        BodyRecords.remove(player.getUUID());
    }

    /**
     * The chat message names the recorded killer, or uses a fixed phrase when the name is null or
     * blank.
     */
    private static void handleKilledBodyLogin(ServerPlayer player, BodyRecord record) {
        String killer = record.killerName == null || record.killerName.isBlank()
                ? "неизвестным источником"
                : "игроком " + record.killerName;
        player.sendSystemMessage(Component.literal("Solrovia | Пока вас не было, вас убили " + killer + ".")
                .withStyle(ChatFormatting.RED));

        UUID killerId;
        try {
            // killerUuid returns null for a null or blank id and throws on malformed text; both
            // cases count as an unknown killer.
            killerId = record.killerUuid();
        } catch (RuntimeException ignored) {
            killerId = null;
        }

        ServerPlayer onlineKiller = killerId == null ? null : player.server.getPlayerList().getPlayer(killerId);
        // Health is set to zero, then die runs with a player-attack source when the recorded
        // killer is online and a generic kill source otherwise.
        player.setHealth(0.0F);
        if (onlineKiller != null) {
            player.die(player.damageSources().playerAttack(onlineKiller));
        } else {
            player.die(player.damageSources().genericKill());
        }
    }

    private static void applySurvivalPenalties(ServerPlayer player) {
        // Amplifier 4 is effect level V; the durations are 1,200, 600, 200 and 600 ticks, that is
        // 60, 30, 10 and 30 seconds.
        int amplifier = 4;
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60 * 20, amplifier));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30 * 20, amplifier));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10 * 20, amplifier));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30 * 20, amplifier));
    }

    /**
     * Looks the body up by stored entity UUID first, then by owner near the stored position. A
     * malformed dimension or UUID, an unknown level, or a chunk whose entities have yet to load
     * returns null.
     */
    private static OfflineBodyEntity findBody(MinecraftServer server, BodyRecord record) {
        ResourceKey<Level> dimension;
        UUID entityId;
        try {
            // A malformed dimension or entity id returns null without queuing the owner, so that
            // login is not retried.
            dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(record.dimension));
            entityId = record.entityUuid();
        } catch (RuntimeException invalidRecord) {
            return null;
        }

        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            return null;
        }

        // Load the chunk so the stored entity can be looked up. Its entities load some ticks after
        // it, and until they have, the owner's login waits for the next tick.
        BlockPos position = BlockPos.containing(record.x, record.y, record.z);
        // getChunkAt loads the chunk synchronously, but its entities arrive later.
        level.getChunkAt(position);
        if (!level.areEntitiesLoaded(ChunkPos.asLong(position))) {
            PENDING_LOGINS.add(record.ownerUuid());
            return null;
        }

        // The lookup by UUID comes first; the area search below is the fallback.
        Entity entity = level.getEntity(entityId);
        if (entity instanceof OfflineBodyEntity body) {
            return body;
        }

        // A one-block box around the stored block, inflated by 8 on every side, is a 17×17×17
        // cube; the first body there with the same owner is used.
        AABB searchArea = new AABB(position).inflate(8.0D);
        return level.getEntitiesOfClass(
                OfflineBodyEntity.class,
                searchArea,
                candidate -> record.ownerUuid().equals(candidate.getOwnerId())
        ).stream().findFirst().orElse(null);
    }
}
