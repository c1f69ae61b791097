/*
 * Shared helpers for hooks into another mod's glue and related packets. One pulls the sending
 * player out of a packet context whose type is unknown at compile time. Two overloads decide
 * whether glue over two corners or over a box must be stopped. Both overloads first require the
 * Create glue protection switch, then hand the region to the claim manager.
 */
package dev.ftb.mods.ftbchunks.util;

import dev.ftb.mods.ftbchunks.FTBChunksWorldConfig;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public final class CreateGlueProtection {
	private CreateGlueProtection() {
	}

	public static boolean shouldPrevent(ServerPlayer player, InteractionHand hand, BlockPos from, BlockPos to) {
		if (!FTBChunksWorldConfig.CREATE_GLUE_PROTECTION.get()) {
			return false;
		}

		var manager = ClaimedChunkManagerImpl.getInstance();
		// Any null argument or a missing manager yields false, so the packet is allowed.
		return manager != null && player != null && from != null && to != null
				&& manager.shouldPreventCreateGlue(player, hand, from, to);
	}

	public static boolean shouldPrevent(ServerPlayer player, InteractionHand hand, AABB bounds) {
		if (!FTBChunksWorldConfig.CREATE_GLUE_PROTECTION.get()) {
			return false;
		}

		var manager = ClaimedChunkManagerImpl.getInstance();
		return manager != null && player != null && bounds != null
				&& manager.shouldPreventCreateGlue(player, hand, bounds);
	}

	/**
	 * Finds a public no-argument method named player by reflection on the context's runtime class.
	 * A result that is not a ServerPlayer, such as a client player or null, gives null.
	 */
	public static ServerPlayer serverPlayerFromPacketContext(Object context) {
		try {
			Method playerMethod = context.getClass().getMethod("player");
			Object player = playerMethod.invoke(context);
			return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
		} catch (ReflectiveOperationException ignored) {
			// No usable player accessor on the context; skip the check.
			return null;
		}
	}

	/**
	 * Falls back to the main hand when the player reports no item-use hand.
	 */
	public static InteractionHand heldHand(Player player, BlockPos fallbackPos) {
		return player.getUsedItemHand() == null ? InteractionHand.MAIN_HAND : player.getUsedItemHand();
	}
}
