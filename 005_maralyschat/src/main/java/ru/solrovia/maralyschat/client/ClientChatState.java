/*
 * Keeps the client-side chat history and projects it into the vanilla chat component so that only
 * messages for the selected channel are shown. Player messages from `accept`, vanilla system lines
 * from `acceptSystem` and server-classified events from `acceptServerEvent` are each turned into a
 * styled StoredMessage and appended to one insertion-ordered history. Each component built here is
 * also registered in an identity set, which is how `rebuildVisibleMessages` tells its own lines
 * apart from foreign vanilla lines. A server event and the matching vanilla system line are paired
 * through a short-lived suppression table keyed by their plain text, so that only one line is
 * shown whichever arrives first. All state is static and shared by every call.
 */
package ru.solrovia.maralyschat.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.GuiMessage;
import net.minecraft.client.GuiMessageTag;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.AdvertisementPresentation;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.chat.SenderPresentation;
import ru.solrovia.maralyschat.mixin.ChatComponentAccessor;
import ru.solrovia.maralyschat.network.SystemEventKind;

public final class ClientChatState {
    /**
     * Caps both the number of StoredMessage entries in HISTORY and the number of timestamps kept
     * per channel in RECENT_MESSAGE_TIMES.
     */
    private static final int CLIENT_HISTORY_LIMIT = 5000;
    
    // Цвета в стиле Solrovia
    private static final int SOLROVIA_ACCENT = 0xFF5A0A; // Красно-оранжевый акцент
    private static final int SOLROVIA_LOCAL = 0x49B89A;
    private static final int SOLROVIA_WHITE = 0xF7F7F5;
    private static final int SOLROVIA_MUTED = 0x999999; // Серый
    private static final int SOLROVIA_DARK = 0x5C5C5C;

    private static final Pattern URL = Pattern.compile("(?i)(?:https?://|www\\.)[^\\s]+|\\b[a-z0-9.-]+\\.(?:com|net|org|ru|io|gg)(?:/[^\\s]*)?");
    /**
     * Insertion order is oldest first; trimHistory evicts from the front and
     * rebuildVisibleMessages walks it backwards to take the newest entries.
     */
    private static final Map<UUID, StoredMessage> HISTORY = new LinkedHashMap<>();
    /**
     * Send times per legacy channel, appended in arrival order, read and pruned by
     * recentMessageCount.
     */
    private static final Map<ChatChannel, List<Long>> RECENT_MESSAGE_TIMES = new EnumMap<>(ChatChannel.class);
    /**
     * Identity-based so that only the exact Component instances built here count as managed; a
     * structurally equal vanilla component stays foreign and is never filtered out of the vanilla
     * chat.
     */
    private static final Set<Component> CUSTOM_COMPONENTS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Maps a system event's plain text to how many matching vanilla lines may still be swallowed,
     * and until when.
     */
    private static final Map<String, Suppression> SUPPRESSED_SYSTEM_EVENTS = new LinkedHashMap<>();

    /**
     * The channel the user picked; the two rendered fields below record which view the vanilla
     * chat was last rebuilt for.
     */
    private static ChatChannel selectedChannel = ChatChannel.LOCAL;
    private static ChannelId renderedChannelId = ChannelId.LOCAL;
    private static ChatChannel renderedLegacyChannel = ChatChannel.LOCAL;

    private ClientChatState() {
    }

    public static ChatChannel selectedChannel() {
        return selectedChannel;
    }

    /**
     * True only for the exact instances built here while they are still registered; null yields
     * false.
     */
    public static boolean isManagedComponent(Component component) {
        return component != null && CUSTOM_COMPONENTS.contains(component);
    }

    /**
     * A null channel falls back to LOCAL, and the session's channel id wins over the one derived
     * from the legacy channel. For the AI view only the id is compared, since any legacy channel
     * shows the same AI view. The selection is stored even when the view is unchanged, but the
     * costly rebuild, which also resets scrolling, only runs when the view actually changes.
     */
    public static void setSelectedChannel(ChatChannel channel) {
        ChatChannel next = channel == null ? ChatChannel.LOCAL : channel;
        ChannelId nextId = ClientSessionState.selectedChannelId();
        if (nextId == null) {
            nextId = ChannelId.fromLegacy(next);
        }
        boolean sameView = nextId.equals(renderedChannelId)
                && (ChannelId.AI.equals(nextId) || next == renderedLegacyChannel);
        selectedChannel = next;
        if (sameView) {
            return;
        }
        renderedChannelId = nextId;
        renderedLegacyChannel = next;
        rebuildVisibleMessages(true);
    }

    public static void accept(ChatMessage message) {
        accept(message, ChannelId.fromLegacy(message.channel()));
    }

