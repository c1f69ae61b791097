/*
 * Stops a honey glue resize packet from taking effect on the server when the sender may not glue
 * across the requested box in claimed land. The mixin hooks the start of the packet's handler and
 * reads the sender through CreateGlueProtection. It reads the new box through the shadowed bounds
 * accessor and cancels the handler, so none of its body runs.
 */
package dev.ftb.mods.ftbchunks.core.mixin;

import dev.ftb.mods.ftbchunks.util.CreateGlueProtection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev/simulated_team/simulated/network/packets/honey_glue/HoneyGlueChangeBoundsPacket", remap = false)
public abstract class SimulatedHoneyGlueChangeBoundsPacketMixin {
	@Shadow(remap = false)
	public abstract AABB bounds();

	@Inject(method = "handle(Lfoundry/veil/api/network/handler/PacketContext;)V", at = @At("HEAD"), cancellable = true, remap = false)
	private void ftbchunks$preventClaimedHoneyGlueResize(@Coerce Object context, CallbackInfo ci) {
		// The context is taken as Object so this class needs no compile-time link to its type. A
		// null player means no check is made and the resize goes ahead.
		ServerPlayer player = CreateGlueProtection.serverPlayerFromPacketContext(context);

		// The packet carries no hand, so the main hand is checked against the new bounds.
		if (player != null && CreateGlueProtection.shouldPrevent(player, InteractionHand.MAIN_HAND, bounds())) {
			ci.cancel();
		}
	}
}
