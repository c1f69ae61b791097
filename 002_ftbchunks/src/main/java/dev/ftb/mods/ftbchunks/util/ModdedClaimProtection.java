/*
 * Maps specific modded actions onto the claim system's protection kinds and asks the claim manager
 * whether a player must be stopped at a block. Block interaction and block edits are checked
 * without any switch. Create functions, storage and contraption assembly are each gated by their
 * own config switch first. Every player check funnels into one private helper. Block damage also
 * covers non-player actors, which are refused in any claimed chunk.
 */
package dev.ftb.mods.ftbchunks.util;

import dev.ftb.mods.ftbchunks.FTBChunksWorldConfig;
import dev.ftb.mods.ftbchunks.api.Protection;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class ModdedClaimProtection {
	private ModdedClaimProtection() {
	}

	public static boolean shouldPreventBlockInteraction(ServerPlayer player, InteractionHand hand, BlockPos pos) {
		return shouldPrevent(player, hand, pos, Protection.INTERACT_BLOCK);
	}

	public static boolean shouldPreventCreateFunction(ServerPlayer player, InteractionHand hand, BlockPos pos) {
		// With the switch off the manager is never asked, so these actions go unchecked.
		return FTBChunksWorldConfig.CREATE_FUNCTIONS_PROTECTION.get()
				&& shouldPrevent(player, hand, pos, Protection.CREATE_FUNCTIONS);
	}

	public static boolean shouldPreventCreateStorage(ServerPlayer player, InteractionHand hand, BlockPos pos) {
		return FTBChunksWorldConfig.CREATE_STORAGE_PROTECTION.get()
				&& shouldPrevent(player, hand, pos, Protection.CREATE_STORAGE);
	}

	public static boolean shouldPreventCreateContraption(ServerPlayer player, InteractionHand hand, BlockPos pos) {
		return FTBChunksWorldConfig.CREATE_CONTRAPTION_ASSEMBLY_PROTECTION.get()
				&& shouldPrevent(player, hand, pos, Protection.CREATE_CONTRAPTIONS);
	}

	public static boolean shouldPreventBlockEdit(ServerPlayer player, InteractionHand hand, BlockPos pos) {
		return shouldPrevent(player, hand, pos, Protection.EDIT_BLOCK);
	}

	public static boolean shouldPreventModdedBlockDamage(Level level, Entity actor, BlockPos pos) {
		// Protection turned off globally means nothing is prevented, for players and other actors
		// alike.
		if (level == null || pos == null || FTBChunksWorldConfig.DISABLE_PROTECTION.get()) {
			return false;
		}

		// A player actor is treated as editing with the main hand.
		if (actor instanceof ServerPlayer player) {
			return shouldPreventBlockEdit(player, InteractionHand.MAIN_HAND, pos);
		}

		// Non-player actors may not damage any claimed block.
		var manager = ClaimedChunkManagerImpl.getInstance();
		// Unlike the player path, no team or permission is consulted: any claim at the position
		// means the damage is prevented.
		return manager != null && manager.getChunk(new ChunkDimPos(level, pos)) != null;
	}

	/**
	 * A null player or position means allow. A null hand is treated as the main hand, so callers
	 * whose packets carry no hand can pass null.
	 */
	private static boolean shouldPrevent(ServerPlayer player, InteractionHand hand, BlockPos pos, Protection protection) {
		if (player == null || pos == null) {
			return false;
		}

		var manager = ClaimedChunkManagerImpl.getInstance();
		InteractionHand checkedHand = hand == null ? InteractionHand.MAIN_HAND : hand;
		return manager != null && manager.shouldPreventInteraction(player, checkedHand, pos, protection, null);
	}
}
