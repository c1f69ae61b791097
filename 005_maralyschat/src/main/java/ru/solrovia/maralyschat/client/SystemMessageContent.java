package ru.solrovia.maralyschat.client;

import net.minecraft.network.chat.Component;

/**
 * Keeps a vanilla system or whisper line as it arrived, with its translatable contents and
 * styling, so relabelling it does not flatten it to plain text.
 */
final class SystemMessageContent {
    private SystemMessageContent() {
    }

    /** The original, or a literal of sourceText when the original is missing or blank. */
    static Component preserve(Component original, String sourceText) {
        if (original == null || original.getString().isBlank()) {
            return Component.literal(sourceText == null ? "" : sourceText);
        }
        return original;
    }
}
