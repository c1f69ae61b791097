// Stand-in for Minecraft's LivingEntity: an entity with health, effects, equipment and a sleeping place.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class LivingEntity extends Entity {
    private float health;
    private InteractionHand usedItemHand;
    private BlockPos sleepingPos;
    private DamageSource lastDamageSource;
    private final net.minecraft.world.damagesource.CombatTracker combatTracker = new net.minecraft.world.damagesource.CombatTracker(this);
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    protected LivingEntity(Level level) {
        super(level);
        this.health = getMaxHealth();
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    /** The type's registered MAX_HEALTH attribute, else 20. */
    public float getMaxHealth() {
        // Reads only the type's default attributes, so modifiers never change it, unlike
        // Minecraft's per-entity attribute map.
        AttributeSupplier attributes = DefaultAttributes.getSupplier(getType());
        return attributes == null ? 20.0F : (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    /**
     * Takes the damage from the health unless invulnerable or dead, posts LivingDamageEvent.Post and
     * dies when the health runs out. LivingIncomingDamageEvent comes first; cancelling it stops the damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerable() || isDeadOrDying() || isRemoved()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source)).isCanceled()) {
            return false;
        }
        float before = health;
        // Armor, absorption and the invulnerable time after a hit are skipped, so the full amount
        // comes straight off the health.
        setHealth(health - amount);
        lastDamageSource = source;
        combatTracker.recordDamage(source);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, before - health));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Dies: NeoForge's LivingDeathEvent first (cancelled, the entity lives on), then what death does. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        lastDamageSource = source;
        afterDeath(source);
    }

    /** What death does: the entity leaves the level (players override this). */
    protected void afterDeath(DamageSource source) {
        // The entity leaves at once, unlike Minecraft, where it stays for its death animation and
        // drops its loot.
        discard();
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public net.minecraft.world.damagesource.CombatTracker getCombatTracker() {
        return combatTracker;
    }

    /** The living entity that dealt the last damage, or null. */
    public LivingEntity getKillCredit() {
        return lastDamageSource != null && lastDamageSource.getEntity() instanceof LivingEntity killer ? killer : null;
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Appends even when the same effect is already active and always answers true; Minecraft
        // merges with the running instance, and nothing here ever counts the duration down.
        effects.add(effect);
        return true;
    }

    public List<MobEffectInstance> getActiveEffects() {
        return effects;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        sleepingPos = pos;
    }

    public void clearSleepingPos() {
        sleepingPos = null;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public void startUsingItem(InteractionHand hand) {
        usedItemHand = hand;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only health and the sleeping place are written, while Minecraft also saves active
        // effects and attributes.
        tag.putFloat("Health", health);
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        sleepingPos = tag.contains("SleepingX")
                ? new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ")) : null;
    }
}
