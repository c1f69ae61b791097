// The stand-in host: finds and loads the mods as FML does, runs the integrated server and the local client, lets players join, chat and leave.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;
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
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class Host {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static Host instance;
    private static PrintStream out = System.out;

    private final List<ModContainer> containers = new ArrayList<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private List<LayeredDraw.Layer> guiLayers = List.of();
    private MinecraftServer server;
    private String clientName;
    private double mouseX;
    private double mouseY;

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
        // The side is always set to the client, unlike FML, which takes it from how the game was
        // launched.
        FMLEnvironment.dist = Dist.CLIENT;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> files = loader.getResources(MODS_TOML);
        while (files.hasMoreElements()) {
            URL url = files.nextElement();
            List<IModInfo> mods = readModsToml(url);
            boolean host = mods.stream().anyMatch(m -> m.getModId().equals("minecraft"));
            // Mod files whose ids include none of the wanted ones are skipped, whereas FML loads
            // every mod file it finds; a file that declares minecraft is loaded either way.
            if (!host && !wanted.isEmpty() && mods.stream().noneMatch(m -> wanted.contains(m.getModId()))) {
                continue;
            }
            ModList.get().add(() -> mods);
            Mixins.readConfigs(url, loader);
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
        postLifecycleEvents();
    }

    /** The mod-bus registration events, after construction and in FML's order; the client ones on the client. */
    private void postLifecycleEvents() {
        // Only these registration events are posted. NeoForge also posts FMLCommonSetupEvent, and
        // on the client FMLClientSetupEvent, which mods here never receive.
        postModBus(new RegisterEvent());
        postModBus(new EntityAttributeCreationEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        postModBus(new RegisterKeyMappingsEvent());
        EntityRenderersEvent.RegisterRenderers renderersEvent = postModBus(new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(new EntityRenderDispatcher(), Minecraft.getInstance().font);
        renderersEvent.providers().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        guiLayers = postModBus(new RegisterGuiLayersEvent()).layers();
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        return (EntityRenderer<T>) renderers.get(entity.getType());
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
        // The first declared constructor is taken, and any parameter other than IEventBus,
        // ModContainer or Dist is passed as null. FML instead rejects a mod constructor that has
        // other parameter types.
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
        for (ServerLevel level : server.getAllLevels()) {
            // Entities are read from one NBT file per dimension, not from the region files the
            // game keeps, and a missing or unreadable file leaves the level empty.
            CompoundTag saved = readNbt(entitiesFile(level));
            if (saved != null) {
                level.loadEntities(saved.getList("Entities", 10));
            }
        }
        PermissionAPI.initialize();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(), Commands.CommandSelection.INTEGRATED));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** Offline-mode UUID of a player name, as a server without authentication gives it. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A player joins with the given op level; the first to join is the local client's player (again when it
     * rejoins; once it has left, the next player to join takes the client over).
     */
    public ServerPlayer join(String name, int opLevel) {
        GameProfile profile = new GameProfile(offlineUuid(name), name);
        server.getPlayerList().setOpLevel(profile, opLevel);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(0.5, 64, 0.5);
        CompoundTag saved = readNbt(playerFile(profile.getId()));
        if (saved != null) {
            player.load(saved);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (clientName == null || clientName.equals(name) || minecraft.player == null) {
            clientName = name;
            // The session's own profile carries the skin property; the offline server's profile has none.
            GameProfile session = new GameProfile(profile.getId(), name);
            String skin = "{\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"id\":\"" + name.toLowerCase() + "\"}}}";
            session.getProperties().put("textures", new Property("textures", Base64.getEncoder().encodeToString(skin.getBytes(StandardCharsets.UTF_8))));
            minecraft.setUser(new User(name, profile.getId()));
            minecraft.setGameProfile(session);
            minecraft.level = new ClientLevel(player.level().dimension());
            minecraft.player = new LocalPlayer(minecraft.level, session);
            minecraft.player.setPos(player.position());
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
        writeNbt(playerFile(player.getUUID()), player.saveWithoutId(new CompoundTag()));
        server.getPlayerList().remove(player);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID())) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
            Network.dropReceived();
            minecraft.screen = null;
            minecraft.player = null;
            minecraft.level = null;
        }
        print("[leave] " + player.getGameProfile().getName());
    }

    private Path playerFile(UUID id) {
        return server.getServerDirectory().resolve("world/playerdata/" + id + ".dat");
    }

    private Path entitiesFile(ServerLevel level) {
        return server.getServerDirectory().resolve("world/entities/" + level.dimension().location().getPath() + ".dat");
    }

    private static CompoundTag readNbt(Path file) {
        try {
            return NbtIo.read(file);
        } catch (IOException e) {
            print("[error] cannot read " + file.getFileName() + ": " + e);
            return null;
        }
    }

    private static void writeNbt(Path file, CompoundTag tag) {
        try {
            NbtIo.write(tag, file);
        } catch (IOException e) {
            print("[error] cannot write " + file.getFileName() + ": " + e);
        }
    }

    /** A chat line: one starting with / runs as the player's command, any other is posted as ServerChatEvent and, unless cancelled, goes to everyone. */
    public void say(ServerPlayer player, String text) {
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
            return;
        }
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text));
        if (event.isCanceled()) {
            return;
        }
        Component message = Component.literal("<" + player.getGameProfile().getName() + "> ").append(event.getMessage());
        server.getPlayerList().broadcastSystemMessage(message, false);
    }

    public void console(String command) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
    }

    /**
     * Ticks run only when asked and in the caller's thread, with one client tick after each server
     * tick. The game instead ticks the server about 20 times a second on its own thread and runs
     * the client in a separate loop.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            clientTick();
        }
    }

    /** One client tick, while the local player is in the game: the inventory sent by the server, the payloads received, queued client tasks, then the tick. */
    public void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ServerPlayer self = server == null ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
        // The server player's inventory is copied straight into the local player, where the game
        // would send it to the client in packets.
        if (self != null) {
            for (int slot = 0; slot < self.getInventory().getContainerSize(); slot++) {
                minecraft.player.getInventory().setItem(slot, self.getInventory().getItem(slot).copy());
            }
            minecraft.player.getInventory().selected = self.getInventory().selected;
        }
        Network.handleReceived();
        minecraft.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        while (minecraft.options.keyInventory.consumeClick()) {
            minecraft.setScreen(new InventoryScreen(minecraft.player));
        }
        minecraft.gui.tick();
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The local player presses a key: a key mapping named by its translation key (key.chat and
     * key.command open the chat), or a GLFW key code.
     * With no screen open the key mappings bound to it are clicked; an open screen takes the key.
     * One client tick runs while the key is down.
     */
    public void key(String name) {
        Minecraft minecraft = Minecraft.getInstance();
        // The game's own chat keys (T, /) open the chat screen, with the accessor mixins on it.
        if (minecraft.screen == null && (name.equals("key.chat") || name.equals("key.command"))) {
            minecraft.setScreen(Mixins.create(net.minecraft.client.gui.screens.ChatScreen.class, name.equals("key.chat") ? "" : "/"));
            return;
        }
        KeyMapping named = KeyMapping.ALL.stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
        int code = named != null ? named.getKeyCode() : Integer.parseInt(name);
        GLFW.setKey(code, true);
        if (named != null) {
            named.click();
        } else if (minecraft.screen != null) {
            minecraft.screen.keyPressed(code, 0, 0);
        } else {
            KeyMapping.ALL.stream().filter(m -> m.matches(code, 0)).forEach(KeyMapping::click);
        }
        clientTick();
        GLFW.setKey(code, false);
    }

    /** A left click on the open screen, as it was last drawn (a frame is drawn first). */
    public boolean click(double x, double y) {
        Screen screen = openScreen();
        mouseX = x;
        mouseY = y;
        render();
        // No ScreenEvent.MouseButtonPressed.Pre is posted before the click, unlike NeoForge, which
        // lets mods cancel the press first. Because render runs just before, the click hits the
        // widgets at the positions drawn in that frame.
        GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        try {
            return screen.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        } finally {
            GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        }
    }

    /**
     * A left-button drag on the open screen from one point to another, with Alt held when alt is set:
     * pressed at the first point, dragged and released at the second. The mods see the drag and the
     * release (ScreenEvent.MouseDragged.Pre, MouseButtonReleased.Pre) first and may cancel them.
     */
    public void drag(double fromX, double fromY, double toX, double toY, boolean alt) {
        Screen screen = openScreen();
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_ALT, alt);
        GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        try {
            mouseX = fromX;
            mouseY = fromY;
            screen.mouseClicked(fromX, fromY, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            mouseX = toX;
            mouseY = toY;
            // Only the Pre events are posted here; NeoForge also posts the matching Post events
            // after the screen has handled the drag and the release.
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, toX, toY, 0)).isCanceled()) {
                screen.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
            }
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, toX, toY, 0)).isCanceled()) {
                screen.mouseReleased(toX, toY, 0);
            }
        } finally {
            GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
            GLFW.setKey(GLFW.GLFW_KEY_LEFT_ALT, false);
        }
    }

    /** Characters typed into the open screen. */
    public void type(String text) {
        Screen screen = openScreen();
        text.chars().forEach(c -> screen.charTyped((char) c, 0));
    }

    /**
     * A key pressed on the open screen (GLFW codes: the last is pressed while the ones before it are
     * held); the mods see it first (ScreenEvent.KeyPressed.Pre) and may cancel it.
     */
    public boolean press(int... keyCodes) {
        Screen screen = openScreen();
        int keyCode = keyCodes[keyCodes.length - 1];
        for (int held : keyCodes) {
            GLFW.setKey(held, true);
        }
        try {
            // NeoForge also posts ScreenEvent.KeyPressed.Post when the screen does not handle the
            // key, which does not happen here. A cancelled Pre returns true without the screen
            // seeing the key.
            return NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, keyCode)).isCanceled()
                    || screen.keyPressed(keyCode, 0, 0);
        } finally {
            for (int held : keyCodes) {
                GLFW.setKey(held, false);
            }
        }
    }

    private static Screen openScreen() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return screen;
    }

    /**
     * Draws one frame: the name tags of the entities around the local player (seen from above, 8 GUI units
     * a block), the mods' HUD layers, the chat lines while the chat is open, then the open screen.
     */
    public GuiGraphics render() {
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF3A5A40);
        LocalPlayer local = minecraft.player;
        ServerLevel level = local == null || server == null ? null : server.getLevel(local.level().dimension());
        if (level != null) {
            MultiBufferSource image = graphics.bufferSource();
            for (Entity entity : level.getAllEntities()) {
                EntityRenderer<Entity> renderer = getRenderer(entity);
                if (renderer == null) {
                    continue;
                }
                // Each entity that has a registered renderer is drawn only through the text its
                // renderer emits, on a top-down map. The map is centred on the local player, three
                // quarters of the way down the screen, at 8 GUI units a block. For example, an
                // entity 2 blocks east of the player is drawn 16 units right of the centre. This
                // differs from the game's 3D view.
                double cx = graphics.guiWidth() / 2.0 + (entity.getX() - local.getX()) * 8;
                double cy = graphics.guiHeight() * 0.75 + (entity.getZ() - local.getZ()) * 8;
                MultiBufferSource tags = (text, x, y, color, background) ->
                        image.text(text, (float) (cx + x * 40), (float) (cy - y * 40), color, background);
                renderer.render(entity, entity.getYRot(), 1.0F, new PoseStack(), tags, 0xF000F0);
            }
            for (LayeredDraw.Layer layer : guiLayers) {
                layer.render(graphics, DeltaTracker.ONE);
            }
            minecraft.gui.getChat().render(graphics, minecraft.gui.getGuiTicks(), (int) mouseX, (int) mouseY,
                    minecraft.screen instanceof net.minecraft.client.gui.screens.ChatScreen);
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(graphics));
        }
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, 1.0F);
        }
        return graphics;
    }

    /** Prints the open screen's class and title, its widgets and every text drawn in the frame. */
    public void printScreen() {
        Screen screen = Minecraft.getInstance().screen;
        GuiGraphics graphics = render();
        print("[screen] " + (screen == null ? "none" : screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\""));
        if (screen != null) {
            for (GuiEventListener child : screen.children()) {
                print("  widget " + child + (child == screen.getFocused() ? " (focused)" : ""));
            }
        }
        graphics.texts().forEach(text -> print("  text " + text));
    }

    /** Writes the frame to a PNG. */
    public void shot(Path file) throws IOException {
        GuiGraphics graphics = render();
        javax.imageio.ImageIO.write(graphics.image(), "png", file.toFile());
        print("[shot] " + file + " " + graphics.image().getWidth() + "x" + graphics.image().getHeight());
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
        for (ServerLevel level : server.getAllLevels()) {
            CompoundTag saved = new CompoundTag();
            saved.put("Entities", level.saveEntities());
            writeNbt(entitiesFile(level), saved);
            try {
                level.getDataStorage().save();
            } catch (IOException e) {
                print("[error] cannot write the saved data of " + level.dimension().location() + ": " + e);
            }
        }
        server.markStopped();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server = null;
    }
}
