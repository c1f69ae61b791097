/*
 * Shows a countdown panel with a shrinking three-colour bar near the top of the screen while a PvP
 * combat timer runs. start stores a nanosecond deadline and a duration in two volatile statics.
 * The render layer is registered above the boss overlay through register, reads both values each
 * frame and draws nothing once the deadline has passed.
 */
package ru.solrovia.offlinebody.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class ClientCombatHud {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("solrovia_offline_body", "combat_timer");

    private static final int PANEL = 0xC7080808;
    private static final int BORDER = 0x2EFFFFFF;
    private static final int ORANGE_DARK = 0xFFB95600;
    private static final int ORANGE = 0xFFD86703;
    private static final int ORANGE_LIGHT = 0xFFE87408;
    private static final int TEXT = 0xFFF1F1F1;
    /**
     * This is 600 ticks, or 30 seconds at 20 ticks per second, and it is used until start sets
     * another duration.
     */
    private static final int FULL_DURATION_TICKS = 30 * 20;

    private static volatile long expiresAtNanos;
    private static volatile int durationTicks = FULL_DURATION_TICKS;

    private ClientCombatHud() {
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(ClientCombatHud::registerLayers);
    }

    public static void start(int ticks) {
        // Zero or negative ticks cancel the timer by zeroing the deadline and leave the previous
        // duration unchanged.
        if (ticks <= 0) {
            expiresAtNanos = 0;
            return;
        }

        durationTicks = Math.max(1, ticks);
        // One tick is 50 ms, and the long factor keeps the product from overflowing an int: 600
        // ticks put the deadline 30_000_000_000 ns ahead.
        expiresAtNanos = System.nanoTime() + durationTicks * 50_000_000L;
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, LAYER_ID, ClientCombatHud::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker ignoredDeltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn without a player or while the GUI is hidden.
        if (minecraft.player == null || minecraft.options.hideGui) {
            return;
        }

        long remainingNanos = expiresAtNanos - System.nanoTime();
        if (remainingNanos <= 0) {
            return;
        }

        double totalNanos = durationTicks * 50_000_000.0D;
        // Progress is the share of the full duration still left, capped at 1.
        double progress = Math.min(1.0D, remainingNanos / totalNanos);
        // Seconds round up, so 12.3 s left shows as 13.
        int seconds = (int)Math.ceil(remainingNanos / 1_000_000_000.0D);

        // The panel is at most 240 px wide and keeps 12 px of margin on each side, so a 200 px
        // screen gives a width of 176.
        int width = Math.min(240, graphics.guiWidth() - 24);
        int height = 28;
        int x = (graphics.guiWidth() - width) / 2;
        int y = 10;

        graphics.fill(x, y, x + width, y + height, BORDER);
        // The panel is drawn inset by one pixel over the border fill, which leaves a 1 px frame.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, PANEL);

        Font font = minecraft.font;
        String label = "PvP РЕЖИМ  •  " + seconds + " с";
        graphics.drawCenteredString(font, label, graphics.guiWidth() / 2, y + 6, TEXT);

        int barX = x + 8;
        int barY = y + height - 7;
        int barWidth = width - 16;
        graphics.fill(barX, barY, barX + barWidth, barY + 3, 0x73050505);

        // Filled part of the bar is split into three equal colour segments
        int filled = Math.max(1, (int)Math.round(barWidth * progress));
        // With a 224 px bar at half progress, filled is 112, first is 37 and second is 74, giving
        // segments of 37, 37 and 38 px; Math.max keeps at least 1 px filled.
        int first = filled / 3;
        int second = filled * 2 / 3;
        graphics.fill(barX, barY, barX + first, barY + 3, ORANGE_DARK);
        graphics.fill(barX + first, barY, barX + second, barY + 3, ORANGE);
        graphics.fill(barX + second, barY, barX + filled, barY + 3, ORANGE_LIGHT);
    }
}
