// Stand-in for Minecraft's CombatTracker: remembers the last damage an entity took and words its death message from it.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource lastDamage;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void recordDamage(DamageSource source) {
        this.lastDamage = source;
    }

    /** "death.attack.<type>" with the victim, plus ".player" and the killer when an entity dealt the damage. */
    public Component getDeathMessage() {
        if (lastDamage == null) return Component.translatable("death.attack.generic", mob.getDisplayName());
        if (lastDamage.getEntity() != null) {
            return Component.translatable("death.attack." + lastDamage.getMsgId() + ".player", mob.getDisplayName(), lastDamage.getEntity().getDisplayName());
        }
        return Component.translatable("death.attack." + lastDamage.getMsgId(), mob.getDisplayName());
    }
}
