/*
 * Runs server-side chat: it tracks each online player's selected channel and routes their messages
 * to the right recipients. Each player's choice is kept twice, as a built-in ChatChannel and as a
 * ChannelId, and validated against config switches, staff permissions and clan membership. Inbound
 * chat passes replay and rate gates, then handleChat's chain of policy, length, link, mute,
 * duplicate and cooldown checks, before one ChatMessage is built, delivered per recipient and
 * logged. playerJoined seeds per-player state and playerLeft clears it; syncSession pushes the
 * resulting state to the client after changes. Provider channels from ChannelRegistry go through
 * handleExternalMessage instead.
 */
package ru.solrovia.maralyschat.server;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.SolroviaChat;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.api.ChannelProvider;
import ru.solrovia.maralyschat.api.ChannelRegistry;
import ru.solrovia.maralyschat.api.ClanChannelProvider;
import ru.solrovia.maralyschat.api.ClanSnapshot;
import ru.solrovia.maralyschat.api.SolroviaChatApi;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.chat.MessageNormalizer;
import ru.solrovia.maralyschat.chat.SenderPresentation;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.moderation.MuteEntry;
import ru.solrovia.maralyschat.moderation.MuteScope;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffProfile;
import ru.solrovia.maralyschat.security.StaffRole;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.storage.DatabaseService;
import ru.solrovia.maralyschat.storage.DeletedMessage;
import ru.solrovia.maralyschat.storage.RecipientLog;

public final class ServerChatManager {
    /**
     * Shared singleton; the constructor is private. The maps below are plain HashMaps, and the
     * asynchronous database callbacks reach them only through playerRef.execute.
     */
    public static final ServerChatManager INSTANCE = new ServerChatManager();

    private static final Pattern LINK = Pattern.compile("(?i)(?:https?://|www\\.)\\S+|\\b[a-z0-9.-]+\\.(?:com|net|org|ru|io|gg)\\b");

    /**
     * Built-in channel per player; lookups default to LOCAL when a player has no entry.
     */
    private final Map<UUID, ChatChannel> selectedChannels = new HashMap<>();
    /**
     * Exact channel id per player. For provider channels the built-in slot above holds CLAN for
     * the clan provider and LOCAL for any other, so this map is the only record of which provider
     * channel was chosen.
     */
    private final Map<UUID, ChannelId> selectedChannelIds = new HashMap<>();
    /**
     * Ids that refreshAllChannels walks; filled on join or clone and emptied on leave.
     */
    private final Set<UUID> onlinePlayerIds = new HashSet<>();
    /**
     * Held weakly so this singleton does not keep a stopped server reachable; refreshed on every
     * join and clone.
     */
    private WeakReference<MinecraftServer> serverRef = new WeakReference<>(null);
    /**
     * Channel to restore when toggleAdminChannel switches a player back out of ADMIN.
     */
    private final Map<UUID, ChatChannel> previousChannels = new HashMap<>();
    /**
     * Local-chat reception flag per player; a missing entry counts as enabled in localDelivery.
     */
    private final Map<UUID, Boolean> localReception = new HashMap<>();
    /**
     * The four guards keep per-player state and are cleared for a player in playerLeft and for
     * every known player in reset.
     */
    private final DuplicateGuard duplicateGuard = new DuplicateGuard();
    private final MessageCooldownGuard messageCooldownGuard = new MessageCooldownGuard();
    private final PacketRateLimiter rateLimiter = new PacketRateLimiter();
    private final ReplayGuard replayGuard = new ReplayGuard();
    /**
     * Recent messages in arrival order, oldest first; remember() trims it to the configured
     * in-memory limit.
     */
    private final ArrayDeque<ChatMessage> history = new ArrayDeque<>();

    private ServerChatManager() {}

    /**
     * Collects ids from both selection maps before clearing anything, because the guards can only
     * be cleared per player. The old server reference is then cleared and replaced with an empty
     * one.
     */
    public void reset() {
        Set<UUID> players = new HashSet<>(selectedChannels.keySet());
        players.addAll(previousChannels.keySet());
        for (UUID playerId : players) {
            duplicateGuard.clear(playerId);
            messageCooldownGuard.clear(playerId);
            rateLimiter.clear(playerId);
            replayGuard.clear(playerId);
        }
        selectedChannels.clear();
        selectedChannelIds.clear();
        onlinePlayerIds.clear();
        this.serverRef.clear();
        this.serverRef = new WeakReference<>(null);
        previousChannels.clear();
        localReception.clear();
        history.clear();
    }

    /**
     * Linear scan over the bounded history, counting messages whose channel is the same enum
     * constant and whose send time is at or after the given instant. Messages already trimmed from
     * history are not counted.
     */
    public int recentMessageCount(ChatChannel channel, long fromEpochMillis) {
        int count = 0;
        for (ChatMessage message : history) {
            if (message.channel() == channel && message.sentAtEpochMillis() >= fromEpochMillis) {
                count++;
            }
        }
        return count;
    }

