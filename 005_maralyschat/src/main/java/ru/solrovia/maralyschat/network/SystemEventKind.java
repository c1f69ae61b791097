/*
 * Sorts server chat messages into display categories, each with a Russian label and an RGB colour
 * for the client. `classify` walks a chat component tree looking for a recognised translation key.
 * The ordinal is used as the wire form.
 */
package ru.solrovia.maralyschat.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public enum SystemEventKind {
    /**
     * Colours are 24-bit RGB without an alpha byte, for example `0x8FA3B8` for plain system text.
     */
    SYSTEM("СИСТЕМА", 0x8FA3B8),
    DEATH("СМЕРТЬ", 0xD76565),
    ADVANCEMENT("ДОСТИЖЕНИЕ", 0xE3B341),
    JOIN("ВХОД", 0x63C174),
    LEAVE("ВЫХОД", 0xE29A4A),
    KILL("УБИЙСТВО", 0xE05252),
    WHISPER("ШЁПОТ /W", 0x73777F);

    private final String label;
    private final int color;

    SystemEventKind(String label, int color) {
        this.label = label;
        this.color = color;
    }

    public String label() {
        return label;
    }

    public int color() {
        return color;
    }

    /**
     * Depth-first search: the node's own translation key wins, then siblings are searched in
     * order. The first non-`SYSTEM` result is returned, and null or unmatched trees give `SYSTEM`.
     */
    public static SystemEventKind classify(Component component) {
        if (component == null) {
            return SYSTEM;
        }
        if (component.getContents() instanceof TranslatableContents translated) {
            SystemEventKind direct = classifyTranslationKey(translated.getKey());
            if (direct != SYSTEM) {
                return direct;
            }
        }
        for (Component sibling : component.getSiblings()) {
            SystemEventKind nested = classify(sibling);
            if (nested != SYSTEM) {
                return nested;
            }
        }
        return SYSTEM;
    }

    /**
     * Prefix order matters: `death.attack.player` is tested before `death.`, so a player kill
     * yields `KILL` rather than `DEATH`.
     */
    public static SystemEventKind classifyTranslationKey(String key) {
        if (key == null) {
            return SYSTEM;
        }
        if (key.startsWith("multiplayer.player.joined")) {
            return JOIN;
        }
        if (key.startsWith("multiplayer.player.left")) {
            return LEAVE;
        }
        if (key.startsWith("death.attack.player")) {
            return KILL;
        }
        if (key.startsWith("death.")) {
            return DEATH;
        }
        if (key.startsWith("chat.type.advancement.")) {
            return ADVANCEMENT;
        }
        if (key.startsWith("commands.message.display.")) {
            return WHISPER;
        }
        return SYSTEM;
    }

    /**
     * Decodes an ordinal sent over the network. Out-of-range values such as -1 or 7 fall back to
     * `SYSTEM`, so reordering constants changes what existing values mean.
     */
    public static SystemEventKind fromNetwork(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : SYSTEM;
    }
}
