/*
 * Periodically sends configured advertisement lines as chat deliveries to every online player on
 * each configured channel. tick does work on every 20th call: it reads a fresh Snapshot of the
 * config and compares the snapshot's hash with the last one to detect changes and reschedule. It
 * then publishes once the next-send time has passed and enough players are online. sendNow
 * publishes immediately and restarts the interval, and restartTimer makes the next working tick
 * treat the config as changed. The counter, message indices, fingerprint and schedule are plain
 * fields with no synchronization, shared by these three methods.
 */
package ru.solrovia.maralyschat.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.SolroviaChat;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.AdvertisementPresentation;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.network.ChatPayloads;

/** Publishes periodic advertising messages to the configured chat channels. */
public final class AdvertisingService {
    public static final AdvertisingService INSTANCE = new AdvertisingService();

    /**
     * A name-based UUID, so every advertisement carries the same sender id across restarts.
     */
    private static final UUID SENDER_ID = UUID.nameUUIDFromBytes(
            "solrovia-advertising".getBytes(StandardCharsets.UTF_8));

    /**
     * AI deliveries reuse the LOCAL legacy channel while carrying the AI channel id.
     */
    private enum Target {
        GLOBAL(ChatChannel.GLOBAL, ChannelId.GLOBAL),
        LOCAL(ChatChannel.LOCAL, ChannelId.LOCAL),
        AI(ChatChannel.LOCAL, ChannelId.AI);

        private final ChatChannel legacyChannel;
        private final ChannelId channelId;

        Target(ChatChannel legacyChannel, ChannelId channelId) {
            this.legacyChannel = legacyChannel;
            this.channelId = channelId;
        }

        ChatChannel legacyChannel() { return legacyChannel; }

        ChannelId channelId() { return channelId; }

        /**
         * publish checks this for each delivery, so a channel switched off in config gets nothing
         * even when it is listed as a target.
         */
        boolean enabled() {
            return switch (this) {
                case GLOBAL -> ServerConfig.GLOBAL_CHAT_ENABLED.getAsBoolean();
                case LOCAL -> ServerConfig.LOCAL_CHAT_ENABLED.getAsBoolean();
                case AI -> ServerConfig.AI_CHAT_ENABLED.getAsBoolean();
            };
        }
    }

    /**
     * Record hashCode covers every component, including list contents, so any config change
     * produces a new fingerprint in tick.
     */
    private record Snapshot(
            boolean enabled,
            int initialDelaySeconds,
            int intervalSeconds,
            int minimumOnlinePlayers,
            String mode,
            String label,
            int color,
            boolean bold,
            boolean italic,
            boolean markUnread,
            List<Target> targets,
            List<String> messages
    ) {}

    private int tickDivider;
    private int nextSequentialIndex;
    /**
     * -1 means no previous random pick, so any index may come next.
     */
    private int previousRandomIndex = -1;
    private int configurationFingerprint;
    /**
     * Long.MIN_VALUE means no send is scheduled yet.
     */
    private long nextSendAtMillis = Long.MIN_VALUE;

    private AdvertisingService() {}

    public void reset() {
        tickDivider = 0;
        nextSequentialIndex = 0;
        previousRandomIndex = -1;
        configurationFingerprint = 0;
        nextSendAtMillis = Long.MIN_VALUE;
    }

    public void tick(MinecraftServer server) {
        // Returns early on 19 of every 20 calls; only the 20th call goes on.
        if (++tickDivider < 20) {
            return;
        }
        tickDivider = 0;

        Snapshot snapshot = snapshot();
        long now = System.currentTimeMillis();
        int fingerprint = snapshot.hashCode();
        if (fingerprint != configurationFingerprint) {
            configurationFingerprint = fingerprint;
            // Keeps the rotation position within the new list; with index 5 and 3 messages it
            // becomes min(5, 2) = 2, and with no messages it becomes 0.
            nextSequentialIndex = Math.min(nextSequentialIndex, Math.max(0, snapshot.messages().size() - 1));
            previousRandomIndex = -1;
            nextSendAtMillis = now + snapshot.initialDelaySeconds() * 1000L;
        }
        if (!snapshot.enabled() || snapshot.messages().isEmpty() || snapshot.targets().isEmpty()) {
            return;
        }
        // Still unscheduled: start the initial delay and skip this round.
        if (nextSendAtMillis == Long.MIN_VALUE) {
            nextSendAtMillis = now + snapshot.initialDelaySeconds() * 1000L;
            return;
        }
        if (now < nextSendAtMillis) {
            return;
        }
        // At least one player is always required, even when the configured minimum is zero or
        // negative. The retry comes after at most 10 s: an interval of 300 s retries in 10 s, an
        // interval of 5 s retries in 5 s.
        if (server.getPlayerList().getPlayerCount() < Math.max(1, snapshot.minimumOnlinePlayers())) {
            nextSendAtMillis = now + Math.min(10_000L, snapshot.intervalSeconds() * 1000L);
            return;
        }
        publish(server, snapshot);
        // Measured from the current time rather than the previous due time, so each cycle may run
        // late by up to 20 calls.
        nextSendAtMillis = now + snapshot.intervalSeconds() * 1000L;
    }

    /**
     * Ignores the enabled flag and the configured minimum, and needs only one player online; the
     * regular schedule restarts from this send.
     */
    public boolean sendNow(MinecraftServer server) {
        Snapshot snapshot = snapshot();
        if (snapshot.messages().isEmpty() || snapshot.targets().isEmpty()
                || server.getPlayerList().getPlayerCount() == 0) {
            return false;
        }
        publish(server, snapshot);
        nextSendAtMillis = System.currentTimeMillis() + snapshot.intervalSeconds() * 1000L;
        return true;
    }