    /**
     * Order matters: the player is registered, persisted and staff-authenticated first. The
     * configured default channel is then selected and synced right away, so the client holds a
     * valid session before the asynchronous loads below finish.
     */
    public void playerJoined(ServerPlayer player) {
        UUID playerId = player.getUUID();
        OnlinePlayerRef playerRef = OnlinePlayerRef.of(player);
        onlinePlayerIds.add(playerId);
        serverRef = new WeakReference<>(player.getServer());
        DatabaseService.INSTANCE.saveUser(playerId, player.getGameProfile().getName(), System.currentTimeMillis());
        StaffProfile profile = StaffService.INSTANCE.authenticatedJoin(player);
        // Only profiles whose displayed role is above PLAYER are written to the staff table.
        if (profile.displayedRole() != StaffRole.PLAYER) {
            DatabaseService.INSTANCE.saveStaff(profile);
        }

        ChatChannel fallback = configuredDefaultChannel();
        selectedChannels.put(playerId, fallback);
        syncSession(player, fallback);

        // When the saved selection arrives, the callback runs through playerRef.execute with the
        // player as connected. The saved value is used only if remembering is enabled, is
        // validated without a notice, and overwrites the fallback. The ChannelId map is left
        // untouched here.
        DatabaseService.INSTANCE.loadSelectedChannel(playerId).thenAccept(saved -> playerRef.execute(connected -> {
            ChatChannel restored = validatedChannel(connected, ServerConfig.REMEMBER_SELECTED_CHANNEL.getAsBoolean()
                    ? saved.orElse(fallback)
                    : fallback, false);
            this.selectedChannels.put(connected.getUUID(), restored);
            this.syncSession(connected, restored);
        }));
        // Until this load completes, localDelivery treats the player as receiving local chat.
        DatabaseService.INSTANCE.loadLocalChatEnabled(playerId)
                .thenAccept(enabled -> playerRef.execute(connected -> this.localReception.put(connected.getUUID(), enabled)));
    }

    /**
     * Re-registers the player and server, then refreshSession revalidates the selection against
     * the new player object and resyncs it.
     */
    public void playerCloned(ServerPlayer player) {
        onlinePlayerIds.add(player.getUUID());
        serverRef = new WeakReference<>(player.getServer());
        refreshSession(player);
    }

    /**
     * Drops every per-player entry and guard state, so a rejoin starts from playerJoined defaults.
     */
    public void playerLeft(ServerPlayer player) {
        UUID id = player.getUUID();
        selectedChannels.remove(id);
        selectedChannelIds.remove(id);
        onlinePlayerIds.remove(id);
        previousChannels.remove(id);
        localReception.remove(id);
        duplicateGuard.clear(id);
        messageCooldownGuard.clear(id);
        rateLimiter.clear(id);
        replayGuard.clear(id);
    }

    public ChatChannel selectedChannel(ServerPlayer player) {
        return selectedChannels.getOrDefault(player.getUUID(), ChatChannel.LOCAL);
    }

    /**
     * Without an explicit id, derives one from the built-in selection, which itself defaults to
     * LOCAL.
     */
    public ChannelId selectedChannelId(ServerPlayer player) {
        return selectedChannelIds.getOrDefault(player.getUUID(), ChannelId.fromLegacy(selectedChannel(player)));
    }

    /**
     * If validation substitutes another channel, the player's current session is resent so the
     * client's choice reverts; only an unchanged channel is committed.
     */
    public void selectChannel(ServerPlayer player, long sequence, ChatChannel requested) {
        if (!allowClientAction(player, sequence)) return;
        ChatChannel validated = validatedChannel(player, requested, true);
        if (validated != requested) {
            syncSession(player, selectedChannel(player));
            return;
        }
        setSelectedChannel(player, validated);
    }

    /**
     * A null id returns before the replay check, so it consumes no sequence number. Built-in ids
     * map onto the enum and follow the same validate-or-revert path as the overload above. For
     * other ids, a missing provider is ignored silently. An available provider is selected in
     * memory and synced, but nothing is written to the database. An unavailable one gets a warning
     * and a resync.
     */
    public void selectChannel(ServerPlayer player, long sequence, ChannelId requested) {
        if (requested == null) return;
        if (!allowClientAction(player, sequence)) return;
        ChatChannel builtIn = requested.equals(ChannelId.GLOBAL) ? ChatChannel.GLOBAL
                : requested.equals(ChannelId.LOCAL) ? ChatChannel.LOCAL
                : requested.equals(ChannelId.ADMIN) ? ChatChannel.ADMIN : null;
        if (builtIn != null) {
            ChatChannel validated = validatedChannel(player, builtIn, true);
            if (validated != builtIn) {
                syncSession(player, selectedChannel(player));
                return;
            }
            setSelectedChannel(player, validated);
            return;
        }
        ChannelProvider provider = ChannelRegistry.INSTANCE.provider(requested).orElse(null);
        if (provider != null && provider.isAvailableFor(player)) {
            selectedChannelIds.put(player.getUUID(), requested);
            ClientChatStateBridge.clear(player, requested);
            ChatChannel selected = requested.equals(ClanChannelProvider.ID) ? ChatChannel.CLAN : ChatChannel.LOCAL;
            selectedChannels.put(player.getUUID(), selected);
            syncSession(player, selected);
        } else if (provider != null) {
            String notice = requested.equals(ClanChannelProvider.ID) ? "notice.maralyschat.no_clan" : "notice.maralyschat.channel_unavailable";
            sendNotice(player, ChatPayloads.NoticeKind.WARNING, notice, 0.0, "");
            syncSession(player, selectedChannel(player));
        }
    }

    /**
     * Needs ADMIN_CHAT but skips the replay and rate gates. Leaving ADMIN restores the remembered
     * channel, or GLOBAL if none was stored, after silent validation. Entering ADMIN stores the
     * current channel first.
     */
    public void toggleAdminChannel(ServerPlayer player) {
        if (!StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) {
            sendNotice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_permission", 0.0, "");
            return;
        }
        ChatChannel current = selectedChannel(player);
        if (current == ChatChannel.ADMIN) {
            setSelectedChannel(player, validatedChannel(player, previousChannels.getOrDefault(player.getUUID(), ChatChannel.GLOBAL), false));
        } else {
            previousChannels.put(player.getUUID(), current);
            setSelectedChannel(player, ChatChannel.ADMIN);
        }
    }

    /**
     * Makes ADMIN the persistent selection and syncs it before routing the text, so the client
     * shows the channel even if handleChat then rejects the message.
     */
    public void sendAdminChat(ServerPlayer player, String text) {
        if (!StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) {
            sendNotice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_permission", 0.0, "");
            return;
        }
        selectedChannels.put(player.getUUID(), ChatChannel.ADMIN);
        selectedChannelIds.put(player.getUUID(), ChannelId.ADMIN);
        DatabaseService.INSTANCE.saveSelectedChannel(player.getUUID(), ChatChannel.ADMIN);
        syncSession(player, ChatChannel.ADMIN);
        handleChat(player, text, ChatChannel.ADMIN);
    }

