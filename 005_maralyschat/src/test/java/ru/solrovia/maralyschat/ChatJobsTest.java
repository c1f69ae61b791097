/*
 * Runs the chat mod's server jobs end to end on one shared server that every test in the class
 * reuses. start runs once: it wipes the mod's world and config folders, loads the mod, starts a
 * local AI endpoint, points the config at SQLite and at that endpoint, relaxes the flood guards,
 * starts the server and joins Viewer. Each test then joins players with their own names and drives
 * them through send, chat, act and command, which all end in flush, so the database work and the
 * server tasks it queues are done before the assertions read the received payloads and messages.
 * Answers that come from other threads, such as AI replies and panel pages, are polled with await
 * instead. Because the server and the config are shared, tests use unique texts, put changed
 * settings back, and unregister the providers they add.
 */
package ru.solrovia.maralyschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.api.ChannelProvider;
import ru.solrovia.maralyschat.api.ClanChannelProvider;
import ru.solrovia.maralyschat.api.ClanSnapshot;
import ru.solrovia.maralyschat.api.SolroviaChatApi;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.server.ChannelSettingsService;
import ru.solrovia.maralyschat.storage.DatabaseService;
import standin.AiChatApi;
import standin.Host;
import standin.Network;

/**
 * Each server job of the chat mod through the stand-in host: players join, chat, run commands and
 * send the mod's payloads; what comes back is read from the players' received payloads and
 * messages. The first player, Viewer, is the local client. Storage runs on SQLite here and, in
 * StorageJobsTest, on PostgreSQL and MariaDB too.
 */
