// Stand-in for the claims mod: loads its world config and holds its claim manager while the server runs.
package dev.ftb.mods.ftbchunks;

import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("ftbchunks")
public class FTBChunks {
    public FTBChunks(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, FTBChunksWorldConfig.SPEC, "ftbchunks-world.toml");
        NeoForge.EVENT_BUS.addListener(ServerStartingEvent.class, e -> ClaimedChunkManagerImpl.setInstance(new ClaimedChunkManagerImpl()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> ClaimedChunkManagerImpl.setInstance(null));
    }
}