    /**
     * A message whose id is already in HISTORY is ignored, so resent messages are not duplicated.
     * A null channel id falls back to the one derived from the legacy channel.
     */
    public static void accept(ChatMessage message, ChannelId channelId) {
        if (HISTORY.containsKey(message.id())) {
            return;
        }

        ChannelId safeChannelId = channelId == null
                ? ChannelId.fromLegacy(message.channel())
                : channelId;
        StoredMessage stored = buildStoredMessage(message, safeChannelId);
        HISTORY.put(message.id(), stored);
        // Per-channel send times are capped at the history limit independently of HISTORY, so
        // counts for a busy channel stay bounded.
        List<Long> recentTimes = RECENT_MESSAGE_TIMES.computeIfAbsent(message.channel(), ignored -> new ArrayList<>());
        recentTimes.add(message.sentAtEpochMillis());
        while (recentTimes.size() > CLIENT_HISTORY_LIMIT) {
            recentTimes.removeFirst();
        }
        CUSTOM_COMPONENTS.add(stored.component());
        // Advertisements only raise the unread marker when their dimension presentation says so;
        // all other messages raise it whenever indicators are on and the message's channel is not
        // the one on screen.
        boolean advertisementMarksUnread = !AdvertisementPresentation.isAdvertisement(message.senderRole())
                || AdvertisementPresentation.markUnread(message.dimension());
        if (advertisementMarksUnread
                && ClientSessionState.unreadIndicatorsEnabled()
                && !safeChannelId.equals(ClientSessionState.selectedChannelId())) {
            ClientSessionState.markUnread(safeChannelId);
        }
        List<Component> evictedComponents = trimHistory();

        // If anything was evicted, the vanilla list may still hold those lines, so a full rebuild
        // is needed. The evicted components are unregistered only after it, because the rebuild
        // drops vanilla lines by checking membership in CUSTOM_COMPONENTS; unregistering first
        // would leave them behind as foreign lines. Without eviction, a visible message is simply
        // appended.
        if (!evictedComponents.isEmpty()) {
            rebuildVisibleMessages(false);
            evictedComponents.forEach(CUSTOM_COMPONENTS::remove);
        } else if (visible(stored)) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui != null) {
                minecraft.gui.getChat().addMessage(stored.component(), null, stored.tag());
            }
        }
    }

    /**
     * Returns false when the component is null or was built here, so it is not wrapped a second
     * time. Returns true when this class has taken the message, either by swallowing it against a
     * pending suppression or by storing a restyled copy.
     */
    public static boolean acceptSystem(Component component) {
        if (component == null || CUSTOM_COMPONENTS.contains(component)) {
            return false;
        }
        String sourceText = systemText(
                component,
                SystemEventKind.classify(component)
        );
        // A server event with the same text arrived within the last five seconds and is already
        // shown, so this vanilla duplicate is dropped without being stored.
        if (consumeSuppression(sourceText)) {
            return true;
        }

        StoredMessage stored = buildSystemMessage(
                component,
                SystemEventKind.classify(component)
        );
        HISTORY.put(UUID.randomUUID(), stored);
        CUSTOM_COMPONENTS.add(stored.component());
        List<Component> evictedComponents = trimHistory();
        if (!evictedComponents.isEmpty()) {
            rebuildVisibleMessages(false);
            evictedComponents.forEach(CUSTOM_COMPONENTS::remove);
        } else if (visible(stored)) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui != null) {
                minecraft.gui.getChat().addMessage(stored.component(), null, stored.tag());
            }
        }
        return true;
    }

    /**
     * Every system entry newer than five seconds with the same text is removed from history, and
     * the new entry takes over the added time of the last one removed, so it keeps that line's
     * place when the chat is rebuilt. With no match, the text is registered for suppression so
     * that the vanilla copy arriving within five seconds is swallowed by acceptSystem. Null
     * arguments become a SYSTEM kind and an empty component.
     */
    public static void acceptServerEvent(SystemEventKind kind, Component original) {
        SystemEventKind safeKind = kind == null ? SystemEventKind.SYSTEM : kind;
        Component safeOriginal = original == null ? Component.empty() : original;
        String sourceText = systemText(safeOriginal, safeKind);
        long now = System.currentTimeMillis();

        List<Component> replacedComponents = new ArrayList<>();
        // Without a replaced line, the new entry is stamped with the current GUI tick and sorts as
        // the newest.
        int replacementAddedTime = currentGuiTick();
        boolean replaced = false;

        Iterator<Map.Entry<UUID, StoredMessage>> iterator =
                HISTORY.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, StoredMessage> entry = iterator.next();
            StoredMessage stored = entry.getValue();
            boolean match = stored.system()
                    && now - stored.sentAt() <= 5_000L
                    && stored.sourceText().equals(sourceText);
            if (match) {
                replaced = true;
                replacementAddedTime = stored.addedTime();
                replacedComponents.add(stored.component());
                iterator.remove();
            }
        }

        if (!replaced) {
            // Putting an existing key overwrites its count with 1 and moves its expiry forward,
            // but in a LinkedHashMap it keeps its original place in insertion order.
            SUPPRESSED_SYSTEM_EVENTS.put(
                    sourceText,
                    new Suppression(1, now + 5_000L)
            );
            // The table holds at most 512 texts; the oldest inserted ones are dropped first.
            while (SUPPRESSED_SYSTEM_EVENTS.size() > 512) {
                String first = SUPPRESSED_SYSTEM_EVENTS.keySet().iterator().next();
                SUPPRESSED_SYSTEM_EVENTS.remove(first);
            }
        }

        StoredMessage stored = buildSystemMessage(
                safeOriginal,
                safeKind,
                replacementAddedTime
        );
        HISTORY.put(UUID.randomUUID(), stored);
        CUSTOM_COMPONENTS.add(stored.component());
        replacedComponents.addAll(trimHistory());

        // Replaced and evicted components both need a rebuild to leave the vanilla list, and are
        // unregistered only after it for the same reason as in accept.
        if (!replacedComponents.isEmpty()) {
            rebuildVisibleMessages(false);
            replacedComponents.forEach(CUSTOM_COMPONENTS::remove);
        } else if (visible(stored)) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui != null) {
                minecraft.gui.getChat().addMessage(stored.component(), null, stored.tag());
            }
        }
    }

    /**
     * Managed lines must be removed from the vanilla chat before the identity set is cleared,
     * because that removal finds them by set membership. Unlike clearHistory, this also resets the
     * channel view to LOCAL.
     */
    public static void clear() {
        removeCustomMessagesFromVanillaChat();
        HISTORY.clear();
        RECENT_MESSAGE_TIMES.clear();
        CUSTOM_COMPONENTS.clear();
        SUPPRESSED_SYSTEM_EVENTS.clear();
        selectedChannel = ChatChannel.LOCAL;
        renderedChannelId = ChannelId.LOCAL;
        renderedLegacyChannel = ChatChannel.LOCAL;
    }

    /**
     * Same as clear but leaves the selected and rendered channel untouched.
     */
    public static void clearHistory() {
        removeCustomMessagesFromVanillaChat();
        HISTORY.clear();
        RECENT_MESSAGE_TIMES.clear();
        CUSTOM_COMPONENTS.clear();
        SUPPRESSED_SYSTEM_EVENTS.clear();
    }

    /**
     * Unknown ids are ignored. The entry keeps its channel, time, added time and advertisement
     * flag, so after the rebuild the placeholder sits where the original line was. The replacement
     * is registered before the rebuild and the old component is unregistered after it, so the old
     * line is filtered out while the new one is treated as managed.
     */
    public static void markDeleted(UUID messageId) {
        StoredMessage previous = HISTORY.get(messageId);
        if (previous == null) return;
        
        Component replacement = Component.translatable("message.maralyschat.deleted")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        GuiMessageTag tag = new GuiMessageTag(
                0x6B7280, null, Component.translatable("message.maralyschat.deleted"), "Solrovia Chat • Deleted");
        
        StoredMessage updated = new StoredMessage(
                previous.channel(),
                previous.channelId(),
                previous.sentAt(),
                replacement,
                tag,
                previous.addedTime(),
                false,
                previous.advertisement(),
                previous.sourceText()
        );
        HISTORY.put(messageId, updated);
        CUSTOM_COMPONENTS.add(replacement);
        rebuildVisibleMessages(false);
        CUSTOM_COMPONENTS.remove(previous.component());
    }

    /**
     * Counts the sends in the channel no older than the window; a negative window counts as zero.
     * Pruning is done in place, so older timestamps are gone for later calls with larger windows
     * too. Example: at time 1,000,000 with a 60,000 ms window the cutoff is 940,000, and a
     * timestamp of 939,999 is removed.
     */
    public static synchronized int recentMessageCount(ChatChannel channel, long windowMillis) {
        if (channel == null) {
            return 0;
        }
        long cutoff = System.currentTimeMillis() - Math.max(0L, windowMillis);
        List<Long> times = RECENT_MESSAGE_TIMES.get(channel);
        if (times == null) {
            return 0;
        }
        times.removeIf(timestamp -> timestamp < cutoff);
        return times.size();
    }

    /**
     * Rebuilds the vanilla list from all foreign lines plus up to 100 visible history entries,
     * newest first. The result is sorted by added tick in descending order and cut to 100 lines.
     * The history walk stops once 100 lines are collected, counting the foreign ones too.
     */
    private static void rebuildVisibleMessages(boolean resetScroll) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui == null) {
            return;
        }

        ChatComponent chat = minecraft.gui.getChat();
        ChatComponentAccessor accessor = (ChatComponentAccessor) chat;
        List<GuiMessage> projected = new ArrayList<>(100);

        for (GuiMessage message : accessor.maralyschat$getAllMessages()) {
            if (!CUSTOM_COMPONENTS.contains(message.content())) {
                projected.add(message);
            }
        }

        List<StoredMessage> history = new ArrayList<>(HISTORY.values());
        for (int index = history.size() - 1; index >= 0 && projected.size() < 100; index--) {
            StoredMessage stored = history.get(index);
            if (visible(stored)) {
                projected.add(new GuiMessage(stored.addedTime(), stored.component(), null, stored.tag()));
            }
        }

        projected.sort(Comparator.comparingInt(GuiMessage::addedTime).reversed());
        if (projected.size() > 100) {
            projected.subList(100, projected.size()).clear();
        }

        List<GuiMessage> allMessages = accessor.maralyschat$getAllMessages();
        allMessages.clear();
        allMessages.addAll(projected);

        // The scroll position and the new-message flag are saved and zeroed before the visible
        // lines are recomputed, so the refresh starts from a known position and the saved value
        // can be restored afterwards.
        int previousScroll = accessor.maralyschat$getChatScrollbarPos();
        boolean hadNewMessageSinceScroll = accessor.maralyschat$getNewMessageSinceScroll();
        accessor.maralyschat$setChatScrollbarPos(0);
        accessor.maralyschat$setNewMessageSinceScroll(false);
        accessor.maralyschat$refreshTrimmedMessages();

        // A channel switch jumps back to the bottom. Otherwise the old position is clamped to what
        // the new line count allows. Example: position 30, 40 wrapped lines, 20 lines per page
        // gives a maximum of 20, so 20 is restored. The new-message flag is only kept while still
        // scrolled up.
        if (resetScroll) {
            chat.resetChatScroll();
        } else {
            int maximumScroll = Math.max(
                    0,
                    accessor.maralyschat$getTrimmedMessages().size() - chat.getLinesPerPage()
            );
            int restoredScroll = Math.min(previousScroll, maximumScroll);
            accessor.maralyschat$setChatScrollbarPos(restoredScroll);
            accessor.maralyschat$setNewMessageSinceScroll(
                    restoredScroll > 0 && hadNewMessageSinceScroll
            );
        }
    }

    /**
     * Only refreshes the visible lines when something was actually removed.
     */
    private static void removeCustomMessagesFromVanillaChat() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui == null) {
            return;
        }

        ChatComponentAccessor accessor = (ChatComponentAccessor) minecraft.gui.getChat();
        if (accessor.maralyschat$getAllMessages().removeIf(message -> CUSTOM_COMPONENTS.contains(message.content()))) {
            accessor.maralyschat$refreshTrimmedMessages();
        }
    }

    /**
     * Advertisements get their own layout. Otherwise the line reads as channel label, separator,
     * optional rank prefix, sender name, ": " and the formatted text. Either the AI channel or a
     * sender role of "AI" (in any case) switches the label and colour to the AI style. The AI role
     * also skips the prefix and draws the name in the accent colour.
     */
    private static StoredMessage buildStoredMessage(ChatMessage message, ChannelId channelId) {
        ChannelId safeChannelId = channelId == null
                ? ChannelId.fromLegacy(message.channel())
                : channelId;
        if (AdvertisementPresentation.isAdvertisement(message.senderRole())) {
            return buildAdvertisementMessage(message, safeChannelId);
        }

        boolean ai = ChannelId.AI.equals(safeChannelId);
        String senderRole = SenderPresentation.role(message.senderRole());
        String luckPermsPrefix = SenderPresentation.prefix(message.senderRole());
        boolean aiAssistant = "AI".equalsIgnoreCase(senderRole);

        int color = aiAssistant || ai ? SOLROVIA_ACCENT : switch (message.channel()) {
            case GLOBAL -> SOLROVIA_ACCENT;
            case LOCAL -> SOLROVIA_LOCAL;
            case CLAN -> 0x9B7BEA;
            case ADMIN -> 0xE05B67;
        };

        String channelLabel = aiAssistant || ai ? "ИИ" : switch (message.channel()) {
            case GLOBAL -> "ГЛОБАЛЬНЫЙ";
            case LOCAL -> "ЛОКАЛЬНЫЙ";
            // A blank clan tag falls back to the generic label; otherwise the tag is upper-cased
            // with the root locale so the result does not depend on the system language.
            case CLAN -> message.clanTag().isBlank() ? "КЛАН" : message.clanTag().toUpperCase(Locale.ROOT);
            case ADMIN -> "КОМАНДА";
        };
        // The key is derived from the legacy channel name, e.g. CLAN gives
        // "message.maralyschat.clan", and the AI channel uses its own tooltip key.
        String hoverKey = ai ? "tooltip.maralyschat.ai" : "message.maralyschat." + message.channel().name().toLowerCase(Locale.ROOT);

        Style channelStyle = Style.EMPTY
                .withColor(color)
                .withBold(true)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable(hoverKey)));

        MutableComponent component = Component.empty()
                .append(Component.literal(channelLabel).withStyle(channelStyle))
                .append(separator());

        if (!aiAssistant && !luckPermsPrefix.isBlank()) {
            component.append(formatLuckPermsPrefix(luckPermsPrefix))
                    .append(Component.literal(" "));
        }

        if (aiAssistant) {
            component.append(Component.literal(message.senderName()).withStyle(Style.EMPTY.withColor(SOLROVIA_ACCENT).withBold(true)));
        } else {
            component.append(Component.literal(message.senderName()).withStyle(Style.EMPTY.withColor(SOLROVIA_WHITE)));
        }

        component
                .append(Component.literal(": ").withStyle(Style.EMPTY.withColor(SOLROVIA_DARK)))
                .append(formatMessageText(message.text(), color));

        GuiMessageTag tag = new GuiMessageTag(color, null, Component.translatable(hoverKey), "Solrovia Chat • " + channelLabel);

        // Non-system entries carry an empty source text, so acceptServerEvent never matches them.
        return new StoredMessage(
                message.channel(),
                safeChannelId,
                message.sentAtEpochMillis(),
                component,
                tag,
                currentGuiTick(),
                false,
                false,
                ""
        );
    }

    /**
     * The label is the stripped sender name, or a fixed word when the name is null or blank.
     * Colour, bold and italic come from the message's dimension. The advertisement flag makes
     * visible show the entry only in its exact channel.
     */
    private static StoredMessage buildAdvertisementMessage(
            ChatMessage message,
            ChannelId channelId
    ) {
        int color = AdvertisementPresentation.color(message.dimension());
        Style bodyStyle = Style.EMPTY
                .withColor(color)
                .withBold(AdvertisementPresentation.bold(message.dimension()))
                .withItalic(AdvertisementPresentation.italic(message.dimension()));
        String label = message.senderName() == null || message.senderName().isBlank()
                ? "РЕКЛАМА"
                : message.senderName().strip();
        Component tooltip = Component.literal("Автоматическое объявление");

        MutableComponent component = Component.empty()
                .append(Component.literal(label).withStyle(Style.EMPTY
                        .withColor(color)
                        .withBold(true)
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, tooltip))))
                .append(separator())
                .append(formatRichText(message.text(), color, bodyStyle));

        GuiMessageTag tag = new GuiMessageTag(
                color,
                null,
                tooltip,
                "Solrovia Chat • " + label
        );
        return new StoredMessage(
                message.channel(),
                channelId,
                message.sentAtEpochMillis(),
                component,
                tag,
                currentGuiTick(),
                false,
                true,
                ""
        );
    }

    private static StoredMessage buildSystemMessage(
            Component original,
            SystemEventKind eventKind
    ) {
        return buildSystemMessage(original, eventKind, currentGuiTick());
    }

    /**
     * System entries are always filed under GLOBAL with the current wall-clock time, which is what
     * acceptServerEvent's five-second window compares against. SYSTEM and WHISPER kinds keep the
     * original content, and WHISPER is additionally recoloured and italicised. Every other kind is
     * reduced to plain text, and ADVANCEMENT keeps the original as a hover tooltip. The tag's
     * hover text is always the original component.
     */
    private static StoredMessage buildSystemMessage(
            Component original,
            SystemEventKind eventKind,
            int addedTime
    ) {
        SystemEventKind safeKind = eventKind == null
                ? SystemEventKind.SYSTEM
                : eventKind;
        int color = safeKind.color();
        String sourceText = systemText(original, safeKind);

        MutableComponent component = Component.empty()
                .append(Component.literal(safeKind.label())
                        .withStyle(Style.EMPTY.withColor(color).withBold(true)))
                .append(separator());

        MutableComponent preserved;
        if (safeKind == SystemEventKind.SYSTEM) {
            preserved = SystemMessageContent.preserve(original, sourceText).copy();
        } else if (safeKind == SystemEventKind.WHISPER) {
            preserved = SystemMessageContent.preserve(original, sourceText).copy();
            preserved.setStyle(preserved.getStyle().withColor(color).withItalic(true));
        } else {
            preserved = Component.literal(sourceText)
                    .withStyle(Style.EMPTY.withColor(SOLROVIA_WHITE));
            if (safeKind == SystemEventKind.ADVANCEMENT && original != null) {
                preserved.setStyle(preserved.getStyle().withHoverEvent(
                        new HoverEvent(HoverEvent.Action.SHOW_TEXT, original.copy())
                ));
            }
        }
        component.append(preserved);
        GuiMessageTag tag = new GuiMessageTag(
                color,
                null,
                original,
                "Solrovia Chat • " + safeKind.label()
        );
        return new StoredMessage(
                ChatChannel.GLOBAL,
                ChannelId.GLOBAL,
                System.currentTimeMillis(),
                component,
                tag,
                addedTime,
                true,
                false,
                sourceText
        );
    }

    /**
     * Returns 0 while no GUI exists; this tick is what StoredMessage.addedTime stores and what the
     * rebuild sorts by.
     */
    private static int currentGuiTick() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gui == null ? 0 : minecraft.gui.getGuiTicks();
    }

    /**
     * Trimmed text is used unless it is blank or a lone dash; only then does a fixed sentence for
     * the kind stand in. So two empty events of the same kind get the same key and match each
     * other during suppression and replacement.
     */
    private static String systemText(Component component, SystemEventKind kind) {
        String text = component == null ? "" : component.getString().trim();
        if (!text.isBlank() && !"-".equals(text) && !"—".equals(text)) {
            return text;
        }
        return switch (kind == null ? SystemEventKind.SYSTEM : kind) {
            case JOIN -> "Игрок вошёл в игру.";
            case LEAVE -> "Игрок вышел из игры.";
            case DEATH -> "Игрок погиб.";
            case ADVANCEMENT -> "Игрок получил новое достижение.";
            case KILL -> "Игрок был убит.";
            case WHISPER -> "Личное сообщение.";
            case SYSTEM -> "Системное событие.";
        };
    }

    /**
     * Expired entries are purged on every call. A hit uses up one unit of the count and the entry
     * disappears when the count reaches zero, so each registration from acceptServerEvent swallows
     * exactly one vanilla line.
     */
    private static boolean consumeSuppression(String sourceText) {
        long now = System.currentTimeMillis();
        SUPPRESSED_SYSTEM_EVENTS.entrySet().removeIf(
                entry -> entry.getValue().expiresAt() < now
        );
        Suppression suppression = SUPPRESSED_SYSTEM_EVENTS.get(sourceText);
        if (suppression == null || suppression.expiresAt() < now) {
            return false;
        }
        if (suppression.remaining() <= 1) {
            SUPPRESSED_SYSTEM_EVENTS.remove(sourceText);
        } else {
            SUPPRESSED_SYSTEM_EVENTS.put(
                    sourceText,
                    new Suppression(suppression.remaining() - 1, suppression.expiresAt())
            );
        }
        return true;
    }

    /**
     * Evicts the oldest entries until the limit holds and returns their components, so the caller
     * can rebuild the chat and then unregister them.
     */
    private static List<Component> trimHistory() {
        List<Component> removedComponents = new ArrayList<>();
        while (HISTORY.size() > CLIENT_HISTORY_LIMIT) {
            UUID first = HISTORY.keySet().iterator().next();
            StoredMessage removed = HISTORY.remove(first);
            if (removed != null) {
                removedComponents.add(removed.component());
            }
        }
        return removedComponents;
    }

    /**
     * An advertisement shows only when its channel id equals the selected id. In the AI view only
     * AI entries show, and AI entries are hidden everywhere else. GLOBAL shows every legacy
     * channel; any other selection asks the legacy channel whether it receives the entry's
     * channel. System entries show in every view.
     */
    private static boolean visible(StoredMessage stored) {
        if (stored.advertisement()) {
            ChannelId selected = ClientSessionState.selectedChannelId();
            if (selected == null) {
                selected = ChannelId.fromLegacy(selectedChannel);
            }
            return selected.equals(stored.channelId());
        }
        if (!stored.system()) {
            ChannelId selected = ClientSessionState.selectedChannelId();
            if (ChannelId.AI.equals(selected)) {
                return ChannelId.AI.equals(stored.channelId());
            }
            if (ChannelId.AI.equals(stored.channelId())) {
                return false;
            }
            return selectedChannel == ChatChannel.GLOBAL
                    || selectedChannel.receives(stored.channel());
        }
        return true;
    }

    /**
     * Highlights each case-insensitive occurrence of the local player's name. The name is quoted,
     * so characters in it are matched literally. Example: name "Steve" and text "hi steve!" give
     * "hi " in the base style, "steve" in the accent colour and bold, then "!" in the base style.
     * Without a player, the text is returned in a single style.
     */
    private static Component highlightMentions(String text, int accent, Style baseStyle) {
        Minecraft minecraft = Minecraft.getInstance();
        String playerName = minecraft.player == null ? "" : minecraft.player.getGameProfile().getName();
        if (playerName.isBlank()) {
            return Component.literal(text).withStyle(baseStyle);
        }

        Matcher mention = Pattern.compile(
                Pattern.quote(playerName),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
        ).matcher(text);
        MutableComponent result = Component.empty();
        int offset = 0;
        while (mention.find()) {
            int match = mention.start();
            if (match > offset) {
                result.append(Component.literal(text.substring(offset, match)).withStyle(baseStyle));
            }
            result.append(Component.literal(mention.group())
                                  .withStyle(baseStyle.withColor(accent).withBold(true)));
            offset = mention.end();
        }
        if (offset < text.length()) {
            result.append(Component.literal(text.substring(offset)).withStyle(baseStyle));
        }
        return result;
    }

    private static Component formatMessageText(String text, int accent) {
        return formatRichText(text, accent, Style.EMPTY.withColor(SOLROVIA_WHITE));
    }

    /**
     * Walks the text left to right. Backtick spans become copy-to-clipboard runs, and paired
     * markers make bold, underlined, strikethrough or italic runs. Unmatched markers fall through
     * as plain text. Example: "a `x` b" yields "a " plain, "x" copyable, " b" plain. A null text
     * gives an empty component.
     */
    private static Component formatRichText(
            String text,
            int accent,
            Style baseStyle
    ) {
        MutableComponent result = Component.empty();
        String value = text == null ? "" : text;
        int cursor = 0;
        while (cursor < value.length()) {
            int codeEnd = value.indexOf('`', cursor + 1);
            // Empty backtick pairs, or a backtick with no partner, are not code and fall through.
            if (value.charAt(cursor) == '`' && codeEnd > cursor + 1) {
                appendCopyable(result, value.substring(cursor + 1, codeEnd), accent, baseStyle);
                cursor = codeEnd + 1;
                continue;
            }

            String marker = markdownMarkerAt(value, cursor);
            if (marker != null) {
                int end = value.indexOf(marker, cursor + marker.length());
                if (end > cursor + marker.length()) {
                    Style markedStyle = switch (marker) {
                        case "**" -> baseStyle.withBold(true);
                        case "__" -> baseStyle.withUnderlined(true);
                        case "~~" -> baseStyle.withStrikethrough(true);
                        default -> baseStyle.withItalic(true);
                    };
                    appendStyledPlain(result, value.substring(cursor + marker.length(), end), accent, markedStyle);
                    cursor = end + marker.length();
                    continue;
                }
            }

            // The search for the next marker starts one past the cursor, so each pass consumes at
            // least one character even when the cursor sits on an unmatched marker.
            int next = nextMarkdownMarker(value, cursor + 1);
            int end = next < 0 ? value.length() : next;
            appendStyledPlain(result, value.substring(cursor, end), accent, baseStyle);
            cursor = end;
        }
        return result;
    }

    private static void appendStyledPlain(
            MutableComponent result,
            String text,
            int accent,
            Style base
    ) {
        Matcher matcher = URL.matcher(text);
        int offset = 0;
        while (matcher.find()) {
            if (matcher.start() > offset) {
                result.append(highlightMentions(
                        text.substring(offset, matcher.start()),
                        accent,
                        base
                ));
            }
            String label = matcher.group();
            String target = label.regionMatches(true, 0, "http://", 0, 7)
                    || label.regionMatches(true, 0, "https://", 0, 8)
                    ? label : "https://" + label;
            Style linkStyle = base
                    .withColor(accent)
                    .withUnderlined(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, target))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(target)));
            result.append(Component.literal(label).withStyle(linkStyle));
            offset = matcher.end();
        }
        if (offset < text.length()) {
            result.append(highlightMentions(text.substring(offset), accent, base));
        }
    }

    private static void appendCopyable(
            MutableComponent result,
            String text,
            int accent,
            Style baseStyle
    ) {
        Style style = baseStyle
                .withColor(accent)
                .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, text))
                .withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Нажмите, чтобы скопировать")
                ));
        result.append(Component.literal(text).withStyle(style));
    }

    /**
     * Double markers are checked before the single asterisk so that "**" is not read as two
     * italics. The caller only passes an index inside the text.
     */
    private static String markdownMarkerAt(String text, int index) {
        if (text.startsWith("**", index)) return "**";
        if (text.startsWith("__", index)) return "__";
        if (text.startsWith("~~", index)) return "~~";
        if (text.charAt(index) == '*') return "*";
        return null;
    }

    /**
     * Returns the smallest index at or after the start where any marker, including a backtick,
     * begins, or -1 when there is none.
     */
    private static int nextMarkdownMarker(String text, int from) {
        int best = -1;
        for (String marker : new String[] {"**", "__", "~~", "*", "`"}) {
            int index = text.indexOf(marker, from);
            if (index >= 0 && (best < 0 || index < best)) {
                best = index;
            }
        }
        return best;
    }

    /**
     * Turns a rank prefix into styled runs. The text is white until a code changes it. It
     * understands &#RRGGBB, the &x&R&R&G&G&B&B form, single legacy codes after & or the section
     * sign, and short MiniMessage-style tags. A tag that is not recognised stays in the output as
     * literal text. Pending text is flushed before every style change so that each run keeps the
     * style it was written in.
     */
    private static Component formatLuckPermsPrefix(String rawPrefix) {
        String value = rawPrefix == null ? "" : rawPrefix;
        MutableComponent result = Component.empty();
        StringBuilder text = new StringBuilder();
        Style style = Style.EMPTY.withColor(SOLROVIA_WHITE);
        int index = 0;
        while (index < value.length()) {
            char character = value.charAt(index);
            if ((character == '&' || character == '\u00a7') && index + 1 < value.length()) {
                Integer directHex = directHexColor(value, index);
                if (directHex != null) {
                    appendPrefixRun(result, text, style);
                    style = style.withColor(directHex);
                    // Skips the marker, '#' and six hex digits, eight characters in all.
                    index += 8;
                    continue;
                }

                HexSequence hexSequence = legacyHexSequence(value, index);
                if (hexSequence != null) {
                    appendPrefixRun(result, text, style);
                    style = style.withColor(hexSequence.rgb());
                    index = hexSequence.endIndex();
                    continue;
                }

                ChatFormatting formatting = ChatFormatting.getByCode(value.charAt(index + 1));
                if (formatting != null) {
                    appendPrefixRun(result, text, style);
                    // A reset code goes back to the white default rather than an empty style, so
                    // later text keeps the chat's base colour.
                    style = formatting == ChatFormatting.RESET
                            ? Style.EMPTY.withColor(SOLROVIA_WHITE)
                            : style.applyLegacyFormat(formatting);
                    index += 2;
                    continue;
                }
            }

            if (character == '<') {
                int end = value.indexOf('>', index + 1);
                // The tag including its brackets may span at most 49 characters; longer ones are
                // treated as text.
                if (end > index && end - index <= 48) {
                    Style tagged = applyMiniMessageTag(
                            style,
                            value.substring(index + 1, end)
                    );
                    if (tagged != null) {
                        appendPrefixRun(result, text, style);
                        style = tagged;
                        index = end + 1;
                        continue;
                    }
                }
            }

            text.append(character);
            index++;
        }
        appendPrefixRun(result, text, style);
        return result;
    }

    private static void appendPrefixRun(
            MutableComponent result,
            StringBuilder text,
            Style style
    ) {
        if (text.isEmpty()) {
            return;
        }
        result.append(Component.literal(text.toString()).withStyle(style));
        text.setLength(0);
    }

    /**
     * Expects the marker, '#' and six characters; parseHexColor rejects anything that is not valid
     * hex.
     */
    private static Integer directHexColor(String value, int index) {
        if (index + 7 < value.length() && value.charAt(index + 1) == '#') {
            return parseHexColor(value.substring(index + 2, index + 8));
        }
        return null;
    }

    /**
     * Needs fourteen characters: the marker, 'x' in either case, then six pairs, each starting
     * with the same marker character as the first. The returned end index points just past the
     * sequence.
     */
    private static HexSequence legacyHexSequence(String value, int index) {
        if (index + 13 >= value.length()
                || Character.toLowerCase(value.charAt(index + 1)) != 'x') {
            return null;
        }

        StringBuilder hex = new StringBuilder(6);
        char marker = value.charAt(index);
        for (int part = 0; part < 6; part++) {
            int markerIndex = index + 2 + part * 2;
            if (value.charAt(markerIndex) != marker) {
                return null;
            }
            hex.append(value.charAt(markerIndex + 1));
        }

        Integer rgb = parseHexColor(hex.toString());
        return rgb == null ? null : new HexSequence(rgb, index + 14);
    }

    private static Style applyMiniMessageTag(
            Style current,
            String rawTag
    ) {
        // Tags are matched case-insensitively after stripping. A recognised closing tag does not
        // undo only its own effect but resets the whole style to white. An unknown closing tag
        // returns null and stays as text.
        String tag = rawTag.strip().toLowerCase(Locale.ROOT);
        if (tag.isEmpty()) {
            return null;
        }

        if (tag.startsWith("/")) {
            String closing = tag.substring(1);
            return miniMessageFormatting(closing) == null
                    && !closing.startsWith("#")
                    && !closing.startsWith("color")
                    && !closing.startsWith("gradient")
                    ? null : Style.EMPTY.withColor(SOLROVIA_WHITE);
        }

        if (tag.equals("reset")) {
            return Style.EMPTY.withColor(SOLROVIA_WHITE);
        }

        Integer rgb = null;
        if (tag.startsWith("#")) {
            rgb = parseHexColor(tag.substring(1));
        } else if (tag.startsWith("color:#")) {
            rgb = parseHexColor(tag.substring("color:#".length()));
        } else if (tag.startsWith("gradient:")) {
            // A gradient is approximated by its first colour, with or without a leading '#'.
            String firstColor = tag.substring("gradient:".length()).split(":", 2)[0];
            rgb = parseHexColor(firstColor.startsWith("#") ? firstColor.substring(1) : firstColor);
        }
        if (rgb != null) {
            return current.withColor(rgb);
        }

        ChatFormatting formatting = miniMessageFormatting(tag);
        return formatting == null ? null : current.applyLegacyFormat(formatting);
    }

    private static ChatFormatting miniMessageFormatting(String tag) {
        return switch (tag) {
            case "bold", "b" -> ChatFormatting.BOLD;
            case "italic", "i", "em" -> ChatFormatting.ITALIC;
            case "underlined", "underline", "u" -> ChatFormatting.UNDERLINE;
            case "strikethrough", "st" -> ChatFormatting.STRIKETHROUGH;
            case "obfuscated", "obf" -> ChatFormatting.OBFUSCATED;
            // Other names go to vanilla's lookup with dashes turned into underscores, so
            // "dark-red" is looked up as "dark_red"; unknown names give null.
            default -> ChatFormatting.getByName(tag.replace('-', '_'));
        };
    }

    /**
     * Accepts exactly six characters read as base 16; any other length or non-hex input gives
     * null.
     */
    private static Integer parseHexColor(String value) {
        if (value == null || value.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(value, 16);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static MutableComponent separator() {
        return Component.literal(" • ").withStyle(Style.EMPTY.withColor(SOLROVIA_DARK));
    }

    /**
     * The colour parsed from a legacy hex sequence and the index just after it.
     */
    private record HexSequence(int rgb, int endIndex) {
    }

    /**
     * One history entry. addedTime is the GUI tick used for ordering in the vanilla chat, system
     * and advertisement choose the visibility rules, and sourceText is only filled in for system
     * entries, where it is the matching key.
     */
    private record StoredMessage(
            ChatChannel channel,
            ChannelId channelId,
            long sentAt,
            Component component,
            GuiMessageTag tag,
            int addedTime,
            boolean system,
            boolean advertisement,
            String sourceText
    ) {
    }

    /**
     * How many more matching vanilla lines to swallow, and the epoch millisecond after which the
     * entry is ignored and purged.
     */
    private record Suppression(int remaining, long expiresAt) {
    }
}
