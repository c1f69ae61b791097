/*
 * Receives admin-panel actions from a client, checks them against a per-player sequence gate, and
 * runs the matching handler. Most handlers check a staff permission and turn the payload's string
 * fields into typed values. They apply the change through the settings, moderation or staff
 * services, persist it with DatabaseService, reply with a NoticePayload and, for most actions,
 * write an audit entry. The export, delete and teleport handlers run asynchronously and send their
 * reply through an OnlinePlayerRef once their future completes. Channel and general-setting
 * changes refresh every online session and resend the settings to the acting player.
 */
package ru.solrovia.maralyschat.server;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.moderation.DurationParser;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.moderation.MuteEntry;
import ru.solrovia.maralyschat.moderation.MuteScope;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffRole;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.storage.AuditEntry;
import ru.solrovia.maralyschat.storage.DatabaseService;
import ru.solrovia.maralyschat.storage.DeletedMessage;
import ru.solrovia.maralyschat.storage.HtmlArchiveExporter;
import ru.solrovia.maralyschat.storage.MessageQuery;

public final class AdminActionService {
    private AdminActionService() {}

    /**
     * Entry point for every admin action. If allowAdminAction rejects the payload's sequence
     * number, the action is dropped with no notice. What first, second and number mean depends on
     * the action: for SET_STAFF_DISABLED any non-zero number means disable.
     */
    public static void handle(ServerPlayer player, ChatPayloads.AdminActionPayload payload) {
        if (!ServerChatManager.INSTANCE.allowAdminAction(player, payload.sequence())) return;
        switch (payload.action()) {
            case TOGGLE_CHANNEL_ENABLED -> toggleEnabled(player, payload.first());
            case TOGGLE_CHANNEL_READ_ONLY -> toggleReadOnly(player, payload.first());
            case SET_CHANNEL_POLICY -> setChannelPolicy(player, payload.first());
            case SET_GENERAL_SETTINGS -> setGeneralSettings(player, payload.first());
            case CLEAR_VISIBLE_HISTORY -> clearVisibleHistory(player);
            case EXPORT_HTML -> exportHtml(player, payload.first());
            case DELETE_MESSAGE -> deleteMessage(player, payload.first(), payload.second());
            case WARN_PLAYER -> warnPlayer(player, payload.first(), payload.second());
            case MUTE_PLAYER -> mutePlayer(player, payload.first(), payload.second());
            case UNMUTE_PLAYER -> unmutePlayer(player, payload.first());
            case REMOVE_WARNING -> removeWarning(player, payload.first(), payload.second());
            case SET_STAFF_ROLE -> setStaffRole(player, payload.first(), payload.second());
            case SET_STAFF_PERMISSIONS -> setStaffPermissions(player, payload.first(), payload.second());
            case SET_STAFF_DISABLED -> setStaffDisabled(player, payload.first(), payload.number() != 0);
            case REMOVE_STAFF -> removeStaff(player, payload.first());
            case TELEPORT_TO_MESSAGE -> teleportToMessage(player, payload.first());
            case ADD_AI_MEMORY -> addAiMemory(player, payload.first());
            case CLEAR_AI_MEMORY -> clearAiMemory(player);
            case SET_AI_MODEL -> setAiModel(player, payload.first());
        }
    }

