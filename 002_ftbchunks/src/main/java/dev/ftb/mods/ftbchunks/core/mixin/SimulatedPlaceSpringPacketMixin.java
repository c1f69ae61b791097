/*
 * Rejects spring placement packets whose spring ends would land in a claimed block the sender may
 * not edit. The handler head is hooked, and each end is found by stepping one block from its
 * anchor toward its facing. Each resulting block is tested as an ordinary block edit through
 * ModdedClaimProtection, not through the glue check. If either end is refused, the whole packet is
 * cancelled.
 */
package dev.ftb.mods.ftbchunks.core.mixin;

import dev.ftb.mods.ftbchunks.util.CreateGlueProtection;
import dev.ftb.mods.ftbchunks.util.ModdedClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
@Mixin(targets = "dev/simulated_team/simulated/network/packets/PlaceSpringPacket", remap = false)
public abstract class SimulatedPlaceSpringPacketMixin {
	@Shadow(remap = false)
	public abstract BlockPos parentPos();

	@Shadow(remap = false)
	public abstract BlockPos childPos();

	@Shadow(remap = false)
	public abstract Direction parentFacing();

	@Shadow(remap = false)
	public abstract Direction childFacing();

	@Shadow(remap = false)
	public abstract InteractionHand hand();

	@Inject(method = "handle(Lfoundry/veil/api/network/handler/ServerPacketContext;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void ftbchunks$preventClaimedSpringPlacement(@Coerce Object context, CallbackInfo ci) {
		// Without a ServerPlayer there is nobody to check permissions for, so the packet is left
		// to run.
		ServerPlayer player = CreateGlueProtection.serverPlayerFromPacketContext(context);

		if (player == null) {
			return;
		}

		// Check the block each spring end would occupy, next to its anchor in the given facing.
		BlockPos parentSpringPos = parentPos().relative(parentFacing());
		// For example, a child anchored at (10, 64, 5) facing NORTH gives (10, 64, 4), since north
		// is the negative z direction.
		BlockPos childSpringPos = childPos().relative(childFacing());

		// Either refusal cancels the packet, and the short-circuit skips the child check once the
		// parent end is refused.
		if (ModdedClaimProtection.shouldPreventBlockEdit(player, hand(), parentSpringPos)
				|| ModdedClaimProtection.shouldPreventBlockEdit(player, hand(), childSpringPos)) {
			ci.cancel();
		}
	}
}
