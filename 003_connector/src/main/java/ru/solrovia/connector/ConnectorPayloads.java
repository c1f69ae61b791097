/*
 * Defines three custom network payloads in the solrovia_connector namespace. Each is a record with
 * a fixed wire layout of length-capped UTF strings, with two leading booleans in the result
 * payload. Each TYPE is built by the shared type helper and pairs with its record's STREAM_CODEC.
 */
package ru.solrovia.connector;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload types for the "solrovia_connector" channel. Each codec must read its fields in exactly
 * the order it writes them.
 */
public final class ConnectorPayloads {
    /**
     * Per-field caps passed to both writeUtf and readUtf, so a string too long to decode cannot be
     * encoded either; a 65-character challenge already fails when written.
     */
    public static final int MAX_CHALLENGE_LENGTH = 64;
    public static final int MAX_TOKEN_LENGTH = 8192;
    public static final int MAX_LOGIN_LENGTH = 254;
    public static final int MAX_MESSAGE_LENGTH = 240;

    private ConnectorPayloads() {
    }

    /**
     * Builds a payload type id in the solrovia_connector namespace; the path must differ per
     * payload, and the records use open_login, submit_token and login_result.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("solrovia_connector", path)
        );
    }

    /**
     * Wire layout is challenge, then gameUsername. Swapping the order on one side only would make
     * the reader apply the 64-character cap to the username and misread the payload.
     */
    public record OpenLoginPayload(String challenge, String gameUsername)
            implements CustomPacketPayload {
        public static final Type<OpenLoginPayload> TYPE = ConnectorPayloads.type("open_login");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLoginPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeUtf(payload.challenge, MAX_CHALLENGE_LENGTH);
                            buffer.writeUtf(payload.gameUsername, MAX_LOGIN_LENGTH);
                        },
                        buffer -> new OpenLoginPayload(
                                buffer.readUtf(MAX_CHALLENGE_LENGTH),
                                buffer.readUtf(MAX_LOGIN_LENGTH)
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire layout is challenge, then accessToken, and the token gets the largest cap of 8192
     * characters.
     */
    public record SubmitTokenPayload(String challenge, String accessToken)
            implements CustomPacketPayload {
        public static final Type<SubmitTokenPayload> TYPE = ConnectorPayloads.type("submit_token");
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitTokenPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeUtf(payload.challenge, MAX_CHALLENGE_LENGTH);
                            buffer.writeUtf(payload.accessToken, MAX_TOKEN_LENGTH);
                        },
                        buffer -> new SubmitTokenPayload(
                                buffer.readUtf(MAX_CHALLENGE_LENGTH),
                                buffer.readUtf(MAX_TOKEN_LENGTH)
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire layout is the two booleans in declaration order, then the message. The booleans carry
     * no tags, so the read order alone decides which flag is which.
     */
    public record LoginResultPayload(
            boolean success,
            boolean clearSavedSession,
            String message
    ) implements CustomPacketPayload {
        public static final Type<LoginResultPayload> TYPE = ConnectorPayloads.type("login_result");
        public static final StreamCodec<RegistryFriendlyByteBuf, LoginResultPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buffer, payload) -> {
                            buffer.writeBoolean(payload.success);
                            buffer.writeBoolean(payload.clearSavedSession);
                            buffer.writeUtf(payload.message, MAX_MESSAGE_LENGTH);
                        },
                        buffer -> new LoginResultPayload(
                                buffer.readBoolean(),
                                buffer.readBoolean(),
                                buffer.readUtf(MAX_MESSAGE_LENGTH)
                        )
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
