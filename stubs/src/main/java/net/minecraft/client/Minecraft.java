// Stand-in for Minecraft's client: the local player and level, options, font, window, the open screen and the session profile.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    /** The stand-in window's GUI size at the automatic GUI scale (drawn at twice that in pixels). */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static final Minecraft INSTANCE = new Minecraft();
    /** The stand-in runs on no Mac. */
    public static final boolean ON_OSX = false;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** 1920×1080 pixels, where the automatic GUI scale is 4. */
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window(GUI_WIDTH * 4, GUI_HEIGHT * 4);
    public Screen screen;
    private User user = new User("Player", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    private GameProfile gameProfile = new GameProfile(user.getProfileId(), user.getName());
    private final SkinManager skinManager = new SkinManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {
        resizeDisplay();
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** The session's profile, with the skin properties the session gave it. */
    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void setGameProfile(GameProfile profile) {
        this.gameProfile = profile;
    }

    /** The connection to the server, while the local player is in a world. */
    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    /** Applies the GUI scale option (0: automatic, 4 on this window) and lays the open screen out at the new size. */
    public void resizeDisplay() {
        int scale = options.guiScale().get();
        window.setGuiScale(scale > 0 ? scale : 4);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /** The connection to the server, while the local player is in the game. */
    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    /** There is no window here, so no main render target either. */
    public RenderTarget getMainRenderTarget() {
        return null;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Runs the task on the client thread: now when called there, else at the next client tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host side: runs the queued tasks (each client tick). */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Posts ScreenEvent.Opening (which may cancel or swap the screen), closes the old screen and opens the new one. */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (event.isCanceled()) {
                return;
            }
            next = event.getNewScreen();
        }
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
