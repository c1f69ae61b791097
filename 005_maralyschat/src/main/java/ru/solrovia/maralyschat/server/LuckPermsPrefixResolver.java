package ru.solrovia.maralyschat.server;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import ru.solrovia.maralyschat.SolroviaChat;

/**
 * Reads the player's LuckPerms prefix through reflection, since LuckPerms is optional. The raw
 * prefix, colour codes included, is returned; the client formats it.
 */
final class LuckPermsPrefixResolver {
    private static volatile boolean warningLogged;

    private LuckPermsPrefixResolver() {
    }

    /**
     * "" when LuckPerms is absent, the user is not loaded, there is no prefix or reflection fails.
     */
    static String resolve(ServerPlayer player) {
        try {
            Object luckPerms = Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
            Object userManager = Class.forName("net.luckperms.api.LuckPerms").getMethod("getUserManager").invoke(luckPerms);
            Object user = Class.forName("net.luckperms.api.model.user.UserManager")
                    .getMethod("getUser", UUID.class).invoke(userManager, player.getUUID());
            if (user == null) return "";
            Object cachedData = Class.forName("net.luckperms.api.model.user.User").getMethod("getCachedData").invoke(user);
            Object metaData = Class.forName("net.luckperms.api.cacheddata.CachedDataManager").getMethod("getMetaData").invoke(cachedData);
            Object prefix = metaData == null ? null
                    : Class.forName("net.luckperms.api.cacheddata.CachedMetaData").getMethod("getPrefix").invoke(metaData);
            return prefix == null ? "" : prefix.toString();
        } catch (ClassNotFoundException ignored) {
            // LuckPerms not being installed is an expected case and is not logged.
            return "";
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!warningLogged) {
                warningLogged = true;
                SolroviaChat.LOGGER.warn("Could not read the LuckPerms prefix", exception);
            }
            return "";
        }
    }
}
