/*
 * Declares the client-side NeoForge config: channel button and label colors, opacity, glow,
 * animation, tooltip, button size, panel position, icons and notice duration. Each entry is added
 * to one shared builder as its static field initializes, and SPEC is built from that builder once
 * all entries exist.
 */
package ru.solrovia.maralyschat.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    /**
     * Static initializers run top to bottom, so this builder must come before every entry that
     * uses it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The default colors come from ChannelPalette, so both buttons and both labels start with that
     * one shared value.
     */
    public static final ModConfigSpec.IntValue LOCAL_COLOR = color("localButtonColor", ChannelPalette.LOCAL);
    public static final ModConfigSpec.IntValue GLOBAL_COLOR = color("globalButtonColor", ChannelPalette.GLOBAL);
    public static final ModConfigSpec.IntValue LOCAL_LABEL_COLOR = color("localLabelColor", ChannelPalette.LOCAL);
    public static final ModConfigSpec.IntValue GLOBAL_LABEL_COLOR = color("globalLabelColor", ChannelPalette.GLOBAL);

    public static final ModConfigSpec.DoubleValue INTERFACE_OPACITY = BUILDER
            .defineInRange("interfaceOpacity", 0.84D, 0.15D, 1.0D);
    public static final ModConfigSpec.DoubleValue GLOW_INTENSITY = BUILDER
            .defineInRange("glowIntensity", 0.65D, 0.0D, 1.0D);
    public static final ModConfigSpec.DoubleValue ANIMATION_SPEED = BUILDER
            .comment("Animation duration multiplier. 1.0 is approximately 200 ms.")
            .defineInRange("animationSpeed", 1.0D, 0.25D, 4.0D);
    public static final ModConfigSpec.BooleanValue ANIMATIONS = BUILDER
            .define("animationsEnabled", true);
    public static final ModConfigSpec.IntValue TOOLTIP_DELAY_MS = BUILDER
            .defineInRange("tooltipDelayMilliseconds", 350, 0, 5000);
    public static final ModConfigSpec.IntValue BUTTON_WIDTH = BUILDER
            .defineInRange("buttonWidth", 92, 54, 180);
    public static final ModConfigSpec.IntValue BUTTON_HEIGHT = BUILDER
            .comment("Kept within the vanilla gap between chat history and input.")
            .defineInRange("buttonHeight", 20, 16, 20);
    public static final ModConfigSpec.ConfigValue<String> PANEL_POSITION = BUILDER
            .comment("BOTTOM_LEFT, BOTTOM_CENTER or BOTTOM_RIGHT.")
            .define("channelPanelPosition", "BOTTOM_LEFT", ClientConfig::validPanelPosition);
    public static final ModConfigSpec.BooleanValue ICONS = BUILDER
            .define("iconsEnabled", true);
    public static final ModConfigSpec.DoubleValue NOTICE_DURATION_SECONDS = BUILDER
            .defineInRange("notificationDurationSeconds", 4.5D, 1.0D, 20.0D);

    /**
     * Must stay after the last define, or later entries would be left out of the built spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {}

    private static ModConfigSpec.IntValue color(String name, int defaultValue) {
        // The range 0 to 0xFFFFFF allows only 24-bit RGB values, so a value with an alpha byte set
        // is out of range.
        return BUILDER.defineInRange(name, defaultValue, 0, 0xFFFFFF);
    }

    /**
     * The match is case-sensitive and needs a String, so "bottom_left" or a non-string value fails
     * validation.
     */
    private static boolean validPanelPosition(Object value) {
        return value instanceof String position
                && (position.equals("BOTTOM_LEFT")
                || position.equals("BOTTOM_CENTER")
                || position.equals("BOTTOM_RIGHT"));
    }
}
