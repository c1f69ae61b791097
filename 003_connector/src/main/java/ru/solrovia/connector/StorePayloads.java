/*
 * Declares the store channel's two custom payloads, each with a stream codec and a type id in the
 * solrovia_connector namespace. The request carries an action and a JSON body. The response adds a
 * success flag and a message. In each codec the writer and reader handle the fields in the same
 * order with the same length caps, so a change to a field or a limit on one side must be matched
 * on the other.
 */
package ru.solrovia.connector;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload types of the optional store channel. The JSON body travels as one string; a full
 * catalog of up to 10,000 products lives in it, so its limit is far above the usual 32,767.
 */
public final class StorePayloads {
    /**
     * Caps the action name in both payloads, on write and on read.
     */
    public static final int MAX_ACTION_LENGTH = 64;
    public static final int MAX_MESSAGE_LENGTH = 1024;
    /**
     * This is 16 MiB, or 16,777,216 characters. writeUtf and readUtf enforce the cap, and a longer
     * string fails the encode or decode rather than being cut.
     */
    public static final int MAX_JSON_LENGTH = 16 * 1024 * 1024;

    private StorePayloads() {
    }

    /**
     * The paths must not collide with the login payloads of the same namespace.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("solrovia_connector", path)
        );
    }

    public record Request(String action, String json) implements CustomPacketPayload {
        public static final Type<Request> TYPE = StorePayloads.type("store_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            // Written before the JSON and read back in that order by the decoder
                            // below, so the two lambdas must stay in step.
                            buffer.writeUtf(payload.action, MAX_ACTION_LENGTH);
                            buffer.writeUtf(payload.json, MAX_JSON_LENGTH);
                        },
                        buffer -> new Request(
                                buffer.readUtf(MAX_ACTION_LENGTH),
                                buffer.readUtf(MAX_JSON_LENGTH)
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Response(String action, boolean success, String message, String json)
            implements CustomPacketPayload {
        public static final Type<Response> TYPE = StorePayloads.type("store_response");
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeUtf(payload.action, MAX_ACTION_LENGTH);
                            // The flag sits between action and message, and the decoder reads it
                            // in the same slot.
                            buffer.writeBoolean(payload.success);
                            buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
                            buffer.writeUtf(payload.json, MAX_JSON_LENGTH);
                        },
                        buffer -> new Response(
                                buffer.readUtf(MAX_ACTION_LENGTH),
                                buffer.readBoolean(),
                                buffer.readUtf(MAX_MESSAGE_LENGTH),
                                buffer.readUtf(MAX_JSON_LENGTH)
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
