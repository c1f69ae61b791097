// Stand-in for Minecraft's SkinManager: a profile's "textures" property gives a skin texture id (nothing is downloaded).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        for (Property property : profile.getProperties().get("textures")) {
            return new PlayerSkin(ResourceLocation.withDefaultNamespace("skins/" + Integer.toHexString(property.value().hashCode())));
        }
        return DefaultPlayerSkin.get(profile.getId());
    }
}
