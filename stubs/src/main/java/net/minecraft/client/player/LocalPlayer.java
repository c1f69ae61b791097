// Stand-in for Minecraft's LocalPlayer: the client's own player in the client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        standin.Host.print("[client] " + (actionBar ? "(action bar) " : "") + message.getString());
    }
}
