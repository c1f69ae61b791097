/*
 * Adds client controls for the ticket menus: two key mappings with no default key, and two
 * draggable icon buttons placed beside the player and creative inventory screens, each sending an
 * open-menu request to the server. The admin icon stays hidden until the server grants access. The
 * access request is resent on a tick countdown while that icon's screen is open, up to a fixed
 * cap, and all this state resets once the player or connection is gone. Icon positions are kept as
 * 0–1 ratios of the allowed area in a properties file that is loaded lazily once and rewritten
 * after each Alt-drag. Drag state is shared between the widget's own mouse callbacks and
 * screen-level mouse events, so a drag keeps tracking after the pointer leaves the icon.
 */
package ru.solrovia.tickets.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

import ru.solrovia.tickets.TicketPayloads;

public final class ClientTicketControls {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String KEY_CATEGORY = "key.categories.solrovia_tickets";
    private static final int ICON_SIZE = 18;
    private static final int ICON_GAP = 2;
    private static final int SCREEN_MARGIN = 4;
    /**
     * Ticks between repeated admin access requests, which is about one second at the standard 20
     * ticks per second.
     */
    private static final int ADMIN_ACCESS_RETRY_INTERVAL = 20;
    /**
     * Caps the sends per inventory open. The first request in onScreenInit counts as attempt 1, so
     * at most ten requests go out, spread over roughly 180 ticks.
     */
    private static final int ADMIN_ACCESS_MAX_RETRIES = 10;

    /**
     * A key code of -1 leaves the mapping unbound until the player assigns a key.
     */
    private static final KeyMapping OPEN_TICKET = new KeyMapping("key.solrovia_tickets.open_ticket", InputConstants.Type.KEYSYM, -1, KEY_CATEGORY);
    private static final KeyMapping OPEN_ADMIN_TICKETS = new KeyMapping("key.solrovia_tickets.open_admin_tickets", InputConstants.Type.KEYSYM, -1, KEY_CATEGORY);

    /**
     * Set to true only by a granted answer and cleared only by the disconnect reset in
     * onClientTick, so a later denial does not revoke it.
     */
    private static boolean adminAccess;
    /**
     * Holds the admin icon of the most recently initialized inventory screen. Ticks compare its
     * owner with the open screen so retries run only while that screen is shown.
     */
    private static TicketIconButton currentAdminButton;
    /**
     * Set on an Alt-click and cleared on release or on the next screen init. The screen mouse
     * handlers act only while it is non-null.
     */
    private static TicketIconButton draggedButton;
    private static int adminAccessRetryTicks;
    private static int adminAccessRetryAttempts;

