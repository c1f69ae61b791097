// The stand-in host: finds and loads the mods as FML does, runs the integrated server and lets players join, chat and leave.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public final class Host {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static Host instance;
    private static PrintStream out = System.out;

    private final List<ModContainer> containers = new ArrayList<>();
    private MinecraftServer server;

    private Host() {
    }

    public static synchronized Host get() {
        if (instance == null) {
            instance = new Host();
        }
        return instance;
    }

    public static void setOutput(PrintStream stream) {
        out = stream;
    }

    public static synchronized void print(String line) {
        out.println(line);
    }

    public List<ModContainer> getContainers() {
        return containers;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Loads every mod file on the class path whose mod ids meet the wanted ones (all when none are
     * named): each @Mod class is constructed with its bus and container, and each @EventBusSubscriber
     * class is registered, an IModBusEvent listener on the mod's bus and any other on NeoForge.EVENT_BUS.
     */
    public void load(Collection<String> wanted) throws Exception {
        if (!containers.isEmpty()) {
            return;
        }
        FMLEnvironment.dist = Dist.CLIENT;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> files = loader.getResources(MODS_TOML);
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            List<IModInfo> mods = readModsToml(url);
            boolean host = mods.stream().anyMatch(m -> m.getModId().equals("minecraft"));
            if (!host && !wanted.isEmpty() && mods.stream().noneMatch(m -> wanted.contains(m.getModId()))) {
                continue;
            }
            ModList.get().add(() -> mods);
            List<ModContainer> fileContainers = new ArrayList<>();
            for (IModInfo info : mods) {
                ModContainer container = new ModContainer(info);
                fileContainers.add(container);
                containers.add(container);
                ModList.get().addContainer(container);
            }
            for (String className : ClassPathScan.classesBeside(url, MODS_TOML)) {
                Class<?> type;
                try {
                    type = Class.forName(className, false, loader);
                } catch (Throwable e) {
                    continue;
                }
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && List.of(mod.dist()).contains(FMLEnvironment.dist)) {
                    construct(type, containerFor(fileContainers, mod.value()));
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                    subscribe(type, containerFor(fileContainers, subscriber.modid()));
                }
            }
        }
        net.minecraft.locale.Language.reload();
    }

    private static List<IModInfo> readModsToml(URL url) throws java.io.IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            Config toml = new TomlParser().parse(reader);
            List<IModInfo> mods = new ArrayList<>();
            List<Config> entries = toml.get("mods");
            for (Config entry : entries == null ? List.<Config>of() : entries) {
                String id = entry.get("modId");
                String name = entry.getOrElse("displayName", id);
                String version = String.valueOf(entry.getOrElse("version", "1.0.0"));
                mods.add(new IModInfo() {
                    @Override
                    public String getModId() {
                        return id;
                    }

                    @Override
                    public String getDisplayName() {
                        return name;
                    }

                    @Override
                    public String getVersion() {
                        return version;
                    }
                });
            }
            return mods;
        }
    }

    private static ModContainer containerFor(List<ModContainer> fileContainers, String modId) {
        for (ModContainer container : fileContainers) {
            if (container.getModId().equals(modId)) {
                return container;
            }
        }
        return fileContainers.getFirst();
    }

    private static void construct(Class<?> type, ModContainer container) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] parameters = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (parameters[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (parameters[i] == ModContainer.class) {
                args[i] = container;
            } else if (parameters[i] == Dist.class) {
                args[i] = FMLEnvironment.dist;
            }
        }
        constructor.setAccessible(true);
        constructor.newInstance(args);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> type, ModContainer container) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            Class eventType = method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? container.getEventBus() : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            Consumer<Event> listener = event -> {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    throw new IllegalStateException(cause);
                }
            };
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, listener);
        }
    }

    /** Posts the event on every loaded mod's own bus, in load order. */
    public <T extends Event & IModBusEvent> T postModBus(T event) {
        for (ModContainer container : containers) {
            container.getEventBus().post(event);
        }
        return event;
    }

    /** Starts the integrated server in the game folder: commands are registered, then the start events posted. */
    public MinecraftServer startServer() {
        if (server != null) {
            return server;
        }
        server = new MinecraftServer(FMLPaths.GAMEDIR.get());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), Commands.CommandSelection.INTEGRATED));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** Offline-mode UUID of a player name, as a server without authentication gives it. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins with the given op level; the first to join is the local client's player. */
    public ServerPlayer join(String name, int opLevel) {
        GameProfile profile = new GameProfile(offlineUuid(name), name);
        server.getPlayerList().setOpLevel(profile, opLevel);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(0.5, 64, 0.5);
        if (server.getPlayerList().getPlayerCount() == 0) {
            Minecraft.getInstance().setUser(new User(name, profile.getId()));
        }
        server.getPlayerList().placeNewPlayer(player);
        print("[join] " + name + (opLevel > 0 ? " (op " + opLevel + ")" : ""));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    public void leave(ServerPlayer player) {
        if (!server.getPlayerList().getPlayers().contains(player)) {
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        print("[leave] " + player.getGameProfile().getName());
    }

    /** A chat line: one starting with / runs as the player's command, any other goes to everyone. */
    public void say(ServerPlayer player, String text) {
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
            return;
        }
        Component message = Component.literal("<" + player.getGameProfile().getName() + "> " + text);
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    public void console(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** Stops the server: the stopping event first, then every player logs out, then the stopped event. */
    public void stop() {
        if (server == null) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            leave(player);
        }
        server.markStopped();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server = null;
    }
}
