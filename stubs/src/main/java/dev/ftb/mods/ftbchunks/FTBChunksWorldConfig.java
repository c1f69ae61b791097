// Stand-in for the claims mod's world config, with the fork's Create protection switches (on by default).
package dev.ftb.mods.ftbchunks;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FTBChunksWorldConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue DISABLE_PROTECTION;
    public static final ModConfigSpec.BooleanValue CREATE_GLUE_PROTECTION;
    public static final ModConfigSpec.BooleanValue CREATE_FUNCTIONS_PROTECTION;
    public static final ModConfigSpec.BooleanValue CREATE_STORAGE_PROTECTION;
    public static final ModConfigSpec.BooleanValue CREATE_CONTRAPTION_ASSEMBLY_PROTECTION;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        DISABLE_PROTECTION = b.define("disable_protection", false);
        CREATE_GLUE_PROTECTION = b.define("create_glue_protection", true);
        CREATE_FUNCTIONS_PROTECTION = b.define("create_functions_protection", true);
        CREATE_STORAGE_PROTECTION = b.define("create_storage_protection", true);
        CREATE_CONTRAPTION_ASSEMBLY_PROTECTION = b.define("create_contraption_assembly_protection", true);
        SPEC = b.build();
    }

    private FTBChunksWorldConfig() {
    }
}
