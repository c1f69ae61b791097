/*
 * Exercises the cannon guard against a live server level. A team claims overworld chunk (0, 0),
 * and WovenLevel builds a level whose class carries LevelMixin's handlers. The tests call those
 * handlers by reflection inside TestCannon.fire. Position (5, 64, 5) falls in the claimed chunk,
 * and (100, 64, 100) lies in chunk (6, 6), outside it. Tests flip config switches and the team's
 * explosion property, and these are restored after each test, so test order does not matter.
 */
package com.example.cbcftbcompat;

import com.example.cbcftbcompat.mixin.LevelMixin;

import dev.ftb.mods.ftbchunks.api.FTBChunksProperties;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.createbigcannons.TestCannon;
import standin.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CbcFtbCompatTest {
    private static final BlockPos CLAIMED = new BlockPos(5, 64, 5);
    private static final BlockPos WILDERNESS = new BlockPos(100, 64, 100);
    private static PartyTeam team;
    private static ServerLevel level;

    @BeforeAll
    static void load() throws Exception {
        // Sends the simple logger's output to System.out, which the logging test swaps out to
        // capture the cancel message.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Host.get().load(List.of());
        Host.get().startServer();
        team = new PartyTeam("Castle");
        ClaimedChunkManagerImpl.getInstance().claim(new ChunkDimPos(Level.OVERWORLD, 0, 0), team);
        // The handlers are copied into a ServerLevel subclass, so the cast to Level inside them
        // succeeds on this object.
        level = WovenLevel.create(LevelMixin.class, Host.get().getServer(), Level.OVERWORLD);
    }

    /**
     * Restores every switch the tests flip. ALLOW_EXPLOSIONS is reset to false, so the claimed
     * chunk refuses explosions by default.
     */
    @AfterEach
    void resetConfig() {
        CompatConfig.ENABLED.set(true);
        CompatConfig.RESPECT_ALLOW_EXPLOSIONS.set(true);
        CompatConfig.GUARD_SET_BLOCK.set(true);
        CompatConfig.LOG_BLOCKED.set(false);
        CompatConfig.CANNON_SOURCE_PACKAGES.set(CompatConfig.CANNON_SOURCE_PACKAGES.getDefault());
        team.setProperty(FTBChunksProperties.ALLOW_EXPLOSIONS, false);
    }

    private static boolean cannonHits(BlockPos pos) throws Exception {
        // Asks ClaimProtection directly from inside TestCannon.fire, so the answer depends only on
        // the position and that frame being on the stack.
        return TestCannon.fire(() -> ClaimProtection.shouldBlock(level, pos));
    }

    private static CallbackInfoReturnable<Boolean> destroyByCannon(BlockPos pos) throws Exception {
        // The handler is private and declared on the generated subclass, so it is found with
        // getDeclaredMethod on the level's own class and then opened.
        Method handler = level.getClass().getDeclaredMethod("cbcftbcompat$guardDestroyBlock",
                BlockPos.class, boolean.class, Entity.class, int.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        // A fresh cancellable callback is made for each call. The handler marks it cancelled and
        // sets false only when the edit is refused. The 512 recursion count is passed through
        // unread.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("destroyBlock", true);
        TestCannon.fire(() -> handler.invoke(level, pos, true, null, 512, cir));
        return cir;
    }

    private static CallbackInfoReturnable<Boolean> setByCannon(BlockPos pos, BlockState state) throws Exception {
        Method handler = level.getClass().getDeclaredMethod("cbcftbcompat$guardSetBlockToAir",
                BlockPos.class, BlockState.class, int.class, int.class, CallbackInfoReturnable.class);
        handler.setAccessible(true);
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("setBlock", true);
        TestCannon.fire(() -> handler.invoke(level, pos, state, 3, 512, cir));
        return cir;
    }

    @Test
    void cannonDestroyBlockInClaimIsCancelledWithFalse() throws Exception {
        CallbackInfoReturnable<Boolean> cir = destroyByCannon(CLAIMED);
        assertTrue(cir.isCancelled());
        assertFalse(cir.getReturnValue());
    }

    @Test
    void onlyCannonEditsInsideClaimsAreBlocked() throws Exception {
        assertTrue(cannonHits(CLAIMED));
        assertFalse(cannonHits(WILDERNESS));
        // The same claimed position without the TestCannon frame is not blocked, so the decision
        // depends on the call stack, not only on the claim.
        assertFalse(ClaimProtection.shouldBlock(level, CLAIMED), "no cannon on the stack");
    }

    @Test
    void teamExplosionSettingIsRespectedUnlessSwitchedOff() throws Exception {
        team.setProperty(FTBChunksProperties.ALLOW_EXPLOSIONS, true);
        assertFalse(cannonHits(CLAIMED));
        CompatConfig.RESPECT_ALLOW_EXPLOSIONS.set(false);
        assertTrue(cannonHits(CLAIMED));
    }

    @Test
    void masterSwitchOffAllowsCannons() throws Exception {
        CompatConfig.ENABLED.set(false);
        assertFalse(destroyByCannon(CLAIMED).isCancelled());
    }

    @Test
    void cannonPackagesComeFromConfig() throws Exception {
        // A list with only an unrelated package and an empty entry after the comma matches
        // nothing. Adding rbasamoyai.create, which TestCannon's package starts with, makes the
        // claimed position blocked again.
        CompatConfig.CANNON_SOURCE_PACKAGES.set("some.other.cannons, ");
        assertFalse(cannonHits(CLAIMED));
        CompatConfig.CANNON_SOURCE_PACKAGES.set("some.other.cannons, rbasamoyai.create");
        assertTrue(cannonHits(CLAIMED));
    }

    @Test
    void setBlockToAirIsGuardedOnlyWhileTheGuardIsOn() throws Exception {
        assertTrue(setByCannon(CLAIMED, Blocks.AIR.defaultBlockState()).isCancelled());
        // Stone is not air, so the setBlock guard lets it through even in the claim.
        assertFalse(setByCannon(CLAIMED, Blocks.STONE.defaultBlockState()).isCancelled());
        CompatConfig.GUARD_SET_BLOCK.set(false);
        assertFalse(setByCannon(CLAIMED, Blocks.AIR.defaultBlockState()).isCancelled());
    }

    @Test
    void blockedEditsAreLoggedOnlyWhenAskedFor() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            destroyByCannon(CLAIMED);
            assertFalse(captured.toString().contains("Cancelled cannon"));
            CompatConfig.LOG_BLOCKED.set(true);
            destroyByCannon(CLAIMED);
        } finally {
            System.setOut(original);
        }
        // The message comes only from the second call. toShortString prints the position as 5, 64,
        // 5.
        assertTrue(captured.toString().contains("[CBC x FTB] Cancelled cannon destroyBlock at 5, 64, 5"));
    }
}