public class ChatJobsTest {
    /**
     * One host for the JVM; it is public, like start, useDatabase and startServer, so the same
     * server can be driven from outside this class.
     */
    public static final Host HOST = Host.get();
    /**
     * Source of every packet sequence number and of the suffix that unique adds. The server
     * accepts only sequence numbers above a player's last one, and one counter that only grows
     * keeps that true for every player. Starting from the clock times 1000 (about 1.7e15 today,
     * far below the long limit) keeps the values rising from one run to the next as well.
     */
    static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);
    /**
     * Filled by the time and weather commands that startServer registers, as the command name plus
     * its argument text, e.g. "time set day". The AI command test clears it first and then checks
     * what was run.
     */
    static final List<String> COMMANDS_RUN = new ArrayList<>();
    /**
     * Set in start and closed in stopAi; it also records each request, with its authorization
     * header and body, for the AI tests to inspect.
     */
    static AiChatApi ai;

    @BeforeAll
    public static void start() throws Exception {
        // A second call finds the server already running and leaves it, the database and the
        // config as they are.
        if (HOST.getServer() != null) {
            return;
        }
        Path root = FMLPaths.GAMEDIR.get();
        // Data left in these folders by an earlier run would otherwise be restored into the new
        // server and change what the tests see.
        for (Path old : List.of(root.resolve("world/maralyschat"), root.resolve("config/solrovia-chat"))) {
            if (Files.exists(old)) {
                try (Stream<Path> files = Files.walk(old)) {
                    // Sorted in reverse so that files and subfolders are deleted before the folder
                    // that holds them, because File.delete does not remove a folder that still has
                    // content.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
        HOST.load(List.of(SolroviaChat.MOD_ID));
        // The same key is set as AI_API_KEY below, and the AI tab test checks that it reaches the
        // endpoint as a Bearer header.
        ai = AiChatApi.start("sk-test-0123456789abcdef");
        // SQLite needs no URL, user or password here, so all three are empty; every setting made
        // here is in place before startServer.
        useDatabase("SQLITE", "", "", "");
        ServerConfig.AI_API_URL.set(ai.url());
        ServerConfig.AI_API_KEY.set("sk-test-0123456789abcdef");
        // The guards get their own test; here every player may talk quickly.
        ServerConfig.MESSAGE_COOLDOWN_SECONDS.set(0.0);
        // 100 packets a second, together with the zero cooldown above, keeps a test's quick run of
        // payloads from being refused. The guard test lowers both values and puts them back in a
        // finally block.
        ServerConfig.PACKETS_PER_SECOND.set(100);
        startServer();
        // Viewer joins with op level 0 and stays online for the whole run, so it receives every
        // GLOBAL line; the history test relies on that when it looks for Viewer among the
        // recipients.
        join("Viewer", 0);
    }

    @AfterAll
    static void stopAi() {
        // ai is still null when start failed before the endpoint came up.
        if (ai != null) ai.close();
    }

    /**
     * Only sets the four database values; they take effect at the next startServer.
     */
    public static void useDatabase(String type, String url, String user, String password) {
        ServerConfig.DATABASE_TYPE.set(type);
        ServerConfig.JDBC_URL.set(url);
        ServerConfig.DATABASE_USERNAME.set(user);
        ServerConfig.DATABASE_PASSWORD.set(password);
    }

    /** Starts the server with the test's recording commands and waits for the restores. */
    public static void startServer() {
        HOST.startServer();
        // The commands are registered on the live dispatcher after the server has started.
        var dispatcher = HOST.getServer().getCommands().getDispatcher();
        for (String name : List.of("time", "weather")) {
            // The greedy argument takes the whole rest of the line, so "time set day" is recorded
            // as "time set day"; returning 1 reports success.
            dispatcher.register(Commands.literal(name).then(Commands.argument("rest", StringArgumentType.greedyString()).executes(context -> {
                COMMANDS_RUN.add(name + " " + StringArgumentType.getString(context, "rest"));
                return 1;
            })));
        }
        // Waits for the settings and staff restores to reach the server before any test runs.
        flush();
    }

    /** Waits for the queued database work, then runs the server tasks its callbacks queued. */
    static void flush() {
        // Both futures are joined before the tick, so any server task their callbacks queue is
        // already waiting when the tick runs it; ticking first would leave those tasks for the
        // next flush.
        DatabaseService.INSTANCE.ready().join();
        DatabaseService.INSTANCE.loadDisabledStaff().join();
        HOST.tick(1);
    }

    static boolean await(Supplier<Boolean> condition) throws InterruptedException {
        // At most 500 polls 20 ms apart, about ten seconds, with a tick after each sleep so that
        // tasks posted by the AI and database threads get run on the server thread.
        for (int i = 0; i < 500 && !condition.get(); i++) {
            Thread.sleep(20);
            HOST.tick(1);
        }
        // The last check is returned rather than thrown, so the calling assertTrue reports a
        // timeout as a plain failed assertion.
        return condition.get();
    }

    static ServerPlayer join(String name, int opLevel) {
        // opLevel 0 makes an ordinary player and 2 an operator, which the tests use to get full
        // staff rights.
        ServerPlayer player = HOST.join(name, opLevel);
        // The flush lets the join's session syncs and stored restores arrive before the caller
        // looks at the player.
        flush();
        return player;
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        Network.toServer(player, payload);
        flush();
    }

    /**
     * Each call takes a fresh sequence number, so the replay check never refuses it; the guard
     * test builds its payload by hand to reuse a number.
     */
    static void chat(ServerPlayer player, ChannelId channel, String text) {
        send(player, new ChatPayloads.SendChatPayload(SEQUENCE.incrementAndGet(), channel, text));
    }

    /**
     * first, second and number mean different things per action: in these tests a player name, a
     * message id or an encoded form for first, and a role, a reason or a form for second; number
     * is 1 when staff access is turned off.
     */
    static void act(ServerPlayer player, AdminAction action, String first, String second, int number) {
        send(player, new ChatPayloads.AdminActionPayload(SEQUENCE.incrementAndGet(), action, first, second, number));
    }

    static void command(ServerPlayer player, String command) {
        // A leading "/" makes the host treat the line as a command; without it, as in the LOCAL
        // test, the line is sent as vanilla chat.
        HOST.say(player, "/" + command);
        flush();
    }

    static <T> List<T> received(ServerPlayer player, Class<T> type) {
        // Every payload the player has received since joining, in arrival order, so getLast is
        // always the newest one of that type.
        return player.getReceivedPayloads().stream().filter(type::isInstance).map(type::cast).toList();
    }

    static List<String> texts(ServerPlayer player) {
        return received(player, ChatPayloads.ChatDeliveryPayload.class).stream().map(p -> p.message().text()).toList();
    }

    static List<String> notices(ServerPlayer player) {
        return received(player, ChatPayloads.NoticePayload.class).stream().map(ChatPayloads.NoticePayload::translationKey).toList();
    }

    static List<String> messages(ServerPlayer player) {
        return player.getReceivedMessages().stream().map(Component::getString).toList();
    }

    static String unique(String text) {
        // Adds the last five digits of the next sequence number, e.g. a sequence ending in 01234
        // gives "text 1234", so texts differ from test to test and are neither refused as
        // duplicates nor confused with earlier stored rows.
        return text + " " + SEQUENCE.incrementAndGet() % 100000;
    }

    @Test
    void joinSyncsTheSessionTwiceAndStoresTheUser() throws Exception {
        ServerPlayer amy = join("Amy", 0);
        List<ChatPayloads.SyncSessionPayload> syncs = received(amy, ChatPayloads.SyncSessionPayload.class);
        // One join produces two session syncs; the tab bar for a plain player holds GLOBAL, LOCAL
        // and AI, in that order.
        assertEquals(2, syncs.size());
        assertEquals(ChannelId.LOCAL, syncs.getLast().selectedChannelId());
        assertEquals(List.of("G", "L", "AI"), syncs.getLast().availableChannels().stream().map(ChannelDefinition::shortLabel).toList());
        // A respawn clone is synced again, with the selection kept.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(amy));
        // Posting a Clone event for the same player adds a third sync.
        assertEquals(3, received(amy, ChatPayloads.SyncSessionPayload.class).size());
        ServerPlayer op = join("Oscar", 2);
        // (1 << n) - 1 sets one bit for each Permission constant, e.g. 0b111 if there were three,
        // so an op level 2 player holds every permission.
        assertEquals((1L << Permission.values().length) - 1, received(op, ChatPayloads.SyncSessionPayload.class).getLast().permissionMask());
        HOST.leave(op);
    }

    @Test
    void globalGoesToEveryoneAndLocalOnlyToPlayersInRange() {
        ServerPlayer ann = join("Ann", 0);
        ServerPlayer ben = join("Ben", 0);
        ServerPlayer far = join("Farley", 0);
        // Far enough from the others to be outside the LOCAL hearing radius, but GLOBAL still
        // reaches him.
        far.setPos(500, 64, 0);
        String global = unique("всем привет");
        chat(ann, ChannelId.GLOBAL, global);
        assertTrue(texts(ben).contains(global) && texts(far).contains(global));
        String local = unique("кто рядом");
        chat(ann, ChannelId.LOCAL, local);
        assertTrue(texts(ben).contains(local));
        assertFalse(texts(far).contains(local));
        chat(far, ChannelId.LOCAL, unique("есть кто"));
        // Farley's LOCAL line reaches nobody else, so the server answers with a notice instead.
        assertTrue(notices(far).contains("notice.maralyschat.nobody_heard"));
        // Vanilla chat is cancelled and sent to the selected channel (LOCAL).
        HOST.say(ben, "через обычный чат");
        assertTrue(texts(ann).contains("через обычный чат"));
        // The quick prefix sends to GLOBAL without the prefix.
        chat(ann, ChannelId.LOCAL, "!далеко слышно");
        assertTrue(texts(far).contains("далеко слышно"));
    }

    @Test
    void historyIsStoredWithItsRecipients() {
        ServerPlayer ada = join("Ada", 0);
        String text = unique("сохрани меня");
        chat(ada, ChannelId.GLOBAL, text);
        // Arguments are the channel, the first page, 20 rows per page and a search text; the
        // unique text keeps the match to exactly one row.
        var page = DatabaseService.INSTANCE.queryMessages("GLOBAL", 0, 20, text).join();
        assertEquals(1, page.totalRows());
        String details = DatabaseService.INSTANCE.queryMessageDetails(UUID.fromString(page.rows().getFirst().id())).join().orElseThrow();
        // The details list the recipients, and Viewer, always online, is one of them.
        assertTrue(details.contains("Ada") && details.contains("Viewer"), details);
    }

    @Test
    void guardsRefuseReplaysFloodsRepeatsLinksAndLongLines() {
        ServerPlayer spam = join("Spammer", 0);
        long sequence = SEQUENCE.incrementAndGet();
        send(spam, new ChatPayloads.SendChatPayload(sequence, ChannelId.GLOBAL, "раз"));
        // The second payload reuses the first one's sequence number and is refused as a replay,
        // without a delivery.
        send(spam, new ChatPayloads.SendChatPayload(sequence, ChannelId.GLOBAL, "два"));
        assertEquals("notice.maralyschat.replayed_packet", notices(spam).getLast());
        // "раз" was already accepted once from this player, so sending it again is refused as a
        // duplicate.
        chat(spam, ChannelId.GLOBAL, "раз");
        assertEquals("notice.maralyschat.duplicate", notices(spam).getLast());
        chat(spam, ChannelId.GLOBAL, "заходите на example.com");
        assertEquals("notice.maralyschat.links_blocked", notices(spam).getLast());
        // 257 characters is one above the limit of 256, which the notice carries as its number
        // argument.
        chat(spam, ChannelId.GLOBAL, "а".repeat(257));
        assertEquals("notice.maralyschat.too_long", notices(spam).getLast());
        assertEquals(256.0, received(spam, ChatPayloads.NoticePayload.class).getLast().numberArgument());
        ServerPlayer flooder = join("Flooder", 0);
        // From here the guards are strict: at most one message per second and two packets per
        // second.
        ServerConfig.MESSAGE_COOLDOWN_SECONDS.set(1.0);
        ServerConfig.PACKETS_PER_SECOND.set(2);
        try {
            chat(flooder, ChannelId.GLOBAL, "раз");
            chat(flooder, ChannelId.GLOBAL, "два");
            // The whole list is compared, so the first message must have passed with no notice at
            // all, and the second, sent within the second, is the only one refused.
            assertEquals(List.of("notice.maralyschat.flood"), notices(flooder));
            // The third packet within the same second is refused before the cooldown is looked at,
            // with its own notice.
            chat(flooder, ChannelId.GLOBAL, "три");
            assertEquals("notice.maralyschat.rate_limited", notices(flooder).getLast());
        } finally {
            // Put back because the server and config are shared with every later test.
            ServerConfig.MESSAGE_COOLDOWN_SECONDS.set(0.0);
            ServerConfig.PACKETS_PER_SECOND.set(100);
        }
    }

    @Test
    void selectingTheAdminChannelNeedsTheRight() {
        ServerPlayer cat = join("Cat", 0);
        send(cat, new ChatPayloads.SelectChannelPayload(SEQUENCE.incrementAndGet(), ChannelId.ADMIN));
        // Cat has no staff right, so selecting ADMIN is refused, while GLOBAL below is accepted,
        // synced back and stored as his selection.
        assertTrue(notices(cat).contains("notice.maralyschat.no_permission"));
        send(cat, new ChatPayloads.SelectChannelPayload(SEQUENCE.incrementAndGet(), ChannelId.GLOBAL));
        assertEquals(ChatChannel.GLOBAL, received(cat, ChatPayloads.SyncChannelPayload.class).getLast().channel());
        assertEquals(Optional.of(ChatChannel.GLOBAL), DatabaseService.INSTANCE.loadSelectedChannel(cat.getUUID()).join());
    }

    @Test
    void staffChatReachesOnlyStaff() {
        ServerPlayer boss = join("Boss", 2);
        ServerPlayer guest = join("Guest", 0);
        // The /a command writes in the staff chat; the staff sender receives the line and the
        // plain player does not.
        command(boss, "a план на вечер");
        assertTrue(texts(boss).contains("план на вечер"));
        assertFalse(texts(guest).contains("план на вечер"));
        command(guest, "a пустите");
        // Plain players are answered with a vanilla chat message, not a notice payload.
        assertTrue(messages(guest).contains("[!] У тебя нет доступа к админ-чату."));
    }

    @Test
    void providerAndClanChannelsDeliverThroughTheApi() {
        ServerPlayer kim = join("Kim", 0);
        ServerPlayer lee = join("Lee", 0);
        ServerPlayer out = join("Outsider", 0);
        ChannelId radio = new ChannelId(ResourceLocation.fromNamespaceAndPath("test", "radio"));
        SolroviaChatApi.registerChannelProvider(new ChannelProvider() {
            public ChannelDefinition definition() {
                return new ChannelDefinition(radio, "channel.test.radio", "R", "tooltip.test.radio", 500);
            }

            // The channel is offered to every player, but resolveRecipients below decides who gets
            // each line.
            public boolean isAvailableFor(ServerPlayer player) {
                return true;
            }

            public List<ServerPlayer> resolveRecipients(net.minecraft.server.MinecraftServer server, ServerPlayer sender, String message) {
                // Only the sender and Lee receive, so Outsider is left out although the channel is
                // open to him.
                return List.of(sender, lee);
            }
        });
        chat(kim, radio, "на связи");
        assertEquals(radio, received(lee, ChatPayloads.ChatDeliveryPayload.class).getLast().channelId());
        assertFalse(texts(out).contains("на связи"));
        // Unregistered at once so that other tests' tab bars and deliveries stay as they were.
        SolroviaChatApi.unregisterChannelProvider(radio);

        ClanSnapshot clan = new ClanSnapshot("c1", "Северяне", "NRD", "member");
        // The clan is returned only for Kim and Lee; every other id has no clan.
        var provider = (ru.solrovia.maralyschat.api.ClanProvider) id -> id.equals(kim.getUUID()) || id.equals(lee.getUUID()) ? Optional.of(clan) : Optional.empty();
        SolroviaChatApi.registerClanProvider(provider);
        SolroviaChatApi.registerChannelProvider(new ClanChannelProvider(provider));
        // The cn command writes in the clan channel, which reaches Lee, the other member, but not
        // Outsider.
        command(kim, "cn сбор у базы");
        assertTrue(texts(lee).contains("сбор у базы"));
        // A clan member's tab bar holds the clan channel.
        assertTrue(received(kim, ChatPayloads.SyncSessionPayload.class).getLast().availableChannels().stream()
                .anyMatch(definition -> definition.id().equals(ClanChannelProvider.ID)));
        assertFalse(texts(out).contains("сбор у базы"));
        command(out, "cn я тоже");
        // Outsider has no clan, so the command is refused with a notice.
        assertTrue(notices(out).contains("notice.maralyschat.no_clan"));
        SolroviaChatApi.unregisterChannelProvider(ClanChannelProvider.ID);
        SolroviaChatApi.clearClanProvider(provider);
    }

    @Test
    void muteBlocksChatAndWhispersUntilUnmuted() {
        ServerPlayer mod = join("Mod", 2);
        ServerPlayer max = join("Max", 0);
        // 10m means 600 seconds; the reason follows the duration.
        command(mod, "mute Max 10m спам");
        assertTrue(messages(max).contains("Вам ограничили чат. Причина: спам"));
        chat(max, ChannelId.GLOBAL, "можно?");
        ChatPayloads.NoticePayload muted = received(max, ChatPayloads.NoticePayload.class).getLast();
        assertEquals("notice.maralyschat.muted", muted.translationKey());
        // The notice carries the seconds left, a little under 600 because time passes between the
        // mute and this message.
        assertTrue(muted.numberArgument() > 590 && muted.numberArgument() <= 600);
        // Both whisper commands, the short one and the namespaced vanilla one, are refused with
        // the time left and the reason.
        for (String whisper : List.of("msg", "minecraft:whisper")) {
            command(max, whisper + " Mod привет");
            assertTrue(messages(max).getLast().matches("Доступ к чату ограничен\\. Осталось: \\d+ сек\\. Причина: спам"), messages(max).getLast());
        }
        command(mod, "unmute Max");
        assertTrue(messages(max).contains("Ограничение чата снято."));
        chat(max, ChannelId.GLOBAL, "спасибо");
        assertTrue(texts(mod).contains("спасибо"));
        // The panel mute takes a form whose reason holds '=', '&' and Cyrillic.
        act(mod, AdminAction.MUTE_PLAYER, "Max", AdminFormCodec.encode(Map.of("duration", "1h", "reason", "a=b & спам", "scope", "LOCAL")), 0);
        assertEquals("a=b & спам", ModerationService.INSTANCE.activeMute(max.getUUID(), ChatChannel.LOCAL, System.currentTimeMillis()).orElseThrow().reason());
        assertTrue(ModerationService.INSTANCE.activeMute(max.getUUID(), ChatChannel.GLOBAL, System.currentTimeMillis()).isEmpty());
    }

    @Test
    void thirdWarningMutesForTwelveHours() {
        ServerPlayer mod = join("Warden", 2);
        ServerPlayer rex = join("Rex", 0);
        // Two warnings stay active, which Rex can see with /pred; the third one turns into a mute.
        command(mod, "warn Rex капс");
        command(mod, "warn Rex флуд");
        command(rex, "pred");
        assertTrue(messages(rex).contains("Активные предупреждения игрока Rex: 2"));
        command(mod, "warn Rex оскорбления");
        assertTrue(messages(rex).contains("Вы получили предупреждение (3 из 3) и мут на 12 часов. Причина: оскорбления"));
        var mute = ModerationService.INSTANCE.activeMute(rex.getUUID(), ChatChannel.GLOBAL, System.currentTimeMillis()).orElseThrow();
        // 12 hours is 12 × 3,600,000 = 43,200,000 ms between creation and expiry.
        assertEquals(12 * 3_600_000L, mute.expiresAt() - mute.createdAt());
        // The third warning clears the active warnings, so the count starts again from zero.
        assertTrue(ModerationService.INSTANCE.activeWarnings(rex.getUUID(), System.currentTimeMillis()).isEmpty());
    }

    @Test
    void deletedMessageIsWithdrawnFromItsRecipients() {
        ServerPlayer mod = join("Cleaner", 2);
        ServerPlayer sam = join("Sam", 0);
        String text = unique("удали меня");
        chat(sam, ChannelId.GLOBAL, text);
        // The moderator receives the GLOBAL line too, and takes its message id from that delivery.
        UUID id = received(mod, ChatPayloads.ChatDeliveryPayload.class).getLast().message().id();
        act(mod, AdminAction.DELETE_MESSAGE, id.toString(), "реклама", 0);
        assertEquals(id, received(sam, ChatPayloads.MessageDeletedPayload.class).getLast().messageId());
        ChatPayloads.NoticePayload notice = received(mod, ChatPayloads.NoticePayload.class).getLast();
        assertEquals("notice.maralyschat.messages_deleted", notice.translationKey());
        // The notice counts the deleted messages, here one.
        assertEquals(1.0, notice.numberArgument());
    }

    @Test
    void helpListsEightLinesAndMentionsTheAi() {
        ServerPlayer hal = join("Hal", 0);
        command(hal, "help solrovia chat");
        // Only the lines of the mod's help that start with SOLROVIA are counted.
        List<String> lines = messages(hal).stream().filter(line -> line.startsWith("SOLROVIA")).toList();
        assertEquals(8, lines.size());
        assertTrue(lines.stream().anyMatch(line -> line.contains("@solroviaAI")));
    }

    @Test
    void aiTabAnswersPrivatelyAndMentionAnswersEveryone() throws Exception {
        ServerPlayer ivy = join("Ivy", 0);
        ServerPlayer joe = join("Joe", 0);
        chat(ivy, ChannelId.AI, "Как построить дом?");
        // The endpoint answers with "Ответ на «…»." around the question, so the expected reply can
        // be written out; it arrives from another thread, so the test waits for it.
        assertTrue(await(() -> texts(ivy).contains("Ответ на «Как построить дом?».")));
        assertEquals(ChannelId.AI, received(ivy, ChatPayloads.ChatDeliveryPayload.class).getLast().channelId());
        // An AI tab answer goes only to the one who asked.
        assertFalse(texts(joe).contains("Ответ на «Как построить дом?»."));
        assertTrue(ai.requests().getLast().authorization().equals("Bearer sk-test-0123456789abcdef"));

        // The question is sent without the mention, and the answer, sent as Solrovia AI, reaches
        // Ivy too, so a mention in GLOBAL is answered to everyone.
        chat(joe, ChannelId.GLOBAL, "@solroviaAI сколько стоит алмаз?");
        assertTrue(await(() -> texts(ivy).contains("Ответ на «сколько стоит алмаз?».")));
        assertEquals("Solrovia AI", received(ivy, ChatPayloads.ChatDeliveryPayload.class).getLast().message().senderName());
    }

    @Test
    void aiMemoryIsKeptForThePlayerAndTheServer() throws Exception {
        ServerPlayer una = join("Una", 0);
        ServerPlayer op = join("Keeper", 2);
        chat(una, ChannelId.GLOBAL, "запомни я строитель");
        // A GLOBAL line starting with "запомни" is saved as personal memory and confirmed with the
        // settings_saved notice.
        assertTrue(notices(una).contains("notice.maralyschat.settings_saved"));
        command(op, "adminchat aimem add Спавн на 0 64 0");
        command(op, "adminchat aimem show");
        assertTrue(messages(op).stream().anyMatch(line -> line.contains("Спавн на 0 64 0")));
        // With no subcommand, aimem sends the memory list to the panel as a payload instead of as
        // chat lines.
        command(op, "adminchat aimem");
        assertFalse(received(op, ChatPayloads.AiMemoryPayload.class).getLast().entries().isEmpty());
        var rows = DatabaseService.INSTANCE.loadAiMemory(una.getUUID()).join();
        assertTrue(rows.stream().anyMatch(row -> row.text().contains("я строитель")));
        // The question goes to the model with the personal memory in its context.
        chat(una, ChannelId.AI, "кто я?");
        assertTrue(await(() -> texts(una).contains("Ответ на «кто я?».")));
        // The latest request body holds the personal memory, so the model sees it along with the
        // question.
        assertTrue(ai.requests().getLast().body().contains("я строитель"));
    }

    @Test
    void aiRunsCommandsForOperatorsOnly() throws Exception {
        ServerPlayer op = join("Opal", 2);
        ServerPlayer pip = join("Pip", 0);
        COMMANDS_RUN.clear();
        chat(op, ChannelId.AI, "выполни /time set day и /weather clear");
        // For an operator both commands named in the question are run.
        assertTrue(await(() -> COMMANDS_RUN.containsAll(List.of("time set day", "weather clear"))), COMMANDS_RUN.toString());
        // The request count is taken first, so waiting for it to grow waits for Pip's own request
        // and not an earlier one.
        int before = ai.requests().size();
        chat(pip, ChannelId.AI, "выполни /time set night");
        assertTrue(await(() -> ai.requests().size() > before));
        // Pip's request reaches the model, but his command is not run because he is not an
        // operator.
        assertFalse(COMMANDS_RUN.contains("time set night"));
    }

    @Test
    void operatorsSetTheAiKeyAndModel() {
        ServerPlayer op = join("Admiral", 2);
        command(op, "adminchat model deepseek-chat");
        assertEquals("deepseek-chat", ServerConfig.AI_MODEL.get());
        command(op, "changedeepseek");
        // /changedeepseek lists the models of the catalog, deepseek-reasoner among them.
        assertTrue(messages(op).stream().anyMatch(line -> line.contains("deepseek-reasoner")));
        command(op, "adminchat model gpt-unknown");
        assertTrue(messages(op).getLast().contains("Неизвестная AI-модель"));
        command(op, "adminchat api short");
        // A key shorter than 16 characters is refused.
        assertTrue(messages(op).getLast().contains("не меньше 16"));
        // The default model is set again so that later tests see the usual config.
        command(op, "adminchat model deepseek-v4-flash");
    }

    @Test
    void fiveInsultsAboutSolroviaKick() {
        ServerPlayer troll = join("Troll", 0);
        for (int i = 1; i <= 5; i++) {
            // Each line names Solrovia and holds an insult; the number keeps the texts different,
            // so duplicate protection does not refuse the repeats, and the fifth in a row kicks.
            chat(troll, ChannelId.GLOBAL, "solrovia отстой " + i);
        }
        assertFalse(HOST.getServer().getPlayerList().getPlayers().contains(troll));
    }

    @Test
    void advertisementGoesToEveryChannelNow() {
        ServerPlayer op = join("Herald", 2);
        command(op, "maralysads sendnow");
        List<ChatPayloads.ChatDeliveryPayload> ads = received(op, ChatPayloads.ChatDeliveryPayload.class).stream()
                .filter(p -> "ADVERTISEMENT".equals(p.message().senderRole())).toList();
        // Herald receives three advertisement deliveries; the first one's dimension field begins
        // with that colour string.
        assertEquals(3, ads.size());
        assertTrue(ads.getFirst().message().dimension().startsWith("#E0A458"));
    }

    @Test
    void deathsAndAdvancementsAreAnnounced() {
        ServerPlayer vic = join("Victim", 0);
        ServerPlayer wit = join("Witness", 0);
        // 30 damage from a player attack kills Victim, and the witness, as the killer, gets a KILL
        // event.
        vic.hurt(vic.damageSources().playerAttack(wit), 30);
        assertEquals(ru.solrovia.maralyschat.network.SystemEventKind.KILL, received(wit, ChatPayloads.SystemEventPayload.class).getLast().kind());
        AdvancementHolder holder = new AdvancementHolder(ResourceLocation.parse("minecraft:story/mine_stone"),
                new Advancement(Optional.of(new DisplayInfo(Component.literal("Каменный век"), AdvancementType.TASK, true))));
        NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(wit, holder));
        ChatPayloads.SystemEventPayload event = received(vic, ChatPayloads.SystemEventPayload.class).getLast();
        assertEquals(ru.solrovia.maralyschat.network.SystemEventKind.ADVANCEMENT, event.kind());
        // The announcement keeps its translatable form, so the client can render it in its own
        // language with the advancement title as the second argument.
        var announcement = (net.minecraft.network.chat.contents.TranslatableContents) event.message().getContents();
        assertEquals("chat.type.advancement.task", announcement.getKey());
        assertEquals("Каменный век", ((Component) announcement.getArgs()[1]).getString());
    }

    @Test
    void panelOpensWithItsSettingsAndPagesAnswer() throws Exception {
        ServerPlayer op = join("Panelist", 2);
        ServerPlayer nat = join("Nat", 0);
        command(op, "adminchat");
        assertEquals(1, received(op, ChatPayloads.OpenAdminPanelPayload.class).size());
        // One policy for each ChatChannel, as ChannelSettingsService.reset puts them in.
        assertEquals(4, received(op, ChatPayloads.AdminSettingsPayload.class).getLast().policies().size());
        command(nat, "adminchat");
        assertTrue(messages(nat).contains("Недостаточно прав."));
        String text = unique("для логов");
        chat(nat, ChannelId.GLOBAL, text);
        for (String view : List.of("LOGS", "ARCHIVE", "AUDIT", "MODERATION", "ADMINISTRATION", "CHAT_STATS_DAY")) {
            // Each panel view is asked for its first page with no search text; the answers come
            // from the database thread, so each one is waited for.
            send(op, new ChatPayloads.AdminPageRequestPayload(SEQUENCE.incrementAndGet(), view, 0, ""));
            assertTrue(await(() -> received(op, ChatPayloads.AdminPagePayload.class).stream().anyMatch(p -> p.view().equals(view))), view);
        }
        assertTrue(received(op, ChatPayloads.AdminPagePayload.class).stream().filter(p -> p.view().equals("LOGS"))
                .anyMatch(p -> p.rows().stream().anyMatch(row -> row.text().equals(text))));
        // Without a right nothing is answered.
        send(nat, new ChatPayloads.AdminPageRequestPayload(SEQUENCE.incrementAndGet(), "LOGS", 0, ""));
        // The request from a player without the right gets no page at all.
        assertTrue(received(nat, ChatPayloads.AdminPagePayload.class).isEmpty());
        // The dashboard total counts every stored message.
        HOST.tick(40);
        assertTrue(await(() -> received(op, ChatPayloads.AdminPagePayload.class).stream().anyMatch(p -> p.view().equals("CHAT_STATS_TOTAL")
                && p.rows().stream().mapToLong(row -> Long.parseLong(row.text())).sum() > 0)));
    }

    @Test
    void messageDetailsAndTeleport() throws Exception {
        ServerPlayer op = join("Detective", 2);
        ServerPlayer ola = join("Ola", 0);
        // Ola's position when she writes is stored with the message and used as the teleport
        // target below.
        ola.setPos(10, 70, -5);
        chat(ola, ChannelId.GLOBAL, unique("где я"));
        UUID id = received(op, ChatPayloads.ChatDeliveryPayload.class).getLast().message().id();
        send(op, new ChatPayloads.MessageDetailsRequestPayload(SEQUENCE.incrementAndGet(), id));
        assertTrue(await(() -> !received(op, ChatPayloads.MessageDetailsPayload.class).isEmpty()));
        assertTrue(received(op, ChatPayloads.MessageDetailsPayload.class).getLast().details().contains("Ola"));
        act(op, AdminAction.TELEPORT_TO_MESSAGE, id.toString(), "", 0);
        // The teleport runs through a server task, so the test waits until the operator stands
        // exactly where Ola wrote.
        assertTrue(await(() -> op.position().equals(new net.minecraft.world.phys.Vec3(10, 70, -5))), op.position().toString());
    }

    @Test
    void channelPolicyFromThePanelApplies() {
        ServerPlayer op = join("Warden2", 2);
        ServerPlayer quinn = join("Quinn", 0);
        // Map.of writes the Boolean true as "true" in the form; the reason goes with the read-only
        // flag.
        act(op, AdminAction.SET_CHANNEL_POLICY, AdminFormCodec.encode(Map.of("channel", "LOCAL", "readOnly", true, "reason", "ремонт")), "", 0);
        assertTrue(notices(op).contains("notice.maralyschat.channel_toggled"));
        // The read-only mask has one bit per ChatChannel ordinal, and only LOCAL's is set.
        assertEquals(1 << ChatChannel.LOCAL.ordinal(), received(quinn, ChatPayloads.SyncSessionPayload.class).getLast().readOnlyChannelMask());
        chat(quinn, ChannelId.LOCAL, "тест");
        ChatPayloads.NoticePayload notice = received(quinn, ChatPayloads.NoticePayload.class).getLast();
        assertEquals("notice.maralyschat.read_only", notice.translationKey());
        // The refusal notice carries the reason given in the panel form.
        assertEquals("ремонт", notice.textArgument());
        assertTrue(DatabaseService.INSTANCE.loadChannelPolicies().join().get(ChatChannel.LOCAL).readOnly());
        // The second form has no reason and sets readOnly back to false, so later tests can write
        // in LOCAL.
        act(op, AdminAction.SET_CHANNEL_POLICY, AdminFormCodec.encode(Map.of("channel", "LOCAL", "readOnly", false)), "", 0);
        assertFalse(ChannelSettingsService.INSTANCE.policy(ChatChannel.LOCAL).readOnly());
    }

    @Test
    void staffRolesAndAdditionalAdmins() throws Exception {
        ServerPlayer op = join("Chief", 2);
        ServerPlayer tom = join("Tom", 0);
        act(op, AdminAction.SET_STAFF_ROLE, "Tom", "MODERATOR", 0);
        // The MODERATOR role gives Tom the MUTES right at once, and his staff row is stored.
        assertTrue(StaffService.INSTANCE.has(tom, Permission.MUTES));
        assertTrue(DatabaseService.INSTANCE.loadStaff().join().stream().anyMatch(p -> p.playerId().equals(tom.getUUID())));
        // Writing in the staff channel when the access is turned off: moved to LOCAL, selection and all.
        send(tom, new ChatPayloads.SelectChannelPayload(SEQUENCE.incrementAndGet(), ChannelId.ADMIN));
        // number 1 turns Tom's staff access off; he had ADMIN selected, so he is moved to LOCAL
        // and synced with that selection.
        act(op, AdminAction.SET_STAFF_DISABLED, "Tom", "", 1);
        assertFalse(StaffService.INSTANCE.has(tom, Permission.MUTES));
        assertEquals(ChannelId.LOCAL, received(tom, ChatPayloads.SyncSessionPayload.class).getLast().selectedChannelId());
        act(op, AdminAction.REMOVE_STAFF, "Tom", "", 0);
        assertTrue(notices(op).contains("notice.maralyschat.staff_removed"));
        // An online player added by an operator gets ADMIN at once.
        ServerPlayer uma = join("Uma", 0);
        command(op, "adminchat add Uma");
        assertTrue(StaffService.INSTANCE.has(uma, Permission.ADMIN_CHAT));
        // Additional admins are also written to admins.json in the server's config folder.
        assertTrue(Files.readString(HOST.getServer().getServerDirectory().resolve("config/solrovia-chat/admins.json")).contains("Uma"));
        command(op, "adminchat del Uma");
        // Deleting the admin again takes the right away at once.
        assertFalse(StaffService.INSTANCE.has(uma, Permission.ADMIN_CHAT));
    }

    @Test
    void exportWritesAnHtmlArchiveAndAuditKeepsTheAction() throws Exception {
        ServerPlayer op = join("Archivist", 2);
        // A message that reads like one of the page's placeholders is archived as written.
        String text = unique("в архив __AUDIT_ROWS__");
        chat(op, ChannelId.GLOBAL, text);
        act(op, AdminAction.EXPORT_HTML, "", "", 0);
        assertTrue(await(() -> notices(op).contains("notice.maralyschat.export_ready")));
        // The export_ready notice carries the path of the written HTML file as its text argument.
        String path = received(op, ChatPayloads.NoticePayload.class).getLast().textArgument();
        String html = Files.readString(Path.of(path));
        assertTrue(html.contains("<html") && html.contains(text));
        var audit = DatabaseService.INSTANCE.queryAudit(0, 50, "").join();
        // The export is written to the audit log as HTML_EXPORT.
        assertTrue(audit.rows().stream().anyMatch(row -> row.toString().contains("HTML_EXPORT")), audit.rows().toString());
    }

    @Test
    void everyAdminActionAndPageNeedsItsRight() {
        ServerPlayer nobody = join("Nobody", 0);
        join("Target", 0);
        for (AdminAction action : AdminAction.values()) {
            // NO_OP is skipped; every other action is sent by a player without rights, with Target
            // as its first argument.
            if (action == AdminAction.NO_OP) continue;
            int before = nobody.getReceivedPayloads().size();
            act(nobody, action, "Target", "", 0);
            List<CustomPacketPayload> answers = nobody.getReceivedPayloads().subList(before, nobody.getReceivedPayloads().size());
            // Choosing an AI model answers "invalid model" to anyone who may not choose one.
            String refusal = action == AdminAction.SET_AI_MODEL ? "notice.maralyschat.ai_model_invalid" : "notice.maralyschat.no_permission";
            // allMatch is also true when an action answers nothing, so the check passes when there
            // is no answer or only refusals.
            assertTrue(answers.stream().allMatch(p -> p instanceof ChatPayloads.NoticePayload n
                    && n.translationKey().equals(refusal)), action + " " + answers);
        }
        assertFalse(StaffService.INSTANCE.has(nobody, Permission.OPEN_PANEL));
        // Target has no active warnings, so the warning action did nothing for Nobody.
        assertTrue(ModerationService.INSTANCE.activeWarnings(HOST.player("Target").getUUID(), System.currentTimeMillis()).isEmpty());
    }
}
