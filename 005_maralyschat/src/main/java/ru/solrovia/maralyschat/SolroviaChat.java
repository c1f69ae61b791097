/*
 * Entry point of the common mod side. It registers the server and client TOML config files,
 * attaches ModNetwork's payload registration to the mod event bus, and subscribes ServerChatEvents
 * to the game event bus so server chat handling starts with the mod.
 */
package ru.solrovia.maralyschat;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

import ru.solrovia.maralyschat.config.ClientConfig;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.network.ModNetwork;
import ru.solrovia.maralyschat.server.ServerChatEvents;

@Mod(SolroviaChat.MOD_ID)
public final class SolroviaChat {
    public static final String MOD_ID = "maralyschat";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SolroviaChat(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC, "maralyschat-server.toml");
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "maralyschat-client.toml");
        modBus.addListener(ModNetwork::register);
        // Registering a Class subscribes only its static @SubscribeEvent methods, so
        // ServerChatEvents needs no instance.
        NeoForge.EVENT_BUS.register(ServerChatEvents.class);
    }
}
