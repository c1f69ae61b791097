// Stand-in for the claims mod's team properties.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.property.BooleanProperty;

import net.minecraft.resources.ResourceLocation;

public final class FTBChunksProperties {
    public static final BooleanProperty ALLOW_EXPLOSIONS = new BooleanProperty(ResourceLocation.fromNamespaceAndPath("ftbchunks", "allow_explosions"), false);

    private FTBChunksProperties() {
    }
}
