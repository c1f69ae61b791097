/*
 * Declares the common config for the claim-protection compat, which CbcFtbCompat registers as a
 * COMMON config. The static block defines each value on one builder and then builds SPEC.
 * ClaimProtection reads ENABLED, RESPECT_ALLOW_EXPLOSIONS and CANNON_SOURCE_PACKAGES on each
 * block-edit decision.
 */
package com.example.cbcftbcompat;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Common config for the claim-protection compat.
 */
public final class CompatConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue RESPECT_ALLOW_EXPLOSIONS;
    public static final ModConfigSpec.BooleanValue GUARD_SET_BLOCK;
    public static final ModConfigSpec.BooleanValue LOG_BLOCKED;
    public static final ModConfigSpec.ConfigValue<String> CANNON_SOURCE_PACKAGES;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        ENABLED = b
                .comment("Master switch. When false, Create Big Cannons can grief claims again.")
                .define("enabled", true);

        // ClaimProtection.shouldBlock checks this only after a cannon frame and a claimed chunk
        // are found. When false, it returns true for every claim without reading the team flag.
        RESPECT_ALLOW_EXPLOSIONS = b
                .comment("When true, cannons obey each team's existing 'Allow explosions' toggle",
                        "(ftbchunks:allow_explosions) - the same switch that governs TNT. A team",
                        "that allows explosions also allows cannon block damage; otherwise cannons",
                        "are blocked in their claims.",
                        "When false, cannons are blocked in ALL claimed chunks regardless of the",
                        "team's explosion setting (the original all-or-nothing behaviour).")
                .define("respectTeamExplosionSetting", true);

        GUARD_SET_BLOCK = b
                .comment("Also guard direct setBlock(pos, AIR) calls, not just destroyBlock.",
                        "Leave true for full coverage. If you ever see TPS issues, you can turn",
                        "this off; most cannon block damage still goes through destroyBlock.")
                .define("guardSetBlockToAir", true);

        LOG_BLOCKED = b
                .comment("Log every cancelled cannon block edit. Debug only - very spammy.")
                .define("logBlockedEdits", false);

        // ClaimProtection.prefixes splits this on commas, trims each part and caches the result
        // until the string changes. For example, "a, ,b" gives "a", "", "b", and the empty entry
        // is skipped in the stack check.
        CANNON_SOURCE_PACKAGES = b
                .comment("Comma-separated Java package prefixes treated as 'cannon damage'.",
                        "A block removal is only cancelled if one of these appears on the call",
                        "stack AND the position is inside an FTB Chunks claim.",
                        "Add a CBC addon's package prefix here if its projectiles still bypass",
                        "protection (find it from the addon's class names in a crash log/jar).")
                .define("cannonSourcePackages",
                        "rbasamoyai.createbigcannons,rbasamoyai.ritchiesprojectilelib");

        // Must run after every define call, since only entries added to the builder before build()
        // end up in SPEC.
        SPEC = b.build();
    }

    private CompatConfig() {}
}
