/*
 * Defines the custom network payloads for the chat mod. Each nested record pairs a namespaced Type
 * id, built by the private type helper, with a StreamCodec whose reader must consume fields in
 * exactly the order and size limits its writer emits them. Several payloads start with a varlong
 * sequence number. Channel, action and notice enums travel as ordinals, so both ends must share
 * the same constant order. Chat messages reuse one writeMessage and readMessage pair, and compact
 * constructors replace null inputs with defaults so the codecs receive concrete values.
 */
package ru.solrovia.maralyschat.network;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.server.ChannelPolicy;
import ru.solrovia.maralyschat.server.GeneralSettings;

/**
 * Holder class that cannot be instantiated, because its constructor is private. Its members are
 * the nested payload and enum types plus static helpers shared by their codecs.
 */
public final class ChatPayloads {
    private ChatPayloads() {
    }

    /**
     * Carries a sequence number, a channel id and the message text. The decoder builds the record
     * from its three reads in the writer's order, which works because Java evaluates constructor
     * arguments left to right.
     */
    public record SendChatPayload(long sequence, ChannelId channelId, String text) implements CustomPacketPayload {
        public static final Type<SendChatPayload> TYPE = ChatPayloads.type("send_chat");
        public static final StreamCodec<RegistryFriendlyByteBuf, SendChatPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarLong(value.sequence);
                    ChannelWire.writeId(buffer, value.channelId);
                    // writeUtf with a limit of 2048 fails the encode if the text is longer, so
                    // text must be trimmed before this payload is built. The reader's matching
                    // 2048 limit rejects oversized incoming strings.
                    buffer.writeUtf(value.text, 2048);
                },
                buffer -> new SendChatPayload(buffer.readVarLong(), ChannelWire.readId(buffer), buffer.readUtf(2048)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same layout as SendChatPayload without the text: a varlong sequence followed by the channel
     * id.
     */
    public record SelectChannelPayload(long sequence, ChannelId channelId) implements CustomPacketPayload {
        public static final Type<SelectChannelPayload> TYPE = ChatPayloads.type("select_channel");
        public static final StreamCodec<RegistryFriendlyByteBuf, SelectChannelPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarLong(value.sequence);
                    ChannelWire.writeId(buffer, value.channelId);
                },
                buffer -> new SelectChannelPayload(buffer.readVarLong(), ChannelWire.readId(buffer)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Only the enum ordinal goes on the wire, and ChatChannel.fromNetwork turns it back into a
     * constant. Reordering ChatChannel constants therefore changes what each number means on the
     * other side.
     */
    public record SyncChannelPayload(ChatChannel channel) implements CustomPacketPayload {
        public static final Type<SyncChannelPayload> TYPE = ChatPayloads.type("sync_channel");
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncChannelPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> buffer.writeVarInt(value.channel.ordinal()),
                buffer -> new SyncChannelPayload(ChatChannel.fromNetwork(buffer.readVarInt())));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Snapshot of per-player chat state. The codec writes and reads the thirteen components in
     * declaration order.
     */
    public record SyncSessionPayload(
            ChatChannel channel,
            long permissionMask,
            boolean hasClan,
            String clanName,
            String maintenanceMessage,
            int enabledChannelMask,
            int readOnlyChannelMask,
            boolean quickGlobalPrefixEnabled,
            String quickGlobalPrefix,
            boolean unreadIndicatorsEnabled,
            List<ChannelDefinition> availableChannels,
            ChannelId selectedChannelId,
            Set<ChannelId> unreadChannelIds) implements CustomPacketPayload {
        /**
         * Null collections become empty ones, and non-null ones are copied into unmodifiable lists
         * and sets. This keeps later changes to the caller's collections out of the payload.
         * List.copyOf and Set.copyOf also reject null elements.
         */
        public SyncSessionPayload {
            availableChannels = availableChannels == null ? List.of() : List.copyOf(availableChannels);
            unreadChannelIds = unreadChannelIds == null ? Set.of() : Set.copyOf(unreadChannelIds);
        }

        public static final Type<SyncSessionPayload> TYPE = ChatPayloads.type("sync_session");
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncSessionPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    // The writer here and the reader lambda below list the fields in the same
                    // sequence. Adding a field means inserting it at the same position in both, or
                    // every later read shifts.
                    buffer.writeVarInt(value.channel.ordinal());
                    buffer.writeVarLong(value.permissionMask);
                    buffer.writeBoolean(value.hasClan);
                    // The string limits are 128 for the clan name, 512 for the maintenance message
                    // and 8 for the quick prefix. They match on both sides, and a prefix longer
                    // than 8 characters fails encoding.
                    buffer.writeUtf(value.clanName, 128);
                    buffer.writeUtf(value.maintenanceMessage, 512);
                    // The masks are sent as varints. A mask with bit 31 set is negative and costs
                    // five bytes, but it still round-trips unchanged.
                    buffer.writeVarInt(value.enabledChannelMask);
                    buffer.writeVarInt(value.readOnlyChannelMask);
                    buffer.writeBoolean(value.quickGlobalPrefixEnabled);
                    buffer.writeUtf(value.quickGlobalPrefix, 8);
                    buffer.writeBoolean(value.unreadIndicatorsEnabled);
                    ChannelWire.writeDefinitions(buffer, value.availableChannels);
                    ChannelWire.writeId(buffer, value.selectedChannelId);
                    ChannelWire.writeIds(buffer, value.unreadChannelIds);
                },
                buffer -> new SyncSessionPayload(
                        ChatChannel.fromNetwork(buffer.readVarInt()),
                        buffer.readVarLong(),
                        buffer.readBoolean(),
                        buffer.readUtf(128),
                        buffer.readUtf(512),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readBoolean(),
                        buffer.readUtf(8),
                        buffer.readBoolean(),
                        ChannelWire.readDefinitions(buffer),
                        ChannelWire.readId(buffer),
                        ChannelWire.readIds(buffer)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the permission mask, sent as a varlong.
     */
    public record OpenAdminPanelPayload(long permissionMask) implements CustomPacketPayload {
        public static final Type<OpenAdminPanelPayload> TYPE = ChatPayloads.type("open_admin_panel");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenAdminPanelPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> buffer.writeVarLong(value.permissionMask),
                buffer -> new OpenAdminPanelPayload(buffer.readVarLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * StreamCodec.unit writes no bytes, and decoding returns the same shared instance every time.
     */
    public record OpenHelpPayload() implements CustomPacketPayload {
        public static final Type<OpenHelpPayload> TYPE = ChatPayloads.type("open_help");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenHelpPayload> STREAM_CODEC =
                StreamCodec.unit(new OpenHelpPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Plain record, not a payload itself, that appears only inside AiMemoryPayload. The compact
     * constructor replaces each null part with a fixed default, so the codec's writeUtf calls
     * never receive null.
     */
    public record AiMemoryEntry(String scope, String owner, String source, String text) {
        public AiMemoryEntry {
            scope = scope == null ? "SERVER" : scope;
            owner = owner == null ? "Server" : owner;
            source = source == null ? "AI memory" : source;
            text = text == null ? "" : text;
        }
    }

    /**
     * List of memory entries. The codec caps the count at 80 on both the write and the read side.
     */
    public record AiMemoryPayload(List<AiMemoryEntry> entries) implements CustomPacketPayload {
        public static final Type<AiMemoryPayload> TYPE = ChatPayloads.type("ai_memory");
        public static final StreamCodec<RegistryFriendlyByteBuf, AiMemoryPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    // A null list is written as zero entries instead of throwing.
                    List<AiMemoryEntry> safeEntries = value.entries == null ? List.of() : value.entries;
                    // The written count and the loop bound both stop at 80, so they always agree.
                    // For example, with 100 entries the count 80 is written and the loop stops
                    // after index 79. The reader then sees exactly 80 entries, and the remaining
                    // 20 are dropped.
                    buffer.writeVarInt(Math.min(80, safeEntries.size()));
                    for (int index = 0; index < safeEntries.size() && index < 80; index++) {
                        AiMemoryEntry item = safeEntries.get(index);
                        // Per-field limits are 32, 64, 96 and 512. An entry whose text exceeds 512
                        // characters fails the whole encode.
                        buffer.writeUtf(item.scope(), 32);
                        buffer.writeUtf(item.owner(), 64);
                        buffer.writeUtf(item.source(), 96);
                        buffer.writeUtf(item.text(), 512);
                    }
                },
                buffer -> {
                    // Clamps the received count into the range 0 to 80: a negative varint becomes
                    // 0 and a large one becomes 80. This bounds the list capacity allocated before
                    // any entry is read.
                    int size = Math.max(0, Math.min(80, buffer.readVarInt()));
                    List<AiMemoryEntry> entries = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) {
                        entries.add(new AiMemoryEntry(
                                buffer.readUtf(32),
                                buffer.readUtf(64),
                                buffer.readUtf(96),
                                buffer.readUtf(512)));
                    }
                    return new AiMemoryPayload(List.copyOf(entries));
                });

        /**
         * Record compact constructors may appear after static fields. Like the one above, this one
         * turns null into an empty list and otherwise stores an unmodifiable copy.
         */
        public AiMemoryPayload {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Admin settings: eight general settings, the AI model name, and one policy block per chat
     * channel.
     */
    public record AdminSettingsPayload(
            GeneralSettings general,
            Map<ChatChannel, ChannelPolicy> policies,
            String aiModel) implements CustomPacketPayload {
        public AdminSettingsPayload {
            // Map.copyOf throws on a null map or on null keys or values, so callers must pass a
            // complete non-null map. A null aiModel becomes an empty string.
            policies = Map.copyOf(policies);
            aiModel = aiModel == null ? "" : aiModel;
        }

        public static final Type<AdminSettingsPayload> TYPE = ChatPayloads.type("admin_settings");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminSettingsPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    // Writer order is the eight GeneralSettings fields, then the model string,
                    // then the channel count and one block per channel.
                    GeneralSettings g = value.general;
                    buffer.writeBoolean(g.chatEnabled());
                    buffer.writeBoolean(g.staffOnly());
                    buffer.writeVarLong(g.slowModeMillis());
                    buffer.writeVarInt(g.defaultChannel().ordinal());
                    buffer.writeUtf(g.maintenanceMessage(), 512);
                    buffer.writeDouble(g.localRadius());
                    buffer.writeVarInt(g.operativeRetentionDays());
                    buffer.writeVarInt(g.inMemoryMessageLimit());
                    buffer.writeUtf(value.aiModel, 96);
                    // The count written is the number of ChatChannel constants, and one block
                    // follows for each. The policy accessors below fail if the map has no entry
                    // for a channel, so the map must cover every constant.
                    buffer.writeVarInt(ChatChannel.values().length);
                    for (ChatChannel channel : ChatChannel.values()) {
                        ChannelPolicy policy = value.policies.get(channel);
                        // Each block starts with its channel ordinal, so the reader keys each
                        // policy by channel rather than by the block's position.
                        buffer.writeVarInt(channel.ordinal());
                        buffer.writeBoolean(policy.enabled());
                        buffer.writeBoolean(policy.readOnly());
                        buffer.writeUtf(policy.disabledReason(), 256);
                        buffer.writeVarLong(policy.cooldownMillis());
                        buffer.writeVarInt(policy.maximumLength());
                        buffer.writeBoolean(policy.linksAllowed());
                        buffer.writeBoolean(policy.duplicateProtection());
                        buffer.writeBoolean(policy.antiSpam());
                        buffer.writeUtf(policy.bypassRoles(), 256);
                    }
                },
                buffer -> {
                    // The constructor arguments are read left to right in the writer's order: two
                    // booleans, slow mode, default channel, maintenance message, radius, retention
                    // days and memory limit.
                    GeneralSettings general = new GeneralSettings(
                            buffer.readBoolean(), buffer.readBoolean(), buffer.readVarLong(),
                            ChatChannel.fromNetwork(buffer.readVarInt()), buffer.readUtf(512),
                            buffer.readDouble(), buffer.readVarInt(), buffer.readVarInt());
                    String model = buffer.readUtf(96);
                    // Clamps the count into the range 0 to the number of constants. For example,
                    // with N constants a received count of N+3 reads only N blocks, and a negative
                    // count reads none.
                    int size = Math.min(ChatChannel.values().length, Math.max(0, buffer.readVarInt()));
                    // EnumMap keyed by the decoded channel. If two blocks carry the same ordinal,
                    // the later one overwrites the earlier policy.
                    Map<ChatChannel, ChannelPolicy> policies = new EnumMap<>(ChatChannel.class);
                    for (int index = 0; index < size; index++) {
                        ChatChannel channel = ChatChannel.fromNetwork(buffer.readVarInt());
                        policies.put(channel, new ChannelPolicy(
                                buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(256),
                                buffer.readVarLong(), buffer.readVarInt(), buffer.readBoolean(),
                                buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(256)));
                    }
                    // Copied into an unmodifiable map, which the compact constructor copies once
                    // more.
                    return new AdminSettingsPayload(general, Map.copyOf(policies), model);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Generic admin command with two strings and an int. The first string may be up to 32767
     * characters and the second up to 16384.
     */
    public record AdminActionPayload(long sequence, AdminAction action, String first, String second, int number) implements CustomPacketPayload {
        public static final Type<AdminActionPayload> TYPE = ChatPayloads.type("admin_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarLong(value.sequence);
                    buffer.writeVarInt(value.action.ordinal());
                    buffer.writeUtf(value.first, 32767);
                    buffer.writeUtf(value.second, 16384);
                    buffer.writeVarInt(value.number);
                },
                buffer -> {
                    long sequence = buffer.readVarLong();
                    int actionId = buffer.readVarInt();
                    // An action id outside the enum range decodes as NO_OP instead of throwing, so
                    // a mismatched ordinal turns into NO_OP.
                    AdminAction action = actionId >= 0 && actionId < AdminAction.values().length ? AdminAction.values()[actionId] : AdminAction.NO_OP;
                    return new AdminActionPayload(sequence, action, buffer.readUtf(32767), buffer.readUtf(16384), buffer.readVarInt());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Query for one page of admin rows, with paging, a search string, a date range, a category, an
     * actor filter and a page size.
     */
    public record AdminPageRequestPayload(
            long sequence,
            String view,
            int page,
            String search,
            long dateFrom,
            long dateTo,
            String category,
            String actorFilter,
            int pageSize) implements CustomPacketPayload {
        public static final Type<AdminPageRequestPayload> TYPE = ChatPayloads.type("admin_page_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminPageRequestPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarLong(value.sequence);
                    buffer.writeUtf(value.view, 32);
                    buffer.writeVarInt(value.page);
                    buffer.writeUtf(value.search, 4096);
                    // The dates use fixed 8-byte writeLong, unlike the varlong sequence. View and
                    // category are limited to 32 characters and the search string to 4096.
                    buffer.writeLong(value.dateFrom);
                    buffer.writeLong(value.dateTo);
                    buffer.writeUtf(value.category, 32);
                    buffer.writeUtf(value.actorFilter, 128);
                    buffer.writeVarInt(value.pageSize);
                },
                buffer -> new AdminPageRequestPayload(
                        buffer.readVarLong(), buffer.readUtf(32), buffer.readVarInt(), buffer.readUtf(4096),
                        buffer.readLong(), buffer.readLong(), buffer.readUtf(32), buffer.readUtf(128), buffer.readVarInt()));

        /**
         * Short form for callers that only need a view, page and search. The remaining fields
         * default to dates 0 and 0, category "ALL", an empty actor filter and a page size of 20.
         */
        public AdminPageRequestPayload(long sequence, String view, int page, String search) {
            this(sequence, view, page, search, 0L, 0L, "ALL", "", 20);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One page of admin log rows plus the view, the page number and the total row count.
     */
    public record AdminPagePayload(String view, int page, int totalRows, List<AdminLogRow> rows) implements CustomPacketPayload {
        public static final Type<AdminPagePayload> TYPE = ChatPayloads.type("admin_page");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminPagePayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeUtf(value.view, 32);
                    buffer.writeVarInt(value.page);
                    buffer.writeVarInt(value.totalRows);
                    // Each row is written as nine fields: UUID, channel, timestamp, player name,
                    // player id, role, text, deleted flag and details. The reader consumes them in
                    // that order.
                    buffer.writeVarInt(value.rows.size());
                    for (AdminLogRow row : value.rows) {
                        buffer.writeUUID(row.id());
                        buffer.writeUtf(row.channel(), 16);
                        buffer.writeLong(row.sentAt());
                        buffer.writeUtf(row.playerName(), 64);
                        buffer.writeUtf(row.playerId(), 36);
                        buffer.writeUtf(row.role(), 64);
                        buffer.writeUtf(row.text(), 2048);
                        buffer.writeBoolean(row.deleted());
                        buffer.writeUtf(row.details(), 32767);
                    }
                },
                buffer -> {
                    String view = buffer.readUtf(32);
                    int page = buffer.readVarInt();
                    int totalRows = buffer.readVarInt();
                    // Clamps the incoming row count into the range 0 to 1000, bounding the list
                    // capacity allocated before any row is read.
                    int size = Math.min(1000, Math.max(0, buffer.readVarInt()));
                    List<AdminLogRow> rows = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) {
                        rows.add(new AdminLogRow(
                                buffer.readUUID(), buffer.readUtf(16), buffer.readLong(), buffer.readUtf(64),
                                buffer.readUtf(36), buffer.readUtf(64), buffer.readUtf(2048),
                                buffer.readBoolean(), buffer.readUtf(32767)));
                    }
                    // The decoded rows are stored as an unmodifiable copy.
                    return new AdminPagePayload(view, page, totalRows, List.copyOf(rows));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Asks for details of one message by UUID, tagged with a sequence number.
     */
    public record MessageDetailsRequestPayload(long sequence, UUID messageId) implements CustomPacketPayload {
        public static final Type<MessageDetailsRequestPayload> TYPE = ChatPayloads.type("message_details_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, MessageDetailsRequestPayload> STREAM_CODEC =
                StreamCodec.of((buffer, value) -> {
                            buffer.writeVarLong(value.sequence);
                            buffer.writeUUID(value.messageId);
                        },
                        buffer -> new MessageDetailsRequestPayload(buffer.readVarLong(), buffer.readUUID()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Returns the details text for a message UUID, with a limit of 32767 characters on both sides.
     */
    public record MessageDetailsPayload(UUID messageId, String details) implements CustomPacketPayload {
        public static final Type<MessageDetailsPayload> TYPE = ChatPayloads.type("message_details");
        public static final StreamCodec<RegistryFriendlyByteBuf, MessageDetailsPayload> STREAM_CODEC =
                StreamCodec.of((buffer, value) -> {
                            buffer.writeUUID(value.messageId);
                            buffer.writeUtf(value.details, 32767);
                        },
                        buffer -> new MessageDetailsPayload(buffer.readUUID(), buffer.readUtf(32767)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the UUID of a message.
     */
    public record MessageDeletedPayload(UUID messageId) implements CustomPacketPayload {
        public static final Type<MessageDeletedPayload> TYPE = ChatPayloads.type("message_deleted");
        public static final StreamCodec<RegistryFriendlyByteBuf, MessageDeletedPayload> STREAM_CODEC =
                StreamCodec.of((buffer, value) -> buffer.writeUUID(value.messageId),
                        buffer -> new MessageDeletedPayload(buffer.readUUID()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Empty payload. Its writer emits nothing, and unlike the unit codec above, each decode
     * creates a new instance.
     */
    public record ClearVisibleChatPayload() implements CustomPacketPayload {
        public static final Type<ClearVisibleChatPayload> TYPE = ChatPayloads.type("clear_visible_chat");
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearVisibleChatPayload> STREAM_CODEC =
                StreamCodec.of((buffer, value) -> {
                }, buffer -> new ClearVisibleChatPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wraps a full chat message followed by its channel id. Both are encoded in that order by the
     * shared helpers below.
     */
    public record ChatDeliveryPayload(ChatMessage message, ChannelId channelId) implements CustomPacketPayload {
        public static final Type<ChatDeliveryPayload> TYPE = ChatPayloads.type("chat_delivery");
        public static final StreamCodec<RegistryFriendlyByteBuf, ChatDeliveryPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    writeMessage(buffer, value.message);
                    ChannelWire.writeId(buffer, value.channelId);
                },
                buffer -> new ChatDeliveryPayload(readMessage(buffer), ChannelWire.readId(buffer)));

        /**
         * Derives the channel id from the message's own ChatChannel through ChannelId.fromLegacy.
         */
        public ChatDeliveryPayload(ChatMessage message) {
            this(message, ChannelId.fromLegacy(message.channel()));
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * System event: the kind ordinal followed by a text component. The component is encoded with
     * the vanilla ComponentSerialization stream codec, which needs the registry-aware buffer.
     */
    public record SystemEventPayload(SystemEventKind kind, Component message) implements CustomPacketPayload {
        public static final Type<SystemEventPayload> TYPE = ChatPayloads.type("system_event");
        public static final StreamCodec<RegistryFriendlyByteBuf, SystemEventPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarInt(value.kind.ordinal());
                    ComponentSerialization.STREAM_CODEC.encode(buffer, value.message);
                },
                buffer -> new SystemEventPayload(
                        SystemEventKind.fromNetwork(buffer.readVarInt()),
                        ComponentSerialization.STREAM_CODEC.decode(buffer)));

        /**
         * A null kind becomes SYSTEM and a null message becomes an empty component, so the encoder
         * always has a value to write. Decoding maps the ordinal through
         * SystemEventKind.fromNetwork.
         */
        public SystemEventPayload {
            kind = kind == null ? SystemEventKind.SYSTEM : kind;
            message = message == null ? Component.empty() : message;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent as an ordinal by NoticePayload, so the order of these constants is part of the wire
     * format.
     */
    public enum NoticeKind {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Notice with a translation key and one numeric and one text argument. The key is limited to
     * 256 characters and the text argument to 1024.
     */
    public record NoticePayload(NoticeKind kind, String translationKey, double numberArgument, String textArgument)
            implements CustomPacketPayload {
        public static final Type<NoticePayload> TYPE = ChatPayloads.type("notice");
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> STREAM_CODEC = StreamCodec.of(
                (buffer, value) -> {
                    buffer.writeVarInt(value.kind.ordinal());
                    buffer.writeUtf(value.translationKey, 256);
                    buffer.writeDouble(value.numberArgument);
                    buffer.writeUtf(value.textArgument, 1024);
                },
                buffer -> {
                    int id = buffer.readVarInt();
                    // An out-of-range id decodes as ERROR instead of throwing.
                    NoticeKind kind = id >= 0 && id < NoticeKind.values().length
                            ? NoticeKind.values()[id]
                            : NoticeKind.ERROR;
                    return new NoticePayload(kind, buffer.readUtf(256), buffer.readDouble(), buffer.readUtf(1024));
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Builds a payload Type under the maralyschat namespace; for example, "notice" becomes
     * maralyschat:notice. Each payload must use a distinct path. T is inferred from the field the
     * result is assigned to.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("maralyschat", path));
    }

    /**
     * Writes the sixteen ChatMessage fields in a fixed order that readMessage mirrors exactly. Any
     * change here must be made at the same position there.
     */
    private static void writeMessage(RegistryFriendlyByteBuf buffer, ChatMessage message) {
        buffer.writeUUID(message.id());
        buffer.writeVarInt(message.channel().ordinal());
        buffer.writeUUID(message.senderId());
        buffer.writeUtf(message.senderName(), 64);
        buffer.writeUtf(message.senderRole(), 64);
        // Message text is limited to 1024 characters here, half of SendChatPayload's 2048 limit. A
        // longer text makes this encode fail.
        buffer.writeUtf(message.text(), 1024);
        buffer.writeLong(message.sentAtEpochMillis());
        buffer.writeUtf(message.dimension(), 256);
        buffer.writeDouble(message.x());
        buffer.writeDouble(message.y());
        buffer.writeDouble(message.z());
        buffer.writeDouble(message.localRadius());
        buffer.writeUtf(message.clanId(), 128);
        buffer.writeUtf(message.clanName(), 128);
        buffer.writeUtf(message.clanTag(), 64);
        buffer.writeUtf(message.clanRole(), 64);
    }

    /**
     * Reads each field into a local in wire order before building the message, which keeps the
     * read order explicit and separate from the ChatMessage constructor's argument list.
     */
    private static ChatMessage readMessage(RegistryFriendlyByteBuf buffer) {
        UUID id = buffer.readUUID();
        ChatChannel channel = ChatChannel.fromNetwork(buffer.readVarInt());
        UUID senderId = buffer.readUUID();
        String senderName = buffer.readUtf(64);
        String senderRole = buffer.readUtf(64);
        String text = buffer.readUtf(1024);
        long sentAt = buffer.readLong();
        String dimension = buffer.readUtf(256);
        double x = buffer.readDouble();
        double y = buffer.readDouble();
        double z = buffer.readDouble();
        double localRadius = buffer.readDouble();
        String clanId = buffer.readUtf(128);
        String clanName = buffer.readUtf(128);
        String clanTag = buffer.readUtf(64);
        String clanRole = buffer.readUtf(64);
        return new ChatMessage(
                id,
                channel,
                senderId,
                senderName,
                senderRole,
                text,
                sentAt,
                dimension,
                x,
                y,
                z,
                localRadius,
                clanId,
                clanName,
                clanTag,
                clanRole);
    }
}
