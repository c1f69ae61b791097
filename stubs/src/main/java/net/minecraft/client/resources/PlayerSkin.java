// Stand-in for Minecraft's PlayerSkin: the texture of a player skin.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