    public void restartTimer() {
        configurationFingerprint = 0;
        nextSendAtMillis = Long.MIN_VALUE;
    }

    public String status() {
        Snapshot value = snapshot();
        return "enabled=" + value.enabled()
                + ", interval=" + value.intervalSeconds() + "s"
                + ", mode=" + value.mode()
                + ", channels=" + value.targets()
                + ", messages=" + value.messages().size();
    }

    /**
     * Placeholders are filled separately for each recipient. Each enabled target gets its own
     * message with a fresh random id, and all targets for one recipient share one timestamp. The
     * logged count is recipients times enabled targets, so 4 players and 2 targets give 8.
     */
    private void publish(MinecraftServer server, Snapshot snapshot) {
        int index = selectMessageIndex(snapshot);
        String template = snapshot.messages().get(index);
        String metadata = AdvertisementPresentation.metadata(
                snapshot.color(),
                snapshot.bold(),
                snapshot.italic(),
                snapshot.markUnread());

        int sent = 0;
        for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
            String text = replacePlaceholders(
                    template,
                    recipient.getGameProfile().getName(),
                    server.getPlayerList().getPlayerCount(),
                    server.getMaxPlayers());
            long sentAt = System.currentTimeMillis();
            for (Target target : snapshot.targets()) {
                if (!target.enabled()) {
                    continue;
                }
                ChatMessage message = new ChatMessage(
                        UUID.randomUUID(),
                        target.legacyChannel(),
                        SENDER_ID,
                        snapshot.label(),
                        "ADVERTISEMENT",
                        text,
                        sentAt,
                        metadata,
                        0.0,
                        0.0,
                        0.0,
                        0.0,
                        "",
                        "",
                        "",
                        "");
                PacketDistributor.sendToPlayer(
                        recipient,
                        new ChatPayloads.ChatDeliveryPayload(message, target.channelId()));
                // The unread marker is set only when the recipient is not currently viewing that
                // channel.
                if (snapshot.markUnread()
                        && !target.channelId().equals(ServerChatManager.INSTANCE.selectedChannelId(recipient))) {
                    ClientChatStateBridge.markUnread(recipient, target.channelId());
                }
                sent++;
            }
        }
        SolroviaChat.LOGGER.info(
                "Published advertisement {}/{} to {} channel deliveries",
                index + 1,
                snapshot.messages().size(),
                sent);
    }

    /**
     * Callers ensure the list is non-empty. In RANDOM mode, a repeat of the last pick is moved by
     * 1 to size-1 places: with size 4 and a repeat of 2, the result is 3, 0 or 1, never 2. Any
     * other mode rotates through the list, with floorMod keeping the index non-negative; with next
     * = 2 and size 3, it returns 2 and sets next to 0.
     */
    private int selectMessageIndex(Snapshot snapshot) {
        int size = snapshot.messages().size();
        if ("RANDOM".equals(snapshot.mode())) {
            int selected = ThreadLocalRandom.current().nextInt(size);
            if (size > 1 && selected == previousRandomIndex) {
                selected = (selected + 1 + ThreadLocalRandom.current().nextInt(size - 1)) % size;
            }
            previousRandomIndex = selected;
            return selected;
        }
        int selected = Math.floorMod(nextSequentialIndex, size);
        nextSequentialIndex = (selected + 1) % size;
        return selected;
    }

    /**
     * Messages are stripped, blanks dropped and the list capped at 100. Channel names are matched
     * case-insensitively, deduplicated in config order and skipped when unknown. The mode is
     * uppercased, so "random" selects RANDOM.
     */
    private static Snapshot snapshot() {
        List<String> messages = ServerConfig.ADVERTISING_MESSAGES.get().stream()
                .filter(Objects::nonNull)
                .map(String::strip)
                .filter(value -> !value.isBlank())
                .limit(100)
                .toList();
        LinkedHashSet<Target> targets = new LinkedHashSet<>();
        for (String raw : ServerConfig.ADVERTISING_CHANNELS.get()) {
            if (raw == null) {
                continue;
            }
            try {
                targets.add(Target.valueOf(raw.strip().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                // Unknown target names are skipped.
            }
        }
        int color = AdvertisementPresentation.parseColor(
                ServerConfig.ADVERTISING_COLOR.get(),
                AdvertisementPresentation.DEFAULT_COLOR);
        return new Snapshot(
                ServerConfig.ADVERTISING_ENABLED.getAsBoolean(),
                ServerConfig.ADVERTISING_INITIAL_DELAY_SECONDS.getAsInt(),
                ServerConfig.ADVERTISING_INTERVAL_SECONDS.getAsInt(),
                ServerConfig.ADVERTISING_MINIMUM_ONLINE.getAsInt(),
                ServerConfig.ADVERTISING_MODE.get().toUpperCase(Locale.ROOT),
                ServerConfig.ADVERTISING_LABEL.get().strip(),
                color,
                ServerConfig.ADVERTISING_BOLD.getAsBoolean(),
                ServerConfig.ADVERTISING_ITALIC.getAsBoolean(),
                ServerConfig.ADVERTISING_MARK_UNREAD.getAsBoolean(),
                List.copyOf(targets),
                List.copyOf(messages));
    }

    /**
     * A null template or name becomes empty, and negative counts become 0; "Hi {player},
     * {online}/{max_players}" with Steve, 3 and 20 gives "Hi Steve, 3/20".
     */
    public static String replacePlaceholders(
            String template,
            String playerName,
            int online,
            int maximumPlayers
    ) {
        return (template == null ? "" : template)
                .replace("{player}", playerName == null ? "" : playerName)
                .replace("{online}", Integer.toString(Math.max(0, online)))
                .replace("{max_players}", Integer.toString(Math.max(0, maximumPlayers)));
    }
}
