/*
 * Reads the chat screen's private initial input text through a Mixin accessor.
 */
package ru.solrovia.maralyschat.mixin;

import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {
    @Accessor("initial")
    String maralyschat$getInitial();
}
