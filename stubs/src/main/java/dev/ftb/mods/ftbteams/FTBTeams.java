// Stand-in for the teams mod: creates its team manager when the server starts and each player's team at login.
package dev.ftb.mods.ftbteams;

import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("ftbteams")
public class FTBTeams {
    public FTBTeams() {
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> TeamManagerImpl.INSTANCE = new TeamManagerImpl(e.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> TeamManagerImpl.INSTANCE = null);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (TeamManagerImpl.INSTANCE != null && e.getEntity() instanceof ServerPlayer player) {
                TeamManagerImpl.INSTANCE.playerLoggedIn(player, player.getUUID(), player.getGameProfile().getName());
            }
        });
    }
}
