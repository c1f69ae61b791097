// Stand-in for the claims mod's claim manager: claims kept as plain data; only members of the owning team may act in a claim.
package dev.ftb.mods.ftbchunks.data;

import dev.ftb.mods.ftbchunks.FTBChunksWorldConfig;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import java.util.HashMap;
import java.util.Map;

public class ClaimedChunkManagerImpl implements ClaimedChunkManager {
    private static ClaimedChunkManagerImpl instance;

    private final Map<ChunkDimPos, ClaimedChunkImpl> claims = new HashMap<>();

    public static ClaimedChunkManagerImpl getInstance() {
        return instance;
    }

    public static void setInstance(ClaimedChunkManagerImpl manager) {
        instance = manager;
    }

    @Override
    public ClaimedChunkImpl getChunk(ChunkDimPos pos) {
        return claims.get(pos);
    }

    public ClaimedChunkImpl claim(ChunkDimPos pos, Team team) {
        ClaimedChunkImpl chunk = new ClaimedChunkImpl(pos, new ChunkTeamDataImpl(team));
        claims.put(pos, chunk);
        return chunk;
    }

    public void unclaim(ChunkDimPos pos) {
        claims.remove(pos);
    }

    /** True when the position is claimed by a team the player is not a member of (protection off: never). */
    public boolean shouldPreventInteraction(Player player, InteractionHand hand, BlockPos pos, Protection protection, Entity actor) {
        if (FTBChunksWorldConfig.DISABLE_PROTECTION.get()) {
            return false;
        }
        ClaimedChunkImpl chunk = getChunk(new ChunkDimPos(player.level(), pos));
        return chunk != null && !chunk.getTeamData().getTeam().isMember(player.getUUID());
    }

    /** True when the player may not edit a block anywhere in the box from..to, corners included. */
    public boolean shouldPreventCreateGlue(ServerPlayer player, InteractionHand hand, BlockPos from, BlockPos to) {
        int minChunkX = Math.min(from.getX(), to.getX()) >> 4;
        int maxChunkX = Math.max(from.getX(), to.getX()) >> 4;
        int minChunkZ = Math.min(from.getZ(), to.getZ()) >> 4;
        int maxChunkZ = Math.max(from.getZ(), to.getZ()) >> 4;
        int y = from.getY();
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                if (shouldPreventInteraction(player, hand, new BlockPos(cx << 4, y, cz << 4), Protection.EDIT_BLOCK, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The same check over the blocks the box covers. */
    public boolean shouldPreventCreateGlue(ServerPlayer player, InteractionHand hand, AABB bounds) {
        BlockPos from = new BlockPos(Mth.floor(bounds.minX), Mth.floor(bounds.minY), Mth.floor(bounds.minZ));
        BlockPos to = new BlockPos(Mth.floor(bounds.maxX - 1.0E-7), Mth.floor(bounds.maxY - 1.0E-7), Mth.floor(bounds.maxZ - 1.0E-7));
        return shouldPreventCreateGlue(player, hand, from, to);
    }
}
