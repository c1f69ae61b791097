package ru.solrovia.maralyschat.server;

import net.minecraft.server.level.ServerPlayer;

/**
 * Hooks for the Curios workaround on logout and respawn clone. Curios is not part of this server
 * build, so there is no Curios state to release or repair and both hooks do nothing.
 */
public final class CuriosLeakMitigation {
    private CuriosLeakMitigation() {
    }

    public static void releaseLogout(ServerPlayer player) {
    }

    public static void repairClone(ServerPlayer player) {
    }
}
