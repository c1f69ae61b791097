// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skins, one chosen by the player's UUID.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));
    private static final PlayerSkin ALEX = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"));

    private DefaultPlayerSkin() {
    }

    public static ResourceLocation getDefaultTexture() {
        return STEVE.texture();
    }

    public static PlayerSkin get(UUID id) {
        // This stub picks between two skins by hash parity, while Minecraft picks among more
        // built-in skins.
        return (id.hashCode() & 1) == 0 ? STEVE : ALEX;
    }
}
