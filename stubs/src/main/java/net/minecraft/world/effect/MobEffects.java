// Stand-in for Minecraft's status effects used by the mods.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect("minecraft:blindness"));
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("minecraft:weakness"));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(new MobEffect("minecraft:slowness"));
    public static final Holder<MobEffect> DIG_SLOWDOWN = Holder.direct(new MobEffect("minecraft:mining_fatigue"));

    private MobEffects() {
    }
}
