/*
 * Answers whether a claim's owning team has opted in to shielding its blocks from damage by two
 * kinds of device, an underwater mine and a machinegun. Both public checks share one lookup: find
 * the claimed chunk at the position, take its team, and read a boolean team property. Unclaimed
 * ground and teams without the property set therefore never get this protection.
 */
package dev.ftb.mods.ftbchunks.util;

import dev.ftb.mods.ftbchunks.FTBChunksWorldConfig;
import dev.ftb.mods.ftbchunks.api.AstraDamageGuardProperties;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkImpl;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.property.BooleanProperty;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class AstraDamageGuardProtection {
	private AstraDamageGuardProtection() {
	}

	public static boolean shouldProtectUnderwaterMine(Level level, BlockPos pos) {
		return isEnabledForClaim(level, pos, AstraDamageGuardProperties.PROTECT_UNDERWATER_MINE_BLOCK_DAMAGE);
	}

	public static boolean shouldProtectMachinegun(Level level, BlockPos pos) {
		return isEnabledForClaim(level, pos, AstraDamageGuardProperties.PROTECT_MACHINEGUN_BLOCK_DAMAGE);
	}

	/**
	 * Returns false on the client, when protection is globally off, when there is no manager, or
	 * for unclaimed chunks.
	 */
	private static boolean isEnabledForClaim(Level level, BlockPos pos, BooleanProperty property) {
		if (level == null || pos == null || level.isClientSide() || FTBChunksWorldConfig.DISABLE_PROTECTION.get()) {
			return false;
		}

		ClaimedChunkManagerImpl manager = ClaimedChunkManagerImpl.getInstance();
		if (manager == null) {
			return false;
		}

		ClaimedChunkImpl chunk = manager.getChunk(new ChunkDimPos(level, pos));
		if (chunk == null) {
			return false;
		}

		Team team = chunk.getTeamData().getTeam();
		// Boolean.TRUE.equals treats a null property value as false, so only an explicit true
		// counts.
		return team != null && Boolean.TRUE.equals(team.getProperty(property));
	}
}
