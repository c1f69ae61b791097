// Stand-in for Minecraft's Entity: something with an id, a UUID, a type, synched data and a position in a level.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    private final EntityType<?> type;
    protected final SynchedEntityData entityData;
    public boolean noPhysics;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean discrete;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private boolean customNameVisible;
    private float yRot;
    private float xRot;

    /**
     * Minecraft's Entity has no constructor without a type; this one gives the entity the
     * unregistered PLAYER type.
     */
    protected Entity(Level level) {
        this(EntityType.PLAYER, level);
    }

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level instanceof net.minecraft.server.level.ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public Component getName() {
        // Without a custom name this gives the Java class's simple name, unlike Minecraft, which
        // uses the entity type's description.
        return customName != null ? customName : Component.literal(getClass().getSimpleName());
    }

    public Component getCustomName() {
        return customName;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public boolean shouldShowName() {
        return customNameVisible && customName != null;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isDiscrete() {
        return discrete;
    }

    public void setShiftKeyDown(boolean down) {
        discrete = down;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getViewYRot(float partialTick) {
        // The partial tick is ignored, unlike Minecraft, which blends the previous and current
        // yaw.
        return yRot;
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(type.getHeight());
    }

    public HolderLookup.Provider registryAccess() {
        // Always the empty provider here, unlike Minecraft, which hands back the level's registry
        // access.
        return HolderLookup.Provider.EMPTY;
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    /** Writes "id" and the entity's data; false for a type that is not registered. */
    public boolean save(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null || removed) {
            return false;
        }
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        // Position and rotation are saved as flat X, Y, Z, YRot and XRot keys, unlike Minecraft's
        // Pos and Rotation lists, and motion is not saved at all.
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Invulnerable", invulnerable);
        if (customName != null) {
            // The name is kept as plain text, so its styling is lost, unlike Minecraft, which
            // saves the whole component.
            tag.putString("CustomName", customName.getString());
        }
        tag.putBoolean("CustomNameVisible", customNameVisible);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        noGravity = tag.getBoolean("NoGravity");
        invulnerable = tag.getBoolean("Invulnerable");
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        customNameVisible = tag.getBoolean("CustomNameVisible");
        readAdditionalSaveData(tag);
    }

    public void addAdditionalSaveData(CompoundTag tag) {
    }

    public void readAdditionalSaveData(CompoundTag tag) {
    }

    public Component getDisplayName() {
        return getName();
    }

    /** The scoreboard team; entities here belong to none. */
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return null;
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(Math.pow(getX() - other.getX(), 2) + Math.pow(getY() - other.getY(), 2) + Math.pow(getZ() - other.getZ(), 2));
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Moves the entity there at once (printed, as the client sees the jump). */
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        standin.Host.print(String.format(java.util.Locale.ROOT, "[teleport] %s to (%.2f, %.2f, %.2f)", getName().getString(), x, y, z));
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        // Only sets the flag, unlike Minecraft, which also takes the entity out of its level.
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void sendSystemMessage(Component message) {
    }

    /**
     * Does nothing here, unlike Minecraft, where each tick runs the entity's base update.
     */
    public void tick() {
    }
}
