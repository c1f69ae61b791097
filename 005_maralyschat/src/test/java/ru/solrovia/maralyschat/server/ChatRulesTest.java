/*
 * Checks the building blocks the chat jobs use, without a full chat flow. These are the per-player
 * guards (duplicates, cooldown, packet rate, replay), the toxicity streak and kick counter,
 * DurationParser, warning expiry from ServerConfig, AdminFormCodec with its clamping readers,
 * SenderPresentation's packed role and prefix, ChannelPolicy's bypass list and AI mention
 * detection. Times are passed as plain millisecond numbers, so every expected value can be traced
 * by hand. ChatJobsTest.start runs first because the toxicity and warning checks use its host and
 * services.
 */
package ru.solrovia.maralyschat.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.solrovia.maralyschat.ChatJobsTest;
import ru.solrovia.maralyschat.chat.SenderPresentation;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.DurationParser;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.security.StaffRole;

/** The rules the chat jobs rest on: guard limits, durations, warning lifetime, the form codec. */
class ChatRulesTest {
    /**
     * Each guard is a new instance per test, so sharing this id causes no crossover; it also
     * serves as the warning issuer.
     */
    private static final UUID PLAYER = UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        ChatJobsTest.start();
    }

    @Test
    void guardsHoldTheirLimits() {
        DuplicateGuard duplicates = new DuplicateGuard();
        // Recorded at 1000 with a 3000 window, it expires at 4000. At 2500, 1500 remains; at 4000
        // nothing remains; different text is never blocked.
        duplicates.record(PLAYER, "привет", 1_000L, 3_000L);
        assertEquals(1_500L, duplicates.remainingMillis(PLAYER, "привет", 2_500L, 3_000L));
        assertEquals(0L, duplicates.remainingMillis(PLAYER, "привет", 4_000L, 3_000L));
        assertEquals(0L, duplicates.remainingMillis(PLAYER, "пока", 2_500L, 3_000L));

        MessageCooldownGuard cooldown = new MessageCooldownGuard();
        assertEquals(0L, cooldown.remainingMillis(PLAYER, 0L, 1_000L));
        // Recorded at 500 with a 1000 cooldown, so at 900 there are 600 left; clear drops the
        // record.
        cooldown.record(PLAYER, 500L);
        assertEquals(600L, cooldown.remainingMillis(PLAYER, 900L, 1_000L));
        cooldown.clear(PLAYER);
        assertEquals(0L, cooldown.remainingMillis(PLAYER, 900L, 1_000L));

        PacketRateLimiter rate = new PacketRateLimiter();
        // Twelve packets at 100 to 111 fill the limit, so one at 999 is refused. At 1100, 1000 ms
        // after the first, one is allowed again.
        for (int i = 0; i < 12; i++) assertTrue(rate.allow(PLAYER, 100L + i, 12));
        assertFalse(rate.allow(PLAYER, 999L, 12));
        assertTrue(rate.allow(PLAYER, 1_100L, 12));

        ReplayGuard replay = new ReplayGuard();
        // Only a sequence number above the last accepted one passes. Equal (5) and lower (4) are
        // refused until clear resets the player.
        assertTrue(replay.accept(PLAYER, 5L));
        assertFalse(replay.accept(PLAYER, 5L));
        assertFalse(replay.accept(PLAYER, 4L));
        assertTrue(replay.accept(PLAYER, 6L));
        replay.clear(PLAYER);
        assertTrue(replay.accept(PLAYER, 1L));
    }

    @Test
    void toxicityKicksAtFiveInARowAndMutesAtTheThirdKick() {
        ServerPlayer player = ChatJobsTest.HOST.join("Grumbler", 0);
        // Each toxic line raises the streak, and a neutral line drops it to 0.
        assertEquals(1, SolroviaToxicityGuard.observe(player, "Solrovia — отстой"));
        assertEquals(2, SolroviaToxicityGuard.observe(player, "сервер помойка"));
        assertEquals(0, SolroviaToxicityGuard.observe(player, "сервер мог бы быть лучше"));
        assertFalse(SolroviaToxicityGuard.reachedKickThreshold(4));
        assertTrue(SolroviaToxicityGuard.reachedKickThreshold(5));
        // Three calls give false, false, true, so the kick count survives reset, matching the mute
        // at the third kick.
        assertFalse(SolroviaToxicityGuard.shouldMuteAfterKick(player));
        SolroviaToxicityGuard.reset(player);
        assertFalse(SolroviaToxicityGuard.shouldMuteAfterKick(player));
        assertTrue(SolroviaToxicityGuard.shouldMuteAfterKick(player));
        ChatJobsTest.HOST.leave(player);
    }

    @Test
    void durationsParse() {
        // Input is trimmed and the unit is case-insensitive: 2H becomes 2 × 3,600,000. "permanent"
        // maps to -1.
        assertEquals(OptionalLong.of(600_000L), DurationParser.parseMillis("10m"));
        assertEquals(OptionalLong.of(7_200_000L), DurationParser.parseMillis(" 2H "));
        assertEquals(OptionalLong.of(Duration.ofDays(3).toMillis()), DurationParser.parseMillis("3d"));
        assertEquals(OptionalLong.of(-1L), DurationParser.parseMillis("permanent"));
        // Empty, unit-only, zero, negative, seconds, unknown words and null all give an empty
        // result.
        for (String bad : new String[]{"", "m", "0m", "-5h", "10s", "час", null}) {
            assertTrue(DurationParser.parseMillis(bad).isEmpty(), bad);
        }
    }

    @Test
    void warningsExpireAfterTheConfiguredLifetime() {
        // Restored to 30 in finally, so later tests see that lifetime.
        ServerConfig.WARNING_LIFETIME_DAYS.set(2);
        try {
            UUID player = UUID.randomUUID();
            ModerationService.INSTANCE.warn(player, PLAYER, "капс", 0L);
            // A warning issued at 0 with a 2-day lifetime is active at 172,799,999 ms and gone at
            // exactly 172,800,000.
            assertEquals(1, ModerationService.INSTANCE.activeWarnings(player, Duration.ofDays(2).toMillis() - 1).size());
            assertTrue(ModerationService.INSTANCE.activeWarnings(player, Duration.ofDays(2).toMillis()).isEmpty());
        } finally {
            ServerConfig.WARNING_LIFETIME_DAYS.set(30);
        }
    }

    @Test
    void formCodecKeepsAnyTextAndClampsNumbers() {
        Map<String, Object> form = new LinkedHashMap<>();
        // The "=", "&" and "%" characters must survive the round trip unescaped, and a boolean
        // comes back as the string "true".
        form.put("reason", "a=b & c%d — спам");
        form.put("readOnly", true);
        form.put("cooldown", "99999999");
        String encoded = AdminFormCodec.encode(form);
        Map<String, String> decoded = AdminFormCodec.decode(encoded);
        assertEquals(Map.of("reason", "a=b & c%d — спам", "readOnly", "true", "cooldown", "99999999"), decoded);
        assertTrue(AdminFormCodec.bool(decoded, "readOnly", false));
        // 99,999,999 is above the maximum, so it is clamped to 3,600,000.
        assertEquals(3_600_000L, AdminFormCodec.longValue(decoded, "cooldown", 0L, 0L, 3_600_000L));
        // A missing key gives the default 7.
        assertEquals(7, AdminFormCodec.integer(decoded, "missing", 7, 1, 10));
        // NaN gives the default 5.0 rather than a clamped value.
        assertEquals(5.0, AdminFormCodec.decimal(Map.of("r", "NaN"), "r", 5.0, 1.0, 10.0));
        // A plain reason, garbage and null are not forms.
        assertTrue(AdminFormCodec.decode("просто спам").isEmpty());
        assertTrue(AdminFormCodec.decode("a=%zz").isEmpty());
        assertTrue(AdminFormCodec.decode(null).isEmpty());
    }

    @Test
    void senderRoleCarriesThePrefixWithinSixtyFourCharacters() {
        // Twenty copies make 160 characters, yet the result stays within 64, keeps the role intact
        // and keeps the start of the prefix.
        String encoded = SenderPresentation.encode("MODERATOR", "&c[Мод] ".repeat(20));
        assertTrue(encoded.length() <= 64);
        assertEquals("MODERATOR", SenderPresentation.role(encoded));
        assertTrue(SenderPresentation.prefix(encoded).startsWith("&c[Мод]"));
        // A bare role with no prefix part reads back as the role, and its prefix is "".
        assertEquals("ADVERTISEMENT", SenderPresentation.role("ADVERTISEMENT"));
        assertEquals("", SenderPresentation.prefix("AI"));
    }

    @Test
    void policiesBypassListedRolesOnly() {
        // The role list is matched across spaces and case, so "moderator" covers MODERATOR. An
        // unlisted role and null are never bypassed.
        ChannelPolicy policy = new ChannelPolicy(true, true, null, 0L, 256, false, true, true, "ADMIN, moderator");
        assertTrue(policy.bypasses(StaffRole.MODERATOR));
        assertFalse(policy.bypasses(StaffRole.HELPER));
        assertFalse(policy.bypasses(null));
        assertEquals("", policy.disabledReason());
    }

    @Test
    void aiMentionsMatchAndAreStripped() {
        // A mention needs the "@" and may be followed by punctuation. stripMention removes the
        // mention and the space after it, for both spellings.
        assertTrue(AiChatService.isMention("эй @solroviaAI привет"));
        assertTrue(AiChatService.isMention("@MaralysAI?"));
        assertFalse(AiChatService.isMention("solrovia ai"));
        assertEquals("сколько времени?", AiChatService.stripMention("@solroviaAI сколько времени?"));
        assertEquals("вопрос", AiChatService.stripMention("@solrovia_ai вопрос"));
    }
}
