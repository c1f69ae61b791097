/*
 * End-to-end tests of the chat mod's client side, run in the same hosted game as ChatJobsTest,
 * whose host, join, chat, flush and received helpers they reuse. Each test drives input through
 * HOST (keys, clicks at GUI coordinates, typed text), then checks three things: the texts and
 * pixels of a freshly rendered frame, the client state classes, and what the server stored or
 * delivered to the second player. Payloads built here are pushed from the server and handled by
 * the client on the next tick. settle() must follow any click that starts database work before the
 * next assertion or click. Tests run in method-name order, so the j-prefixed jobs run before the
 * rule tests.
 */
package ru.solrovia.maralyschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import ru.solrovia.maralyschat.api.ChannelDefinition;
import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.chat.ChatMessage;
import ru.solrovia.maralyschat.client.AdminPanelScreen;
import ru.solrovia.maralyschat.client.AiMemoryScreen;
import ru.solrovia.maralyschat.client.ArchiveFilterScreen;
import ru.solrovia.maralyschat.client.AuditDetailsScreen;
import ru.solrovia.maralyschat.client.ChatScreenReplacementPolicy;
import ru.solrovia.maralyschat.client.ClientAdminDataState;
import ru.solrovia.maralyschat.client.ClientAdminSettingsState;
import ru.solrovia.maralyschat.client.ClientSessionState;
import ru.solrovia.maralyschat.client.ConfirmBulkDeleteScreen;
import ru.solrovia.maralyschat.client.HelpDocumentationScreen;
import ru.solrovia.maralyschat.client.MessageDetailsScreen;
import ru.solrovia.maralyschat.client.MessageModerationScreen;
import ru.solrovia.maralyschat.client.SolroviaChatInfoScreen;
import ru.solrovia.maralyschat.client.SolroviaChatScreen;
import ru.solrovia.maralyschat.client.StaffAddScreen;
import ru.solrovia.maralyschat.client.StaffPermissionScreen;
import ru.solrovia.maralyschat.config.ClientConfig;
import ru.solrovia.maralyschat.mixin.ChatComponentAccessor;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.network.SystemEventKind;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffRole;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.server.AiChatService;
import ru.solrovia.maralyschat.server.ChannelSettingsService;
import ru.solrovia.maralyschat.server.ServerChatManager;
import standin.Host;
import standin.Mixins;