    private ClientTicketControls() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ClientTicketControls::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(ClientTicketControls::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientTicketControls::onScreenInit);
        NeoForge.EVENT_BUS.addListener(ClientTicketControls::onMouseDragged);
        NeoForge.EVENT_BUS.addListener(ClientTicketControls::onMouseReleased);
    }

    /**
     * The update runs through execute on the client thread, where ticks and screens read these
     * fields. A false answer changes nothing and only reapplies the current visibility, and
     * retries continue until the cap.
     */
    public static void setAdminAccess(boolean allowed) {
        Minecraft.getInstance().execute(() -> {
            if (allowed) {
                adminAccess = true;
                // Access granted: stop further retry requests
                adminAccessRetryAttempts = ADMIN_ACCESS_MAX_RETRIES;
            }
            if (currentAdminButton != null) {
                currentAdminButton.visible = adminAccess;
            }
        });
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_TICKET);
        event.register(OPEN_ADMIN_TICKETS);
    }

    /**
     * With no player or connection the client is out of a world, so every field resets and the
     * next session starts hidden with a fresh retry budget.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getConnection() == null) {
            adminAccess = false;
            currentAdminButton = null;
            adminAccessRetryAttempts = 0;
            adminAccessRetryTicks = 0;
            return;
        }

        // Short-circuit order matters: the countdown only decrements once the other checks pass,
        // so it pauses while the inventory is closed or the cap is reached. After a send sets it
        // to 20, the 20th eligible tick brings it to 0 and sends again.
        if (!adminAccess && currentAdminButton != null
                && currentAdminButton.owner == minecraft.screen
                && adminAccessRetryAttempts < ADMIN_ACCESS_MAX_RETRIES
                && --adminAccessRetryTicks <= 0) {
            requestAdminAccess();
        }

        // consumeClick is drained in a loop, so several presses queued within one tick each send
        // their own request.
        while (OPEN_TICKET.consumeClick()) {
            requestMenu(TicketPayloads.OpenMenuRequestPayload.CREATE_TICKET);
        }
        while (OPEN_ADMIN_TICKETS.consumeClick()) {
            requestMenu(TicketPayloads.OpenMenuRequestPayload.ADMIN_TICKETS);
        }
    }

    /**
     * Runs after each init of a screen and builds fresh buttons every time, so positions are
     * recomputed from the stored ratios against the current screen size. Other container screens
     * are ignored.
     */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> container)) {
            return;
        }
        if (!(container instanceof InventoryScreen) && !(container instanceof CreativeModeInventoryScreen)) {
            return;
        }

        IconPositionStore.load();
        // Drops a drag left over from an earlier widget so mouse events are not routed to a button
        // that no longer belongs to the shown screen.
        draggedButton = null;

        TicketIconButton createButton = new TicketIconButton(container, IconKind.CREATE, () -> requestMenu(TicketPayloads.OpenMenuRequestPayload.CREATE_TICKET));
        event.addListener(createButton);

        TicketIconButton adminButton = new TicketIconButton(container, IconKind.ADMIN, () -> requestMenu(TicketPayloads.OpenMenuRequestPayload.ADMIN_TICKETS));
        // The admin icon starts hidden unless access was already granted this session.
        adminButton.visible = adminAccess;
        currentAdminButton = adminButton;
        event.addListener(adminButton);

        // Each inventory open resets the retry budget and asks at once. The tick handler then
        // repeats the request until it is answered or capped.
        adminAccessRetryAttempts = 0;
        adminAccessRetryTicks = 0;
        requestAdminAccess();
    }

    /**
     * Moves the dragged icon from screen-level events, so it follows the pointer even outside its
     * bounds, and only for the left button (0). Cancelling stops the screen from also handling the
     * drag.
     */
    private static void onMouseDragged(ScreenEvent.MouseDragged.Pre event) {
        if (draggedButton == null || event.getScreen() != draggedButton.owner || event.getMouseButton() != 0) {
            return;
        }
        draggedButton.dragTo(event.getMouseX(), event.getMouseY());
        event.setCanceled(true);
    }

    /**
     * Ends a left-button drag, saves the position, and cancels the event so the screen does not
     * treat the release as its own.
     */
    private static void onMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (draggedButton == null || event.getScreen() != draggedButton.owner || event.getButton() != 0) {
            return;
        }
        draggedButton.finishDragging();
        draggedButton = null;
        event.setCanceled(true);
    }

    /**
     * Does nothing without a connection. The argument is one of the menu constants on
     * OpenMenuRequestPayload.
     */
    private static void requestMenu(int menu) {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        PacketDistributor.sendToServer(new TicketPayloads.OpenMenuRequestPayload(menu));
    }

    /**
     * The attempt count and countdown change only after an actual send, so calls made without a
     * connection use no retries.
     */
    private static void requestAdminAccess() {
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        PacketDistributor.sendToServer(TicketPayloads.RequestAdminAccessPayload.INSTANCE);
        adminAccessRetryAttempts++;
        adminAccessRetryTicks = ADMIN_ACCESS_RETRY_INTERVAL;
    }

    /**
     * configKey prefixes the stored property names, such as create.x. defaultIndex picks the row
     * in the default column, and textures resolve in the solrovia_tickets namespace.
     */
    private enum IconKind {
        CREATE("create", "Создать тикет", "Alt + ЛКМ — переместить", 0, "textures/gui/ticket-create.png"),
        ADMIN("admin", "Тикеты администрации", "Alt + ЛКМ — переместить", 1, "textures/gui/ticket-admin.png");

        private final String configKey;
        private final String title;
        private final String dragHint;
        private final int defaultIndex;
        private final ResourceLocation texture;

        IconKind(String configKey, String title, String dragHint, int defaultIndex, String texture) {
            this.configKey = configKey;
            this.title = title;
            this.dragHint = dragHint;
            this.defaultIndex = defaultIndex;
            this.texture = ResourceLocation.fromNamespaceAndPath("solrovia_tickets", texture);
        }
    }

    private static final class TicketIconButton extends AbstractWidget {
        private static final int IDLE_BORDER = 0x1AFFFFFF;
        private static final int HOVER_BORDER = 0xFFD86703;
        private static final int DARK_PANEL = 0xC7080808;
        private static final int HOVER_PANEL = 0xB31A1A1A;

        /**
         * The screen whose size and container bounds limit and place this icon. Screen mouse
         * events are matched against it.
         */
        private final AbstractContainerScreen<?> owner;
        private final IconKind kind;
        private final Runnable onPress;
        private boolean dragging;
        /**
         * Offset from the icon's top-left corner to the pointer at grab time, kept so the icon
         * does not jump under the cursor.
         */
        private double grabOffsetX;
        private double grabOffsetY;

        private TicketIconButton(AbstractContainerScreen<?> owner, IconKind kind, Runnable onPress) {
            super(0, 0, ICON_SIZE, ICON_SIZE, Component.literal(kind.title));
            this.owner = owner;
            this.kind = kind;
            this.onPress = onPress;
            // The tooltip shows the title, a line break, then the gray drag hint. A zero delay
            // makes it appear at once.
            setTooltip(Tooltip.create(Component.literal(kind.title + "\n")
                    .append(Component.literal(kind.dragHint).withStyle(ChatFormatting.GRAY))));
            setTooltipDelay(Duration.ZERO);
            applyStoredOrDefaultPosition();
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            // Holding Alt turns a click into a grab instead of a press, and registers this button
            // as draggedButton for the screen handlers. A click at (105, 52) on an icon at (100,
            // 50) gives an offset of (5, 2).
            if (Screen.hasAltDown()) {
                dragging = true;
                grabOffsetX = mouseX - getX();
                grabOffsetY = mouseY - getY();
                draggedButton = this;
                return;
            }
            onPress.run();
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            if (!dragging) {
                return;
            }
            dragTo(mouseX, mouseY);
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            finishDragging();
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Without a saved position the icon returns to its default spot every frame, so it
            // follows the container if the container's bounds change after init.
            if (!dragging && !IconPositionStore.hasPosition(kind)) {
                applyDefaultPosition();
            }

            int border = isHoveredOrFocused() || dragging ? HOVER_BORDER : IDLE_BORDER;
            int panel = isHoveredOrFocused() || dragging ? HOVER_PANEL : DARK_PANEL;
            // Fills the whole box with the border colour, then a 1-pixel inset panel over it,
            // which leaves a 1-pixel frame. The texture is drawn 16 by 16 inside that frame.
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, panel);
            graphics.blit(kind.texture, getX() + 1, getY() + 1, 0, 0, ICON_SIZE - 2, ICON_SIZE - 2, ICON_SIZE - 2, ICON_SIZE - 2);
        }

        /**
         * Stored ratios win, and the default layout is used when either coordinate is missing or
         * invalid.
         */
        private void applyStoredOrDefaultPosition() {
            int[] stored = IconPositionStore.position(kind, owner.width, owner.height);
            if (stored == null) {
                applyDefaultPosition();
                return;
            }
            moveTo(stored[0], stored[1]);
        }

        /**
         * The default column sits to the right of the container. With guiLeft 100 and xSize 176, x
         * is 278, and the admin icon's y is guiTop + 2 + 1 × 20. If the right edge would pass
         * width − 4, the column flips to guiLeft − 20.
         */
        private void applyDefaultPosition() {
            int x = owner.getGuiLeft() + owner.getXSize() + ICON_GAP;
            int y = owner.getGuiTop() + ICON_GAP + kind.defaultIndex * (ICON_SIZE + ICON_GAP);
            if (x + ICON_SIZE > owner.width - SCREEN_MARGIN) {
                x = owner.getGuiLeft() - ICON_SIZE - ICON_GAP;
            }
            moveTo(x, y);
        }

        /**
         * Clamps the top-left corner into [4, width − 22] and [4, height − 22]. The outer max
         * keeps the range non-empty on very small screens; a width of 300 allows x from 4 to 278.
         */
        private void moveTo(int x, int y) {
            int maximumX = Math.max(SCREEN_MARGIN, owner.width - ICON_SIZE - SCREEN_MARGIN);
            int maximumY = Math.max(SCREEN_MARGIN, owner.height - ICON_SIZE - SCREEN_MARGIN);
            setPosition(Math.max(SCREEN_MARGIN, Math.min(x, maximumX)), Math.max(SCREEN_MARGIN, Math.min(y, maximumY)));
        }

        /**
         * The new corner is the pointer minus the grab offset, rounded to the nearest pixel.
         */
        private void dragTo(double mouseX, double mouseY) {
            if (!dragging) {
                return;
            }
            moveTo((int) Math.round(mouseX - grabOffsetX), (int) Math.round(mouseY - grabOffsetY));
        }

        /**
         * Saves once per drag rather than per move, and clears the shared reference only if it
         * still points to this button.
         */
        private void finishDragging() {
            if (!dragging) {
                return;
            }
            dragging = false;
            IconPositionStore.save(kind, getX(), getY(), owner.width, owner.height);
            if (draggedButton == this) {
                draggedButton = null;
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    private static final class IconPositionStore {
        private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("solrovia_tickets-icons.properties");
        private static final Properties PROPERTIES = new Properties();
        /**
         * Set before reading, so a missing or unreadable file is not retried. Later saves write
         * out whatever is held in memory.
         */
        private static boolean loaded;

        private static void load() {
            if (loaded) {
                return;
            }
            loaded = true;
            if (!Files.isRegularFile(CONFIG_PATH)) {
                return;
            }
            try (InputStream input = Files.newInputStream(CONFIG_PATH)) {
                PROPERTIES.load(input);
            } catch (IOException exception) {
                LOGGER.warn("Could not read Solrovia Tickets icon positions from {}", CONFIG_PATH, exception);
            }
        }

        private static boolean hasPosition(IconKind kind) {
            load();
            return readRatio(kind.configKey + ".x") != null && readRatio(kind.configKey + ".y") != null;
        }

        /**
         * Scales each ratio by the largest allowed coordinate: a ratio of 0.5 on a width of 300
         * gives 0.5 × 278 = 139. The lower margin is not applied here; moveTo clamps it
         * afterwards.
         */
        private static int[] position(IconKind kind, int screenWidth, int screenHeight) {
            load();
            Float xRatio = readRatio(kind.configKey + ".x");
            Float yRatio = readRatio(kind.configKey + ".y");
            if (xRatio == null || yRatio == null) {
                return null;
            }
            int maximumX = Math.max(SCREEN_MARGIN, screenWidth - ICON_SIZE - SCREEN_MARGIN);
            int maximumY = Math.max(SCREEN_MARGIN, screenHeight - ICON_SIZE - SCREEN_MARGIN);
            return new int[]{Math.round(xRatio * maximumX), Math.round(yRatio * maximumY)};
        }

        /**
         * The reverse of position: x 139 on a width of 300 stores 139 / 278 = 0.5. The divisor is
         * at least 4, so it never divides by zero. The whole file is rewritten each time, and a
         * write failure is only logged while the in-memory values stay.
         */
        private static void save(IconKind kind, int x, int y, int screenWidth, int screenHeight) {
            load();
            int maximumX = Math.max(SCREEN_MARGIN, screenWidth - ICON_SIZE - SCREEN_MARGIN);
            int maximumY = Math.max(SCREEN_MARGIN, screenHeight - ICON_SIZE - SCREEN_MARGIN);
            PROPERTIES.setProperty(kind.configKey + ".x", Float.toString(clampRatio((float) x / maximumX)));
            PROPERTIES.setProperty(kind.configKey + ".y", Float.toString(clampRatio((float) y / maximumY)));
            try {
                Files.createDirectories(CONFIG_PATH.getParent());
                try (OutputStream output = Files.newOutputStream(CONFIG_PATH)) {
                    PROPERTIES.store(output, "Solrovia Tickets inventory icon positions");
                }
            } catch (IOException exception) {
                LOGGER.warn("Could not save Solrovia Tickets icon positions to {}", CONFIG_PATH, exception);
            }
        }

        /**
         * Non-numeric, NaN, infinite or out-of-range values return null, so callers treat them as
         * unset and use the default position.
         */
        private static Float readRatio(String key) {
            String value = PROPERTIES.getProperty(key);
            if (value == null) {
                return null;
            }
            try {
                float ratio = Float.parseFloat(value);
                return Float.isFinite(ratio) && ratio >= 0.0F && ratio <= 1.0F ? ratio : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        private static float clampRatio(float ratio) {
            return Math.max(0.0F, Math.min(ratio, 1.0F));
        }
    }
}
