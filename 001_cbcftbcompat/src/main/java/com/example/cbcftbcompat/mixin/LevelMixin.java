/*
 * Intercepts two Level block-edit methods at their head. When ClaimProtection.shouldBlock refuses
 * the position, the call is cancelled with a false return, so the block is left in place.
 * destroyBlock is checked on every call. setBlock is checked only when the new state is air and
 * the GUARD_SET_BLOCK switch is on, so ordinary placements pass untouched. Both handlers go
 * through one shared helper, which also writes an info line when LOG_BLOCKED is on.
 */
package com.example.cbcftbcompat.mixin;

import com.example.cbcftbcompat.CbcFtbCompat;
import com.example.cbcftbcompat.ClaimProtection;
import com.example.cbcftbcompat.CompatConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The block-edit hook: cancels cannon-made block removals inside claims, so the block stays.
 */
@Mixin(Level.class)
public abstract class LevelMixin {

    /**
     * Runs before any of destroyBlock's own work. The drop flag, breaking entity and recursion
     * count are not read, so the decision rests only on the position and this level.
     */
    @Inject(method = "destroyBlock(Lnet/minecraft/core/BlockPos;ZLnet/minecraft/world/entity/Entity;I)Z",
            at = @At("HEAD"), cancellable = true)
    private void cbcftbcompat$guardDestroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft,
                                               CallbackInfoReturnable<Boolean> cir) {
        cbcftbcompat$cancelIfProtected("destroyBlock", pos, cir);
    }

    // The three-argument setBlock delegates here, so both forms are covered.
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void cbcftbcompat$guardSetBlockToAir(BlockPos pos, BlockState state, int flags, int recursionLeft,
                                                CallbackInfoReturnable<Boolean> cir) {
        // A non-air state is a placement or replacement, not a removal, so it passes. For example,
        // setting stone at a claimed position is not cancelled here.
        if (CompatConfig.GUARD_SET_BLOCK.get() && state.isAir()) {
            cbcftbcompat$cancelIfProtected("setBlock", pos, cir);
        }
    }

    private void cbcftbcompat$cancelIfProtected(String edit, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class is not a Level subtype at compile
        // time. Once woven, this is the level being edited.
        Level level = (Level) (Object) this;
        if (ClaimProtection.shouldBlock(level, pos)) {
            if (CompatConfig.LOG_BLOCKED.get()) {
                CbcFtbCompat.LOGGER.info("[CBC x FTB] Cancelled cannon {} at {} in {}.",
                        edit, pos.toShortString(), level.dimension().location());
            }
            // Setting a return value on a cancellable callback cancels the target method, which
            // then reports false as if the edit had not happened.
            cir.setReturnValue(false);
        }
    }
}
