/*
 * On the physical client, reflectively calls register(IEventBus) on the body renderer and on the
 * combat HUD classes with the mod event bus; on a dedicated server it returns at once.
 */
package ru.solrovia.offlinebody;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;

final class ClientBootstrap {
    private ClientBootstrap() {
    }

    static void register(IEventBus modEventBus) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }

        // Client classes are loaded reflectively to keep them off the server classpath
        try {
            // Both registrations share one try, so if the renderer fails the HUD is not registered
            // either.
            Class<?> clientClass = Class.forName("ru.solrovia.offlinebody.client.ClientBodyRenderer");
            clientClass.getMethod("register", IEventBus.class).invoke(null, modEventBus);

            Class<?> hudClass = Class.forName("ru.solrovia.offlinebody.client.ClientCombatHud");
            hudClass.getMethod("register", IEventBus.class).invoke(null, modEventBus);
        } catch (ReflectiveOperationException exception) {
            SolroviaOfflineBody.LOGGER.error("Failed to initialize offline body renderer", exception);
        }
    }
}
