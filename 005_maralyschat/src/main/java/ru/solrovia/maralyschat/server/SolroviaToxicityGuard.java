package ru.solrovia.maralyschat.server;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Counts GLOBAL messages in a row that insult Solrovia. The fifth in a row earns a kick, and every
 * third kick also a mute. Criticism without insults, or any other message, ends the run.
 */
public final class SolroviaToxicityGuard {
    private static final int KICK_STREAK = 5;
    private static final int KICKS_BEFORE_MUTE = 3;
    /**
     * The server named, or "сервер" for it; matched in the lower-cased text with ё as е.
     */
    private static final List<String> SUBJECTS = List.of("solrovia", "солрови", "сервер");
    private static final List<String> INSULTS = List.of(
            "говно", "говен", "дерьм", "отстой", "помойк", "параш", "убог", "днище", "хуйн", "хуев", "пизд", "ебан",
            "shit", "trash", "garbage", "sucks", "fuck");

    private static final Map<UUID, Integer> STREAKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> KICKS = new ConcurrentHashMap<>();

    private SolroviaToxicityGuard() {
    }

    /**
     * Returns the run including this message, e.g. 3 after three insulting messages in a row, and
     * 0 for a message that is not one.
     */
    public static int observe(ServerPlayer player, String text) {
        String value = text == null ? "" : text.toLowerCase(Locale.ROOT).replace('ё', 'е');
        boolean abusive = SUBJECTS.stream().anyMatch(value::contains) && INSULTS.stream().anyMatch(value::contains);
        if (!abusive) {
            STREAKS.remove(player.getUUID());
            return 0;
        }
        return STREAKS.merge(player.getUUID(), 1, Integer::sum);
    }

    public static boolean reachedKickThreshold(int streak) {
        return streak >= KICK_STREAK;
    }

    /**
     * Counts the kick. The third one answers true and starts the count again.
     */
    public static boolean shouldMuteAfterKick(ServerPlayer player) {
        if (KICKS.merge(player.getUUID(), 1, Integer::sum) < KICKS_BEFORE_MUTE) return false;
        KICKS.remove(player.getUUID());
        return true;
    }

    /**
     * Only the run is dropped: this runs on the logout the kick causes, and the kick count must
     * outlive it.
     */
    public static void reset(ServerPlayer player) {
        STREAKS.remove(player.getUUID());
    }

    public static void clear() {
        STREAKS.clear();
        KICKS.clear();
    }
}
