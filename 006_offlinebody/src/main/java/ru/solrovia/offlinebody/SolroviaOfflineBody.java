/*
 * Mod entry point that registers the offline body entity type and, at construction, connects the
 * mod's handlers to the mod and game event buses.
 */
package ru.solrovia.offlinebody;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(SolroviaOfflineBody.MOD_ID)
public final class SolroviaOfflineBody {
    public static final String MOD_ID = "solrovia_offline_body";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred register whose entries are created once it is attached to the mod bus in the
     * constructor.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, MOD_ID);

    /**
     * Player-sized entity type in the MISC category, tracked by clients within 10 chunks and
     * updated every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OfflineBodyEntity>> OFFLINE_BODY =
            ENTITY_TYPES.register("offline_body", () -> EntityType.Builder
                    .of(OfflineBodyEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(MOD_ID + ":offline_body"));

    @SuppressWarnings("removal")
    public SolroviaOfflineBody(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
        // Attribute, payload and client setup listeners go on the mod bus; BodyEvents static
        // handlers go on the game bus.
        modEventBus.addListener(BodyEvents::registerAttributes);
        modEventBus.addListener(BodySkinSync::registerPayloads);
        modEventBus.addListener(CombatSync::registerPayloads);
        NeoForge.EVENT_BUS.register(BodyEvents.class);
        ClientBootstrap.register(modEventBus);
    }
}