    /**
     * A missing provider gives the channel_unavailable notice. A provider that exists but refuses
     * availability or sending gives no_clan. On success the selection becomes CLAN and is
     * persisted before the text is routed.
     */
    public void sendClanChat(ServerPlayer player, String text) {
        ChannelProvider provider = ChannelRegistry.INSTANCE.provider(ClanChannelProvider.ID).orElse(null);
        if (provider == null || !provider.isAvailableFor(player) || !provider.canSend(player)) {
            String notice = provider == null ? "notice.maralyschat.channel_unavailable" : "notice.maralyschat.no_clan";
            sendNotice(player, ChatPayloads.NoticeKind.WARNING, notice, 0.0, "");
            return;
        }
        selectedChannels.put(player.getUUID(), ChatChannel.CLAN);
        selectedChannelIds.put(player.getUUID(), ClanChannelProvider.ID);
        ClientChatStateBridge.clear(player, ClanChannelProvider.ID);
        DatabaseService.INSTANCE.saveSelectedChannel(player.getUUID(), ChatChannel.CLAN);
        syncSession(player, ChatChannel.CLAN);
        handleChat(player, text, ChatChannel.CLAN);
    }

    /**
     * Sends to the current selection after the replay and rate gates.
     */
    public void handleChatPacket(ServerPlayer player, long sequence, String rawText) {
        if (!allowClientAction(player, sequence)) return;
        handleChat(player, rawText, selectedChannel(player));
    }

    /**
     * Built-in ids send to that channel without changing the selection. For provider ids, a
     * successful send also makes that id the player's selected ChannelId; the clan id goes through
     * the normal chat pipeline, and other ids go to handleExternalMessage.
     */
    public void handleChatPacket(ServerPlayer player, long sequence, ChannelId requested, String rawText) {
        if (!allowClientAction(player, sequence)) return;
        if (requested == null) {
            handleChat(player, rawText, selectedChannel(player));
        } else if (requested.equals(ChannelId.GLOBAL)) {
            handleChat(player, rawText, ChatChannel.GLOBAL);
        } else if (requested.equals(ChannelId.LOCAL)) {
            handleChat(player, rawText, ChatChannel.LOCAL);
        } else if (requested.equals(ChannelId.ADMIN)) {
            handleChat(player, rawText, ChatChannel.ADMIN);
        } else {
            ChannelProvider provider = ChannelRegistry.INSTANCE.provider(requested).orElse(null);
            if (provider == null || !provider.isAvailableFor(player) || !provider.canSend(player)) {
                String notice = requested.equals(ClanChannelProvider.ID) ? "notice.maralyschat.no_clan" : "notice.maralyschat.channel_unavailable";
                sendNotice(player, ChatPayloads.NoticeKind.WARNING, notice, 0.0, "");
            } else {
                selectedChannelIds.put(player.getUUID(), requested);
                if (requested.equals(ClanChannelProvider.ID)) {
                    selectedChannels.put(player.getUUID(), ChatChannel.CLAN);
                    handleChat(player, rawText, ChatChannel.CLAN);
                } else {
                    handleExternalMessage(player, sequence, requested, rawText, provider);
                }
            }
        }
    }

