/*
 * Client-only hooks that route chat through the mod's own screen, payloads and HUD instead of
 * vanilla. Typed messages are cancelled locally and sent to the server as SendChatPayload on the
 * selected channel, with an optional quick-global prefix that also switches the selection. The HUD
 * draws a compact channel bar above the hotbar when no screen is open, plus notices. On logout
 * every client-side singleton state and the packet sequence counter are reset, so the next
 * connection starts empty.
 */
package ru.solrovia.maralyschat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import ru.solrovia.maralyschat.client.ChatChannelBar;
import ru.solrovia.maralyschat.client.ChatScreenReplacementPolicy;
import ru.solrovia.maralyschat.client.ChatUiState;
import ru.solrovia.maralyschat.client.ClientAdminDataState;
import ru.solrovia.maralyschat.client.ClientChatState;
import ru.solrovia.maralyschat.client.ClientNoticeManager;
import ru.solrovia.maralyschat.client.ClientSequence;
import ru.solrovia.maralyschat.client.ClientSessionState;
import ru.solrovia.maralyschat.client.SolroviaChatInfoScreen;
import ru.solrovia.maralyschat.client.SolroviaChatScreen;
import ru.solrovia.maralyschat.client.SolroviaKeyMappings;
import ru.solrovia.maralyschat.mixin.ChatScreenAccessor;
import ru.solrovia.maralyschat.network.ChatPayloads;

@Mod(value = SolroviaChat.MOD_ID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = SolroviaChat.MOD_ID, value = Dist.CLIENT)
public final class SolroviaChatClient {

    /**
     * Lets the mod list open NeoForge's generated configuration screen for this mod's config
     * specs.
     */
    public SolroviaChatClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @SubscribeEvent
    static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        SolroviaKeyMappings.register(event);
    }

    @SubscribeEvent
    static void onOpeningScreen(ScreenEvent.Opening event) {
        // When the policy accepts, the vanilla chat screen is swapped for SolroviaChatScreen,
        // carrying over its initial text (for example "/" when chat is opened with the command
        // key), read through ChatScreenAccessor.
        if (ChatScreenReplacementPolicy.shouldReplace(event.getNewScreen())) {
            ChatScreen vanilla = (ChatScreen) event.getNewScreen();
            event.setNewScreen(new SolroviaChatScreen(((ChatScreenAccessor) vanilla).maralyschat$getInitial()));
        }
    }

    @SubscribeEvent
    static void onClientChat(ClientChatEvent event) {
        // Vanilla sending is always cancelled, so every typed line reaches the server only through
        // the payloads below.
        event.setCanceled(true);
        String message = event.getMessage();
        String prefix = ClientSessionState.quickGlobalPrefix();
        String trimmed = message == null ? "" : message.trim();
        // The length check keeps a line that is only the prefix from counting as a quick-global
        // message. With a prefix "!", the input "  !hi " trims to "!hi", which is longer than the
        // prefix, so "hi" goes to global.
        boolean quickGlobal = ClientSessionState.quickGlobalPrefixEnabled() && trimmed.startsWith(prefix) && trimmed.length() > prefix.length();
        ru.solrovia.maralyschat.api.ChannelId channel;
        if (quickGlobal) {
            // Quick global also changes the persistent selection, both in session state and in the
            // legacy chat state, so later plain messages stay in global.
            ClientSessionState.setSelectedChannelId(ru.solrovia.maralyschat.api.ChannelId.GLOBAL);
            ClientChatState.setSelectedChannel(ru.solrovia.maralyschat.chat.ChatChannel.GLOBAL);
            channel = ru.solrovia.maralyschat.api.ChannelId.GLOBAL;
            message = trimmed.substring(prefix.length()).trim();
            // The server is told about the channel switch before the message itself, and each
            // payload takes its own sequence number from ClientSequence.
            PacketDistributor.sendToServer(new ChatPayloads.SelectChannelPayload(ClientSequence.next(), ru.solrovia.maralyschat.api.ChannelId.GLOBAL));
        } else {
            channel = ClientSessionState.selectedChannelId();
        }
        // With no selected channel, messages fall back to LOCAL.
        PacketDistributor.sendToServer(new ChatPayloads.SendChatPayload(ClientSequence.next(), channel == null ? ru.solrovia.maralyschat.api.ChannelId.LOCAL : channel, message));
    }

    @SubscribeEvent
    static void onSecretKey(ScreenEvent.KeyPressed.Pre event) {
        // Right Shift with Left Ctrl held on one of the mod's screens opens the About screen, whose
        // "Закрыть" returns to that screen.
        if (event.getKeyCode() == GLFW.GLFW_KEY_RIGHT_SHIFT && GLFW.glfwGetKey(Minecraft.getInstance().getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                && event.getScreen().getClass().getPackageName().equals(SolroviaChatInfoScreen.class.getPackageName()) && !(event.getScreen() instanceof SolroviaChatInfoScreen)) {
            Minecraft.getInstance().setScreen(new SolroviaChatInfoScreen(event.getScreen()));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onSystemChat(ClientChatReceivedEvent.System event) {
        // Vanilla system lines are relabelled by ClientChatState, or swallowed when the server's
        // event payload already showed them.
        if (!event.isOverlay() && ClientChatState.acceptSystem(event.getMessage())) event.setCanceled(true);
    }

    @SubscribeEvent
    static void onHudRender(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // With the GUI hidden, neither the channel bar nor the notices are drawn.
        if (minecraft.options.hideGui) {
            return;
        }
        if (minecraft.screen == null) {
            int screenWidth = minecraft.getWindow().getGuiScaledWidth();
            int screenHeight = minecraft.getWindow().getGuiScaledHeight();
            double scale = minecraft.gui.getChat().getScale();
            int vanillaWidth = (int) Math.ceil(minecraft.gui.getChat().getWidth() * scale);
            // The bar sits 38 scaled pixels above the bottom and never higher than y = 4; at a
            // scaled height of 240 that gives y = 202.
            int y = Math.max(4, screenHeight - 38);
            // Width follows the vanilla chat width times its scale, is at least 110 and leaves 4
            // pixels on each side. A 320-wide chat at scale 1.0 on a 427-wide screen gives
            // min(419, 320) = 320.
            ChatChannelBar.renderCompact(event.getGuiGraphics(), minecraft, 4, y, Math.min(screenWidth - 8, Math.max(vanillaWidth, 110)), -1, -1, false);
        }
        // Notices are drawn even while a screen is open.
        ClientNoticeManager.render(event.getGuiGraphics());
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientChatState.clear();
        ClientNoticeManager.clear();
        ClientSessionState.clear();
        // Resetting the counter restarts packet numbering for the next server session.
        ClientSequence.reset();
        ClientAdminDataState.clear();
        ChatUiState.clear();
    }
}
