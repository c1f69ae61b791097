/*
 * Guards merging glue placement by sending the parent and child positions and the packet's own
 * hand to CreateGlueProtection before the server handler runs. The handler is cancelled when
 * gluing between them would breach a claim. Unlike the honey glue packets, this one carries a
 * hand, so the player's chosen hand is checked rather than the main hand.
 */
package dev.ftb.mods.ftbchunks.core.mixin;

import dev.ftb.mods.ftbchunks.util.CreateGlueProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev/simulated_team/simulated/network/packets/PlaceMergingGluePacket", remap = false)
public abstract class SimulatedPlaceMergingGluePacketMixin {
	@Shadow(remap = false)
	public abstract BlockPos parentPos();

	@Shadow(remap = false)
	public abstract BlockPos childPos();

	@Shadow(remap = false)
	public abstract InteractionHand hand();

	@Inject(method = "handle(Lfoundry/veil/api/network/handler/ServerPacketContext;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void ftbchunks$preventClaimedMergingGlue(@Coerce Object context, CallbackInfo ci) {
		// Null comes back when the context has no player accessor or its player is not a
		// ServerPlayer, and in that case nothing is cancelled.
		ServerPlayer player = CreateGlueProtection.serverPlayerFromPacketContext(context);

		if (player != null && CreateGlueProtection.shouldPrevent(player, hand(), parentPos(), childPos())) {
			ci.cancel();
		}
	}
}
