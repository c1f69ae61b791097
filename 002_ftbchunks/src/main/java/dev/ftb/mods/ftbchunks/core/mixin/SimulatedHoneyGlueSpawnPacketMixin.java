/*
 * Blocks creation of a honey glue area on the server when the sender may not glue across the
 * claimed land between the packet's two corners. The handler head is hooked, and the shadowed from
 * and to accessors give the corners. CreateGlueProtection both pulls the player from the context
 * and makes the decision, so an absent player lets the packet run.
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
@Mixin(targets = "dev/simulated_team/simulated/network/packets/honey_glue/HoneyGlueSpawnPacket", remap = false)
public abstract class SimulatedHoneyGlueSpawnPacketMixin {
	@Shadow(remap = false)
	public abstract BlockPos from();

	@Shadow(remap = false)
	public abstract BlockPos to();

	/**
	 * Cancelling at HEAD means the spawn never happens, rather than being undone afterwards.
	 */
	@Inject(method = "handle(Lfoundry/veil/api/network/handler/PacketContext;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void ftbchunks$preventClaimedHoneyGlue(@Coerce Object context, CallbackInfo ci) {
		ServerPlayer player = CreateGlueProtection.serverPlayerFromPacketContext(context);

		// The packet carries no hand, so the main hand is checked against the area between both endpoints.
		if (player != null && CreateGlueProtection.shouldPrevent(player, InteractionHand.MAIN_HAND, from(), to())) {
			ci.cancel();
		}
	}
}
