/*
 * Runs the staff monitor end to end. start() starts the server and client once, and each test then
 * acts through HOST with chat, commands, network payloads, key presses and clicks. The results are
 * read back from console replies, messages captured by the local Telegram endpoint in api, texts
 * drawn on the open screen, and the JSON files under the config directory. All tests share the
 * server, the endpoint, the operator Alex and the properties file, so a test that changes a
 * setting restores it before ending. Telegram checks look only at messages sent after a mark taken
 * when the test begins.
 */
package ru.solrovia.staffmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.Node;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Host;
import standin.LuckPermsMod;
import standin.TelegramBotApi;

/**
 * Most tests join a player under a name of their own, so journal lookups by name see only that
 * test's entries. Alex is shared, and a few names such as Bob and Jack are reused.
 */
class StaffMonitorTest {
    private static final Host HOST = Host.get();
    private static final Path CONFIG = FMLPaths.CONFIGDIR.get();
    /**
     * The properties file is reread by "/staffstats reload", which setting runs, and it is
     * rewritten by the Telegram realtime switch.
     */
    private static final Path PROPERTIES = CONFIG.resolve("solrovia-staff-monitor.properties");
    /**
     * This is the journal, with a "staff" object keyed by UUID string and an "onlineSessions"
     * array that covers every player.
     */
    private static final Path DATA = CONFIG.resolve("solrovia-staff-monitor/data.json");
    /**
     * This file holds the reputation entries under "players", keyed by UUID string, each with
     * "lastName" and "reputation".
     */
    private static final Path REPUTATION = CONFIG.resolve("solrovia-staff-monitor/reputation.json");
    private static TelegramBotApi api;
    /**
     * Alex joins with op level 3, so he counts as staff while track_operators is on and can use
     * the staff commands and payloads.
     */
    private static ServerPlayer alex;

