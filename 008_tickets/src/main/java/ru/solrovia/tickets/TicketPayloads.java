/*
 * Defines the ticket feature's custom network payloads. Each is a record with a TYPE id built by
 * type() and a StreamCodec that writes and reads its fields in one fixed order. TicketView is the
 * shared wire form of a ticket: it is built from a TicketRecord or a DeletedTicketRecord, and its
 * private encode and decode are reused by the single-ticket update payload and by both list
 * payloads. The list payloads share MAX_TICKETS_IN_PACKET as both a cap on writing and a check on
 * reading. Every codec's read side must mirror its write side field by field, string length limits
 * included.
 */
package ru.solrovia.tickets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class TicketPayloads {
    /**
     * Both list writers send at most this many tickets, and both readers reject any larger count.
     * A list of 250 tickets therefore arrives as its first 200, and the other 50 are dropped
     * without an error.
     */
    private static final int MAX_TICKETS_IN_PACKET = 200;

    /**
     * Holds only nested types, a constant and a helper, so it is never instantiated.
     */
    private TicketPayloads() {
    }

    /**
     * All payload ids share the "solrovia_tickets" namespace, so each path passed here must be
     * unique across payloads.
     */
    private static <T extends net.minecraft.network.protocol.common.custom.CustomPacketPayload> net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<T> type(String path) {
        // T is inferred from the TYPE field that receives the result, so each record gets a Type
        // parameterised by itself.
        return new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("solrovia_tickets", path)
        );
    }

    /**
     * Has no components; the arrival of the packet is the whole message.
     */
    public record OpenTicketScreenPayload() implements CustomPacketPayload {
        public static final OpenTicketScreenPayload INSTANCE = new OpenTicketScreenPayload();
        public static final Type<OpenTicketScreenPayload> TYPE = TicketPayloads.type("open_ticket_screen");
        /**
         * StreamCodec.unit writes no bytes, and every decode returns the shared INSTANCE.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenTicketScreenPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }


    /**
     * The codec does not check menu against CREATE_TICKET or ADMIN_TICKETS: any int is written as
     * a VarInt and decoded unchanged, so a value such as 5 reaches the receiver as 5.
     */
    public record OpenMenuRequestPayload(int menu) implements CustomPacketPayload {
        public static final int CREATE_TICKET = 0;
        public static final int ADMIN_TICKETS = 1;

        public static final Type<OpenMenuRequestPayload> TYPE = TicketPayloads.type("open_menu_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenMenuRequestPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeVarInt(payload.menu),
                buffer -> new OpenMenuRequestPayload(buffer.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Like OpenTicketScreenPayload, it carries nothing and uses a unit codec, so only its TYPE
     * distinguishes it.
     */
    public record RequestAdminAccessPayload() implements CustomPacketPayload {
        public static final RequestAdminAccessPayload INSTANCE = new RequestAdminAccessPayload();
        public static final Type<RequestAdminAccessPayload> TYPE = TicketPayloads.type("request_admin_access");
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestAdminAccessPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * allowed is sent as a single boolean byte.
     */
    public record AdminAccessPayload(boolean allowed) implements CustomPacketPayload {
        public static final Type<AdminAccessPayload> TYPE = TicketPayloads.type("admin_access");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminAccessPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeBoolean(payload.allowed),
                buffer -> new AdminAccessPayload(buffer.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SubmitTicketPayload(
            String subject,
            String message,
            String attachmentUrl
    ) implements CustomPacketPayload {
        public static final Type<SubmitTicketPayload> TYPE = TicketPayloads.type("submit_ticket");

        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitTicketPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    // writeUtf rejects a string longer than its limit, so a subject of 81
                    // characters makes encoding fail instead of being cut. The reader applies the
                    // same 80, 1000 and 500 limits in the same order.
                    buffer.writeUtf(payload.subject, 80);
                    buffer.writeUtf(payload.message, 1000);
                    buffer.writeUtf(payload.attachmentUrl, 500);
                },
                buffer -> new SubmitTicketPayload(
                        buffer.readUtf(80),
                        buffer.readUtf(1000),
                        buffer.readUtf(500)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Flat wire copy of a ticket plus three deletion fields, so live and deleted tickets share one
     * encoding. For a live ticket, deleted is false.
     */
    public record TicketView(
            UUID id,
            long number,
            UUID reporterId,
            String reporterName,
            String subject,
            String message,
            String attachmentUrl,
            long createdAt,
            TicketStatus status,
            long statusChangedAt,
            String processingAdminName,
            String closedByAdminName,
            String additionalAdminNames,
            boolean deleted,
            long deletedAt,
            String deletedByAdminName
    ) {
        /**
         * Writes the sixteen components in declaration order. number is a VarLong, so small ticket
         * numbers take one byte, while the three timestamps are fixed eight-byte longs. Each
         * string limit here must equal the one decode reads with, or valid data can fail to
         * decode.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, TicketView ticket) {
            buffer.writeUUID(ticket.id);
            buffer.writeVarLong(ticket.number);
            buffer.writeUUID(ticket.reporterId);
            buffer.writeUtf(ticket.reporterName, 16);
            buffer.writeUtf(ticket.subject, 80);
            buffer.writeUtf(ticket.message, 1000);
            buffer.writeUtf(ticket.attachmentUrl, 500);
            buffer.writeLong(ticket.createdAt);
            // Status is sent as its network id and mapped back through TicketStatus.fromNetworkId,
            // so those two methods must stay inverse mappings.
            buffer.writeVarInt(ticket.status.networkId());
            buffer.writeLong(ticket.statusChangedAt);
            buffer.writeUtf(ticket.processingAdminName, 16);
            buffer.writeUtf(ticket.closedByAdminName, 16);
            buffer.writeUtf(ticket.additionalAdminNames, 200);
            buffer.writeBoolean(ticket.deleted);
            buffer.writeLong(ticket.deletedAt);
            // This name allows 32 characters, unlike the 16 used for the other admin names, and
            // decode reads it with the same 32.
            buffer.writeUtf(ticket.deletedByAdminName, 32);
        }

        /**
         * Java evaluates constructor arguments left to right, so these inline reads consume the
         * buffer in exactly the order encode wrote it.
         */
        private static TicketView decode(RegistryFriendlyByteBuf buffer) {
            return new TicketView(
                    buffer.readUUID(),
                    buffer.readVarLong(),
                    buffer.readUUID(),
                    buffer.readUtf(16),
                    buffer.readUtf(80),
                    buffer.readUtf(1000),
                    buffer.readUtf(500),
                    buffer.readLong(),
                    TicketStatus.fromNetworkId(buffer.readVarInt()),
                    buffer.readLong(),
                    buffer.readUtf(16),
                    buffer.readUtf(16),
                    buffer.readUtf(200),
                    buffer.readBoolean(),
                    buffer.readLong(),
                    buffer.readUtf(32)
            );
        }

        /**
         * Copies a live ticket and fills the deletion fields with false, 0L and an empty name, so
         * every string component still has a value for encode to write.
         */
        public static TicketView from(TicketRecord ticket) {
            return new TicketView(
                    ticket.id(),
                    ticket.number(),
                    ticket.reporterId(),
                    ticket.reporterName(),
                    ticket.subject(),
                    ticket.message(),
                    ticket.attachmentUrl(),
                    ticket.createdAt(),
                    ticket.status(),
                    ticket.statusChangedAt(),
                    ticket.processingAdminName(),
                    ticket.closedByAdminName(),
                    ticket.additionalAdminNames(),
                    false,
                    0L,
                    ""
            );
        }

        /**
         * Copies the wrapped ticket the same way, but sets deleted to true and takes the deletion
         * time and admin name from the deletion record.
         */
        public static TicketView from(DeletedTicketRecord deleted) {
            TicketRecord ticket = deleted.ticket();
            return new TicketView(
                    ticket.id(),
                    ticket.number(),
                    ticket.reporterId(),
                    ticket.reporterName(),
                    ticket.subject(),
                    ticket.message(),
                    ticket.attachmentUrl(),
                    ticket.createdAt(),
                    ticket.status(),
                    ticket.statusChangedAt(),
                    ticket.processingAdminName(),
                    ticket.closedByAdminName(),
                    ticket.additionalAdminNames(),
                    true,
                    deleted.deletedAt(),
                    deleted.deletedByAdminName()
            );
        }
    }

    /**
     * Carries exactly one TicketView through its shared encode and decode, with no count prefix.
     */
    public record TicketUpdatedPayload(TicketView ticket) implements CustomPacketPayload {
        public static final Type<TicketUpdatedPayload> TYPE = TicketPayloads.type("ticket_updated");
        public static final StreamCodec<RegistryFriendlyByteBuf, TicketUpdatedPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> TicketView.encode(buffer, payload.ticket),
                buffer -> new TicketUpdatedPayload(TicketView.decode(buffer))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OpenAdminScreenPayload(List<TicketView> tickets) implements CustomPacketPayload {
        public static final Type<OpenAdminScreenPayload> TYPE = TicketPayloads.type("open_admin_screen");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenAdminScreenPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    // The count written is the truncated one, so the reader expects exactly as
                    // many views as follow it.
                    int count = Math.min(payload.tickets.size(), MAX_TICKETS_IN_PACKET);
                    buffer.writeVarInt(count);

                    for (int index = 0; index < count; index++) {
                        TicketView.encode(buffer, payload.tickets.get(index));
                    }
                },
                buffer -> {
                    int count = buffer.readVarInt();
                    // A negative or oversized count read from the wire fails decoding before the
                    // list is allocated, so it can never size the ArrayList.
                    if (count < 0 || count > MAX_TICKETS_IN_PACKET) {
                        throw new IllegalArgumentException("Invalid ticket count: " + count);
                    }

                    List<TicketView> tickets = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) {
                        tickets.add(TicketView.decode(buffer));
                    }
                    return new OpenAdminScreenPayload(tickets);
                }
        );

        /**
         * List.copyOf stores an unmodifiable list that later changes to the caller's list cannot
         * affect, and it throws on a null list or a null element. Decoded lists also pass through
         * here.
         */
        public OpenAdminScreenPayload {
            tickets = List.copyOf(tickets);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Uses the same layout, cap and count check as OpenAdminScreenPayload and differs only in TYPE
     * and the error text.
     */
    public record OpenDeletedTicketsPayload(List<TicketView> tickets) implements CustomPacketPayload {
        public static final Type<OpenDeletedTicketsPayload> TYPE = TicketPayloads.type("open_deleted_tickets");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenDeletedTicketsPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    int count = Math.min(payload.tickets.size(), MAX_TICKETS_IN_PACKET);
                    buffer.writeVarInt(count);

                    for (int index = 0; index < count; index++) {
                        TicketView.encode(buffer, payload.tickets.get(index));
                    }
                },
                buffer -> {
                    int count = buffer.readVarInt();
                    if (count < 0 || count > MAX_TICKETS_IN_PACKET) {
                        throw new IllegalArgumentException("Invalid deleted ticket count: " + count);
                    }

                    List<TicketView> tickets = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) {
                        tickets.add(TicketView.decode(buffer));
                    }
                    return new OpenDeletedTicketsPayload(tickets);
                }
        );

        public OpenDeletedTicketsPayload {
            tickets = List.copyOf(tickets);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The codec does not check action against these four constants: any int round-trips as a
     * VarInt, so deciding what an unlisted value means is left to the handler.
     */
    public record AdminActionPayload(UUID ticketId, int action) implements CustomPacketPayload {
        public static final int TELEPORT_ADMIN_TO_PLAYER = 0;
        public static final int TELEPORT_PLAYER_TO_ADMIN = 1;
        public static final int MARK_IN_PROGRESS = 2;
        public static final int CLOSE_TICKET = 3;

        public static final Type<AdminActionPayload> TYPE = TicketPayloads.type("admin_action");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeUUID(payload.ticketId);
                    buffer.writeVarInt(payload.action);
                },
                buffer -> new AdminActionPayload(buffer.readUUID(), buffer.readVarInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record AdminMessagePayload(UUID ticketId, String message) implements CustomPacketPayload {
        public static final Type<AdminMessagePayload> TYPE = TicketPayloads.type("admin_message");
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminMessagePayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeUUID(payload.ticketId);
                    // The message is limited to 500 characters on both the write and read sides.
                    buffer.writeUtf(payload.message, 500);
                },
                buffer -> new AdminMessagePayload(buffer.readUUID(), buffer.readUtf(500))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CloseTicketPayload(
            UUID ticketId,
            String additionalAdminNames,
            int reputationAmount,
            String reputationReason
    ) implements CustomPacketPayload {
        public static final Type<CloseTicketPayload> TYPE = TicketPayloads.type("close_ticket");
        /**
         * reputationAmount is a fixed four-byte int, so a negative amount such as -5 round-trips
         * unchanged. additionalAdminNames uses the same 200-character limit as in TicketView.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CloseTicketPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeUUID(payload.ticketId);
                    buffer.writeUtf(payload.additionalAdminNames, 200);
                    buffer.writeInt(payload.reputationAmount);
                    buffer.writeUtf(payload.reputationReason, 240);
                },
                buffer -> new CloseTicketPayload(
                        buffer.readUUID(),
                        buffer.readUtf(200),
                        buffer.readInt(),
                        buffer.readUtf(240)
                )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
