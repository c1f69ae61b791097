// Stand-in for the fork's two opt-in team properties that guard claims from mine and machinegun block damage.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.property.BooleanProperty;

import net.minecraft.resources.ResourceLocation;

public final class AstraDamageGuardProperties {
    public static final BooleanProperty PROTECT_UNDERWATER_MINE_BLOCK_DAMAGE = new BooleanProperty(ResourceLocation.fromNamespaceAndPath("ftbchunks", "protect_underwater_mine_block_damage"), false);
    public static final BooleanProperty PROTECT_MACHINEGUN_BLOCK_DAMAGE = new BooleanProperty(ResourceLocation.fromNamespaceAndPath("ftbchunks", "protect_machinegun_block_damage"), false);

    private AstraDamageGuardProperties() {
    }
}