    @BeforeAll
    static void start() throws Exception {
        // Clearing the data directory before the mod loads makes the journal and reputation files
        // start empty. Reverse path order puts each file ahead of its directory, because
        // File.delete cannot remove a directory that still has entries.
        if (Files.isDirectory(DATA.getParent())) {
            try (Stream<Path> files = Files.walk(DATA.getParent())) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        // The endpoint has to run before the settings are written, since its base URL goes into
        // the properties file.
        api = TelegramBotApi.start();
        // Deleting the file first means that only the keys written here exist, and every other
        // setting keeps the mod's default.
        Files.deleteIfExists(PROPERTIES);
        // No server exists yet, so setting writes the file without running a reload. The mod picks
        // the keys up when it loads.
        setting("telegram_enabled", "true", "telegram_bot_token", "monitor", "telegram_chat_id", "200",
                "telegram_api_base_url", api.baseUrl());
        HOST.load(List.of(SolroviaStaffMonitor.MOD_ID));
        HOST.startServer();
        alex = HOST.join("Alex", 3);
        // Commands cancelled by another listener: "tp ..." here.
        NeoForge.EVENT_BUS.addListener(CommandEvent.class, event -> event.setCanceled(
                event.getParseResults().getReader().getString().startsWith("tp ")));
    }

    @AfterAll
    static void stop() {
        HOST.stop();
        api.stop();
    }

    /** Sets keys of the properties file (null removes one); once the server runs, /staffstats reload reads them. */
    private static void setting(String... keysAndValues) throws Exception {
        // Loading the existing file first keeps every key not named in this call, so a test can
        // change one setting without dropping the Telegram ones.
        Properties properties = new Properties();
        if (Files.exists(PROPERTIES)) {
            try (Reader reader = Files.newBufferedReader(PROPERTIES, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Removing a key restores the mod's default; reloadRereadsTheSettings ends this way
            // for tracked_groups.
            if (keysAndValues[i + 1] == null) {
                properties.remove(keysAndValues[i]);
            } else {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        // store rewrites the whole file from the merged Properties, so keys stored earlier by the
        // mod itself stay in it.
        try (Writer writer = Files.newBufferedWriter(PROPERTIES, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
        // During start() the server is still null, so the reload is skipped there.
        if (HOST.getServer() != null) {
            console("staffstats reload");
        }
    }

    private static List<Component> consoleComponents(String command) {
        List<Component> out = new ArrayList<>();
        // The source runs at permission level 4 with no entity, which makes commands treat it as
        // the console. It also collects every system message sent to it, so the replies are ready
        // once performPrefixedCommand returns.
        CommandSourceStack source = new CommandSourceStack(HOST.getServer(), null, 4, "Server") {
            @Override
            public void sendSystemMessage(Component message) {
                out.add(message);
            }
        };
        HOST.getServer().getCommands().performPrefixedCommand(source, command);
        return out;
    }

    private static List<String> console(String command) {
        // Components are flattened to plain strings, which drops styles and click events;
        // playerStatsOfferTheLogsAndUnknownNamesFail uses consoleComponents to check those.
        return consoleComponents(command).stream().map(Component::getString).toList();
    }

    private static List<String> said(ServerPlayer player, String text) {
        // Only the messages that arrive after the count taken here are returned, so earlier chat
        // to the same player is ignored.
        int before = player.getReceivedMessages().size();
        HOST.say(player, text);
        return player.getReceivedMessages().subList(before, player.getReceivedMessages().size()).stream().map(Component::getString).toList();
    }

    private static ServerPlayer staffInGroup(String name, String group) {
        // With op level 0 the player can count as staff only through the group set next.
        ServerPlayer player = HOST.join(name, 0);
        LuckPermsMod.user(player).setPrimaryGroup(group, null);
        return player;
    }

    /** The first Telegram message since mark that contains part, waiting for it. */
    private static String telegram(int mark, String part) throws InterruptedException {
        // This polls every 20 ms for up to 8 s and scans only the messages from mark onward. When
        // several match, the earliest one is returned.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<TelegramBotApi.Sent> sent = api.sent();
            for (TelegramBotApi.Sent message : sent.subList(mark, sent.size())) {
                if (message.text().contains(part)) {
                    return message.text();
                }
            }
        }
        // fail throws AssertionFailedError; its generic return type only lets this line compile as
        // a String return.
        return fail("no Telegram message with " + part);
    }

    /** The texts relayed since mark, once a test message queued after them has arrived. */
    private static List<String> relayedSince(int mark) throws InterruptedException {
        // Relays go out after the command that caused them, so a test that asserts a message is
        // absent must wait for this later test message first. Without the wait, the check could
        // pass before the message was even sent.
        console("staffstats telegramtest");
        telegram(mark, "Тестовое сообщение");
        return api.sent().subList(mark, api.sent().size()).stream().map(TelegramBotApi.Sent::text).toList();
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Clicks the widget labelled so, or else the first whose label starts so (false when there is none); a client tick brings the answer. */
    private static boolean click(String label) {
        // The cast assumes every child of the open screen is an AbstractWidget; any other child
        // throws ClassCastException.
        List<AbstractWidget> widgets = screen().children().stream().map(AbstractWidget.class::cast).toList();
        // An exact label wins over a prefix match. For example, "ЛС " reaches a button whose label
        // continues after that prefix, while "Назад" still picks the widget labelled exactly so.
        // The prefix search is evaluated even when an exact match exists.
        AbstractWidget widget = widgets.stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElse(widgets.stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElse(null));
        // The click lands at the widget's centre. The client tick runs even when nothing was
        // clicked, so the screen is always up to date afterwards.
        boolean clicked = widget != null && HOST.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
        HOST.clientTick();
        return clicked;
    }

    /** Clicks the card of the name on the open list, paging forward to it. */
    private static void clickCard(String name) {
        // Each failed try pages forward with ">". When no ">" button is left, the assertion fails
        // instead of looping forever.
        while (!click(name)) {
            assertTrue(click(">"), "no card " + name);
        }
    }

    private static List<String> drawn() {
        return HOST.render().texts();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // by that exact screen class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void staffAreOperatorsGroupMembersOrTrackPermissionHolders() throws Exception {
        // Carl starts with op level 0 and no group, so his /spawn is not journalled.
        ServerPlayer carl = HOST.join("Carl", 0);
        HOST.say(carl, "/spawn");
        assertEquals(List.of("Solrovia Staff Monitor | Сотрудник Carl не найден в журнале."), console("staffstats Carl"));
        // The group name is reported lowercased as "moderator". The "&9" prefix is drawn with §
        // codes followed by §r before the name.
        LuckPermsMod.user(carl).setPrimaryGroup("Moderator", "&9[Мод]");
        HOST.say(carl, "/spawn");
        assertEquals("Solrovia Staff Monitor | Carl [moderator]", console("staffstats Carl").getFirst());
        // The payload goes from the local client player Alex, and one client tick later the
        // details screen is drawn.
        PacketDistributor.sendToServer(new StaffPayloads.RequestStaffDetailsPayload(carl.getUUID()));
        HOST.clientTick();
        assertTrue(drawn().contains("§9[Мод] §rCarl"));

        ServerPlayer dan = HOST.join("Dan", 0);
        // The track permission alone makes Dan staff; he stays in the default group.
        LuckPermsMod.user(dan).addNode(new Node(StaffResolver.TRACK_PERMISSION, true, 0));
        HOST.say(dan, "/spawn");
        assertEquals("Solrovia Staff Monitor | Dan [default]", console("staffstats Dan").getFirst());

        // Eve joins as an operator while operators are not tracked. Her /spawn stays unrecorded
        // even after tracking is switched back on.
        setting("track_operators", "false");
        HOST.say(HOST.join("Eve", 3), "/spawn");
        setting("track_operators", "true");
        assertEquals(List.of("Solrovia Staff Monitor | Сотрудник Eve не найден в журнале."), console("staffstats Eve"));
    }

    @Test
    void staffToolsNeedOpThreeOrTheViewPermission() {
        ServerPlayer bob = HOST.join("Bob", 0);
        // Without op level 3 or the view permission, the list command gives Bob no "Персонал"
        // header, and /staffmenu is unknown to him.
        assertFalse(said(bob, "/staffstats list").stream().anyMatch(line -> line.startsWith("Персонал")));
        assertTrue(said(bob, "/staffmenu").getFirst().startsWith("Unknown command"));
        // The permission is granted to a group; joining that group gives Bob the list, which
        // starts at page 1.
        LuckPermsProvider.get().grantGroupPermission("viewers", "solrovia.staffmonitor.view");
        LuckPermsMod.user(bob).setPrimaryGroup("viewers", null);
        assertTrue(said(bob, "/staffstats list").getFirst().startsWith("Персонал | 1/"));

        // Server-bound payloads from the local player without rights are dropped without a reply.
        Minecraft.getInstance().setScreen(null);
        // The client's local player is Alex, so demoting him makes the next payloads come from a
        // sender without rights. The finally block restores level 3, which every later test
        // depends on.
        HOST.getServer().getPlayerList().setOpLevel(alex.getGameProfile(), 0);
        try {
            PacketDistributor.sendToServer(StaffPayloads.RequestStaffMenuPayload.INSTANCE);
            PacketDistributor.sendToServer(new StaffPayloads.RequestOnlineStatsPayload(0));
            PacketDistributor.sendToServer(new StaffPayloads.AdjustReputationPayload(bob.getUUID(), 10, "без прав"));
        } finally {
            HOST.getServer().getPlayerList().setOpLevel(alex.getGameProfile(), 3);
        }
        // No screen opened and Bob's reputation stayed 0, so all three payloads were ignored.
        assertEquals(null, screen());
        assertEquals(0, SolroviaStaffMonitor.getReputation(bob.getUUID()));
    }

    @Test
    void everyPlayerHasServerOnlineSessions() throws Exception {
        ServerPlayer finn = HOST.join("Finn", 0);
        // 1200 ticks pass before Finn leaves, so his session has a start and an end.
        HOST.tick(1200);
        HOST.leave(finn);
        List<JsonObject> sessions = json(DATA).getAsJsonArray("onlineSessions").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(session -> session.get("uuid").getAsString().equals(finn.getUUID().toString())).toList();
        assertEquals(1, sessions.size());
        assertTrue(sessions.getFirst().get("end").getAsLong() >= sessions.getFirst().get("start").getAsLong());
        // Finn is not staff, so only the shared online sessions hold him and the staff journal
        // does not.
        assertFalse(json(DATA).getAsJsonObject("staff").has(finn.getUUID().toString()));
    }

    @Test
    void staffSessionsGivePlaytimeAndTheOnlineFlag() throws Exception {
        ServerPlayer gina = HOST.join("Gina", 3);
        assertEquals("Сейчас: в игре | Онлайн: 24 ч — <1 мин | 7 дней — <1 мин | 30 дней — <1 мин", console("staffstats Gina").get(1));
        HOST.leave(gina);
        assertTrue(console("staffstats Gina").get(1).startsWith("Сейчас: не в игре"));
        JsonArray sessions = json(DATA).getAsJsonObject("staff").getAsJsonObject(gina.getUUID().toString()).getAsJsonArray("sessions");
        // One join followed by one leave yields exactly one stored session.
        assertEquals(1, sessions.size());
    }

    @Test
    void staffCommandsAreJournalledRedactedAndRelayed() throws Exception {
        int mark = api.sent().size();
        ServerPlayer hugo = HOST.join("Hugo", 3);
        // /tp is cancelled by the listener added in start(), but it is still journalled and
        // relayed, marked "(отменена)". "/LOGIN" is stored lowercased, with its arguments hidden.
        HOST.say(hugo, "/gamemode creative");
        HOST.say(hugo, "/LOGIN secret");
        HOST.say(hugo, "/tp 1 2 3");
        List<String> log = console("staffstats commands Hugo");
        assertEquals("Команды Hugo за 7 дней | 1/1", log.getFirst());
        // Each line looks like "time — command". The text after " — " is compared sorted, so the
        // order within the page does not matter.
        assertEquals(List.of("/gamemode creative", "/login [аргументы скрыты]", "/tp 1 2 3"),
                log.subList(1, 4).stream().map(line -> line.substring(line.indexOf(" — ") + 3)).sorted().toList());
        assertEquals("⌨ [OP] Hugo: /tp 1 2 3 (отменена)", telegram(mark, "/tp"));
        assertEquals("⌨ [OP] Hugo: /login [аргументы скрыты]", telegram(mark, "/login"));
        assertFalse(relayedSince(mark).stream().anyMatch(text -> text.contains("secret")));
        // The hidden argument must reach neither Telegram nor the journal file.
        assertFalse(Files.readString(DATA).contains("secret"));
    }

    @Test
    void privateMessagesAreJournalledOnBothSidesAndRelayedOnce() throws Exception {
        int mark = api.sent().size();
        ServerPlayer ivan = HOST.join("Ivan", 3);
        // Jack becomes staff only through the "helper" group, and the relay shows that group in
        // brackets.
        staffInGroup("Jack", "helper");
        HOST.say(ivan, "/msg Jack hi there");
        HOST.say(ivan, "/r thanks a lot");
        // Kim is not staff, but her message to the staff member Jack is still recorded as incoming
        // on Jack's side.
        HOST.say(HOST.join("Kim", 0), "/tell Jack psst");
        assertTrue(console("staffstats messages Ivan").stream().anyMatch(line -> line.endsWith(" — ЛС • исходящее → Jack: hi there")));
        // "r" names no target: the whole text goes to the last partner.
        assertTrue(console("staffstats messages Ivan").stream().anyMatch(line -> line.endsWith(" — ЛС • исходящее → (ответ): thanks a lot")));
        List<String> jack = console("staffstats messages Jack");
        assertEquals("ЛС Jack за 7 дней | 1/1", jack.getFirst());
        assertEquals(List.of("ЛС • входящее ← Ivan: hi there", "ЛС • входящее ← Kim: psst"),
                jack.subList(1, 3).stream().map(line -> line.substring(line.indexOf(" — ") + 3)).sorted().toList());
        List<String> relayed = relayedSince(mark);
        // Sender and receiver are both staff, yet "hi there" is relayed exactly once: as Ivan's
        // outgoing message, not again as Jack's incoming one.
        assertEquals(1, relayed.stream().filter(text -> text.contains("hi there")).count());
        assertTrue(relayed.contains("✉ [OP] Ivan — ЛС • исходящее → Jack: hi there"));
        assertTrue(relayed.contains("✉ [helper] Jack — ЛС • входящее ← Kim: psst"));
    }

    @Test
    void chatOfStaffIsRelayedAndOthersChatIsNot() throws Exception {
        int mark = api.sent().size();
        // Lena has op level 0 and no group, so her chat must not be relayed, while Alex's chat is.
        HOST.say(HOST.join("Lena", 0), "not staff");
        HOST.say(alex, "hello team");
        List<String> relayed = relayedSince(mark);
        assertTrue(relayed.contains("💬 [OP] Alex: hello team"));
        assertFalse(relayed.stream().anyMatch(text -> text.contains("not staff")));
    }

    @Test
    void telegramSwitchesGateWhatIsRelayed() throws Exception {
        int mark = api.sent().size();
        // Chat "200" is the configured chat id, so its command is obeyed, and the switch is
        // written to the properties file.
        api.queueMessage("200", "/staffstats realtime off");
        assertEquals("🔕 Пересылка в реальном времени выключена.", telegram(mark, "Пересылка"));
        assertTrue(Files.readString(PROPERTIES).contains("telegram_realtime_enabled=false"));
        HOST.say(alex, "realtime off");
        assertFalse(relayedSince(mark).stream().anyMatch(text -> text.contains("realtime off")));
        api.queueMessage("200", "/staffstats realtime on");
        telegram(mark, "включена");

        mark = api.sent().size();
        // Chat forwarding off still relays commands such as /weather. Commands forwarding off also
        // stops the /msg being relayed.
        setting("telegram_forward_chat", "false");
        HOST.say(alex, "no chat");
        HOST.say(alex, "/weather clear");
        setting("telegram_forward_chat", "true", "telegram_forward_commands", "false");
        HOST.say(alex, "/time set day");
        HOST.say(alex, "/msg Jack no pm");
        // The thread id set here applies to the test message that relayedSince queues, so the last
        // message sent carries "7".
        setting("telegram_forward_commands", "true", "telegram_message_thread_id", "7");
        List<String> relayed = relayedSince(mark);
        assertTrue(relayed.contains("⌨ [OP] Alex: /weather clear"));
        assertFalse(relayed.stream().anyMatch(text -> text.contains("no chat") || text.contains("/time") || text.contains("no pm")));
        assertEquals("7", api.sent().getLast().threadId());

        // An empty thread id and Telegram disabled make telegramtest refuse; switching Telegram
        // back on queues the test again.
        setting("telegram_message_thread_id", "", "telegram_enabled", "false");
        assertEquals(List.of("Solrovia Staff Monitor | Telegram выключен или не заполнены bot_token/chat_id."), console("staffstats telegramtest"));
        assertEquals("Telegram: выключен", console("staffstats reload").getLast());
        setting("telegram_enabled", "true");
        assertEquals(List.of("Solrovia Staff Monitor | Тест поставлен в очередь отправки."), console("staffstats telegramtest"));
    }

    @Test
    void incomingRequestsOfTheConfiguredChatAreAnsweredFromTheJournalWhileOn() throws Exception {
        int mark = api.sent().size();
        // This request comes from chat "999", which is not the configured chat, so it gets no
        // answer. The check at the end of this part looks for that.
        api.queueMessage("999", "/help solrovia msm");
        // A bot suffix after "@", mixed case and extra spaces are all tolerated, and the name
        // lookup ignores case.
        api.queueMessage("200", "/StaffStats@MonitorBot   ALEX");
        assertTrue(telegram(mark, "👤").startsWith("👤 Alex [OP]\n\nСейчас: "));
        api.queueMessage("200", "/staffstats list");
        assertTrue(telegram(mark, "👥").contains(" Alex [OP] — "));
        api.queueMessage("200", "/staffstats online");
        assertTrue(telegram(mark, "📈").contains("Максимум: "));
        api.queueMessage("200", "/staffstats Nobody");
        // The unknown name is echoed lowercased.
        assertEquals("Сотрудник nobody не найден в журнале.", telegram(mark, "nobody"));
        assertFalse(api.sent().stream().skip(mark).anyMatch(message -> message.text().contains("команды")));

        // A request the poll under way brings after incoming is turned off is confirmed unanswered.
        setting("telegram_incoming_enabled", "false");
        mark = api.sent().size();
        // awaitDelivered waits up to 5 s until the request has been handed to the bot.
        // relayedSince then makes sure the mod is done with it before incoming is turned back on.
        api.awaitDelivered(api.queueMessage("200", "/staffstats alex"), 5000);
        relayedSince(mark);
        setting("telegram_incoming_enabled", "true");
        api.queueMessage("200", "/staffstats list");
        telegram(mark, "👥");
        // No "👤" reply appeared even after the later list request was answered, so the request
        // that arrived while incoming was off was dropped rather than deferred.
        assertFalse(api.sent().stream().skip(mark).anyMatch(message -> message.text().startsWith("👤")));
    }

    @Test
    void helpListsTheCommands() {
        List<String> help = console("staffstats");
        // The help has a header plus eight command lines. Both "help solrovia" spellings return
        // the same lines, so that alias ignores case.
        assertEquals(9, help.size());
        assertEquals("Solrovia Staff Monitor | Команды", help.getFirst());
        assertEquals("/staffstats telegramtest — проверить Telegram", help.getLast());
        assertEquals(help, console("help solrovia MSM"));
        assertEquals(help, console("help solrovia msm"));
    }

    @Test
    void playerStatsOfferTheLogsAndUnknownNamesFail() {
        HOST.say(alex, "/tp 0 0 0");
        List<Component> stats = consoleComponents("staffstats alex");
        assertEquals("Solrovia Staff Monitor | Alex [OP]", stats.getFirst().getString());
        assertTrue(stats.get(3).getString().matches("Чаще всего за 7 дней: /.+ ×\\d+.*"));
        assertEquals("/staffstats commands Alex", stats.get(4).getStyle().getClickEvent().getValue());
        assertEquals("/staffstats messages Alex", stats.get(5).getStyle().getClickEvent().getValue());
        assertEquals(List.of("Solrovia Staff Monitor | Сотрудник Zed не найден в журнале."), console("staffstats Zed"));
    }

    @Test
    void logsAndListArePagedWithinBounds() {
        ServerPlayer leo = HOST.join("Leo", 3);
        // Twelve commands give two pages at ten entries per page. Page 1 is the header, ten
        // entries and a next-page line, 12 lines in all.
        for (int i = 1; i <= 12; i++) {
            HOST.say(leo, "/cmd" + i);
        }
        List<String> first = console("staffstats commands Leo");
        assertEquals("Команды Leo за 7 дней | 1/2", first.getFirst());
        assertEquals(12, first.size());
        assertEquals("Следующая страница: /staffstats commands Leo 2", first.getLast());
        // Page 9 is clamped to the last page, 2 of 2, which holds a header and the two remaining
        // entries.
        List<String> last = console("staffstats commands Leo 9");
        assertEquals(List.of("Команды Leo за 7 дней | 2/2"), last.subList(0, 1));
        assertEquals(3, last.size());
        // Page 0 does not produce a log header. An empty message log answers page 5 as 1/1 with a
        // "no messages" line.
        assertFalse(console("staffstats commands Leo 0").getFirst().startsWith("Команды"));
        assertEquals(List.of("ЛС Leo за 7 дней | 1/1", "За последнюю неделю ЛС нет."), console("staffstats messages Leo 5"));
        List<String> staff = console("staffstats list 99");
        // The back-reference requires the page shown to equal the page count, so 99 is clamped to
        // the last page.
        assertTrue(staff.getFirst().matches("Персонал \\| (\\d+)/\\1"));
        assertTrue(staff.stream().skip(1).allMatch(line -> line.matches("[●○] \\S+ \\[\\S+] — .+ за 7 дней")));
    }

    @Test
    void reloadRereadsTheSettings() throws Exception {
        // With no groups tracked, Mia's /spawn as a "helper" member is not journalled.
        setting("tracked_groups", "");
        assertEquals("Группы: ", console("staffstats reload").get(1));
        ServerPlayer mia = staffInGroup("Mia", "helper");
        HOST.say(mia, "/spawn");
        // The list is trimmed, lowercased and deduplicated in first-seen order, so " Helper, admin
        // ,helper" becomes "helper, admin".
        setting("tracked_groups", " Helper, admin ,helper");
        assertEquals(List.of("Solrovia Staff Monitor | Конфигурация перечитана.", "Группы: helper, admin", "Telegram: настроен"),
                console("staffstats reload"));
        // The reload does not add commands run before it, so Mia is still missing.
        assertEquals(List.of("Solrovia Staff Monitor | Сотрудник Mia не найден в журнале."), console("staffstats Mia"));
        setting("tracked_groups", null);
    }

    @Test
    void staffMenuOpensASearchableListForPlayersOnly() {
        Minecraft.getInstance().setScreen(null);
        // The alias is given in upper case and still opens the list screen on the next client
        // tick.
        HOST.say(alex, "/solrovia SM");
        HOST.clientTick();
        Screen list = screen();
        assertEquals("StaffListScreen", list.getClass().getSimpleName());
        assertTrue(drawn().stream().anyMatch(text -> text.matches("1 / \\d+  •  сотрудников: \\d+")));
        click("Поиск сотрудника");
        HOST.type("alex");
        // Typing "alex" into the search field narrows the list to one page with one staff member.
        assertTrue(drawn().containsAll(List.of("alex", "1 / 1  •  сотрудников: 1")));
        click("Обновить");
        // "Обновить" refreshes the data in place and keeps the same screen instance.
        assertSame(list, screen());
        click("Закрыть");
        assertEquals(null, screen());
        // Run from the console, the menu command refuses, because it needs a player.
        assertEquals(List.of("Solrovia Staff Monitor | Графическое меню доступно только игроку."), console("staffmenu"));
    }

    @Test
    void detailsOpenFromACardAndLeadToTheLogs() {
        // This private message gives Alex an entry to find in the message log screen below.
        HOST.say(alex, "/msg Bob details");
        HOST.say(alex, "/staffmenu");
        HOST.clientTick();
        Screen list = screen();
        clickCard("Alex");
        Screen details = screen();
        assertEquals("Статистика: Alex", details.getTitle().getString());
        assertTrue(drawn().contains("Частые команды за 7 дней"));
        click("Журнал команд");
        assertEquals("Журнал команд: Alex", screen().getTitle().getString());
        assertTrue(drawn().stream().anyMatch(text -> text.equals("/staffmenu")));
        click("Назад");
        // "Назад" returns to the same details screen instance, not a new one, and two presses from
        // the message log lead back to the list.
        assertSame(details, screen());
        click("ЛС ");
        assertEquals("ЛС: Alex", screen().getTitle().getString());
        assertTrue(drawn().contains("ЛС • исходящее → Bob: details"));
        click("Назад");
        click("Назад");
        assertSame(list, screen());

        // An unknown UUID opens no screen; the refusal arrives as a chat message to Alex instead.
        PacketDistributor.sendToServer(new StaffPayloads.RequestStaffDetailsPayload(UUID.randomUUID()));
        assertEquals("Solrovia Staff Monitor | Сотрудник не найден в журнале.", alex.getReceivedMessages().getLast().getString());
    }

    @Test
    void onlineStatsSwitchPeriodsInPlaceAndClampThePeriod() throws Exception {
        HOST.say(alex, "/staffmenu");
        HOST.clientTick();
        click("Статистика онлайна");
        Screen stats = screen();
        assertEquals("Статистика онлайна сервера", stats.getTitle().getString());
        assertTrue(drawn().containsAll(List.of("Минимум", "Максимум", "Средний онлайн")));
        // The data on the screen is read from its private "stats" field. The day view has 48
        // points, and its maximum is at least 1 because Alex is online.
        StaffPayloads.OnlineStats day = (StaffPayloads.OnlineStats) field(stats, "stats");
        assertEquals(48, day.points().size());
        assertTrue(day.maximum() >= 1);
        // "Месяц" swaps the data on the same screen, giving 60 points.
        click("Месяц");
        assertSame(stats, screen());
        assertEquals(60, ((StaffPayloads.OnlineStats) field(stats, "stats")).points().size());
        // Each row holds the requested period, the period served and the point count. Periods run
        // from 0 to 3: -1 serves 0 with 48 points, 2 serves 56 points, and 9 serves 3 with 60
        // points.
        int[][] clamped = {{-1, 0, 48}, {1, 1, 48}, {2, 2, 56}, {9, 3, 60}};
        for (int[] request : clamped) {
            PacketDistributor.sendToServer(new StaffPayloads.RequestOnlineStatsPayload(request[0]));
            HOST.clientTick();
            StaffPayloads.OnlineStats shown = (StaffPayloads.OnlineStats) field(stats, "stats");
            assertEquals(request[1], shown.period());
            assertEquals(request[2], shown.points().size());
        }
        click("Назад");
        assertEquals("StaffListScreen", screen().getClass().getSimpleName());
    }

    @Test
    void everyPlayerIsRegisteredForReputation() throws Exception {
        ServerPlayer nina = HOST.join("Nina", 0);
        // Joining alone registers Nina, with her name and a score of 0.
        JsonObject player = json(REPUTATION).getAsJsonObject("players").getAsJsonObject(nina.getUUID().toString());
        assertEquals("Nina", player.get("lastName").getAsString());
        assertEquals(0, player.get("reputation").getAsLong());
    }

    @Test
    void reputationListIsSortedByScoreWithOnlineFlags() {
        UUID nora = UUID.randomUUID();
        // A UUID that has never joined gets an offline entry from the ticket call, here scored
        // 1000.
        SolroviaStaffMonitor.applyTicketReputation(alex, nora, "Nora", 1000, "лучший игрок", "Тест");
        Minecraft.getInstance().setScreen(null);
        PacketDistributor.sendToServer(StaffPayloads.RequestReputationListPayload.INSTANCE);
        HOST.clientTick();
        assertEquals("Система репутации", screen().getTitle().getString());
        List<String> texts = drawn();
        // Each row is drawn as name, online status and score. Nora at 1000 comes above Alex.
        assertEquals(List.of("Nora", "Не в сети", "1000"), texts.subList(texts.indexOf("Nora"), texts.indexOf("Nora") + 3));
        assertEquals("В сети", texts.get(texts.indexOf("Alex") + 1));
        assertTrue(texts.indexOf("Nora") < texts.indexOf("Alex"));
    }

    @Test
    void aReputationChangeNeedsAnAllowedAmountAndAReason() throws Exception {
        ServerPlayer olga = HOST.join("Olga", 0);
        Minecraft.getInstance().setScreen(null);
        PacketDistributor.sendToServer(new StaffPayloads.RequestReputationDetailsPayload(olga.getUUID()));
        HOST.clientTick();
        Screen details = screen();
        assertEquals("Репутация: Olga", details.getTitle().getString());
        // Without a reason the change is refused on screen and the score stays 0.
        click("+10");
        assertTrue(drawn().contains("Укажите причину изменения репутации"));
        assertEquals(0, SolroviaStaffMonitor.getReputation(olga.getUUID()));

        click("Причина изменения");
        // The spaces around the reason are trimmed when the entry is shown.
        HOST.type("  помогла новичкам ");
        click("-100");
        assertSame(details, screen());
        assertEquals(-100, SolroviaStaffMonitor.getReputation(olga.getUUID()));
        // The screen stays open and shows the new score, the change and the reason with the
        // "Ручное изменение" source.
        assertTrue(drawn().containsAll(List.of("Репутация: -100", "-100", "Ручное изменение • помогла новичкам")));

        String refused = "Solrovia Staff Monitor | Укажите причину и выберите допустимое изменение репутации.";
        // 5 is not among the allowed amounts, and a reason of only whitespace also fails. Both get
        // the same refusal and leave the score at -100.
        PacketDistributor.sendToServer(new StaffPayloads.AdjustReputationPayload(olga.getUUID(), 5, "причина"));
        assertEquals(refused, alex.getReceivedMessages().getLast().getString());
        PacketDistributor.sendToServer(new StaffPayloads.AdjustReputationPayload(olga.getUUID(), 10, " \n "));
        assertEquals(refused, alex.getReceivedMessages().getLast().getString());
        assertEquals(-100, SolroviaStaffMonitor.getReputation(olga.getUUID()));
        // An unknown UUID gets "Игрок не найден" for a change but a separate reply for a details
        // request.
        PacketDistributor.sendToServer(new StaffPayloads.AdjustReputationPayload(UUID.randomUUID(), 10, "причина"));
        assertEquals("Solrovia Staff Monitor | Игрок не найден.", alex.getReceivedMessages().getLast().getString());
        PacketDistributor.sendToServer(new StaffPayloads.RequestReputationDetailsPayload(UUID.randomUUID()));
        assertEquals("Solrovia Staff Monitor | Игрок не найден в системе репутации.", alex.getReceivedMessages().getLast().getString());
    }

    @Test
    void ticketReputationAsTicketsCallsIt() throws Exception {
        // The methods are found by exact public signature through reflection, so renaming a method
        // or changing a parameter type fails this test.
        Class<?> monitor = Class.forName("ru.solrovia.staffmonitor.SolroviaStaffMonitor");
        Method apply = monitor.getMethod("applyTicketReputation", ServerPlayer.class, UUID.class, String.class, int.class, String.class, String.class);
        Method get = monitor.getMethod("getReputation", UUID.class);
        UUID pavel = UUID.randomUUID();
        assertEquals(true, apply.invoke(null, alex, pavel, "Pavel", -100, "спам", "Solrovia Tickets • тикет №1"));
        assertEquals(-100L, ((Number) get.invoke(null, pavel)).longValue());
        // Zero counts as an allowed amount, and the call returns true. Amount 5, a blank reason
        // and a null staff player are each refused with false and no change.
        assertEquals(true, apply.invoke(null, alex, pavel, "Pavel", 0, "ничего", "тикет"));
        assertEquals(false, apply.invoke(null, alex, pavel, "Pavel", 5, "спам", "тикет"));
        assertEquals(false, apply.invoke(null, alex, pavel, "Pavel", 10, " ", "тикет"));
        assertEquals(false, apply.invoke(null, null, pavel, "Pavel", 10, "спам", "тикет"));
        // The result boxes to a Long, so -100L compares equal, and an unknown UUID reads as 0L.
        assertEquals(-100L, get.invoke(null, pavel));
        assertEquals(0L, get.invoke(null, UUID.randomUUID()));
        // The source text passed to the call is stored in the reputation file.
        assertTrue(Files.readString(REPUTATION).contains("Solrovia Tickets • тикет №1"));
    }

    @Test
    void aboutScreenOpensOnRightShiftWithLeftCtrl() {
        HOST.say(alex, "/staffmenu");
        HOST.clientTick();
        Screen list = screen();
        // Right Shift alone leaves the list screen open.
        HOST.press(GLFW.GLFW_KEY_RIGHT_SHIFT);
        assertSame(list, screen());
        // Left Ctrl is held through a simulated key state, and the finally block releases it so
        // later key handling is not affected.
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        try {
            HOST.press(GLFW.GLFW_KEY_RIGHT_SHIFT);
            Screen about = screen();
            assertNotSame(list, about);
            assertTrue(drawn().containsAll(List.of("SOLROVIA STAFF MONITORING", "Секретное меню • Правый Shift + Левый Ctrl")));
            // A second press while the about screen is open does not replace it.
            HOST.press(GLFW.GLFW_KEY_RIGHT_SHIFT);
            assertSame(about, screen());
        } finally {
            GLFW.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        }
        // Closing the about screen returns to the list it was opened from.
        click("Закрыть");
        assertSame(list, screen());
    }

    @Test
    void dataSurvivesARestartAndOldEntriesArePruned() throws Exception {
        HOST.say(alex, "/restartcheck");
        // Posting the stopping event saves the journal, which is then edited on disk before the
        // starting event loads it again.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(HOST.getServer()));
        long now = System.currentTimeMillis();
        long day = 86_400_000L;
        JsonObject data = json(DATA);
        String old = UUID.randomUUID().toString();
        // The inserted entry has sessions from 100 days and 1 day ago, commands from 20 days and 1
        // day ago, and a null private message list.
        data.getAsJsonObject("staff").add(old, JsonParser.parseString("{\"uuid\":\"" + old + "\",\"lastName\":\"Oldtimer\",\"lastGroup\":\"OP\","
                + "\"lastPrefix\":\"\",\"lastSeen\":" + (now - day) + ",\"sessions\":[{\"start\":" + (now - 100 * day) + ",\"end\":" + (now - 100 * day)
                + "},{\"start\":" + (now - day) + ",\"end\":" + (now - day) + "}],\"commands\":[{\"time\":" + (now - 20 * day)
                + ",\"base\":\"old\",\"text\":\"/old\"},{\"time\":" + (now - day) + ",\"base\":\"new\",\"text\":\"/new\"}],\"privateMessages\":null}"));
        Files.writeString(DATA, data.toString());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(HOST.getServer()));

        assertTrue(console("staffstats commands Alex").stream().anyMatch(line -> line.endsWith(" — /restartcheck")));
        JsonObject loaded = json(DATA).getAsJsonObject("staff").getAsJsonObject(old);
        // Only the session from 1 day ago remains after loading.
        assertEquals(List.of(now - day), loaded.getAsJsonArray("sessions").asList().stream()
                .map(session -> session.getAsJsonObject().get("start").getAsLong()).toList());
        // Likewise, only the command from 1 day ago remains.
        assertEquals("/new", loaded.getAsJsonArray("commands").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals(1, loaded.getAsJsonArray("commands").size());
        // A null private message list loads as an empty array.
        assertEquals(0, loaded.getAsJsonArray("privateMessages").size());
        assertTrue(json(REPUTATION).getAsJsonObject("players").has(alex.getUUID().toString()));
    }
}
