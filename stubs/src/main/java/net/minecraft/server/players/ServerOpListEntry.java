// Stand-in for Minecraft's ServerOpListEntry: one op and the level given.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public record ServerOpListEntry(GameProfile profile, int level) {
}