    /**
     * Uses a reduced pipeline: null, blank or over-length text is dropped without a notice. The
     * mute is checked against CLAN for the clan id and LOCAL otherwise. Duplicate, cooldown,
     * policy, history and logging steps are not applied.
     */
    private void handleExternalMessage(ServerPlayer sender, long sequence, ChannelId id, String rawText, ChannelProvider provider) {
        if (rawText == null || rawText.isBlank() || rawText.length() > ServerConfig.MAX_MESSAGE_LENGTH.getAsInt()) return;
        long now = System.currentTimeMillis();
        ChatChannel muteChannel = id.equals(ClanChannelProvider.ID) ? ChatChannel.CLAN : ChatChannel.LOCAL;
        Optional<MuteEntry> activeMute = ModerationService.INSTANCE.activeMute(sender.getUUID(), muteChannel, now);
        if (activeMute.isPresent()) {
            MuteEntry mute = activeMute.get();
            // Permanent mutes report -1. Otherwise remaining milliseconds are rounded up to whole
            // seconds, with a minimum of 1. For example, 1500 ms gives 2.0, and 200 ms or an
            // already elapsed time gives 1.0.
            double remainingSeconds = mute.permanent() ? -1.0 : Math.max(1.0, Math.ceil((mute.expiresAt() - now) / 1000.0));
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.muted", remainingSeconds, mute.reason());
            return;
        }
        Collection<ServerPlayer> raw;
        // A provider throwing a RuntimeException aborts delivery after logging; nothing is sent to
        // anyone.
        try { raw = provider.resolveRecipients(sender.server, sender, rawText); }
        catch (RuntimeException exception) { SolroviaChat.LOGGER.warn("External channel provider failed", exception); return; }
        // An identity-based set, so the same player object returned twice is delivered once.
        Set<ServerPlayer> recipients = Collections.newSetFromMap(new IdentityHashMap<>());
        if (raw != null) {
            for (ServerPlayer recipient : raw) {
                if (recipient == null || recipient.server != sender.server) continue;
                // Skips players from another server and stale objects that are no longer the
                // instance the player list holds for that UUID.
                if (sender.server.getPlayerList().getPlayer(recipient.getUUID()) != recipient) continue;
                recipients.add(recipient);
            }
        }
        String sanitized = MessageNormalizer.sanitizeForDelivery(rawText);
        boolean clanChannel = id.equals(ClanChannelProvider.ID);
        Optional<ClanSnapshot> clan = clanChannel ? SolroviaChatApi.clanFor(sender.getUUID()) : Optional.empty();
        ChatMessage message = new ChatMessage(
                UUID.randomUUID(),
                clanChannel ? ChatChannel.CLAN : ChatChannel.LOCAL,
                sender.getUUID(),
                sender.getGameProfile().getName(),
                senderPresentation(sender),
                sanitized,
                System.currentTimeMillis(),
                sender.serverLevel().dimension().location().toString(),
                sender.getX(), sender.getY(), sender.getZ(),
                ChannelSettingsService.INSTANCE.general().localRadius(),
                clan.map(ClanSnapshot::id).orElse(""),
                clan.map(ClanSnapshot::name).orElse(""),
                clan.map(ClanSnapshot::tag).orElse(""),
                clan.map(ClanSnapshot::memberRole).orElse("")
        );
        // The payload carries the provider id alongside the message; unread is marked for every
        // recipient except the sender.
        for (ServerPlayer recipient : recipients) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(recipient, new ChatPayloads.ChatDeliveryPayload(message, id));
            if (recipient != sender) ClientChatStateBridge.markUnread(recipient, id);
        }
    }

    /**
     * Unlike the packet handlers, this path applies no replay or rate gate.
     */
    public void handleVanillaChatFallback(ServerPlayer player, String rawText) {
        handleChat(player, rawText, selectedChannel(player));
    }

    /**
     * First, a non-built-in selected id is rechecked against its provider; a missing provider or
     * one that throws counts as unavailable. An unavailable id is dropped and its unread state
     * cleared. A CLAN slot then moves to the fallback channel, which is persisted. Next, the
     * built-in slot is revalidated silently. Finally, the session is always resent.
     */
    public void refreshSession(ServerPlayer player) {
        ChannelId dynamic = selectedChannelIds.get(player.getUUID());
        if (dynamic != null && !dynamic.isBuiltIn()) {
            ChannelProvider provider = ChannelRegistry.INSTANCE.provider(dynamic).orElse(null);
            boolean available = provider != null;
            if (available) {
                try { available = provider.isAvailableFor(player); }
                catch (RuntimeException exception) {
                    available = false;
                    SolroviaChat.LOGGER.warn("Channel provider {} failed live availability check", dynamic, exception);
                }
            }
            if (!available) {
                selectedChannelIds.remove(player.getUUID());
                ClientChatStateBridge.clear(player, dynamic);
                if (selectedChannel(player) == ChatChannel.CLAN) {
                    ChatChannel fallback = fallbackChannel(player);
                    selectedChannels.put(player.getUUID(), fallback);
                    selectedChannelIds.put(player.getUUID(), ChannelId.fromLegacy(fallback));
                    DatabaseService.INSTANCE.saveSelectedChannel(player.getUUID(), fallback);
                }
            }
        }
        ChatChannel selected = selectedChannel(player);
        ChatChannel validated = validatedChannel(player, selected, false);
        if (validated != selected) {
            selectedChannels.put(player.getUUID(), validated);
            // replace only rewrites the id when it still equals the old built-in id, so a provider
            // id stored for this player is not overwritten.
            selectedChannelIds.replace(player.getUUID(), ChannelId.fromLegacy(selected), ChannelId.fromLegacy(validated));
            DatabaseService.INSTANCE.saveSelectedChannel(player.getUUID(), validated);
        }
        syncSession(player, validated);
    }

    public void refreshChannels(ServerPlayer player) {
        refreshSession(player);
    }

    /**
     * Does nothing until some join or clone has recorded a server. It walks a snapshot of the ids
     * and skips any id the player list no longer resolves.
     */
    public void refreshAllChannels() {
        MinecraftServer server = serverRef.get();
        if (server == null) return;
        for (UUID playerId : new ArrayList<>(onlinePlayerIds)) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) refreshChannels(player);
        }
    }

    /**
     * Updates the in-memory flag immediately and persists it for the next join.
     */
    public void setLocalReception(ServerPlayer player, boolean enabled) {
        localReception.put(player.getUUID(), enabled);
        DatabaseService.INSTANCE.saveLocalChatEnabled(player.getUUID(), enabled);
    }

    /**
     * Admin packets share the same replay and rate budget as chat packets.
     */
    public boolean allowAdminAction(ServerPlayer player, long sequence) {
        return allowClientAction(player, sequence);
    }

    /**
     * Only recipients recorded for the message who are still online get the removal packet. The
     * stored message id must parse as a UUID string.
     */
    public void broadcastDeletion(DeletedMessage deleted) {
        MinecraftServer server = serverRef.get();
        if (server == null) return;
        for (UUID recipientId : deleted.recipientIds()) {
            ServerPlayer recipient = server.getPlayerList().getPlayer(recipientId);
            if (recipient != null) {
                PacketDistributor.sendToPlayer(recipient, new ChatPayloads.MessageDeletedPayload(UUID.fromString(deleted.message().id())));
            }
        }
    }

    /**
     * Gate order is shortcut routing, config switch, validation, global switch, staff-only mode,
     * policy, emptiness, memory command, length, toxicity tracking, links, mute, duplicate and
     * cooldown. The first failing gate sends at most one notice and stops.
     */
    private void handleChat(ServerPlayer sender, String rawText, ChatChannel requestedChannel) {
        // A configured quick prefix can rewrite both the text and the target channel before any
        // check runs.
        MessageNormalizer.RoutedInput routed = MessageNormalizer.routeShortcut(
                rawText,
                requestedChannel,
                ServerConfig.QUICK_GLOBAL_PREFIX_ENABLED.getAsBoolean(),
                ServerConfig.QUICK_GLOBAL_PREFIX.get()
        );

        rawText = routed.text();
        requestedChannel = routed.channel();

        // The error key depends on whether both local and global chat are switched off or only
        // this channel is.
        if (!configChannelEnabled(requestedChannel) && requestedChannel != ChatChannel.CLAN) {
            if (!ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean() && !ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean()) {
                sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_channels", 0.0, "");
            } else {
                sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.channel_disabled", 0.0, "");
            }
            return;
        }

        ChatChannel channel = validatedChannel(sender, requestedChannel, true);
        // A substituted channel means rejection; the message is not rerouted to the fallback.
        if (channel != requestedChannel) return;
        ChannelPolicy policy = ChannelSettingsService.INSTANCE.policy(channel);
        // Bypass comes from the SYSTEM_SETTINGS permission or from the sender's role being exempt
        // under this channel's policy; it skips the switch, policy, link, duplicate and cooldown
        // gates, but not mutes.
        boolean staffBypass = StaffService.INSTANCE.has(sender, Permission.SYSTEM_SETTINGS)
                || policy.bypasses(StaffService.INSTANCE.role(sender.getUUID()));
        if (!ChannelSettingsService.INSTANCE.chatEnabled() && !staffBypass) {
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.chat_disabled", 0.0, "");
            return;
        }
        // Staff-only mode requires OPEN_PANEL and is not lifted by staffBypass.
        if (ChannelSettingsService.INSTANCE.staffOnly() && !StaffService.INSTANCE.has(sender, Permission.OPEN_PANEL)) {
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.staff_only", 0.0, "");
            return;
        }
        if ((!policy.enabled() || policy.readOnly()) && !staffBypass) {
            // A disabled channel reports channel_disabled and an enabled but read-only one reports
            // read_only; both carry the policy's reason text.
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, policy.enabled()
                    ? "notice.maralyschat.read_only" : "notice.maralyschat.channel_disabled", 0.0, policy.disabledReason());
            return;
        }

        String sanitized = MessageNormalizer.sanitizeForDelivery(rawText);
        if (sanitized.isEmpty()) {
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.empty", 0.0, "");
            return;
        }

        // Keeps the full text for the AI question before any truncation below.
        String aiQuestion = sanitized;
        // Memory commands are stored for the AI and confirmed, and are never broadcast.
        if (AiChatService.isMemoryCommand(sanitized)) {
            AiChatService.rememberPlayer(sender, AiChatService.memoryCommandText(sanitized));
            sendNotice(sender, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.settings_saved", 0.0, "");
            return;
        }
        // The tighter of the policy limit and the global config limit applies.
        int maximumLength = Math.min(policy.maximumLength(), ServerConfig.MAX_MESSAGE_LENGTH.getAsInt());
        if (channel == ChatChannel.GLOBAL && AiChatService.isMention(sanitized)) {
            // Global mentions get a limit of at least 2000, and text over 900 characters is cut to
            // 897 characters plus "...". For example, a 1200-character mention becomes at most 900
            // characters, so it always passes the length check.
            maximumLength = Math.max(maximumLength, 2000);
            if (sanitized.length() > 900) sanitized = sanitized.substring(0, 897).stripTrailing() + "...";
        }
        if (sanitized.length() > maximumLength) {
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.too_long", maximumLength, "");
            return;
        }
        // Toxicity is observed only in global chat, before the link and mute gates, so messages
        // rejected later still count toward the streak used at the end.
        int solroviaAbuseStreak = channel == ChatChannel.GLOBAL ? SolroviaToxicityGuard.observe(sender, sanitized) : 0;
        if (!policy.linksAllowed() && LINK.matcher(sanitized).find() && !staffBypass) {
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.links_blocked", 0.0, "");
            return;
        }

        long now = System.currentTimeMillis();
        // Mutes are checked per channel and cannot be bypassed.
        Optional<MuteEntry> activeMute = ModerationService.INSTANCE.activeMute(sender.getUUID(), channel, now);
        if (activeMute.isPresent()) {
            MuteEntry mute = activeMute.get();
            double remainingSeconds = mute.permanent() ? -1.0 : Math.max(1.0, Math.ceil((mute.expiresAt() - now) / 1000.0));
            sendNotice(sender, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.muted", remainingSeconds, mute.reason());
            return;
        }

        String normalized = MessageNormalizer.normalizeForDuplicateCheck(sanitized);
        // Seconds are converted to milliseconds with rounding; for example, 2.5 gives 2500, and 0
        // disables the check.
        long duplicateCooldown = Math.round(ServerConfig.DUPLICATE_COOLDOWN_SECONDS.get() * 1000.0);
        if (policy.antiSpam() && policy.duplicateProtection() && ServerConfig.DUPLICATE_PROTECTION.getAsBoolean() && duplicateCooldown > 0L && !staffBypass) {
            long remaining = duplicateGuard.remainingMillis(sender.getUUID(), normalized, now, duplicateCooldown);
            if (remaining > 0L) {
                // The notice shows seconds rounded up to tenths: 1234 ms gives ceil(12.34) = 13,
                // shown as 1.3.
                sendNotice(sender, ChatPayloads.NoticeKind.WARNING, ServerConfig.DUPLICATE_KEY.get(), Math.ceil(remaining / 100.0) / 10.0, "");
                return;
            }
        }
        long configuredCooldown = Math.round(ServerConfig.MESSAGE_COOLDOWN_SECONDS.get() * 1000.0);
        // The strictest of the config cooldown, policy cooldown and slow mode applies. For
        // example, 1 s, 3000 ms and 0 give 3000 ms.
        long messageCooldown = Math.max(Math.max(configuredCooldown, policy.cooldownMillis()),
                ChannelSettingsService.INSTANCE.general().slowModeMillis());
        if (policy.antiSpam() && ServerConfig.FLOOD_PROTECTION.getAsBoolean() && messageCooldown > 0L && !staffBypass) {
            long remaining = messageCooldownGuard.remainingMillis(sender.getUUID(), now, messageCooldown);
            if (remaining > 0L) {
                sendNotice(sender, ChatPayloads.NoticeKind.WARNING, ServerConfig.FLOOD_KEY.get(), Math.ceil(remaining / 100.0) / 10.0, "");
                return;
            }
        }

        Optional<ClanSnapshot> clan = SolroviaChatApi.clanFor(sender.getUUID());
        double radius = ChannelSettingsService.INSTANCE.general().localRadius();
        ChatMessage message = new ChatMessage(
                UUID.randomUUID(), channel, sender.getUUID(), sender.getGameProfile().getName(), senderPresentation(sender), sanitized, now,
                sender.serverLevel().dimension().location().toString(), sender.getX(), sender.getY(), sender.getZ(), radius,
                clan.map(ClanSnapshot::id).orElse(""), clan.map(ClanSnapshot::name).orElse(""),
                clan.map(ClanSnapshot::tag).orElse(""), clan.map(ClanSnapshot::memberRole).orElse(""));
        // Guards are recorded only after every gate passes, so rejected messages do not reset the
        // duplicate or cooldown windows.
        duplicateGuard.record(sender.getUUID(), normalized, now, duplicateCooldown);
        messageCooldownGuard.record(sender.getUUID(), now);
        remember(message);
        AiChatService.rememberPlayerChat(sender, channel.name(), sanitized);
        AiChatService.observePlayerMessage(sender, sanitized);

        // Every online player, including those who don't receive the message, gets a log entry
        // with the delivery reason and distance.
        List<RecipientLog> recipientLogs = new ArrayList<>();
        int otherRecipients = 0;
        for (ServerPlayer recipient : sender.getServer().getPlayerList().getPlayers()) {
            DeliveryResult delivery = delivery(recipient, sender, channel, radius);
            recipientLogs.add(new RecipientLog(
                    recipient.getUUID(), recipient.getGameProfile().getName(),
                    delivery.delivered(), delivery.distance(), delivery.reason()));
            if (delivery.delivered()) {
                PacketDistributor.sendToPlayer(recipient, new ChatPayloads.ChatDeliveryPayload(message));
                // A recipient is resynced only when unread indicators are on and they are viewing
                // a different channel, so the client learns of the new unread mark.
                if (recipient != sender) {
                    otherRecipients++;
                    ChannelId messageChannel = ChannelId.fromLegacy(channel);
                    ChannelId selectedChannel = selectedChannelIds.getOrDefault(recipient.getUUID(), ChannelId.fromLegacy(selectedChannel(recipient)));
                    if (ServerConfig.UNREAD_INDICATORS_ENABLED.getAsBoolean() && !messageChannel.equals(selectedChannel)) {
                        ClientChatStateBridge.markUnread(recipient, messageChannel);
                        syncSession(recipient, selectedChannel(recipient));
                    }
                }
            }
        }

        // Persisting needs both the master logging switch and the per-channel switch.
        if (ServerConfig.CHAT_LOGGING_ENABLED.getAsBoolean() && channelLoggingEnabled(channel)) DatabaseService.INSTANCE.saveMessage(message, recipientLogs);
        // The AI is asked after delivery, using the untruncated text with the mention removed.
        if (channel == ChatChannel.GLOBAL && AiChatService.isMention(sanitized)) {
            AiChatService.INSTANCE.askPublic(sender, AiChatService.stripMention(aiQuestion));
        }
        // Once the streak reaches the kick threshold, the sender may first be muted in all scopes
        // for one hour, with themselves as issuer and a fixed reason. The AI service then handles
        // the abuse and the streak is reset.
        if (SolroviaToxicityGuard.reachedKickThreshold(solroviaAbuseStreak)) {
            if (SolroviaToxicityGuard.shouldMuteAfterKick(sender)) {
                ModerationService.INSTANCE.mute(sender.getUUID(), sender.getUUID(), MuteScope.ALL,
                        Duration.ofHours(1).toMillis(), "Три кика за оскорбления Solrovia", System.currentTimeMillis());
            }
            AiChatService.INSTANCE.handleSolroviaAbuse(sender);
            SolroviaToxicityGuard.reset(sender);
        }
        // Tells a local speaker that nobody else heard them; the sender's own copy does not count.
        if (channel == ChatChannel.LOCAL && otherRecipients == 0) {
            sendNotice(sender, ChatPayloads.NoticeKind.INFO, ServerConfig.NO_RECIPIENTS_KEY.get(), 0.0, "");
        }
    }

    /**
     * Clamps the limit to 128..900; for example, 100 becomes 128. Each cut looks back up to 80
     * characters, never below 32, for whitespace or one of . ! ? ; or newline, and cuts after it.
     * Failing that, it cuts hard at the limit. Pieces are stripped, and empty or null input yields
     * a single empty string.
     */
    private static List<String> splitForDelivery(String text, int limit) {
        List<String> parts = new ArrayList<>();
        String remaining = text == null ? "" : text.trim();
        int safeLimit = Math.max(128, Math.min(900, limit));
        while (remaining.length() > safeLimit) {
            int cut = safeLimit;
            for (int index = safeLimit; index >= Math.max(32, safeLimit - 80); index--) {
                char character = remaining.charAt(index - 1);
                if (Character.isWhitespace(character) || ".!?;\n".indexOf(character) >= 0) {
                    cut = index;
                    break;
                }
            }
            parts.add(remaining.substring(0, cut).strip());
            remaining = remaining.substring(cut).strip();
        }
        if (!remaining.isBlank()) parts.add(remaining);
        return parts.isEmpty() ? List.of("") : parts;
    }

    /**
     * The sender always receives their own message with distance 0. Global delivers to everyone,
     * clan to members of the sender's clan, and admin to holders of ADMIN_CHAT. Distance is null
     * across dimensions and also for a denied admin recipient.
     */
    private DeliveryResult delivery(ServerPlayer recipient, ServerPlayer sender, ChatChannel channel, double radius) {
        if (recipient == sender) return new DeliveryResult(true, 0.0D, "SENDER");
        return switch (channel) {
            case GLOBAL -> new DeliveryResult(true, distanceWhenComparable(recipient, sender), "DELIVERED");
            case LOCAL -> localDelivery(recipient, sender, radius);
            case CLAN -> SolroviaChatApi.sameClan(sender.getUUID(), recipient.getUUID())
                    ? new DeliveryResult(true, distanceWhenComparable(recipient, sender), "DELIVERED")
                    : new DeliveryResult(false, distanceWhenComparable(recipient, sender), "DIFFERENT_CLAN");
            case ADMIN -> StaffService.INSTANCE.has(recipient, Permission.ADMIN_CHAT)
                    ? new DeliveryResult(true, distanceWhenComparable(recipient, sender), "DELIVERED")
                    : new DeliveryResult(false, null, "INSUFFICIENT_PERMISSION");
        };
    }

    /**
     * Checks run in order: reception off, other dimension unless cross-dimension local chat is
     * allowed, then range. With radius 50, a distance of 50.0 is delivered and 50.1 is TOO_FAR.
     */
    private DeliveryResult localDelivery(ServerPlayer recipient, ServerPlayer sender, double radius) {
        if (!localReception.getOrDefault(recipient.getUUID(), true)) {
            return new DeliveryResult(false, null, "LOCAL_DISABLED");
        }
        if (recipient.serverLevel().dimension() != sender.serverLevel().dimension() && !ServerConfig.LOCAL_CROSS_DIMENSION.getAsBoolean()) {
            return new DeliveryResult(false, null, "OTHER_DIMENSION");
        }
        double distance = recipient.distanceTo(sender);
        if (distance > radius) return new DeliveryResult(false, distance, "TOO_FAR");
        return new DeliveryResult(true, distance, "DELIVERED");
    }

    /**
     * Callers detect rejection by comparing the returned constant with the request. A
     * config-disabled channel goes to fallbackChannel. A missing admin permission or a missing
     * clan goes to selectedFallback, keeping the current choice when it is still valid. A null
     * request is treated as LOCAL.
     */
    private ChatChannel validatedChannel(ServerPlayer player, ChatChannel requested, boolean notify) {
        ChatChannel channel = requested == null ? ChatChannel.LOCAL : requested;
        if (channel == ChatChannel.GLOBAL && !ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean()
                || channel == ChatChannel.LOCAL && !ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean()
                || channel == ChatChannel.ADMIN && !ServerConfig.ADMIN_CHAT_ENABLED.getAsBoolean()) {
            if (notify) sendNotice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.channel_disabled", 0.0, "");
            return fallbackChannel(player);
        }
        if (channel == ChatChannel.ADMIN && !StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) {
            if (notify) sendNotice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_permission", 0.0, "");
            return selectedFallback(player);
        }
        if (channel == ChatChannel.CLAN && SolroviaChatApi.clanFor(player.getUUID()).isEmpty()) {
            if (notify) sendNotice(player, ChatPayloads.NoticeKind.WARNING, "notice.maralyschat.no_clan", 0.0, "");
            return selectedFallback(player);
        }
        return channel;
    }

    /**
     * Keeps the stored selection unless it is ADMIN without permission, CLAN without a clan, or
     * switched off in config.
     */
    private ChatChannel selectedFallback(ServerPlayer player) {
        ChatChannel current = selectedChannels.getOrDefault(player.getUUID(), ChatChannel.LOCAL);
        if (current == ChatChannel.ADMIN && !StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) return fallbackChannel(player);
        if (current == ChatChannel.CLAN && SolroviaChatApi.clanFor(player.getUUID()).isEmpty()) return fallbackChannel(player);
        if (!configChannelEnabled(current)) return fallbackChannel(player);
        return current;
    }

    /**
     * Prefers LOCAL, then GLOBAL. With both off, it returns the current selection even if that
     * channel is disabled.
     */
    private ChatChannel fallbackChannel(ServerPlayer player) {
        if (ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean()) return ChatChannel.LOCAL;
        if (ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean()) return ChatChannel.GLOBAL;
        return selectedChannels.getOrDefault(player.getUUID(), ChatChannel.LOCAL);
    }

    private static boolean channelLoggingEnabled(ChatChannel channel) {
        return switch (channel) {
            case GLOBAL -> ServerConfig.GLOBAL_CHAT_LOGGING_ENABLED.getAsBoolean();
            case LOCAL -> ServerConfig.LOCAL_CHAT_LOGGING_ENABLED.getAsBoolean();
            case CLAN -> ServerConfig.CLAN_CHAT_LOGGING_ENABLED.getAsBoolean();
            case ADMIN -> ServerConfig.ADMIN_CHAT_LOGGING_ENABLED.getAsBoolean();
        };
    }

    /**
     * Updates both maps, clears unread for the channel, sends only the channel packet rather than
     * a full session, and persists the choice.
     */
    private void setSelectedChannel(ServerPlayer player, ChatChannel channel) {
        selectedChannels.put(player.getUUID(), channel);
        selectedChannelIds.put(player.getUUID(), ChannelId.fromLegacy(channel));
        ClientChatStateBridge.clear(player, ChannelId.fromLegacy(channel));
        PacketDistributor.sendToPlayer(player, new ChatPayloads.SyncChannelPayload(channel));
        DatabaseService.INSTANCE.saveSelectedChannel(player.getUUID(), channel);
    }

    /**
     * Full client snapshot covering channel, permissions, clan, maintenance text, enabled and
     * read-only masks, the quick-prefix settings, visible channel definitions, the exact selected
     * id and unread state.
     */
    private void syncSession(ServerPlayer player, ChatChannel channel) {
        Optional<ClanSnapshot> clan = SolroviaChatApi.clanFor(player.getUUID());
        PacketDistributor.sendToPlayer(player, new ChatPayloads.SyncSessionPayload(
                channel,
                StaffService.INSTANCE.clientPermissionMask(player),
                clan.isPresent(),
                clan.map(ClanSnapshot::name).orElse(""),
                ChannelSettingsService.INSTANCE.general().maintenanceMessage(),
                enabledChannelMask(),
                readOnlyChannelMask(),
                ServerConfig.QUICK_GLOBAL_PREFIX_ENABLED.getAsBoolean(),
                effectiveQuickPrefix(),
                ServerConfig.UNREAD_INDICATORS_ENABLED.getAsBoolean(),
                ChannelRegistry.INSTANCE.effectiveDefinitions(player),
                selectedChannelIds.getOrDefault(player.getUUID(), ChannelId.fromLegacy(channel)),
                ClientChatStateBridge.unread(player)
        ));
    }

    private static String effectiveQuickPrefix() {
        String prefix = ServerConfig.QUICK_GLOBAL_PREFIX.get();
        // Accepts a non-blank prefix of at most four characters, otherwise "!". For example,
        // "!!!!!" with five characters gives "!".
        return prefix != null && !prefix.isBlank() && prefix.length() <= 4 ? prefix : "!";
    }

    /**
     * Combines the displayed staff role and the LuckPerms prefix into one encoded string carried
     * with each message.
     */
    private static String senderPresentation(ServerPlayer player) {
        return SenderPresentation.encode(
                StaffService.INSTANCE.displayedRole(player.getUUID()),
                LuckPermsPrefixResolver.resolve(player)
        );
    }

    /**
     * The rate limiter is consulted only after the sequence passes the replay check; either
     * failure sends a warning and rejects the action.
     */
    private boolean allowClientAction(ServerPlayer player, long sequence) {
        if (!replayGuard.accept(player.getUUID(), sequence)) {
            sendNotice(player, ChatPayloads.NoticeKind.WARNING, "notice.maralyschat.replayed_packet", 0.0, "");
            return false;
        }
        if (!rateLimiter.allow(player.getUUID(), System.currentTimeMillis(), ServerConfig.PACKETS_PER_SECOND.getAsInt())) {
            sendNotice(player, ChatPayloads.NoticeKind.WARNING, "notice.maralyschat.rate_limited", 0.0, "");
            return false;
        }
        return true;
    }

    /**
     * With system messages off, INFO and WARNING notices are dropped, but ERROR notices are always
     * sent.
     */
    private void sendNotice(ServerPlayer player, ChatPayloads.NoticeKind kind, String key, double numberArgument, String textArgument) {
        if (!ServerConfig.SYSTEM_MESSAGES_ENABLED.getAsBoolean()
                && (kind == ChatPayloads.NoticeKind.INFO || kind == ChatPayloads.NoticeKind.WARNING)) return;
        PacketDistributor.sendToPlayer(player, new ChatPayloads.NoticePayload(kind, key, numberArgument, textArgument));
    }

    /**
     * Only a config value equal to "GLOBAL", ignoring case, prefers global; anything else prefers
     * local. A disabled preference falls to whichever chat is on, and to LOCAL when both are off.
     */
    private ChatChannel configuredDefaultChannel() {
        String value = ServerConfig.DEFAULT_CHANNEL.get();
        ChatChannel preferred = "GLOBAL".equalsIgnoreCase(value) ? ChatChannel.GLOBAL : ChatChannel.LOCAL;
        if (preferred == ChatChannel.LOCAL && ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean()) return preferred;
        if (preferred == ChatChannel.GLOBAL && ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean()) return preferred;
        if (ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean()) return ChatChannel.LOCAL;
        if (ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean()) return ChatChannel.GLOBAL;
        return ChatChannel.LOCAL;
    }

    /**
     * Appends, then feeds the AI memory, then trims from the oldest end. A limit of zero or less
     * empties the history.
     */
    private void remember(ChatMessage message) {
        history.addLast(message);
        AiChatService.rememberChatMessage(message);
        int limit = ChannelSettingsService.INSTANCE.general().inMemoryMessageLimit();
        while (history.size() > limit) history.removeFirst();
    }

    /**
     * One bit per channel ordinal, set only when both the policy and the config enable it; the
     * channel at ordinal 2 sets the value 4.
     */
    private static int enabledChannelMask() {
        int mask = 0;
        for (ChatChannel channel : ChatChannel.values()) {
            if (ChannelSettingsService.INSTANCE.policy(channel).enabled() && configChannelEnabled(channel)) {
                mask |= 1 << channel.ordinal();
            }
        }
        return mask;
    }

    /**
     * Clan chat has no config switch, so it always counts as enabled here.
     */
    private static boolean configChannelEnabled(ChatChannel channel) {
        return switch (channel) {
            case GLOBAL -> ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean();
            case LOCAL -> ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean();
            case ADMIN -> ServerConfig.ADMIN_CHAT_ENABLED.getAsBoolean();
            case CLAN -> true;
        };
    }

    /**
     * Reflects only policy read-only flags, regardless of config enablement.
     */
    private static int readOnlyChannelMask() {
        int mask = 0;
        for (ChatChannel channel : ChatChannel.values()) {
            if (ChannelSettingsService.INSTANCE.policy(channel).readOnly()) mask |= 1 << channel.ordinal();
        }
        return mask;
    }

    /**
     * Distance is only meaningful within one dimension; otherwise null is returned.
     */
    private static Double distanceWhenComparable(ServerPlayer first, ServerPlayer second) {
        return first.serverLevel().dimension() == second.serverLevel().dimension()
                ? Double.valueOf(first.distanceTo(second))
                : null;
    }

    /**
     * Per-recipient outcome recorded in the chat log; distance is null when it was not measured.
     */
    private record DeliveryResult(boolean delivered, Double distance, String reason) {}
}
