/*
 * Exposes private chat component state through Mixin accessors and invokers: the full and wrapped
 * message lists, the scroll position and the new-message flag can be read or set, and two private
 * methods can be called.
 */
package ru.solrovia.maralyschat.mixin;

import java.util.List;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    /**
     * Each string names the target's private member and must match ChatComponent exactly for the
     * accessor to apply.
     */
    @Accessor("allMessages")
    List<GuiMessage> maralyschat$getAllMessages();

    @Accessor("trimmedMessages")
    List<GuiMessage.Line> maralyschat$getTrimmedMessages();

    @Accessor("chatScrollbarPos")
    int maralyschat$getChatScrollbarPos();

    @Accessor("chatScrollbarPos")
    void maralyschat$setChatScrollbarPos(int value);

    @Accessor("newMessageSinceScroll")
    boolean maralyschat$getNewMessageSinceScroll();

    @Accessor("newMessageSinceScroll")
    void maralyschat$setNewMessageSinceScroll(boolean value);

    @Invoker("refreshTrimmedMessages")
    void maralyschat$refreshTrimmedMessages();

    @Invoker("getLineHeight")
    int maralyschat$getLineHeight();
}
