package com.example.cbcftbcompat;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Stops Create Big Cannons projectiles from destroying blocks inside FTB Chunks
 * claims.
 */
@Mod(CbcFtbCompat.MOD_ID)
public class CbcFtbCompat {
    public static final String MOD_ID = "cbcftbcompat";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once at mod construction; only the config is registered here, so loading never touches
     * FTB Chunks classes.
     */
    public CbcFtbCompat(IEventBus modEventBus, ModContainer modContainer) {
        // Registering touches CompatConfig.SPEC, which builds every value in its static block;
        // values are read later on edit paths.
        modContainer.registerConfig(ModConfig.Type.COMMON, CompatConfig.SPEC);
        LOGGER.info("[CBC x FTB Chunks] Claim protection compat initialised.");
        // The claim decision lives in ClaimProtection, which binds to the
        // FTB Chunks API lazily and failure-tolerantly at first use.
    }
}
