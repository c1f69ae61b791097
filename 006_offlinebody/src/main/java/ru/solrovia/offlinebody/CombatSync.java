/*
 * Defines the single server-to-client combat-tag packet, which carries a duration in ticks. The
 * server sends 600 when a player takes damage and 0 at login. The client handler queues work on
 * its main thread that reflectively calls ClientCombatHud.start(int) with that value, so the HUD
 * class is loaded only when a packet arrives.
 */
package ru.solrovia.offlinebody;

import java.lang.reflect.Method;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CombatSync {
    private CombatSync() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(CombatTagPayload.TYPE, CombatTagPayload.STREAM_CODEC, CombatSync::handleCombatTag);
    }

    /**
     * Reflection failures are logged, and the countdown is then not shown or updated.
     */
    private static void handleCombatTag(CombatTagPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> clientClass = Class.forName("ru.solrovia.offlinebody.client.ClientCombatHud");
                Method method = clientClass.getMethod("start", int.class);
                // The tick count is passed unchanged: 600 starts a 30-second countdown, and 0
                // clears one left from before.
                method.invoke(null, payload.durationTicks());
            } catch (ReflectiveOperationException exception) {
                SolroviaOfflineBody.LOGGER.error("Failed to update the PvP HUD", exception);
            }
        });
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("solrovia_offline_body", path));
    }

    public record CombatTagPayload(int durationTicks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CombatTagPayload> TYPE = CombatSync.type("combat_tag");
        /**
         * The duration is written as a VarInt, so small values such as 0 or 600 take one or two
         * bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CombatTagPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> buffer.writeVarInt(payload.durationTicks()),
                buffer -> new CombatTagPayload(buffer.readVarInt())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