    /**
     * The AI actions are gated on operator level 2 rather than on a staff Permission. After the
     * memory changes, the snapshot is resent so the panel shows the new contents.
     */
    private static void addAiMemory(ServerPlayer player, String text) {
        if (!player.hasPermissions(2)) { notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_permission", 0, ""); return; }
        AiChatService.remember(player, text); sendAiMemory(player);
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.settings_saved", 0, "");
    }

    private static void clearAiMemory(ServerPlayer player) {
        if (!player.hasPermissions(2)) { notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_permission", 0, ""); return; }
        AiChatService.clearMemory(); sendAiMemory(player);
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.settings_saved", 0, "");
    }

    /**
     * Because of short-circuiting, setModel is never called for a player without level 2. Both
     * that case and a model rejected by setModel produce the same ai_model_invalid notice.
     */
    private static void setAiModel(ServerPlayer player, String model) {
        if (!player.hasPermissions(2) || !AiChatService.setModel(model)) {
            notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.ai_model_invalid", 0, ""); return;
        }
        AdminDataService.sendSettings(player);
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.ai_model_saved", 0, "");
    }

    /**
     * Public, so other code can push the memory list. For players below level 2 it returns
     * silently and sends nothing.
     */
    public static void sendAiMemory(ServerPlayer player) {
        if (!player.hasPermissions(2)) return;
        PacketDistributor.sendToPlayer(player, new ChatPayloads.AiMemoryPayload(AiChatService.memorySnapshotEntries(player)));
    }

    /**
     * Each field falls back to the channel's current value when absent and is bounded by the
     * limits passed alongside it. For example, the cooldown lies between 0 and 3,600,000 (one hour
     * in milliseconds), and the maximum length lies between 1 and 1024.
     */
    private static void setChannelPolicy(ServerPlayer player, String encodedForm) {
        if (!require(player, Permission.MANAGE_CHANNELS)) return;
        Map<String, String> form = AdminFormCodec.decode(encodedForm);
        // An unknown or missing channel name ends the action without any notice to the player.
        ChatChannel channel = channel(form.get("channel")); if (channel == null) return;
        ChannelPolicy previous = ChannelSettingsService.INSTANCE.policy(channel);
        // Unlike the other fields, bypassRoles has no fallback to the previous policy, so a form
        // without that key stores an empty role list.
        String bypassRoles = sanitizeRoles(form.get("bypassRoles"));
        ChannelPolicy updated = new ChannelPolicy(AdminFormCodec.bool(form, "enabled", previous.enabled()), AdminFormCodec.bool(form, "readOnly", previous.readOnly()),
                limited(form.getOrDefault("reason", previous.disabledReason()), 256),
                AdminFormCodec.longValue(form, "cooldown", previous.cooldownMillis(), 0L, 3_600_000L),
                AdminFormCodec.integer(form, "maxLength", previous.maximumLength(), 1, 1024),
                AdminFormCodec.bool(form, "links", previous.linksAllowed()), AdminFormCodec.bool(form, "duplicates", previous.duplicateProtection()),
                AdminFormCodec.bool(form, "antiSpam", previous.antiSpam()), bypassRoles);
        // The policy is stored before sessions are refreshed, so every session is rebuilt against
        // the new values.
        ChannelSettingsService.INSTANCE.update(channel, updated); refreshSessions(player);
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.channel_toggled", 0, channel.name());
        // The full previous and updated policies are stored as text, so the audit row shows every
        // field that changed.
        audit(player, "SET_CHANNEL_POLICY", channel.name(), updated.disabledReason(), previous.toString(), updated.toString());
    }

    /**
     * Works like the channel policy form. Slow mode lies between 0 and 3,600,000, radius between 1
     * and 10,000, retention between 1 and 3650, and the in-memory message limit between 10 and
     * 10000. The default channel is matched case-insensitively and keeps the old value when
     * unrecognised.
     */
    private static void setGeneralSettings(ServerPlayer player, String encodedForm) {
        if (!require(player, Permission.SYSTEM_SETTINGS)) return;
        Map<String, String> form = AdminFormCodec.decode(encodedForm); GeneralSettings previous = ChannelSettingsService.INSTANCE.general();
        GeneralSettings updated = new GeneralSettings(AdminFormCodec.bool(form, "chatEnabled", previous.chatEnabled()),
                AdminFormCodec.bool(form, "staffOnly", previous.staffOnly()),
                AdminFormCodec.longValue(form, "slowMode", previous.slowModeMillis(), 0L, 3_600_000L),
                enumValue(ChatChannel.class, form.get("defaultChannel"), previous.defaultChannel()),
                limited(form.getOrDefault("maintenance", previous.maintenanceMessage()), 512),
                AdminFormCodec.decimal(form, "radius", previous.localRadius(), 1D, 10_000D),
                AdminFormCodec.integer(form, "retention", previous.operativeRetentionDays(), 1, 3650),
                AdminFormCodec.integer(form, "memory", previous.inMemoryMessageLimit(), 10, 10000));
        ChannelSettingsService.INSTANCE.updateGeneral(updated); refreshSessions(player);
        audit(player, "SET_GENERAL_SETTINGS", "CHAT", "", previous.toString(), updated.toString());
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.settings_saved", 0, "");
    }

    /**
     * Only a clear packet is sent to each connected client, the actor included. No stored history
     * is touched, and the actor gets no notice.
     */
    private static void clearVisibleHistory(ServerPlayer player) {
        if (!require(player, Permission.MANAGE_CHANNELS)) return;
        for (ServerPlayer connected : player.getServer().getPlayerList().getPlayers()) PacketDistributor.sendToPlayer(connected, new ChatPayloads.ClearVisibleChatPayload());
        audit(player, "CLEAR_VISIBLE_HISTORY", "ALL_CLIENTS", "", "visible", "cleared");
    }

    /**
     * Flips only the enabled flag and copies every other policy field unchanged. The notice text
     * reads like "NAME: OFF".
     */
    private static void toggleEnabled(ServerPlayer player, String channelName) {
        if (!require(player, Permission.MANAGE_CHANNELS)) return;
        ChatChannel channel = channel(channelName); if (channel == null) return;
        ChannelPolicy previous = ChannelSettingsService.INSTANCE.policy(channel);
        ChannelPolicy updated = new ChannelPolicy(!previous.enabled(), previous.readOnly(), previous.disabledReason(), previous.cooldownMillis(), previous.maximumLength(), previous.linksAllowed(), previous.duplicateProtection(), previous.antiSpam(), previous.bypassRoles());
        ChannelSettingsService.INSTANCE.update(channel, updated); refreshSessions(player);
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.channel_toggled", 0, channel.name() + ": " + (updated.enabled() ? "ON" : "OFF"));
        audit(player, "TOGGLE_CHANNEL", channel.name(), "", Boolean.toString(previous.enabled()), Boolean.toString(updated.enabled()));
    }

    /**
     * Same pattern as toggleEnabled, flipping only the read-only flag.
     */
    private static void toggleReadOnly(ServerPlayer player, String channelName) {
        if (!require(player, Permission.MANAGE_CHANNELS)) return;
        ChatChannel channel = channel(channelName); if (channel == null) return;
        ChannelPolicy previous = ChannelSettingsService.INSTANCE.policy(channel);
        ChannelPolicy updated = new ChannelPolicy(previous.enabled(), !previous.readOnly(), previous.disabledReason(), previous.cooldownMillis(), previous.maximumLength(), previous.linksAllowed(), previous.duplicateProtection(), previous.antiSpam(), previous.bypassRoles());
        ChannelSettingsService.INSTANCE.update(channel, updated); refreshSessions(player);
        notice(player, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.channel_toggled", 0, channel.name() + " READ_ONLY: " + updated.readOnly());
        audit(player, "TOGGLE_READ_ONLY", channel.name(), "", Boolean.toString(previous.readOnly()), Boolean.toString(updated.readOnly()));
    }

    /**
     * A blank or null filter becomes an empty string. Anything else is prefixed with "form:"
     * before archiveFilter parses it.
     */
    private static void exportHtml(ServerPlayer player, String encodedFilter) {
        if (!require(player, Permission.HTML_EXPORT)) return;
        MessageQuery filter = AdminDataService.archiveFilter(encodedFilter == null || encodedFilter.isBlank() ? "" : "form:" + encodedFilter);
        OnlinePlayerRef playerRef = OnlinePlayerRef.of(player);
        // The completion callback replies through playerRef rather than the captured player. On
        // failure it sends export_failed and writes no audit entry. On success it reports the
        // absolute path and audits the path as the target.
        HtmlArchiveExporter.export(player.getServer(), filter).whenComplete((path, error) -> playerRef.execute(connected -> { if (error != null) { notice(connected, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.export_failed", 0, ""); return; } notice(connected, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.export_ready", 0, path.toAbsolutePath().toString()); audit(connected, "HTML_EXPORT", path.toString(), "", "", "created"); }));
    }

    private static void deleteMessage(ServerPlayer player, String idText, String reasonText) {
        if (!require(player, Permission.DELETE_MESSAGES)) return;
        // idText is a comma-separated list of message UUIDs; at most 100 distinct ids are processed.
        List<UUID> ids = Arrays.stream(idText.split(",")).map(String::trim).map(AdminActionService::parseUuid).flatMap(Optional::stream).distinct().limit(100).toList();
        if (ids.isEmpty()) { notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.message_not_found", 0, ""); return; }
        // A blank reason is replaced by a fixed default text. A supplied reason is cut to 256
        // characters without trimming.
        String reason = reasonText == null || reasonText.isBlank() ? "Удалено через административную панель" : reasonText.substring(0, Math.min(256, reasonText.length()));
        UUID actorId = player.getUUID();
        OnlinePlayerRef playerRef = OnlinePlayerRef.of(player);
        // One delete future is started per id, all at once. Their list order matches ids, which
        // the callback relies on when it pairs results with ids by index.
        var operations = ids.stream().map(id -> DatabaseService.INSTANCE.deleteMessage(id, actorId, reason)).toList();
        // The callback runs only after every delete future has finished, so the join calls below
        // never wait. It also runs when a delete completes exceptionally, and only that id is
        // skipped.
        CompletableFuture.allOf(operations.toArray(CompletableFuture[]::new)).whenComplete((ignored, error) -> playerRef.execute(connected -> {
            // Example: with three ids where one delete fails, one finds nothing and one succeeds,
            // deleted ends at 1. One deletion is broadcast, one audit row is written, and
            // messages_deleted is sent with number 1.
            int deleted = 0;
            for (int index = 0; index < operations.size(); index++) {
                Optional<DeletedMessage> result = operations.get(index).isCompletedExceptionally() ? Optional.empty() : operations.get(index).join();
                // Each successful deletion is broadcast to clients and audited separately, under
                // the id at the same index.
                if (result.isPresent()) { deleted++; ServerChatManager.INSTANCE.broadcastDeletion(result.get()); audit(connected, "DELETE_MESSAGE", ids.get(index).toString(), reason, "visible", "deleted"); }
            }
            if (deleted == 0) {
                notice(connected, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.message_not_found", 0, "");
            } else {
                notice(connected, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.messages_deleted", deleted, "");
            }
        }));
    }

    /**
     * Needs the LOGS permission. A message can only be used as a teleport target when its stored
     * row has a non-blank dimension.
     */
    private static void teleportToMessage(ServerPlayer player, String idText) {
        if (!require(player, Permission.LOGS)) return;
        var id = parseUuid(idText);
        if (id.isEmpty()) { notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.message_not_found", 0, ""); return; }
        OnlinePlayerRef playerRef = OnlinePlayerRef.of(player);
        DatabaseService.INSTANCE.queryMessage(id.get()).thenAccept(row -> playerRef.execute(connected -> {
            if (row.isEmpty() || row.get().dimension() == null || row.get().dimension().isBlank()) {
                notice(connected, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.message_not_found", 0, ""); return;
            }
            // Coordinates go through Math.round, so 10.5 becomes 11 and -0.5 becomes 0. The
            // teleported name is the acting player's own profile name.
            String command = "execute in " + row.get().dimension() + " run tp " + connected.getGameProfile().getName() + " " + Math.round(row.get().x()) + " " + Math.round(row.get().y()) + " " + Math.round(row.get().z());
            // The command runs from the server's own command source stack, not from the player's,
            // so it does not depend on the player's command permission level.
            connected.getServer().getCommands().performPrefixedCommand(connected.getServer().createCommandSourceStack(), command);
            // The exact command text is stored as the audit's new value.
            audit(connected, "TELEPORT_TO_MESSAGE", id.get().toString(), "", "", command);
        }));
    }

    /**
     * The target must be online, because it is looked up by trimmed name among connected players.
     */
    private static void warnPlayer(ServerPlayer actor, String playerName, String reasonText) {
        if (!require(actor, Permission.WARNINGS)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        Map<String, String> form = AdminFormCodec.decode(reasonText);
        // reasonText may be an encoded form. When the decoded map has no reason entry, the whole
        // raw text is used as the reason, capped at 512 characters. The comment is capped at 1024.
        String reason = limited(form.getOrDefault("reason", reasonText), 512), comment = limited(form.get("comment"), 1024);
        UUID relatedMessage = parseUuid(form.get("messageId")).orElse(null);
        // A blank reason gets the same player_not_found notice as an absent target.
        if (target == null || reason.isBlank()) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.player_not_found", 0, ""); return; }
        // The warning is created in memory first and then saved. Only when a related message id
        // was given is it linked to that message.
        var result = ModerationService.INSTANCE.warn(target.getUUID(), actor.getUUID(), reason, comment, relatedMessage, System.currentTimeMillis());
        DatabaseService.INSTANCE.saveWarning(result.warning());
        if (relatedMessage != null) {
            DatabaseService.INSTANCE.linkPunishment(relatedMessage, result.warning().id(), null);
        }
        // When warn returns an automatic mute, every warning in the target's history is saved
        // again, the mute is saved, and a separate audit row is written before the normal WARN
        // audit.
        if (result.automaticMute() != null) { ModerationService.INSTANCE.warningHistory(target.getUUID()).forEach(DatabaseService.INSTANCE::saveWarning); DatabaseService.INSTANCE.saveMute(result.automaticMute()); audit(actor, "AUTO_MUTE_AFTER_WARNINGS", target.getUUID().toString(), reason, "3 warnings", "12h mute"); }
        // The message key shown to the target depends on whether an automatic mute was applied.
        // The active warning count and the reason are passed as arguments.
        target.sendSystemMessage(Component.translatable(result.automaticMute() == null ? "command.maralyschat.warned_target" : "command.maralyschat.warned_target_auto_mute", result.activeCount(), reason));
        audit(actor, "WARN", target.getUUID().toString(), reason, "", result.warning().id().toString());
    }

    private static void mutePlayer(ServerPlayer actor, String playerName, String encodedForm) {
        if (!require(actor, Permission.MUTES)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        Map<String, String> form = AdminFormCodec.decode(encodedForm);
        // An empty result means the duration text could not be parsed. The action is then rejected
        // with invalid_mute, just like an absent target or a blank reason.
        var duration = DurationParser.parseMillis(form.get("duration")); String reason = limited(form.get("reason"), 512);
        if (target == null || duration.isEmpty() || reason.isBlank()) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.invalid_mute", 0, ""); return; }
        // A missing or unrecognised scope defaults to ALL. Matching is case-insensitive, so " all
        // " resolves to ALL.
        MuteScope scope = enumValue(MuteScope.class, form.get("scope"), MuteScope.ALL); UUID relatedMessage = parseUuid(form.get("messageId")).orElse(null);
        String comment = limited(form.get("comment"), 1024);
        MuteEntry mute = ModerationService.INSTANCE.mute(target.getUUID(), actor.getUUID(), scope, duration.getAsLong(), reason, comment, relatedMessage, System.currentTimeMillis());
        DatabaseService.INSTANCE.saveMute(mute);
        if (relatedMessage != null) {
            DatabaseService.INSTANCE.linkPunishment(relatedMessage, null, mute.id());
        }
        target.sendSystemMessage(Component.translatable("command.maralyschat.muted_target", reason));
        // Uses the seven-argument audit so the raw duration text, as typed in the form, is kept.
        audit(actor, "MUTE", target.getUUID().toString(), reason, "", mute.id().toString(), form.get("duration"));
    }

    private static void unmutePlayer(ServerPlayer actor, String playerName) {
        if (!require(actor, Permission.MUTES)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        if (target == null) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.player_not_found", 0, ""); return; }
        // unmuteAll returns the mutes it revoked. Each one is saved back, and an empty list means
        // the target had no active mute, reported as item_not_found.
        var revoked = ModerationService.INSTANCE.unmuteAll(target.getUUID(), actor.getUUID(), System.currentTimeMillis());
        if (!revoked.isEmpty()) { revoked.forEach(DatabaseService.INSTANCE::saveMute); target.sendSystemMessage(Component.translatable("command.maralyschat.unmuted_target")); audit(actor, "UNMUTE", target.getUUID().toString(), "", "active", "revoked=" + revoked.size()); }
        else notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.item_not_found", 0, "");
    }

    private static void removeWarning(ServerPlayer actor, String playerName, String warningId) {
        if (!require(actor, Permission.WARNINGS)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        var id = parseUuid(warningId);
        // Short-circuiting means removeWarning is only called once the target and a parsable id
        // are both present. All three failures share one notice.
        if (target == null || id.isEmpty() || !ModerationService.INSTANCE.removeWarning(target.getUUID(), id.get(), actor.getUUID(), System.currentTimeMillis())) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.item_not_found", 0, ""); return; }
        // If the warning is still in the history after removal, it is saved again so the stored
        // row reflects the change. If it is not found, nothing is saved.
        ModerationService.INSTANCE.warningHistory(target.getUUID()).stream().filter(value -> value.id().equals(id.get())).findFirst().ifPresent(DatabaseService.INSTANCE::saveWarning);
        audit(actor, "REMOVE_WARNING", target.getUUID().toString(), "", warningId, "removed");
    }

    private static void setStaffRole(ServerPlayer actor, String playerName, String roleName) {
        if (!require(actor, Permission.MANAGE_STAFF)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        if (target == null) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.player_not_found", 0, ""); return; }
        // valueOf is case-sensitive here, unlike enumValue. An unknown role name ends the action
        // silently, with no notice.
        StaffRole role; try { role = StaffRole.valueOf(roleName); } catch (IllegalArgumentException exception) { return; }
        // An empty result from assign means the change was refused, reported as protected_staff.
        // On success the profile is saved and the target's session is refreshed before the notice.
        StaffService.INSTANCE.assign(actor, target, role).ifPresentOrElse(profile -> {
            DatabaseService.INSTANCE.saveStaff(profile); ServerChatManager.INSTANCE.refreshSession(target);
            notice(actor, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.staff_updated", 0, target.getGameProfile().getName() + " — " + role.displayName());
            audit(actor, "SET_STAFF_ROLE", target.getUUID().toString(), "", "", role.name());
        }, () -> notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.protected_staff", 0, ""));
    }

    private static void setStaffPermissions(ServerPlayer actor, String playerName, String encoded) {
        if (!require(actor, Permission.MANAGE_STAFF)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        if (target == null) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.player_not_found", 0, ""); return; }
        EnumSet<Permission> permissions = EnumSet.noneOf(Permission.class);
        // Unknown names are skipped. An empty string splits to one empty item, which fails
        // valueOf, so an empty list yields an empty permission set.
        for (String value : encoded.split(",")) try { permissions.add(Permission.valueOf(value.trim())); } catch (IllegalArgumentException ignored) { }
        StaffService.INSTANCE.setExplicitPermissions(actor, target.getUUID(), permissions).ifPresentOrElse(profile -> {
            DatabaseService.INSTANCE.saveStaff(profile); ServerChatManager.INSTANCE.refreshSession(target);
            // The audit value is the EnumSet's text form, a bracketed, comma-separated list in
            // enum order. No success notice is sent.
            audit(actor, "SET_STAFF_PERMISSIONS", target.getUUID().toString(), "", "", permissions.toString());
        }, () -> notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.protected_staff", 0, ""));
    }

    private static void setStaffDisabled(ServerPlayer actor, String playerName, boolean disabled) {
        if (!require(actor, Permission.MANAGE_STAFF)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        // Both an offline target and a refusal by setDisabled produce the same protected_staff
        // notice.
        if (target == null || !StaffService.INSTANCE.setDisabled(actor, target.getUUID(), disabled)) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.protected_staff", 0, ""); return; }
        DatabaseService.INSTANCE.saveStaffDisabled(target.getUUID(), disabled); ServerChatManager.INSTANCE.refreshSession(target);
        // The audit records the opposite flag as the old value and the requested flag as the new
        // one.
        audit(actor, disabled ? "DISABLE_STAFF_ACCESS" : "ENABLE_STAFF_ACCESS", target.getUUID().toString(), "", Boolean.toString(!disabled), Boolean.toString(disabled));
    }

    private static void removeStaff(ServerPlayer actor, String playerName) {
        if (!require(actor, Permission.MANAGE_STAFF)) return;
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(playerName.trim());
        if (target == null) { notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.player_not_found", 0, ""); return; }
        // The profile returned by remove supplies the former role for the audit. The new value is
        // recorded as PLAYER.
        StaffService.INSTANCE.remove(actor, target.getUUID()).ifPresentOrElse(profile -> {
            DatabaseService.INSTANCE.deleteStaff(target.getUUID()); ServerChatManager.INSTANCE.refreshSession(target);
            notice(actor, ChatPayloads.NoticeKind.INFO, "notice.maralyschat.staff_removed", 0, target.getGameProfile().getName());
            audit(actor, "REMOVE_STAFF", target.getUUID().toString(), "", profile.displayedRole().name(), "PLAYER");
        }, () -> notice(actor, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.protected_staff", 0, ""));
    }

    /**
     * Shared permission gate. On failure it sends the no_permission notice itself, so callers only
     * need to return.
     */
    private static boolean require(ServerPlayer player, Permission permission) {
        if (StaffService.INSTANCE.has(player, permission)) return true;
        notice(player, ChatPayloads.NoticeKind.ERROR, "notice.maralyschat.no_permission", 0, ""); return false;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown name gives null, and callers treat
     * null as a reason to stop.
     */
    private static ChatChannel channel(String value) { try { return ChatChannel.valueOf(value); } catch (IllegalArgumentException | NullPointerException ignored) { return null; } }
    /**
     * Null or malformed text gives an empty Optional instead of an exception, which lets callers
     * turn optional form fields into null.
     */
    private static Optional<UUID> parseUuid(String value) { try { return Optional.of(UUID.fromString(value)); } catch (IllegalArgumentException | NullPointerException ignored) { return Optional.empty(); } }
    /**
     * Trims and upper-cases with Locale.ROOT before lookup. Null becomes an empty name, which
     * fails and returns the fallback, so any unrecognised input yields the fallback.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) { try { return Enum.valueOf(type, value == null ? "" : value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return fallback; } }
    /**
     * Null becomes an empty string. Text is trimmed first and then cut, so a 300-character reason
     * with maximum 256 keeps its first 256 characters.
     */
    private static String limited(String value, int maximum) { String safe = value == null ? "" : value.trim(); return safe.substring(0, Math.min(maximum, safe.length())); }
    /**
     * Drops unknown roles and PLAYER and removes duplicates through the EnumSet. Names are then
     * sorted alphabetically, not in enum order, so an input of "player, unknown" yields an empty
     * string.
     */
    private static String sanitizeRoles(String value) { EnumSet<StaffRole> result = EnumSet.noneOf(StaffRole.class); if (value != null) for (String item : value.split(",")) { StaffRole role = enumValue(StaffRole.class, item, null); if (role != null && role != StaffRole.PLAYER) result.add(role); } return result.stream().map(Enum::name).sorted().collect(Collectors.joining(",")); }
    /**
     * The number field carries a count for notices such as messages_deleted. The other callers
     * pass 0.
     */
    private static void notice(ServerPlayer player, ChatPayloads.NoticeKind kind, String key, double number, String text) { PacketDistributor.sendToPlayer(player, new ChatPayloads.NoticePayload(kind, key, number, text)); }
    /**
     * Overload for actions without a duration, which stores an empty duration.
     */
    private static void audit(ServerPlayer player, String action, String target, String reason, String oldValue, String newValue) { audit(player, action, target, reason, oldValue, newValue, ""); }
    /**
     * Resolves the target text in order. A UUID is typed PLAYER and uses the online name if there
     * is one, otherwise it keeps the UUID text. Next comes an online player's name, then a channel
     * name matched case-insensitively, which uses the channel as the type with no id. Anything
     * else is typed SYSTEM.
     */
    private static void audit(ServerPlayer player, String action, String target, String reason, String oldValue, String newValue, String duration) {
        UUID targetId = null;
        String targetName = target == null ? "" : target;
        String targetType = "SYSTEM";
        try {
            targetId = UUID.fromString(targetName);
            targetType = "PLAYER";
            // Prefer the current player name when the target is online.
            ServerPlayer online = player.getServer().getPlayerList().getPlayer(targetId);
            if (online != null) {
                targetName = online.getGameProfile().getName();
            }
        } catch (IllegalArgumentException ignored) {
            ServerPlayer online = player.getServer().getPlayerList().getPlayerByName(targetName);
            if (online != null) {
                targetId = online.getUUID();
                targetName = online.getGameProfile().getName();
                targetType = "PLAYER";
            } else try {
                targetType = ChatChannel.valueOf(targetName.toUpperCase(Locale.ROOT)).name();
                targetId = null;
            } catch (IllegalArgumentException ignoredChannel) {
                targetType = "SYSTEM";
            }
        }
        // Every entry is written with status SUCCESS and source ADMIN_PANEL. The actor's displayed
        // role is read at save time.
        DatabaseService.INSTANCE.saveAudit(AuditEntry.createAction(player.getUUID(), player.getGameProfile().getName(),
                StaffService.INSTANCE.displayedRole(player.getUUID()), action,
                targetType, targetId == null ? "" : targetId.toString(), targetName, reason,
                duration, oldValue, newValue, "", "SUCCESS", "ADMIN_PANEL"));
    }

    /**
     * Rebuilds every connected player's session so new channel or general settings apply at once.
     * Updated settings are sent only to the acting player.
     */
    private static void refreshSessions(ServerPlayer actor) { for (ServerPlayer connected : actor.getServer().getPlayerList().getPlayers()) ServerChatManager.INSTANCE.refreshSession(connected); AdminDataService.sendSettings(actor); }

}
