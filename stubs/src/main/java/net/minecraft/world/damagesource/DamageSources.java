// Stand-in for Minecraft's DamageSources: makes the damage sources the host and the mods use.
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.Set;

public class DamageSources {
    private static DamageType type(String msgId) {
        return new DamageType(msgId, Set.of());
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(type("player"), player);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(type("mob"), mob);
    }

    public DamageSource generic() {
        return new DamageSource(type("generic"), null);
    }

    public DamageSource genericKill() {
        return new DamageSource(type("genericKill"), null);
    }

    public DamageSource fall() {
        return new DamageSource(new DamageType("fall", Set.of(DamageTypeTags.IS_FALL)), null);
    }

    /** Damage by the entity: a player's attack, else a mob's. */
    public DamageSource attackBy(Entity attacker) {
        return attacker instanceof Player player ? playerAttack(player) : mobAttack((LivingEntity) attacker);
    }
}
