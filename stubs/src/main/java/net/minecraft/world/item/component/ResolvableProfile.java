// Stand-in for Minecraft's ResolvableProfile: the game profile of a player head.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile gameProfile) {
}
