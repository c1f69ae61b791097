/*
 * Gathers each player's skin texture from their own client so bodies can be drawn with it. At
 * login the server sends RequestSkinPayload, and the client's handler reflectively calls
 * ClientSkinSync.submitLocalSkin. A SubmitSkinPayload arriving at the server stores the trimmed
 * value and signature under the sender's UUID. get prefers that stored skin, then the first
 * "textures" property of the game profile, then EMPTY.
 */
package ru.solrovia.offlinebody;

import com.mojang.authlib.properties.Property;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BodySkinSync {
    /**
     * Caps each string both when writing and when reading; decoding a longer string fails.
     */
    private static final int MAX_TEXTURE_PROPERTY_LENGTH = 16384;

    /**
     * Keyed by player UUID; written only by skin submissions, which either replace or remove an
     * entry.
     */
    private static final Map<UUID, SkinData> SKINS = new ConcurrentHashMap<>();

    private BodySkinSync() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads share registrar version "1".
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(RequestSkinPayload.TYPE, RequestSkinPayload.STREAM_CODEC, BodySkinSync::handleSkinRequest);
        registrar.playToServer(SubmitSkinPayload.TYPE, SubmitSkinPayload.STREAM_CODEC, BodySkinSync::handleSkinSubmission);
    }

    public static SkinData get(ServerPlayer player) {
        SkinData synced = SKINS.get(player.getUUID());
        // A stored entry with a blank value is ignored, so the profile is tried next.
        if (synced != null && !synced.value().isBlank()) {
            return synced;
        }

        // Fall back to the first texture property of the game profile
        for (Property property : player.getGameProfile().getProperties().get("textures")) {
            // Returns the first property only; a missing signature becomes an empty string.
            return new SkinData(property.value(), property.signature() == null ? "" : property.signature());
        }

        return SkinData.EMPTY;
    }

    private static void handleSkinRequest(RequestSkinPayload payload, IPayloadContext context) {
        // Queued to the client's main thread, where the client classes can run.
        context.enqueueWork(BodySkinSync::invokeClientSkinSubmission);
    }

    private static void handleSkinSubmission(SubmitSkinPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only submissions from server players are stored.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            String value = payload.value().trim();
            String signature = payload.signature().trim();
            // A blank value removes the entry, so get falls back to the game profile.
            if (value.isBlank()) {
                SKINS.remove(player.getUUID());
            } else {
                SKINS.put(player.getUUID(), new SkinData(value, signature));
            }
        });
    }

    // Client code is looked up reflectively so it is never loaded on a dedicated server
    private static void invokeClientSkinSubmission() {
        // Reflection failures are logged and not rethrown, so the client keeps running without
        // sending a skin.
        try {
            Class<?> clientClass = Class.forName("ru.solrovia.offlinebody.client.ClientSkinSync");
            Method method = clientClass.getMethod("submitLocalSkin");
            method.invoke(null);
        } catch (ReflectiveOperationException exception) {
            SolroviaOfflineBody.LOGGER.error("Failed to submit the local player skin", exception);
        }
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("solrovia_offline_body", path));
    }

    public record SkinData(String value, String signature) {
        public static final SkinData EMPTY = new SkinData("", "");
    }

    /**
     * Carries no data: the unit codec writes nothing and always decodes to INSTANCE.
     */
    public record RequestSkinPayload() implements CustomPacketPayload {
        public static final RequestSkinPayload INSTANCE = new RequestSkinPayload();
        public static final CustomPacketPayload.Type<RequestSkinPayload> TYPE = BodySkinSync.type("request_skin");
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestSkinPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SubmitSkinPayload(String value, String signature) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitSkinPayload> TYPE = BodySkinSync.type("submit_skin");
        /**
         * Value first, then signature, each capped at 16,384 characters on both ends.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitSkinPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeUtf(payload.value(), MAX_TEXTURE_PROPERTY_LENGTH);
                    buffer.writeUtf(payload.signature(), MAX_TEXTURE_PROPERTY_LENGTH);
                },
                buffer -> new SubmitSkinPayload(
                        buffer.readUtf(MAX_TEXTURE_PROPERTY_LENGTH),
                        buffer.readUtf(MAX_TEXTURE_PROPERTY_LENGTH)
                )
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
