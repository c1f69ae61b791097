// Stand-in for Minecraft's entity attributes used by the mods.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Only three attributes exist here; Minecraft defines many more, such as armor and attack damage.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("minecraft:generic.max_health", 20));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("minecraft:generic.movement_speed", 0.7));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute("minecraft:generic.knockback_resistance", 0));

    private Attributes() {
    }
}
