/*
 * Checks the claim guards on Simulated's packet handlers and the ModdedClaimProtection and
 * AstraDamageGuardProtection rules. Two players have joined, and the owner's team claims overworld
 * chunk (1, 0), which covers x 16 to 31 and z 0 to 15. Each packet helper builds an anonymous
 * subclass of a packet mixin that supplies the accessors the handler reads. It then calls the
 * private injected handler by reflection with a fresh cancellable CallbackInfo; a cancelled
 * callback means the packet was refused. The remaining tests call the rule methods directly, and
 * the world config switches are restored after each test.
 */
package dev.ftb.mods.ftbchunks;

import dev.ftb.mods.ftbchunks.api.AstraDamageGuardProperties;
import dev.ftb.mods.ftbchunks.core.mixin.SimulatedHoneyGlueChangeBoundsPacketMixin;
import dev.ftb.mods.ftbchunks.core.mixin.SimulatedHoneyGlueSpawnPacketMixin;
import dev.ftb.mods.ftbchunks.core.mixin.SimulatedPlaceMergingGluePacketMixin;
import dev.ftb.mods.ftbchunks.core.mixin.SimulatedPlaceSpringPacketMixin;
import dev.ftb.mods.ftbchunks.core.mixin.SimulatedThrottleLeverSignalPacketMixin;
import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;
import dev.ftb.mods.ftbchunks.util.AstraDamageGuardProtection;
import dev.ftb.mods.ftbchunks.util.ModdedClaimProtection;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.Host;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimulatedProtectionTest {
    /** Chunk (1, 0) is the owner's claim; (3, 3) is wilderness. */
    private static final BlockPos CLAIMED = new BlockPos(20, 64, 5);
    private static final BlockPos WILD = new BlockPos(50, 64, 50);
    private static ServerPlayer owner;
    private static ServerPlayer outsider;
    private static Team team;

    /** The packet context as Simulated hands it in: a public type with a public player(). */
    public record Context(Object player) {
    }

    /**
     * Same shape as Context but private, so the handler cannot read its player() and treats it as
     * carrying no player.
     */
    private record HiddenContext(Object player) {
    }

    @BeforeAll
    static void load() throws Exception {
        Host.get().load(List.of());
        Host.get().startServer();
        owner = Host.get().join("Owner", 0);
        outsider = Host.get().join("Outsider", 0);
        // The claim belongs to the owner's team, so the outsider is the one whose packets should
        // be refused.
        team = TeamManagerImpl.INSTANCE.getTeamForPlayer(owner).orElseThrow();
        ClaimedChunkManagerImpl.getInstance().claim(new ChunkDimPos(Level.OVERWORLD, 1, 0), team);
    }

    @AfterEach
    void resetConfig() {
        // Puts protection back on and turns each Create-related switch back on.
        FTBChunksWorldConfig.DISABLE_PROTECTION.set(false);
        FTBChunksWorldConfig.CREATE_GLUE_PROTECTION.set(true);
        FTBChunksWorldConfig.CREATE_FUNCTIONS_PROTECTION.set(true);
        FTBChunksWorldConfig.CREATE_STORAGE_PROTECTION.set(true);
        FTBChunksWorldConfig.CREATE_CONTRAPTION_ASSEMBLY_PROTECTION.set(true);
    }

    /** Calls the injected handler as the woven packet's handle(context) would. */
    private static boolean cancelled(Object packet, String handler, Object context) throws Exception {
        // The handler is declared on the mixin class, the anonymous subclass's superclass, so it
        // is looked up there. Its context parameter is typed Object.
        Method method = packet.getClass().getSuperclass().getDeclaredMethod(handler, Object.class, CallbackInfo.class);
        method.setAccessible(true);
        // A new cancellable callback per call, so a cancel from one check cannot carry into the
        // next.
        CallbackInfo ci = new CallbackInfo("handle", true);
        method.invoke(packet, context, ci);
        return ci.isCancelled();
    }

    private static boolean glueSpawn(ServerPlayer sender, BlockPos from, BlockPos to) throws Exception {
        return cancelled(new SimulatedHoneyGlueSpawnPacketMixin() {
            public BlockPos from() { return from; }
            public BlockPos to() { return to; }
        }, "ftbchunks$preventClaimedHoneyGlue", new Context(sender));
    }

    private static boolean glueResize(ServerPlayer sender, AABB bounds) throws Exception {
        return cancelled(new SimulatedHoneyGlueChangeBoundsPacketMixin() {
            public AABB bounds() { return bounds; }
        }, "ftbchunks$preventClaimedHoneyGlueResize", new Context(sender));
    }

    private static boolean mergingGlue(ServerPlayer sender, BlockPos parent, BlockPos child) throws Exception {
        return cancelled(new SimulatedPlaceMergingGluePacketMixin() {
            public BlockPos parentPos() { return parent; }
            public BlockPos childPos() { return child; }
            public InteractionHand hand() { return InteractionHand.OFF_HAND; }
        }, "ftbchunks$preventClaimedMergingGlue", new Context(sender));
    }

    private static boolean spring(ServerPlayer sender, BlockPos parent, Direction facing) throws Exception {
        return cancelled(new SimulatedPlaceSpringPacketMixin() {
            public BlockPos parentPos() { return parent; }
            // The child end is fixed in wilderness, so only the anchor and its facing vary between
            // checks.
            public BlockPos childPos() { return WILD; }
            public Direction parentFacing() { return facing; }
            public Direction childFacing() { return Direction.UP; }
            public InteractionHand hand() { return null; }
        }, "ftbchunks$preventClaimedSpringPlacement", new Context(sender));
    }

    private static boolean lever(Object context) throws Exception {
        return cancelled(new SimulatedThrottleLeverSignalPacketMixin() {
            // Fixed at the claimed position, so only the context decides the result.
            public BlockPos pos() { return CLAIMED; }
        }, "ftbchunks$preventClaimedThrottleLeverSignal", context);
    }

    @Test
    void glueSpawnIsRefusedWhereTheBoxTouchesAForeignClaim() throws Exception {
        // From wilderness at x=10 to x=40 the box crosses the claimed chunk x=16..31.
        assertTrue(glueSpawn(outsider, new BlockPos(10, 64, 5), new BlockPos(40, 64, 5)));
        // The owner may glue across its own claim.
        assertFalse(glueSpawn(owner, new BlockPos(10, 64, 5), new BlockPos(40, 64, 5)));
        // A box lying wholly in wilderness is not refused.
        assertFalse(glueSpawn(outsider, WILD, WILD.offset(3, 3, 3)));
    }

    @Test
    void glueResizeIsRefusedInAForeignClaim() throws Exception {
        // The box spans x 18 to 22 and z 2 to 6, inside chunk (1, 0).
        AABB inClaim = new AABB(18, 64, 2, 22, 66, 6);
        assertTrue(glueResize(outsider, inClaim));
        assertFalse(glueResize(owner, inClaim));
    }

    @Test
    void mergingGlueIsRefusedInAForeignClaim() throws Exception {
        assertTrue(mergingGlue(outsider, CLAIMED, CLAIMED.above()));
        assertFalse(mergingGlue(owner, CLAIMED, CLAIMED.above()));
    }

    @Test
    void glueSwitchOffLetsEveryGluePacketThrough() throws Exception {
        FTBChunksWorldConfig.CREATE_GLUE_PROTECTION.set(false);
        // With glue protection off, even a box right on the claimed block passes.
        assertFalse(glueSpawn(outsider, CLAIMED, CLAIMED));
        assertFalse(glueResize(outsider, new AABB(18, 64, 2, 22, 66, 6)));
        assertFalse(mergingGlue(outsider, CLAIMED, CLAIMED));
    }

    @Test
    void springEndNextToTheAnchorIsCheckedByTheEditRuleEvenWithGlueOff() throws Exception {
        FTBChunksWorldConfig.CREATE_GLUE_PROTECTION.set(false);
        // The anchor at x=15 is wilderness; facing east the spring end lands at x=16, in the claim.
        assertTrue(spring(outsider, new BlockPos(15, 64, 0), Direction.EAST));
        // Facing west, the end lands at x=14 in chunk 0, which is unclaimed, so nothing is
        // refused.
        assertFalse(spring(outsider, new BlockPos(15, 64, 0), Direction.WEST));
        // The owner may place the spring end into its own claim.
        assertFalse(spring(owner, new BlockPos(15, 64, 0), Direction.EAST));
    }

    @Test
    void throttleLeverFollowsTheFunctionsSwitch() throws Exception {
        // The outsider's lever signal into the claim is refused while the functions switch is on.
        assertTrue(lever(new Context(outsider)));
        assertFalse(lever(new Context(owner)));
        FTBChunksWorldConfig.CREATE_FUNCTIONS_PROTECTION.set(false);
        assertFalse(lever(new Context(outsider)));
    }

    @Test
    void aContextWithoutAServerPlayerChecksNothing() throws Exception {
        // A context whose player is a String holds no ServerPlayer, so the packet passes.
        assertFalse(lever(new Context("not a player")));
        assertFalse(lever(new HiddenContext(outsider)), "a non-public context type cannot be read");
    }

    @Test
    void createStorageAndContraptionRulesFollowTheirSwitches() {
        // With their switches on, the storage and contraption rules both refuse the outsider at
        // the claimed block.
        assertTrue(ModdedClaimProtection.shouldPreventCreateStorage(outsider, InteractionHand.MAIN_HAND, CLAIMED));
        assertTrue(ModdedClaimProtection.shouldPreventCreateContraption(outsider, InteractionHand.MAIN_HAND, CLAIMED));
        FTBChunksWorldConfig.CREATE_STORAGE_PROTECTION.set(false);
        FTBChunksWorldConfig.CREATE_CONTRAPTION_ASSEMBLY_PROTECTION.set(false);
        assertFalse(ModdedClaimProtection.shouldPreventCreateStorage(outsider, InteractionHand.MAIN_HAND, CLAIMED));
        assertFalse(ModdedClaimProtection.shouldPreventCreateContraption(outsider, InteractionHand.MAIN_HAND, CLAIMED));
        // Block interaction is not tied to either switch and still refuses the outsider, while a
        // null player is not refused.
        assertTrue(ModdedClaimProtection.shouldPreventBlockInteraction(outsider, null, CLAIMED));
        assertFalse(ModdedClaimProtection.shouldPreventBlockInteraction(null, null, CLAIMED));
    }

    @Test
    void nonPlayerBlockDamageIsRefusedInEveryClaimUnlessProtectionIsOff() {
        ServerLevel level = owner.serverLevel();
        // An anonymous Entity that is not a player, used as the source of block damage.
        Entity machine = new Entity(level) {
        };
        // Damage from this entity and from the outsider is refused in the claim. The owner's is
        // allowed, and in wilderness even the non-player's is allowed.
        assertTrue(ModdedClaimProtection.shouldPreventModdedBlockDamage(level, machine, CLAIMED));
        assertTrue(ModdedClaimProtection.shouldPreventModdedBlockDamage(level, outsider, CLAIMED));
        assertFalse(ModdedClaimProtection.shouldPreventModdedBlockDamage(level, owner, CLAIMED));
        assertFalse(ModdedClaimProtection.shouldPreventModdedBlockDamage(level, machine, WILD));
        FTBChunksWorldConfig.DISABLE_PROTECTION.set(true);
        assertFalse(ModdedClaimProtection.shouldPreventModdedBlockDamage(level, machine, CLAIMED));
    }

    @Test
    void astraGuardsAreOptInPerTeam() {
        ServerLevel level = owner.serverLevel();
        assertFalse(AstraDamageGuardProtection.shouldProtectUnderwaterMine(level, CLAIMED));
        // Each Astra guard is its own team property and starts off. Turning on the underwater-mine
        // one leaves the machinegun one off.
        team.setProperty(AstraDamageGuardProperties.PROTECT_UNDERWATER_MINE_BLOCK_DAMAGE, true);
        assertTrue(AstraDamageGuardProtection.shouldProtectUnderwaterMine(level, CLAIMED));
        assertFalse(AstraDamageGuardProtection.shouldProtectMachinegun(level, CLAIMED));
        assertFalse(AstraDamageGuardProtection.shouldProtectUnderwaterMine(level, WILD));
        FTBChunksWorldConfig.DISABLE_PROTECTION.set(true);
        assertFalse(AstraDamageGuardProtection.shouldProtectUnderwaterMine(level, CLAIMED));
        // Reset here because the AfterEach method restores only world config switches, not this
        // team property.
        team.setProperty(AstraDamageGuardProperties.PROTECT_UNDERWATER_MINE_BLOCK_DAMAGE, false);
    }
}
