/*
 * Sends the local player's skin texture value and signature to the server as a SubmitSkinPayload,
 * or an empty payload when the profile has none.
 */
package ru.solrovia.offlinebody.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.offlinebody.BodySkinSync;

public final class ClientSkinSync {
    private ClientSkinSync() {
    }

    public static void submitLocalSkin() {
        GameProfile profile = Minecraft.getInstance().getGameProfile();
        // Only the first textures property is sent, and a null signature is sent as an empty
        // string.
        for (Property property : profile.getProperties().get("textures")) {
            PacketDistributor.sendToServer(new BodySkinSync.SubmitSkinPayload(
                    property.value(),
                    property.signature() == null ? "" : property.signature()
            ));
            return;
        }

        // An empty payload is still sent when the profile has no textures property.
        PacketDistributor.sendToServer(new BodySkinSync.SubmitSkinPayload("", ""));
    }
}
