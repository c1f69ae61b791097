// The stand-in host's network: each payload goes through its STREAM_CODEC into a buffer and back, then to its handler (the local client's on its next tick).
package standin;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Network {
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Registration> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration> TO_SERVER = new HashMap<>();
    private static final Set<ResourceLocation> MISSING = new HashSet<>();
    /** Payloads the local client has received and not yet handled. */
    private static final Queue<Runnable> RECEIVED = new ConcurrentLinkedQueue<>();

    private Network() {
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
        (toClient ? TO_CLIENT : TO_SERVER).put(type.id(), new Registration(codec, handler));
    }

    /** Both sides run the same mods, so a channel is there once registered, unless marked missing (an old client or server). */
    public static boolean hasChannel(ResourceLocation id) {
        return (TO_CLIENT.containsKey(id) || TO_SERVER.containsKey(id)) && !MISSING.contains(id);
    }

    /** Host side: the other side of the connection lacks (or has again) the channel. */
    public static void setMissing(ResourceLocation id, boolean missing) {
        if (missing) {
            MISSING.add(id);
        } else {
            MISSING.remove(id);
        }
    }

    /** Server to a player: handled on the client's next tick when the player is the local one, else kept on the player. */
    public static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration registration = registration(TO_CLIENT, payload);
        CustomPacketPayload received = transfer(registration, payload);
        Player local = Minecraft.getInstance().player;
        if (local != null && local.getUUID().equals(target.getUUID())) {
            RECEIVED.add(() -> handle(registration, received, local));
        } else {
            target.getReceivedPayloads().add(received);
            Host.print("[payload to " + target.getGameProfile().getName() + "] " + payload.type().id());
        }
    }

    /** Host side, on the client's tick: handles the payloads the local client received before it, oldest first (answers come later). */
    public static void handleReceived() {
        for (int left = RECEIVED.size(); left > 0; left--) {
            Runnable payload = RECEIVED.poll();
            if (payload == null) {
                return;
            }
            payload.run();
        }
    }

    /** Host side: the local client left; what it had not handled yet is lost with its connection. */
    public static void dropReceived() {
        RECEIVED.clear();
    }

    /** The local client to the server: handled with the local player's ServerPlayer. */
    public static void toServer(CustomPacketPayload payload) {
        Registration registration = registration(TO_SERVER, payload);
        CustomPacketPayload received = transfer(registration, payload);
        Player local = Minecraft.getInstance().player;
        ServerPlayer sender = local == null ? null : Host.get().getServer().getPlayerList().getPlayer(local.getUUID());
        if (sender == null) {
            throw new IllegalStateException("no connection to the server for " + payload.type().id());
        }
        handle(registration, received, sender);
    }

    /** Host side: a payload from the client of the given player (another player's game than the local one). */
    public static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        Registration registration = registration(TO_SERVER, payload);
        handle(registration, transfer(registration, payload), sender);
    }

    private static Registration registration(Map<ResourceLocation, Registration> registrations, CustomPacketPayload payload) {
        Registration registration = registrations.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("payload " + payload.type().id() + " is not registered for that direction");
        }
        return registration;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CustomPacketPayload transfer(Registration registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) registration.codec()).encode(buffer, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) ((StreamCodec) registration.codec()).decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException(payload.type().id() + ": " + buffer.readableBytes() + " bytes left after decoding");
        }
        return decoded;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handle(Registration registration, CustomPacketPayload payload, Player player) {
        IPayloadContext context = () -> player;
        ((IPayloadHandler) registration.handler()).handle(payload, context);
    }
}
