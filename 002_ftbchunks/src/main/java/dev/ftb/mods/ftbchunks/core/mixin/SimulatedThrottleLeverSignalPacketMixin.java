/*
 * Cancels throttle lever signal packets on the server when the sender may not use Create machine
 * functions at the lever's position. The handler head is hooked and the position comes from the
 * shadowed pos accessor. The decision goes through ModdedClaimProtection, so it also depends on
 * the Create functions protection switch being on.
 */
package dev.ftb.mods.ftbchunks.core.mixin;

import dev.ftb.mods.ftbchunks.util.CreateGlueProtection;
import dev.ftb.mods.ftbchunks.util.ModdedClaimProtection;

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
@Mixin(targets = "dev/simulated_team/simulated/network/packets/ThrottleLeverSignalPacket", remap = false)
public abstract class SimulatedThrottleLeverSignalPacketMixin {
	@Shadow(remap = false)
	public abstract BlockPos pos();

	@Inject(method = "handle(Lfoundry/veil/api/network/handler/ServerPacketContext;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void ftbchunks$preventClaimedThrottleLeverSignal(@Coerce Object context, CallbackInfo ci) {
		// Only the player lookup is borrowed from CreateGlueProtection; the glue config switch
		// plays no part here.
		ServerPlayer player = CreateGlueProtection.serverPlayerFromPacketContext(context);

		// The packet carries no hand, so the main hand is used.
		if (player != null
				&& ModdedClaimProtection.shouldPreventCreateFunction(player, InteractionHand.MAIN_HAND, pos())) {
			ci.cancel();
		}
	}
}