/**
 * Each client job of the chat mod through the stand-in host: the local player Olga (an op) presses
 * keys, clicks and types on the mod's screens at the 960×540 GUI size (GUI scale 2) the admin panel is
 * laid out for; what the screens draw is read from the rendered frame, what they send from the
 * server's answers and the other player's received payloads, and what the server sends comes back
 * through the network to the client's handlers. Then the rules those jobs rest on.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class ClientJobsTest {
    /**
     * Shared with ChatJobsTest, so both test classes act on one running server and client rather
     * than starting their own.
     */
    static final Host HOST = ChatJobsTest.HOST;
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Not final: j14 makes this player leave and rejoin, then stores the new ServerPlayer here so
     * later tests act on the live one.
     */
    static ServerPlayer olga;
    static ServerPlayer kirill;

    @BeforeAll
    static void start() throws Exception {
        // The shared game must be up before any player can join.
        ChatJobsTest.start();
        // The client goes to the next player to join once the local one has left.
        HOST.leave(HOST.player("Viewer"));
        // The second argument is 2 here and 0 for the other player; per the class comment, this
        // makes the local player an op, which the admin-panel jobs need.
        olga = ChatJobsTest.join("Olga", 2);
        kirill = ChatJobsTest.join("Kirill", 0);
        // Scale 2 only takes effect once the display is resized, which recomputes the GUI width
        // and height that every click coordinate below assumes.
        MC.options.guiScale().set(2);
        MC.resizeDisplay();
    }

    @AfterAll
    static void stop() {
        // Undoes start() in reverse, so tests in other classes find no open screen, the automatic
        // GUI scale (0) and the viewer player back as the local client.
        MC.setScreen(null);
        MC.options.guiScale().set(0);
        MC.resizeDisplay();
        HOST.leave(olga);
        HOST.leave(kirill);
        // Rejoining the viewer last gives the client a local player again after both test players
        // have left.
        ChatJobsTest.join("Viewer", 0);
    }

    @BeforeEach
    void closeScreens() {
        // Tests leave screens open and may fail mid-way, so each starts from the HUD. Shift is
        // released in case a range-select click (j22) threw before letting go.
        MC.setScreen(null);
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    /** Kirill talks in every test: a mute given in one is lifted after it. */
    @AfterEach
    void unmuteKirill() {
        // Lifts every mute the local player gave the second player, using the current time as the
        // moment of the lift.
        ModerationService.INSTANCE.unmuteAll(kirill.getUUID(), olga.getUUID(), System.currentTimeMillis());
    }

    static List<String> drawn() {
        // Renders a new frame on every call, so the list always reflects state after the last
        // input or payload; callers that check several texts keep one list instead of rendering
        // again.
        return HOST.render().texts();
    }

    static boolean drawn(String text) {
        // Matches whole drawn strings exactly, not substrings; tests needing a prefix or part of a
        // line stream drawn() instead.
        return drawn().contains(text);
    }

    /** A visible widget of the open screen with that label (a drawn label may be cut to the widget's width). */
    static boolean shown(String label) {
        // Reads the widget's full message instead of the frame, so a label clipped when drawn
        // still matches. Invisible widgets are skipped, so a hidden button counts as absent.
        return MC.screen.children().stream().anyMatch(child -> child instanceof net.minecraft.client.gui.components.AbstractWidget widget
                && widget.visible && widget.getMessage().getString().equals(label));
    }

    /** The server sends the payload to Olga's game, which handles it on its next tick. */
    static void toClient(CustomPacketPayload payload) {
        // The client tick that follows is what runs the payload handler, so the client state can
        // be asserted right after this returns.
        PacketDistributor.sendToPlayer(olga, payload);
        HOST.clientTick();
    }

    /**
     * Waits for the database work the clicks started, then a tick delivers the answers; twice, since
     * a screen the first tick opens asks for its own page, whose answer must land before the next click.
     */
    static void settle() {
        // Two flushes wait out a second round of database work queued by the first, before a
        // single tick delivers both answers.
        ChatJobsTest.flush();
        ChatJobsTest.flush();
        HOST.tick(1);
    }

    static EditBox input() {
        // Takes the first EditBox among the open screen's children; throws if the screen has none,
        // so it must only be called while a screen with an input is open.
        return (EditBox) MC.screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
    }

    static void chat(ServerPlayer player, ChannelId channel, String text) {
        ChatJobsTest.chat(player, channel, text);
    }

    /** The tab bar's top as the chat screen places it: above the visible chat lines. */
    static int barTop() {
        ChatComponentAccessor chat = (ChatComponentAccessor) MC.gui.getChat();
        // Counts the chat lines currently visible: the lines per page, capped by how many trimmed
        // lines lie below the scroll position. For example, 3 trimmed lines with scroll 0 and a
        // larger page size give 3.
        int lines = Math.min(MC.gui.getChat().getLinesPerPage(), chat.maralyschat$getTrimmedMessages().size() - chat.maralyschat$getChatScrollbarPos());
        // Subtracts 12 for the bottom margin, 9 per visible line and two fixed gaps of 24 and 27
        // from the screen height, never going above 4. At height 540 with 3 visible lines: 540 -
        // 12 - 27 - 24 - 27 = 450.
        return Math.max(4, MC.screen.height - 12 - lines * 9 - 24 - 27);
    }

    /** Opens the chat and clicks the tab at that index (92 wide, 4 apart). */
    static void clickTab(int index) {
        // Opens the chat only when it is not already showing, so repeated tab clicks keep the same
        // screen and its input.
        if (!(MC.screen instanceof SolroviaChatScreen)) HOST.key("key.chat");
        // Each tab starts 96 after the previous (92 wide plus a gap of 4) from a left edge of 4,
        // and the click lands 40 into it, 8 below the bar's top. For index 2 that is x = 4 + 192 +
        // 40 = 236.
        HOST.click(4 + index * 96 + 40, barTop() + 8);
    }

    static ChatMessage message(ChatChannel channel, String sender, String text) {
        // Fresh random message and sender ids keep every built message distinct, so the client's
        // duplicate check (j08) only drops a payload when the same ChatMessage is sent twice. The
        // position is fixed at 0, 64, 0 in the overworld.
        return new ChatMessage(UUID.randomUUID(), channel, UUID.randomUUID(), sender, "", text, System.currentTimeMillis(),
                "minecraft:overworld", 0, 64, 0, 100, "", "", "", "");
    }

    static AdminPanelScreen openPanel() {
        // The command goes through the server, which answers with the panel payload; settle() lets
        // that answer and the panel's first page arrive before the screen is checked.
        HOST.say(olga, "/adminchat");
        settle();
        return assertInstanceOf(AdminPanelScreen.class, MC.screen);
    }

    /** The log rows for Kirill's lines, found through the search box. */
    static void searchLogs(String text) {
        openPanel();
        // Focuses the search box of the freshly opened panel; Enter submits the typed text as the
        // query, and settle() waits for the filtered rows.
        HOST.click(300, 130);
        HOST.type(text);
        HOST.press(GLFW.GLFW_KEY_ENTER);
        settle();
    }

    static String unique(String text) {
        return ChatJobsTest.unique(text);
    }

    // ---- Player jobs ----

    @Test
    void j01ChatKeysOpenTheModsChatWithTheVanillaText() {
        // The command key opens the mod's screen, not the vanilla one, and still pre-fills the
        // vanilla "/".
        HOST.key("key.command");
        assertInstanceOf(SolroviaChatScreen.class, MC.screen);
        assertEquals("/", input().getValue());
    }

    @Test
    void j02TabsShowTheChannelsWithUnreadMarks() {
        // The local tab is selected first, so the global line that follows arrives on an
        // unselected channel and raises the unread flag.
        clickTab(1);
        chat(kirill, ChannelId.GLOBAL, unique("всем"));
        assertTrue(ClientSessionState.hasUnread(ChannelId.GLOBAL));
        List<String> texts = drawn();
        assertTrue(texts.containsAll(List.of("[G] Глобальный", "[L] Локальный", "[A] Команда")));
        // The unread mark: a small square of the global colour in the G tab's top right corner.
        int top = barTop();
        // The frame image is at twice the GUI size, hence the doubled coordinates. x = 92 GUI
        // pixels is 4 inside the right edge of tab 0, which spans 4 to 96. getRGB returns an
        // opaque ARGB value, so the config colour gets a full alpha byte before the comparison.
        assertEquals(0xFF000000 | ClientConfig.GLOBAL_COLOR.getAsInt(), HOST.render().image().getRGB((4 + 92 - 4) * 2, (top + 3) * 2));
        // With the screen closed, the HUD draws the short labels instead of the full tab names.
        MC.setScreen(null);
        assertTrue(drawn().containsAll(List.of("G", "L", "AI", "A")));
    }

    @Test
    void j03ClickingATabSelectsItAndFiltersTheChat() {
        clickTab(1);
        String local = unique("рядом");
        // Sent while the local tab is selected, so the line is in the chat before the AI tab hides
        // it.
        chat(kirill, ChannelId.LOCAL, local);
        clickTab(2);
        assertEquals(ChannelId.AI, ClientSessionState.selectedChannelId());
        // The click both selects the tab in client state and reaches the server, which records the
        // same channel for the player.
        assertEquals(ChannelId.AI, ServerChatManager.INSTANCE.selectedChannelId(olga));
        assertFalse(drawn().contains("ЛОКАЛЬНЫЙ • Kirill: " + local));
        clickTab(0);
        assertEquals(ChatChannel.GLOBAL, ServerChatManager.INSTANCE.selectedChannel(olga));
        // Selecting the global tab clears its unread flag, and the global view still shows the
        // local line under its channel label.
        assertFalse(ClientSessionState.hasUnread(ChannelId.GLOBAL));
        assertTrue(drawn().contains("ЛОКАЛЬНЫЙ • Kirill: " + local));
    }

    @Test
    void j04ArrowKeysSwitchTabsOnlyWithAnEmptyInput() {
        clickTab(0);
        // With the input empty, Right moves from the global to the local tab.
        HOST.press(GLFW.GLFW_KEY_RIGHT);
        assertEquals(ChannelId.LOCAL, ServerChatManager.INSTANCE.selectedChannelId(olga));
        // Once the input holds text, Left no longer changes the selection; both the server and
        // client views stay on the local channel.
        HOST.type("x");
        HOST.press(GLFW.GLFW_KEY_LEFT);
        assertEquals(ChannelId.LOCAL, ClientSessionState.selectedChannelId());
    }

    @Test
    void j05EnterSendsToTheSelectedChannel() {
        clickTab(1);
        String text = unique("привет");
        HOST.type(text);
        HOST.press(GLFW.GLFW_KEY_ENTER);
        // Sending closes the chat screen.
        assertNull(MC.screen);
        // The second player's last received delivery is the one just sent, and the selected local
        // tab decides its channel.
        ChatPayloads.ChatDeliveryPayload delivered = ChatJobsTest.received(kirill, ChatPayloads.ChatDeliveryPayload.class).getLast();
        assertEquals(text, delivered.message().text());
        assertEquals(ChatChannel.LOCAL, delivered.message().channel());
    }

    @Test
    void j06QuickPrefixSendsToGlobalAndSelectsIt() {
        clickTab(1);
        String text = unique("всем");
        // The "!" prefix and its space are stripped from the sent text. The message goes to
        // global, and global becomes the selected tab even though local was selected.
        HOST.type("! " + text);
        HOST.press(GLFW.GLFW_KEY_ENTER);
        ChatMessage delivered = ChatJobsTest.received(kirill, ChatPayloads.ChatDeliveryPayload.class).getLast().message();
        assertEquals(ChatChannel.GLOBAL, delivered.channel());
        assertEquals(text, delivered.text());
        assertEquals(ChannelId.GLOBAL, ClientSessionState.selectedChannelId());
    }

    @Test
    void j07AiMentionCompletesAndHints() {
        clickTab(0);
        // The partial mention after "@" is enough for the suggestion to be drawn; Tab then
        // replaces it with the full name.
        HOST.type("ask @m");
        assertTrue(drawn("@solroviaAI"));
        HOST.press(GLFW.GLFW_KEY_TAB);
        assertEquals("ask @solroviaAI", input().getValue());
        // The input is emptied before the next tab is clicked, so the AI tab's hint is checked on
        // an empty box.
        input().setValue("");
        clickTab(2);
        assertTrue(drawn("Введите вопрос - Solrovia AI ответит здесь"));
    }

    @Test
    void j08IncomingLinesAreLabelledAndFormatted() {
        clickTab(0);
        ChatMessage message = message(ChatChannel.GLOBAL, "Steve", "**hi** see example.com `code`");
        // The same message is delivered twice: the drawn count below proves the client keeps a
        // single line for it.
        toClient(new ChatPayloads.ChatDeliveryPayload(message, ChannelId.GLOBAL));
        toClient(new ChatPayloads.ChatDeliveryPayload(message, ChannelId.GLOBAL));
        List<String> texts = drawn();
        // The drawn text has the markdown markers stripped and starts with the channel label and
        // the sender.
        assertEquals(1, texts.stream().filter("ГЛОБАЛЬНЫЙ • Steve: hi see example.com code"::equals).count());
        // The first entry of the chat's message list is the newest line, the one delivered here.
        Component line = ((ChatComponentAccessor) MC.gui.getChat()).maralyschat$getAllMessages().getFirst().content();
        List<Component> parts = flatten(line);
        // getClickEvent() is called only on parts whose text matched, and those carry the link or
        // copy action.
        assertTrue(parts.stream().anyMatch(part -> part.getString().equals("hi") && part.getStyle().isBold()));
        assertTrue(parts.stream().anyMatch(part -> part.getString().equals("example.com")
                && part.getStyle().getClickEvent().getAction() == ClickEvent.Action.OPEN_URL));
        assertTrue(parts.stream().anyMatch(part -> part.getString().equals("code")
                && part.getStyle().getClickEvent().getAction() == ClickEvent.Action.COPY_TO_CLIPBOARD));
    }

    static List<Component> flatten(Component component) {
        // Depth-first: the component itself comes first, then each sibling's flattened list in
        // order, so styles on nested parts can be checked one by one.
        List<Component> all = new java.util.ArrayList<>(List.of(component));
        component.getSiblings().forEach(sibling -> all.addAll(flatten(sibling)));
        return all;
    }

    @Test
    void j09ServerEventsReplaceOrSwallowTheVanillaCopy() {
        clickTab(0);
        String death = unique("Kirill fell");
        // Here the mod's event arrives before the vanilla system message with the same text; the
        // vanilla copy must not add a second line.
        toClient(new ChatPayloads.SystemEventPayload(SystemEventKind.DEATH, Component.literal(death)));
        olga.sendSystemMessage(Component.literal(death));
        String later = unique("Kirill drowned");
        // Here the vanilla message comes first and the event after it; the vanilla line is
        // replaced, so only the labelled line remains.
        olga.sendSystemMessage(Component.literal(later));
        toClient(new ChatPayloads.SystemEventPayload(SystemEventKind.DEATH, Component.literal(later)));
        List<String> texts = drawn();
        assertEquals(1, texts.stream().filter(text -> text.contains(death)).count());
        assertTrue(texts.contains("СМЕРТЬ • " + death));
        assertEquals(List.of("СМЕРТЬ • " + later), texts.stream().filter(text -> text.contains(later)).toList());
    }

    @Test
    void j10DeletedMessagesAreReplacedInPlace() {
        clickTab(0);
        ChatMessage message = message(ChatChannel.GLOBAL, "Steve", unique("spam"));
        toClient(new ChatPayloads.ChatDeliveryPayload(message, ChannelId.GLOBAL));
        String after = unique("after");
        // A later line arrives before the deletion, so the deleted line is not the newest and the
        // in-place check below has a neighbour to locate it by.
        toClient(new ChatPayloads.ChatDeliveryPayload(message(ChatChannel.GLOBAL, "Steve", after), ChannelId.GLOBAL));
        toClient(new ChatPayloads.MessageDeletedPayload(message.id()));
        List<String> texts = drawn();
        assertFalse(texts.stream().anyMatch(text -> text.contains(message.text())));
        // The newest line is drawn first (lowest), the replaced one right above it.
        assertEquals("Сообщение удалено модератором", texts.get(texts.indexOf("ГЛОБАЛЬНЫЙ • Steve: " + after) + 1));
    }

    @Test
    void j11ClearedChatIsEmpty() {
        clickTab(0);
        toClient(new ChatPayloads.ChatDeliveryPayload(message(ChatChannel.GLOBAL, "Steve", "soon gone"), ChannelId.GLOBAL));
        // Clearing removes the chat's stored lines themselves, not just the visible ones.
        toClient(new ChatPayloads.ClearVisibleChatPayload());
        assertTrue(((ChatComponentAccessor) MC.gui.getChat()).maralyschat$getAllMessages().isEmpty());
        assertFalse(drawn().contains("ГЛОБАЛЬНЫЙ • Steve: soon gone"));
    }

    @Test
    void j12SessionAndChannelSyncsSetTabsAndSelection() {
        // A session limited to the global and local channels: the admin tab must disappear from
        // the bar.
        List<ChannelDefinition> two = List.of(new ChannelDefinition(ChannelId.GLOBAL, "channel.maralyschat.global", "G", "tooltip.maralyschat.global", 100),
                new ChannelDefinition(ChannelId.LOCAL, "channel.maralyschat.local", "L", "tooltip.maralyschat.local", 200));
        // The session carries an announcement, drawn with a warning sign, and "?" as the quick
        // global prefix, replacing the default "!".
        toClient(new ChatPayloads.SyncSessionPayload(ChatChannel.GLOBAL, 0, false, "", "Техработы в 20:00", 0b1111, 0, true, "?", true,
                two, ChannelId.GLOBAL, java.util.Set.of()));
        try {
            HOST.key("key.chat");
            List<String> texts = drawn();
            assertTrue(texts.containsAll(List.of("[G] Глобальный", "[L] Локальный", "⚠ Техработы в 20:00")), texts::toString);
            assertFalse(texts.contains("[A] Команда"));
            assertEquals("?", ClientSessionState.quickGlobalPrefix());
            // A channel sync alone moves the client selection, here to the admin channel, even
            // though the synced tab list lacks it.
            toClient(new ChatPayloads.SyncChannelPayload(ChatChannel.ADMIN));
            assertEquals(ChannelId.ADMIN, ClientSessionState.selectedChannelId());
        } finally {
            // Runs even if an assertion failed: the server resends the real session, and the
            // client tick applies it so later tests see the normal tabs and prefix.
            ServerChatManager.INSTANCE.refreshSession(olga);
            HOST.clientTick();
        }
        assertEquals("!", ClientSessionState.quickGlobalPrefix());
    }

    @Test
    void j13NoticesAreDrawnOverTheHud() {
        // The trailing 3 fills the count in the notice text that the check below looks for.
        toClient(new ChatPayloads.NoticePayload(ChatPayloads.NoticeKind.INFO, "notice.maralyschat.messages_deleted", 3, ""));
        assertTrue(drawn("Удалено сообщений: 3"));
        // The notice stays drawn with the chat screen open, not only on the bare HUD.
        HOST.key("key.chat");
        assertTrue(drawn("Удалено сообщений: 3"));
    }

    @Test
    void j14LogoutResetsTheClient() {
        clickTab(0);
        toClient(new ChatPayloads.ChatDeliveryPayload(message(ChatChannel.GLOBAL, "Steve", "before logout"), ChannelId.GLOBAL));
        // Leaving empties the client's channel list and its chat lines.
        HOST.leave(olga);
        assertTrue(ClientSessionState.channelDefinitions().isEmpty());
        assertTrue(((ChatComponentAccessor) MC.gui.getChat()).maralyschat$getAllMessages().stream()
                .noneMatch(line -> line.content().getString().contains("before logout")));
        // The rejoined player replaces the static field; joining sends a new session, so the
        // channel list is filled again.
        olga = ChatJobsTest.join("Olga", 2);
        assertFalse(ClientSessionState.channelDefinitions().isEmpty());
    }

    @Test
    void j15ConfigScreenEditsTheClientSettings() {
        var container = ModList.get().getModContainerById(SolroviaChat.MOD_ID).orElseThrow();
        MC.setScreen(container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null));
        try {
            // Opens the client config through the mod's registered config-screen factory and
            // navigates to the field that the later check for the drawn "buttonWidth" confirms.
            HOST.click(100, 35);
            assertTrue(drawn("buttonWidth"));
            HOST.click(700, 140);
            // Two backspaces remove the two digits of the default 92 before 60 is typed.
            HOST.press(GLFW.GLFW_KEY_BACKSPACE);
            HOST.press(GLFW.GLFW_KEY_BACKSPACE);
            HOST.type("60");
            // Escape leaves the config screen and applies the value, as the check that follows
            // shows.
            HOST.press(GLFW.GLFW_KEY_ESCAPE);
            assertEquals(60, ClientConfig.BUTTON_WIDTH.getAsInt());
            MC.setScreen(null);
            HOST.key("key.chat");
            // At 60 pixels wide the global tab's label is drawn cut short.
            assertTrue(drawn("[G] Глоба"));
        } finally {
            // Restores and saves the default width 92 even on failure, so later tab clicks keep
            // their 96-pixel stride.
            ClientConfig.BUTTON_WIDTH.set(92);
            ClientConfig.BUTTON_WIDTH.save();
        }
    }

    @Test
    void j16HelpCopiesCommands() {
        openPanel();
        HOST.click(100, 140);
        assertInstanceOf(HelpDocumentationScreen.class, MC.screen);
        HOST.click(100, 184);
        // Copies a command from the help screen; the clipboard gets the command, starting with
        // "/", and a notice confirms it.
        HOST.click(745, 170);
        assertTrue(MC.keyboardHandler.getClipboard().startsWith("/"));
        assertTrue(drawn().stream().anyMatch(text -> text.startsWith("Скопировано: /")));
    }

    @Test
    void j17RightShiftWithLeftCtrlOpensAbout() {
        HOST.key("key.chat");
        Screen chat = MC.screen;
        // Left Ctrl is held as key state, not pressed as an event, so the Right Shift press sees
        // the modifier; finally releases it even if the press throws.
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, true);
        try {
            HOST.press(GLFW.GLFW_KEY_RIGHT_SHIFT);
        } finally {
            GLFW.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, false);
        }
        assertInstanceOf(SolroviaChatInfoScreen.class, MC.screen);
        assertTrue(drawn("Секретное меню • Правый Shift + Левый Ctrl"));
        HOST.click(479, 405);
        // Closing the about screen returns to the very chat screen instance it was opened from.
        assertEquals(chat, MC.screen);
    }

    // ---- Staff jobs (admin panel) ----

    @Test
    void j18AdminPanelOpensOnLogsAndSwitchesSections() {
        openPanel();
        // The panel opens on the logs view.
        assertEquals("LOGS", ClientAdminDataState.view());
        assertTrue(drawn().containsAll(List.of("Логи", "Администрация", "Справка")));
        HOST.click(100, 115);
        settle();
        assertEquals("ADMINISTRATION", ClientAdminDataState.view());
        assertTrue(drawn("Сотрудники, их роли и права"));
        // The logs come from the database: until they arrive the table shows that it is loading.
        HOST.click(100, 90);
        // Checked before settle(): the request is still in the database queue, so the table shows
        // its loading text.
        assertTrue(drawn("Загрузка..."));
        settle();
        assertTrue(drawn("Сообщения игроков по каналам с поиском и фильтрами"));
        assertFalse(drawn().contains("Загрузка..."));
    }

    @Test
    void j19AdminSettingsArriveWithThePanel() {
        openPanel();
        // The general settings and the per-channel policy arrive along with the panel, matching
        // the server's values.
        assertEquals(ChannelSettingsService.INSTANCE.general().localRadius(), ClientAdminSettingsState.general().localRadius());
        assertFalse(ClientAdminSettingsState.aiModel().isBlank());
        assertTrue(ClientAdminSettingsState.policy(ChatChannel.GLOBAL).enabled());
    }

    @Test
    void j20LogsPageAndSearch() {
        String token = unique("страница");
        // Twelve lines share one unique token, so the search returns exactly these rows across two
        // pages.
        for (int i = 0; i < 12; i++) chat(kirill, ChannelId.GLOBAL, token + " " + i);
        searchLogs(token);
        assertTrue(drawn("Страница 1 из 2 • записей 12"));
        HOST.click(328, 478);
        settle();
        // Page numbers are zero-based in the client state, while the screen shows them from 1.
        assertEquals(1, ClientAdminDataState.page());
        assertTrue(drawn("Страница 2 из 2 • записей 12"));
    }

    @Test
    void j21FilterByChannelAndPlayer() {
        String token = unique("фильтр");
        chat(kirill, ChannelId.GLOBAL, token);
        chat(kirill, ChannelId.LOCAL, token + " local");
        openPanel();
        HOST.click(710, 131);
        assertInstanceOf(ArchiveFilterScreen.class, MC.screen);
        // Picks a channel and types a player name in the filter screen, then applies it; the drawn
        // line and every returned row match both filters.
        HOST.click(479, 252);
        HOST.click(300, 283);
        HOST.type("Kirill");
        HOST.click(321, 330);
        settle();
        List<String> texts = drawn();
        assertTrue(texts.contains("Фильтр активен: Глобальный • игрок: Kirill"));
        assertTrue(ClientAdminDataState.rows().stream().allMatch(row -> row.channel().equals("GLOBAL") && row.playerName().equals("Kirill")));
    }

    @Test
    void j22SelectedMessagesAreDeletedAfterConfirm() {
        String token = unique("удалить");
        chat(kirill, ChannelId.GLOBAL, token + " a");
        chat(kirill, ChannelId.GLOBAL, token + " b");
        searchLogs(token);
        // A plain click selects the first row; the Shift click on the next row extends the
        // selection, giving two.
        HOST.click(300, 173);
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        HOST.click(300, 211);
        GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertTrue(shown("Удалить выбранные: 2"));
        // Deletion waits for the confirm screen; nothing is sent until its button is pressed.
        HOST.click(396, 478);
        assertInstanceOf(ConfirmBulkDeleteScreen.class, MC.screen);
        HOST.click(384, 315);
        settle();
        // Kirill's game is told of both; the reloaded page (the search box comes back empty) marks them.
        List<UUID> deleted = ChatJobsTest.received(kirill, ChatPayloads.MessageDeletedPayload.class).stream()
                .map(ChatPayloads.MessageDeletedPayload::messageId).toList();
        // Both deleted ids come back marked as deleted in the reloaded rows, which also draw the
        // deleted tag.
        assertEquals(2, ClientAdminDataState.rows().stream().filter(row -> deleted.contains(row.id()) && row.deleted()).count());
        assertTrue(drawn("[УДАЛЕНО]"));
    }

    @Test
    void j23DetailsCopyAndTeleport() {
        // The message records where the sender stood when it was sent; the sender is moved away
        // afterwards, so the teleport below must use the stored place, not the live one.
        kirill.setPos(300.5, 70, -40.5);
        String token = unique("где я");
        chat(kirill, ChannelId.GLOBAL, token);
        kirill.setPos(0.5, 64, 0.5);
        searchLogs(token);
        HOST.click(300, 173);
        HOST.click(477, 478);
        settle();
        assertInstanceOf(MessageDetailsScreen.class, MC.screen);
        assertTrue(drawn().containsAll(List.of("Канал: Глобальный", "Сообщение: " + token, "Сообщение удалено: нет")));
        // The first button copies the details, which include the message text; the next one
        // teleports the local player.
        HOST.click(215, 457);
        assertTrue(MC.keyboardHandler.getClipboard().contains(token));
        HOST.click(333, 457);
        settle();
        assertEquals(List.of(301.0, 70.0, -40.0), List.of(olga.getX(), olga.getY(), olga.getZ()));
        // Puts the local player back at 0.5, 64, 0.5, beside the second player, where both were
        // before.
        olga.setPos(0.5, 64, 0.5);
    }

    @Test
    void j24CopyPutsTheRowOnTheClipboard() {
        String token = unique("копия");
        chat(kirill, ChannelId.GLOBAL, token);
        searchLogs(token);
        HOST.click(300, 173);
        // Copying from the row needs no server round trip, so the clipboard is checked without
        // settle(); the notice it raises is still drawn once the chat is open.
        HOST.click(541, 478);
        assertTrue(MC.keyboardHandler.getClipboard().contains(token));
        MC.setScreen(null);
        HOST.key("key.chat");
        assertTrue(drawn("Сообщение скопировано"));
    }

    @Test
    void j25PlayerHistoryFiltersByTheAuthor() {
        String token = unique("история");
        chat(kirill, ChannelId.GLOBAL, token);
        searchLogs(token);
        HOST.click(300, 173);
        // Swaps the search for a filter on the selected row's author, so every row then belongs to
        // that player.
        HOST.click(623, 478);
        settle();
        assertTrue(drawn("История игрока: Kirill • фильтр активен"));
        assertTrue(ClientAdminDataState.rows().stream().allMatch(row -> row.playerName().equals("Kirill")));
    }

    @Test
    void j26PunishMutesAndUnmuteLifts() {
        String token = unique("наказать");
        chat(kirill, ChannelId.GLOBAL, token);
        searchLogs(token);
        HOST.click(300, 173);
        HOST.click(715, 478);
        assertInstanceOf(MessageModerationScreen.class, MC.screen);
        // Confirms the punishment, which mutes the author in global and returns to the panel.
        HOST.click(607, 325);
        settle();
        assertInstanceOf(AdminPanelScreen.class, MC.screen);
        assertTrue(ModerationService.INSTANCE.activeMute(kirill.getUUID(), ChatChannel.GLOBAL, System.currentTimeMillis()).isPresent());
        // With Kirill's live mute among the moderation rows (the dashboard loads them), the same button lifts it.
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L));
        settle();
        HOST.click(560, 458);
        settle();
        HOST.click(300, 173);
        assertTrue(drawn("Снять мут"));
        HOST.click(715, 478);
        settle();
        assertFalse(ModerationService.INSTANCE.activeMute(kirill.getUUID(), ChatChannel.GLOBAL, System.currentTimeMillis()).isPresent());
    }

    @Test
    void j27ExportWritesTheArchiveAndNotices() throws Exception {
        openPanel();
        HOST.click(823, 478);
        // Export finishes off the client thread, so the notice is polled for. Its text after the
        // fixed prefix is the archive path, which must exist on disk.
        assertTrue(ChatJobsTest.await(() -> drawn().stream().anyMatch(text -> text.startsWith("Архив выгружен: "))));
        String notice = drawn().stream().filter(text -> text.startsWith("Архив выгружен: ")).findFirst().orElseThrow();
        assertTrue(Files.exists(Path.of(notice.substring("Архив выгружен: ".length()))));
    }

    @Test
    void j28StaffDirectoryAddRoleRightsAndRemove() {
        openPanel();
        HOST.click(100, 115);
        settle();
        // Opens the add dialog from the administration view. A newly added member starts as a
        // moderator and shows as online.
        HOST.click(375, 152);
        assertInstanceOf(StaffAddScreen.class, MC.screen);
        HOST.type("Kirill");
        HOST.click(400, 324);
        settle();
        assertEquals(StaffRole.MODERATOR, StaffService.INSTANCE.find(kirill.getUUID()).orElseThrow().displayedRole());
        assertTrue(drawn().containsAll(List.of("Kirill", "Онлайн", "Сейчас")));
        HOST.click(400, 200);
        settle();
        // Picks another role through two clicks; the member's displayed role becomes helper.
        HOST.click(583, 132);
        HOST.click(787, 132);
        settle();
        assertEquals(StaffRole.HELPER, StaffService.INSTANCE.find(kirill.getUUID()).orElseThrow().displayedRole());
        HOST.click(400, 200);
        settle();
        HOST.click(583, 159);
        assertInstanceOf(StaffPermissionScreen.class, MC.screen);
        // Toggles one permission and saves. The inequality holds whichever way the toggle goes:
        // the explicit grant of OPEN_PANEL differs from the helper's default.
        HOST.click(300, 185);
        HOST.click(300, 378);
        settle();
        assertTrue(StaffService.INSTANCE.find(kirill.getUUID()).orElseThrow().explicitPermissions().contains(Permission.OPEN_PANEL)
                != StaffRole.HELPER.defaultPermissions().contains(Permission.OPEN_PANEL));
        HOST.click(400, 200);
        settle();
        // Removes the member; the service no longer finds them.
        HOST.click(379, 159);
        settle();
        assertTrue(StaffService.INSTANCE.find(kirill.getUUID()).isEmpty());
        // Back on the list, without the removed member's card.
        assertFalse(shown("Удалить администратора") || drawn("Kirill"));
    }

    @Test
    void j29DashboardShowsStatsAndJumps() {
        chat(kirill, ChannelId.GLOBAL, unique("для сводки"));
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L));
        // Forty ticks let the server push its chat statistics before the dashboard is read.
        HOST.tick(40);
        settle();
        List<String> texts = drawn();
        assertTrue(texts.containsAll(List.of("Общая сводка", "Быстрые действия")));
        // The global card shows the pushed count for that channel.
        String global = ClientAdminDataState.rows("CHAT_STATS_TOTAL").stream().filter(row -> row.channel().equals("GLOBAL")).findFirst().orElseThrow().text();
        // The global stats row's text is a count; it must be positive, since a global line was
        // just sent, and drawn as-is on the card.
        assertTrue(Integer.parseInt(global) > 0 && texts.contains(global));
        HOST.click(560, 458);
        settle();
        assertEquals("LOGS", ClientAdminDataState.view());
    }

    @Test
    void j30ModerationListsAndActs() {
        // The mute is given by command, so the moderation list has a row to act on.
        HOST.say(olga, "/mute Kirill 10m спам");
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L));
        settle();
        // "Найти игрока" loads the list, the player box taking what is typed and its own clicks.
        HOST.click(377, 458);
        settle();
        assertTrue(drawn("спам"));
        // Text typed before the player box is clicked still lands in it, and the box keeps it when
        // clicked; the rest of the name is added after.
        HOST.type("Kir");
        HOST.click(400, 132);
        HOST.type("ill");
        HOST.click(824, 159);
        settle();
        assertFalse(ModerationService.INSTANCE.activeMute(kirill.getUUID(), ChatChannel.GLOBAL, System.currentTimeMillis()).isPresent());
        // A warning gives the list a row for the removal below; the later action re-mutes the
        // player, which the after-each step lifts.
        HOST.say(olga, "/warn Kirill флуд");
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L));
        settle();
        // The active-mutes card opens moderation.
        HOST.click(825, 150);
        settle();
        HOST.click(400, 231);
        HOST.click(400, 209);
        settle();
        assertTrue(ModerationService.INSTANCE.activeWarnings(kirill.getUUID(), System.currentTimeMillis()).isEmpty());
        HOST.click(696, 159);
        settle();
        assertTrue(ModerationService.INSTANCE.activeMute(kirill.getUUID(), ChatChannel.GLOBAL, System.currentTimeMillis()).isPresent());
    }

    @Test
    void j31AuditListsAndShowsDetails() {
        HOST.say(olga, "/warn Kirill капс");
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L));
        settle();
        // Leads from the dashboard to the audit view, where the category filter below keeps only
        // moderation rows.
        HOST.click(350, 320);
        settle();
        assertEquals("AUDIT", ClientAdminDataState.view());
        assertTrue(drawn("Модерация"));
        HOST.click(696, 132);
        settle();
        assertTrue(shown("Модерация"));
        assertTrue(ClientAdminDataState.rows().stream().allMatch(row -> row.channel().equals("MODERATION")));
        HOST.click(400, 175);
        // The details screen of the selected audit row copies text naming its category.
        HOST.click(519, 478);
        assertInstanceOf(AuditDetailsScreen.class, MC.screen);
        HOST.click(215, 457);
        assertTrue(MC.keyboardHandler.getClipboard().contains("Категория: Модерация"));
    }

    @Test
    void j33AiMemoryNotesAddAndClear() {
        HOST.say(olga, "/adminchat aimem");
        settle();
        assertInstanceOf(AiMemoryScreen.class, MC.screen);
        String note = unique("сервер в Москве");
        // Types a note into the memory box and adds it; the saved note is drawn in the list.
        HOST.click(300, 262);
        HOST.type(note);
        HOST.click(232, 295);
        settle();
        assertTrue(drawn(note));
        HOST.click(740, 40);
        assertTrue(drawn("No saved notes"));
        // Clearing empties the server's AI memory, and the last button closes the screen.
        HOST.click(332, 295);
        settle();
        assertTrue(AiChatService.memorySnapshot().isEmpty());
        HOST.click(728, 295);
        assertNull(MC.screen);
    }

    // ---- Rules ----

    @Test
    void replacementPolicyTakesOnlyVanillaChat() {
        // Only a vanilla ChatScreen, created through Mixins.create, is to be replaced; the mod's
        // own screens and null are left alone.
        assertTrue(ChatScreenReplacementPolicy.shouldReplace(Mixins.create(net.minecraft.client.gui.screens.ChatScreen.class, "")));
        assertFalse(ChatScreenReplacementPolicy.shouldReplace(new SolroviaChatScreen("")));
        assertFalse(ChatScreenReplacementPolicy.shouldReplace(new SolroviaChatInfoScreen(null)));
        assertFalse(ChatScreenReplacementPolicy.shouldReplace(null));
    }

    @Test
    void pushedStatsKeepTheCurrentView() {
        String token = unique("вид");
        chat(kirill, ChannelId.GLOBAL, token);
        searchLogs(token);
        // The same forty ticks as in j29 push stats while the logs view is open; the rows arrive
        // but the view and its search results stay.
        HOST.tick(40);
        settle();
        assertFalse(ClientAdminDataState.rows("CHAT_STATS_TOTAL").isEmpty());
        assertEquals("LOGS", ClientAdminDataState.view());
        assertTrue(drawn(token));
    }

    @Test
    void noticesExpireAfterTheConfiguredTime() throws Exception {
        // Set to one second, the notice is gone after 1.1 seconds of real time; the default 4.5 is
        // restored even on failure.
        ClientConfig.NOTICE_DURATION_SECONDS.set(1.0);
        try {
            toClient(new ChatPayloads.NoticePayload(ChatPayloads.NoticeKind.WARNING, "notice.maralyschat.too_long", 256, ""));
            assertTrue(drawn().stream().anyMatch(text -> text.contains("256")));
            Thread.sleep(1100);
            assertFalse(drawn().stream().anyMatch(text -> text.contains("256")));
        } finally {
            ClientConfig.NOTICE_DURATION_SECONDS.set(4.5);
        }
    }

    @Test
    void rightsMasksHideSections() {
        // Bit 0 is set in every mask here, the other bits at each Permission's ordinal. Logs
        // rights alone show the logs section but not administration.
        long logs = 1L | 1L << Permission.VIEW_GLOBAL_LOGS.ordinal();
        toClient(new ChatPayloads.OpenAdminPanelPayload(logs));
        assertTrue(drawn("Логи"));
        assertFalse(drawn("Администрация"));
        // With staff and help rights but no logs right, the logs section disappears.
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L | 1L << Permission.MANAGE_STAFF.ordinal() | 1L << Permission.HELP.ordinal()));
        List<String> texts = drawn();
        assertTrue(texts.containsAll(List.of("Администрация", "Справка")));
        assertFalse(texts.contains("Логи"));
        // With no permission bits beyond bit 0, the panel still opens, showing the dashboard
        // summary.
        toClient(new ChatPayloads.OpenAdminPanelPayload(1L));
        assertTrue(drawn("Общая сводка"));
    }
}
