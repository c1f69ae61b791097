package ru.solrovia.offlinebody;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class OfflineBodyEntity extends PathfinderMob {
    /**
     * Capacity of the stored container; only indices below PLAYER_INVENTORY_SLOTS are copied to or
     * from a player.
     */
    private static final int BODY_SLOTS = 54;
    private static final int PLAYER_INVENTORY_SLOTS = 41;
    /**
     * Indices in the stored container that getItemBySlot and setItemSlot use for armor and
     * offhand, so items copied slot-for-slot from a player's inventory show up as worn equipment.
     */
    private static final int FEET_SLOT = 36;
    private static final int LEGS_SLOT = 37;
    private static final int CHEST_SLOT = 38;
    private static final int HEAD_SLOT = 39;
    private static final int OFFHAND_SLOT = 40;
    /**
     * The entries below are synced entity data, so values set on the server reach clients; their
     * starting values come from defineSynchedData.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_ID = SynchedEntityData
            .defineId(OfflineBodyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData
            .defineId(OfflineBodyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SKIN_VALUE = SynchedEntityData
            .defineId(OfflineBodyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SKIN_SIGNATURE = SynchedEntityData
            .defineId(OfflineBodyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> LAST_ONLINE_MSK = SynchedEntityData
            .defineId(OfflineBodyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> COMBAT_BODY = SynchedEntityData
            .defineId(OfflineBodyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Formats the capture moment as hour and minute in Moscow time; for example an instant at
     * 21:05 UTC becomes "00:05".
     */
    private static final DateTimeFormatter MSK_TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Moscow"));

    private final SimpleContainer bodyInventory = new SimpleContainer(BODY_SLOTS);
    /**
     * Hotbar index of the owner's held item; it picks the MAINHAND slot and is handed back on
     * restore.
     */
    private int selectedSlot;
    /**
     * Persisted guard so a combat body drops its items at most once, even if die runs again or the
     * entity is reloaded.
     */
    private boolean inventoryDropped;

    public OfflineBodyEntity(EntityType<? extends OfflineBodyEntity> entityType, Level level) {
        super(entityType, level);
        // Every new or loaded body starts as a decoration; combat mode must be switched on
        // afterwards.
        makeDecorative();
    }

    /**
     * Inert defaults: no AI or gravity, no collision physics, immune to damage, never despawned
     * and worth no experience.
     */
    private void makeDecorative() {
        setNoAi(true);
        setNoGravity(true);
        setInvulnerable(true);
        this.noPhysics = true;
        setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * Flags the body as a target for clients and re-enables damage, gravity and physics, drops any
     * bed binding, stands it up and refills health to maximum; AI stays off and persistence stays
     * required.
     */
    public void enableCombatBody() {
        this.entityData.set(COMBAT_BODY, true);
        setInvulnerable(false);
        setNoGravity(false);
        this.noPhysics = false;
        clearSleepingPos();
        setPose(Pose.STANDING);
        setHealth(getMaxHealth());
    }

    public boolean isCombatBody() {
        return this.entityData.get(COMBAT_BODY);
    }

    /**
     * Items are copied into the body before the player is cleared; reversing the order would leave
     * nothing to copy.
     */
    public void takeInventoryFrom(ServerPlayer player) {
        initializeFrom(player);
        player.getInventory().clearContent();
        player.getInventory().setChanged();
    }

    /**
     * Clears the player, puts back copies of the stored slots and the selected hotbar index, then
     * empties the body, so a second call leaves the player with an empty inventory.
     */
    public void restoreInventoryTo(ServerPlayer player) {
        player.getInventory().clearContent();
        int slots = Math.min(PLAYER_INVENTORY_SLOTS, player.getInventory().getContainerSize());
        for (int slot = 0; slot < slots; slot++) {
            player.getInventory().setItem(slot, bodyInventory.getItem(slot).copy());
        }
        player.getInventory().selected = selectedSlot;
        player.getInventory().setChanged();
        bodyInventory.clearContent();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Values seen until initializeFrom or loading fills them; readAdditionalSaveData falls
        // back to the same "Unknown" and "--:--" when saved strings are blank.
        builder.define(OWNER_ID, Optional.empty());
        builder.define(OWNER_NAME, "Unknown");
        builder.define(SKIN_VALUE, "");
        builder.define(SKIN_SIGNATURE, "");
        builder.define(LAST_ONLINE_MSK, "--:--");
        builder.define(COMBAT_BODY, false);
    }

    /**
     * Captures owner UUID, profile name, skin value and signature, the current Moscow time and
     * copies of up to PLAYER_INVENTORY_SLOTS items, then shows the owner name above the body. The
     * player's own inventory is left untouched here.
     */
    public void initializeFrom(ServerPlayer player) {
        UUID ownerId = player.getUUID();
        String ownerName = player.getGameProfile().getName();
        this.entityData.set(OWNER_ID, Optional.of(ownerId));
        this.entityData.set(OWNER_NAME, ownerName);
        BodySkinSync.SkinData skin = BodySkinSync.get(player);
        this.entityData.set(SKIN_VALUE, skin.value());
        this.entityData.set(SKIN_SIGNATURE, skin.signature());
        this.entityData.set(LAST_ONLINE_MSK, MSK_TIME_FORMAT.format(Instant.now()));
        this.selectedSlot = player.getInventory().selected;
        int slots = Math.min(PLAYER_INVENTORY_SLOTS, player.getInventory().getContainerSize());
        for (int slot = 0; slot < slots; slot++) {
            bodyInventory.setItem(slot, player.getInventory().getItem(slot).copy());
        }
        refreshDisplayName();
        setCustomNameVisible(true);
    }

    /**
     * Ties the body to a bed position and lays it down; enableCombatBody undoes both.
     */
    public void bindToBed(BlockPos bedPosition) {
        setSleepingPos(bedPosition);
        setPose(Pose.SLEEPING);
    }

    public UUID getOwnerId() {
        // An empty optional becomes null, which is why die and addAdditionalSaveData check for
        // null.
        return this.entityData.get(OWNER_ID).orElse(null);
    }

    public String getOwnerName() {
        return this.entityData.get(OWNER_NAME);
    }

    public String getSkinValue() {
        return this.entityData.get(SKIN_VALUE);
    }

    public String getSkinSignature() {
        return this.entityData.get(SKIN_SIGNATURE);
    }

    public String getLastOnlineMsk() {
        return this.entityData.get(LAST_ONLINE_MSK);
    }

    private void refreshDisplayName() {
        setCustomName(Component.literal(getOwnerName()));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Right-clicking the body does nothing.
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Non-combat bodies refuse all damage without reaching the parent logic, on top of the
        // invulnerable flag.
        return isCombatBody() && super.hurt(source, amount);
    }

    @Override
    public boolean isPickable() {
        // Only combat bodies can be selected by a player's crosshair.
        return isCombatBody();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // Runs only on the server, only for combat bodies and only before the first drop; the
        // killer is recorded when an owner is known, with a null UUID and empty name when the
        // damage has no entity source.
        if (!level().isClientSide && isCombatBody() && !inventoryDropped) {
            dropStoredInventory();
            UUID ownerId = getOwnerId();
            if (ownerId != null) {
                Entity attacker = source.getEntity();
                BodyRecords.markKilled(
                        ownerId,
                        attacker == null ? null : attacker.getUUID(),
                        attacker == null ? "" : attacker.getName().getString(),
                        source.getMsgId());
            }
        }
        super.die(source);
    }

    private void dropStoredInventory() {
        // The flag is raised before any item spawns, matching the check in die.
        inventoryDropped = true;
        for (ItemStack stack : bodyInventory.getItems()) {
            if (stack.isEmpty()) {
                continue;
            }
            // Each non-empty stack is copied into an item entity half a block above the body's
            // feet, then the stored stack is zeroed and the container cleared.
            ItemEntity item = new ItemEntity(level(), getX(), getY() + 0.5, getZ(), stack.copy());
            level().addFreshEntity(item);
            stack.setCount(0);
        }
        bodyInventory.clearContent();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        UUID ownerId = getOwnerId();
        // The owner UUID is written only when present; readAdditionalSaveData checks for it the
        // same way.
        if (ownerId != null) {
            tag.putUUID("SolroviaOwner", ownerId);
        }
        tag.putString("SolroviaOwnerName", getOwnerName());
        tag.putString("SolroviaSkinValue", getSkinValue());
        tag.putString("SolroviaSkinSignature", getSkinSignature());
        tag.putString("SolroviaLastOnlineMsk", getLastOnlineMsk());
        tag.putInt("SolroviaSelectedSlot", selectedSlot);
        tag.putBoolean("SolroviaCombatBody", isCombatBody());
        tag.putBoolean("SolroviaInventoryDropped", inventoryDropped);
        // The whole 54-slot container is saved under its own compound tag.
        CompoundTag inventoryTag = new CompoundTag();
        ContainerHelper.saveAllItems(inventoryTag, bodyInventory.getItems(), registryAccess());
        tag.put("SolroviaBodyInventory", inventoryTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("SolroviaOwner")) {
            this.entityData.set(OWNER_ID, Optional.of(tag.getUUID("SolroviaOwner")));
        }
        String ownerName = tag.getString("SolroviaOwnerName");
        this.entityData.set(OWNER_NAME, ownerName.isBlank() ? "Unknown" : ownerName);
        this.entityData.set(SKIN_VALUE, tag.getString("SolroviaSkinValue"));
        this.entityData.set(SKIN_SIGNATURE, tag.getString("SolroviaSkinSignature"));
        String lastOnlineMsk = tag.getString("SolroviaLastOnlineMsk");
        this.entityData.set(LAST_ONLINE_MSK, lastOnlineMsk.isBlank() ? "--:--" : lastOnlineMsk);
        // The selected slot is clamped to the hotbar range 0 to 8, so a saved 12 loads as 8 and -3
        // as 0.
        this.selectedSlot = Math.max(0, Math.min(8, tag.getInt("SolroviaSelectedSlot")));
        this.entityData.set(COMBAT_BODY, tag.getBoolean("SolroviaCombatBody"));
        this.inventoryDropped = tag.getBoolean("SolroviaInventoryDropped");
        if (tag.contains("SolroviaBodyInventory")) {
            ContainerHelper.loadAllItems(tag.getCompound("SolroviaBodyInventory"), bodyInventory.getItems(), registryAccess());
        }
        refreshDisplayName();
        setCustomNameVisible(true);
        // Bodies saved while bound to a bed lie down again.
        getSleepingPos().ifPresent(position -> setPose(Pose.SLEEPING));
        // Inert defaults are reapplied after the parent load, then combat bodies are switched back
        // on, which clears the bed binding and refills health to maximum.
        makeDecorative();
        if (isCombatBody()) {
            enableCombatBody();
        }
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        // Equipment is read straight from the stored container; MAINHAND follows selectedSlot and
        // any unmapped slot reports empty.
        return switch (slot) {
            case MAINHAND -> bodyInventory.getItem(selectedSlot);
            case OFFHAND -> bodyInventory.getItem(OFFHAND_SLOT);
            case FEET -> bodyInventory.getItem(FEET_SLOT);
            case LEGS -> bodyInventory.getItem(LEGS_SLOT);
            case CHEST -> bodyInventory.getItem(CHEST_SLOT);
            case HEAD -> bodyInventory.getItem(HEAD_SLOT);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Writes go to the same indices getItemBySlot reads; unmapped slots are ignored.
        switch (slot) {
            case MAINHAND -> bodyInventory.setItem(selectedSlot, stack);
            case OFFHAND -> bodyInventory.setItem(OFFHAND_SLOT, stack);
            case FEET -> bodyInventory.setItem(FEET_SLOT, stack);
            case LEGS -> bodyInventory.setItem(LEGS_SLOT, stack);
            case CHEST -> bodyInventory.setItem(CHEST_SLOT, stack);
            case HEAD -> bodyInventory.setItem(HEAD_SLOT, stack);
            default -> {
            }
        }
    }
}
