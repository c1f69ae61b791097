/*
 * Drives the ticket mod end to end: one server, a local client played by a level-2 operator, a
 * second non-op player and a local server that plays the Telegram Bot API. Helpers submit tickets
 * as the non-op player, run commands or click widgets as the operator, then tick the client so the
 * server's answer is on screen before anything is checked. All tests share one world and one
 * saved-data file, so most checks look up their own ticket by number rather than count tickets.
 * Tests that need closed or archived tickets call restartWithClosedTickets, which edits the saved
 * file and restarts the server only once per run, whichever test comes first.
 */
package ru.solrovia.tickets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.luckperms.api.node.Node;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.LuckPermsMod;
import standin.Network;
import standin.TelegramBotApi;

/** Olga (op 2) plays on the local client; Alex (no op) is another player's game. */
class TicketsTest {
    /**
     * One host serves every test, so players, saved tickets and open screens carry over from test
     * to test.
     */
    private static final Host HOST = Host.get();
    private static final Path TELEGRAM_CONFIG = FMLPaths.CONFIGDIR.get().resolve("solrovia_tickets_telegram.properties");
    private static final long HOUR = 3_600_000L;
    private static TelegramBotApi telegram;
    /**
     * Starts an hour ahead of the clock and grows by 2000 ms on every config write, so each write
     * gets a newer modification time than the last, even when two writes fall within the same
     * second.
     */
    private static long modifiedAt = System.currentTimeMillis() + HOUR;
    /**
     * Guards the one-time restart. The three ticket numbers below are only set once it has run.
     */
    private static boolean restarted;
    private static long closedRecently;
    private static long closedLongAgo;
    private static long closedAndKept;

    @BeforeAll
    static void start() throws Exception {
        // Removes the saved tickets and the icon positions left by an earlier run, so numbering
        // and icon places start fresh.
        Files.deleteIfExists(FMLPaths.GAMEDIR.get().resolve("world/data/solrovia_tickets.dat"));
        Files.deleteIfExists(FMLPaths.CONFIGDIR.get().resolve("solrovia_tickets-icons.properties"));
        telegram = TelegramBotApi.start();
        // Written before the mod is loaded, so the mod finds enabled settings pointing at the
        // local bot API from its first ticket on.
        writeTelegramConfig(true);
        HOST.load(List.of(SolroviaTickets.MOD_ID));
        HOST.startServer();
        HOST.join("Olga", 2);
        HOST.join("Alex", 0);
    }

    @AfterAll
    static void stop() {
        telegram.stop();
    }

    private static void writeTelegramConfig(boolean enabled) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("enabled", Boolean.toString(enabled));
        properties.setProperty("bot_token", "T");
        properties.setProperty("chat_id", "100");
        // The trailing slash is added to the base URL the local bot API reports.
        properties.setProperty("api_base_url", telegram.baseUrl() + "/");
        try (OutputStream out = Files.newOutputStream(TELEGRAM_CONFIG)) {
            properties.store(out, null);
        }
        modifiedAt += 2000;
        // The time is set explicitly instead of taken from the write, which keeps the steps
        // described at modifiedAt.
        Files.setLastModifiedTime(TELEGRAM_CONFIG, FileTime.fromMillis(modifiedAt));
    }

    private static ServerPlayer olga() {
        return HOST.player("Olga");
    }

    private static ServerPlayer alex() {
        return HOST.player("Alex");
    }

    private static TicketSavedData data() {
        return TicketSavedData.get(HOST.getServer());
    }

    private static String lastMessage(ServerPlayer player) {
        // The text of the newest chat message only; styles and click events are read from the
        // Component itself where needed.
        return player.getReceivedMessages().getLast().getString();
    }

    private static TicketRecord ticketFromAlex(String subject, String url) {
        Network.toServer(alex(), new TicketPayloads.SubmitTicketPayload(subject, "Помогите, пожалуйста", url));
        // Assumes the payload is handled before toServer returns, so the newest ticket is the one
        // just sent.
        return data().newestFirst(1).getFirst();
    }

    private static String screenName() {
        // Null means no screen is open, which several tests assert after a screen should have
        // closed.
        return Minecraft.getInstance().screen == null ? null : Minecraft.getInstance().screen.getClass().getSimpleName();
    }

    /** The widget with that message, else the first whose description (label, tooltip) holds the text. */
    private static AbstractWidget widget(String shown) {
        List<AbstractWidget> widgets = Minecraft.getInstance().screen.children().stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
        // An exact message match wins. Otherwise the first widget whose toString contains the text
        // is taken, which also covers tooltips. Callers pass "tooltip \"Тикет №" + number + " "
        // with a trailing space, so ticket 1 cannot match the row of ticket 12. A miss throws
        // AssertionError, so a lookup alone works as an assertion.
        return widgets.stream().filter(w -> w.getMessage().getString().equals(shown)).findFirst()
                .or(() -> widgets.stream().filter(w -> w.toString().contains(shown)).findFirst())
                .orElseThrow(() -> new AssertionError("no widget showing " + shown + " on " + screenName()));
    }

    /** Clicks the widget; a client tick brings the server's answer. */
    private static void click(String shown) {
        AbstractWidget widget = widget(shown);
        // Clicks one pixel inside the widget's top-left corner, so the click lands on the widget.
        HOST.click(widget.getX() + 1, widget.getY() + 1);
        HOST.clientTick();
    }

    /** Olga's command; a client tick brings the server's answer. */
    private static void olgaSays(String command) {
        HOST.say(olga(), command);
        HOST.clientTick();
    }

    private static boolean drawn(String text) {
        return HOST.render().texts().contains(text);
    }

    /** Opens the staff list as Olga, then the details of the ticket. */
    private static void openDetails(TicketRecord ticket) {
        olgaSays("/tickets");
        // The row tooltip begins with the ticket number and a space, so this opens exactly that
        // ticket's details.
        click("tooltip \"Тикет №" + ticket.number() + " ");
    }

    private static void setOp(ServerPlayer player, int level) {
        HOST.getServer().getPlayerList().setOpLevel(player.getGameProfile(), level);
    }

    /** The first message sent to Telegram so far or within the time that holds the text. */
    private static String telegramMessage(String part, long millis) throws InterruptedException {
        // Polls every 50 ms until the deadline and scans every message sent so far, not only new
        // ones.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            for (TelegramBotApi.Sent sent : telegram.sent()) {
                if (sent.text().contains(part)) {
                    return sent.text();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** What the tickets bot answers to the message in the chat (null for nothing within a second; alerts aside). */
    private static String botAnswer(String chat, String text) throws Exception {
        // Only answers sent after this count are considered, so older bot replies cannot satisfy
        // the check.
        int before = telegram.sent().size();
        // Queues an incoming chat message and waits up to 15 seconds until the mod's poller has
        // fetched it.
        telegram.awaitDelivered(telegram.queueMessage(chat, text), 15_000);
        // Up to 40 rounds of one server tick and a 25 ms sleep, about a second plus tick time,
        // before giving up with null.
        for (int i = 0; i < 40; i++) {
            HOST.tick(1);
            Thread.sleep(25);
            List<TelegramBotApi.Sent> sent = telegram.sent();
            for (TelegramBotApi.Sent answer : sent.subList(before, sent.size())) {
                // New-ticket alerts start with this header and can arrive at any time, so they are
                // skipped when looking for the bot's reply.
                if (!answer.text().startsWith("🎫 Solrovia Tickets\n")) {
                    return answer.text();
                }
            }
        }
        return null;
    }

    /**
     * Once: three of Alex's tickets are closed in the saved file (one 49 hours ago) and the archive gets
     * an entry deleted 8 days ago (900) and one an hour ago (901); then the server starts again.
     */
    private static synchronized void restartWithClosedTickets() throws IOException {
        // Synchronized and flagged so that only the first caller restarts the server. Later
        // callers reuse the same three numbers.
        if (restarted) {
            return;
        }
        restarted = true;
        closedRecently = ticketFromAlex("Закрыт недавно", "").number();
        closedLongAgo = ticketFromAlex("Закрыт давно", "").number();
        closedAndKept = ticketFromAlex("Закрыт и оставлен", "").number();
        // The server is stopped before the data file is read, so the file holds the three tickets
        // just submitted and no running server rewrites it during the edit.
        HOST.stop();
        Path file = FMLPaths.GAMEDIR.get().resolve("world/data/solrovia_tickets.dat");
        CompoundTag saved = NbtIo.read(file);
        long now = System.currentTimeMillis();
        // Type 10 is the NBT compound tag, so this reads the list of ticket compounds.
        ListTag tickets = saved.getList("Tickets", 10);
        for (int i = 0; i < tickets.size(); i++) {
            CompoundTag ticket = tickets.getCompound(i);
            long number = ticket.getLong("Number");
            if (number == closedRecently || number == closedLongAgo || number == closedAndKept) {
                ticket.putString("Status", "CLOSED");
                ticket.putString("ClosedByAdminName", "Olga");
                // Only one ticket is backdated: 49 hours is past the 48-hour limit the purge test
                // expects, while the other two were closed just now and stay in the list.
                ticket.putLong("StatusChangedAt", number == closedLongAgo ? now - 49 * HOUR : now);
            }
        }
        ListTag archive = saved.getList("DeletedTickets", 10);
        // Two archive entries: 900 deleted 8 days ago, past the 7 days the purge test expects, and
        // 901 deleted an hour ago, which must survive.
        for (long number : new long[] {900, 901}) {
            CompoundTag ticket = new CompoundTag();
            ticket.putUUID("Id", UUID.randomUUID());
            // The same offline UUID the host gives the reporter on join, so the archived entries
            // belong to that player.
            ticket.putUUID("ReporterId", Host.offlineUuid("Alex"));
            ticket.putLong("Number", number);
            ticket.putString("ReporterName", "Alex");
            ticket.putString("Subject", "Архив " + number);
            ticket.putString("Status", "CLOSED");
            CompoundTag entry = new CompoundTag();
            entry.put("Ticket", ticket);
            entry.putLong("DeletedAt", number == 900 ? now - 8 * 24 * HOUR : now - HOUR);
            entry.putString("DeletedByAdminName", "Olga");
            archive.add(entry);
        }
        // The edited tag is written back before the restart, so the server loads it as its saved
        // state.
        NbtIo.write(saved, file);
        HOST.startServer();
        HOST.join("Olga", 2);
        HOST.join("Alex", 0);
    }

    private static DeletedTicketRecord archived(long number) {
        // Looks through up to 200 archive entries and returns null when the number is absent. The
        // purge test relies on that null.
        return data().newestDeletedFirst(200).stream().filter(d -> d.ticket().number() == number).findFirst().orElse(null);
    }

    @Test
    void commandAndKeyOpenTheTicketForm() {
        olgaSays("/ticket");
        assertEquals("TicketFormScreen", screenName());
        // The form is closed first, so the key press, not the earlier command, must reopen it.
        Minecraft.getInstance().setScreen(null);
        HOST.key("key.solrovia_tickets.open_ticket");
        HOST.clientTick();
        assertEquals("TicketFormScreen", screenName());
        assertTrue(drawn("Создание тикета"));
    }

    // With the client's checks
    @Test
    void theFormSendsATicketOnceSubjectMessageAndLinkPass() {
        olgaSays("/ticket");
        EditBox subject = (EditBox) widget("Тема тикета");
        subject.setValue("x".repeat(100));
        // The client field caps input: 100 characters go in, 80 are kept.
        assertEquals(80, subject.getValue().length());
        // A blank subject must be refused by the client before anything is sent.
        subject.setValue("  ");
        click("Отправить");
        assertTrue(drawn("Заполните тему и текст тикета"));
        subject.setValue("Сломался сундук");
        ((MultiLineEditBox) widget("Текст тикета")).setValue("Сундук пропал");
        ((EditBox) widget("Ссылка на фото")).setValue("ftp://files");
        click("Отправить");
        assertTrue(drawn("Ссылка должна начинаться с http:// или https://"));
        ((EditBox) widget("Ссылка на фото")).setValue("https://files/1.png");
        click("Отправить");
        // A successful send closes the form.
        assertNull(screenName());
        TicketRecord ticket = data().newestFirst(1).getFirst();
        assertEquals("Solrovia Tickets | Тикет №" + ticket.number() + " отправлен администрации.",
                olga().getReceivedMessages().get(olga().getReceivedMessages().size() - 2).getString());
        assertEquals(List.of("Olga", "Сломался сундук", "Сундук пропал", "https://files/1.png", TicketStatus.ACTIVE),
                List.of(ticket.reporterName(), ticket.subject(), ticket.message(), ticket.attachmentUrl(), ticket.status()));
    }

    @Test
    void theServerCleansTheFieldsAndRefusesBlankOnesAndOtherLinks() {
        Network.toServer(alex(), new TicketPayloads.SubmitTicketPayload(" ", "текст", ""));
        assertEquals("Solrovia Tickets | Заполните тему и текст тикета.", lastMessage(alex()));
        Network.toServer(alex(), new TicketPayloads.SubmitTicketPayload("Тема", "текст", "ftp://files"));
        assertEquals("Solrovia Tickets | Ссылка на вложение должна начинаться с http:// или https://.", lastMessage(alex()));
        // Server error replies are styled red.
        assertEquals(ChatFormatting.RED.getColor(), alex().getReceivedMessages().getLast().getStyle().getColor().getValue());
        TicketRecord ticket = ticketFromAlex(" Две\r\nстроки ", " http://x ");
        // " Две\r\nстроки " becomes "Две  строки": the carriage return and the newline each turn
        // into a space, and the outer spaces are trimmed.
        assertEquals("Две  строки", ticket.subject());
        assertEquals("http://x", ticket.attachmentUrl());
        // An 81-character subject is refused while the payload is handled, and that surfaces here
        // as an IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> Network.toServer(alex(), new TicketPayloads.SubmitTicketPayload("x".repeat(81), "текст", "")));
    }

    @Test
    void staffAreAlertedWithALinkToTheList() {
        TicketRecord ticket = ticketFromAlex("Нет света", "");
        Component alert = olga().getReceivedMessages().getLast();
        assertEquals("Solrovia Tickets | Новый тикет №" + ticket.number() + " от Alex: Нет света [ОТКРЫТЬ ТИКЕТЫ]", alert.getString());
        // The bracketed part is the alert's last sibling. It carries the click event that runs the
        // list command.
        ClickEvent click = alert.getSiblings().getLast().getStyle().getClickEvent();
        assertEquals(ClickEvent.Action.RUN_COMMAND, click.getAction());
        assertEquals("/tickets", click.getValue());
        assertEquals("Solrovia Tickets | Тикет №" + ticket.number() + " отправлен администрации.", lastMessage(alex()));
    }

    @Test
    void aNewTicketGoesToTelegram() throws Exception {
        TicketRecord ticket = ticketFromAlex("Лаги", "https://video/1");
        assertEquals("🎫 Solrovia Tickets\nПоступил новый тикет №" + ticket.number() + "\n\nИгрок: Alex\nТема: Лаги\n"
                + "Комментарий: Помогите, пожалуйста\nВложение: https://video/1\n\nОткрыть в игре: /tickets", telegramMessage("Тема: Лаги\n", 10_000));
        // Every message the bot sent so far went to the configured chat 100.
        assertTrue(telegram.sent().stream().allMatch(sent -> sent.chatId().equals("100")));
    }

    // Staff by op level
    @Test
    void theStaffListOpensForStaffOnly() {
        ticketFromAlex("Список", "");
        olgaSays("/tickets");
        assertEquals("AdminTicketsScreen", screenName());
        assertTrue(drawn("Тикеты игроков"));
        Minecraft.getInstance().setScreen(null);
        HOST.key("key.solrovia_tickets.open_admin_tickets");
        HOST.clientTick();
        assertEquals("AdminTicketsScreen", screenName());
        HOST.say(alex(), "/tickets");
        // For a non-staff player the command is not known at all.
        assertTrue(lastMessage(alex()).startsWith("Unknown command"));
        Minecraft.getInstance().setScreen(null);
        // Operator level is removed only while the key press sends its request. The finally block
        // restores level 2 before the tick, so later tests keep staff rights even if the press
        // throws.
        setOp(olga(), 0);
        try {
            HOST.key("key.solrovia_tickets.open_admin_tickets");
        } finally {
            setOp(olga(), 2);
        }
        HOST.clientTick();
        assertNull(screenName());
        // The denial arrives on the tick, after the operator level is already back.
        assertEquals("Solrovia Tickets | У вас нет доступа к тикетам администрации.", lastMessage(olga()));
    }

    @Test
    void theListFiltersAndPages() {
        for (int i = 0; i < 25; i++) {
            ticketFromAlex("Много " + i, "");
        }
        // Sends admin action code 2 for the newest ticket, giving the list a status other than
        // active.
        Network.toServer(olga(), new TicketPayloads.AdminActionPayload(data().newestFirst(1).getFirst().id(), 2));
        int total = data().newestFirst(200).size();
        olgaSays("/tickets");
        assertTrue(drawn("Показано: " + total + " из " + total));
        // The first page shows 24 ticket rows.
        assertEquals(24, Minecraft.getInstance().screen.children().stream().filter(c -> c.toString().contains("tooltip \"Тикет №")).count());
        click(">");
        // Page count is the ceiling of total / 24. With 30 tickets, (30 + 23) / 24 = 2, so "2 / 2"
        // is shown.
        assertTrue(drawn("2 / " + ((total + 23) / 24)));
        click("Все статусы");
        // After picking the active filter, the test expects one page whose count equals the
        // tickets in progress, out of the same total.
        click("Активные тикеты");
        assertTrue(drawn("В обработке"));
        assertTrue(drawn("1 / 1"));
        long inProgress = data().newestFirst(200).stream().filter(t -> t.status() == TicketStatus.IN_PROGRESS).count();
        assertTrue(drawn("Показано: " + inProgress + " из " + total));
    }

    @Test
    void theArchiveShowsDeletedTicketsReadOnly() throws IOException {
        restartWithClosedTickets();
        olgaSays("/tickets deleted");
        assertEquals("AdminTicketsScreen", screenName());
        assertTrue(drawn("Архив удалённых тикетов"));
        // The header count must match the archive size the server holds.
        assertTrue(drawn("В архиве: " + data().newestDeletedFirst(200).size()));
        // The archive view has no status filter, so the widget lookup must fail.
        assertThrows(AssertionError.class, () -> widget("Все статусы"));
        click("tooltip \"Тикет №901 ");
        assertEquals("TicketDetailsScreen", screenName());
        assertTrue(drawn("Удалил: Olga"));
        // Only two widgets on an archived ticket's details, so none of the open-ticket actions are
        // offered.
        assertEquals(2, Minecraft.getInstance().screen.children().size());
        click("Назад");
        assertEquals("AdminTicketsScreen", screenName());
    }

    @Test
    void detailsShowTheTicketWithItsActions() {
        TicketRecord ticket = ticketFromAlex("Подробно", "https://x/y");
        openDetails(ticket);
        assertEquals("TicketDetailsScreen", screenName());
        assertTrue(drawn("Тикет №" + ticket.number()));
        assertTrue(drawn("Игрок: Alex"));
        assertTrue(drawn("Тема: Подробно"));
        assertTrue(drawn("Помогите, пожалуйста"));
        for (String button : List.of("Телепортироваться к игроку", "Телепортировать игрока к себе", "В обработку",
                "Закрыть тикет", "Написать в ЛС", "Открыть вложение", "Назад")) {
            // The second argument names the button in the failure message.
            assertTrue(widget(button).active, button);
        }
    }

    @Test
    void staffTeleportToTheReporter() {
        TicketRecord ticket = ticketFromAlex("Застрял", "");
        alex().teleportTo(alex().serverLevel(), 10, 70, -5, 90, 10);
        openDetails(ticket);
        click("Телепортироваться к игроку");
        // Position and both rotations are copied from the reporter: x 10, y 70, z -5, yaw 90,
        // pitch 10.
        assertEquals(List.of(10.0, 70.0, -5.0, 90.0f, 10.0f), List.of(olga().getX(), olga().getY(), olga().getZ(), olga().getYRot(), olga().getXRot()));
        assertEquals("Solrovia Tickets | Вы телепортированы к Alex.", lastMessage(olga()));
    }

    // Both teleports need the reporter online
    @Test
    void staffBringTheReporterWhileOnline() {
        TicketRecord ticket = ticketFromAlex("Заберите меня", "");
        olga().teleportTo(olga().serverLevel(), -20, 64, 3, 0, 0);
        openDetails(ticket);
        click("Телепортировать игрока к себе");
        assertEquals(List.of(-20.0, 64.0, 3.0), List.of(alex().getX(), alex().getY(), alex().getZ()));
        assertEquals("Solrovia Tickets | Игрок Alex телепортирован к вам.", lastMessage(olga()));
        // The reporter leaves, so the teleport must fail with the offline message. The finally
        // block rejoins the player for later tests.
        HOST.leave(alex());
        try {
            click("Телепортироваться к игроку");
            assertEquals("Solrovia Tickets | Игрок Alex сейчас не в сети.", lastMessage(olga()));
        } finally {
            HOST.join("Alex", 0);
        }
    }

    @Test
    void takingATicketIntoWorkRefreshesTheOpenScreens() {
        TicketRecord ticket = ticketFromAlex("В работу", "");
        openDetails(ticket);
        click("В обработку");
        assertEquals("Solrovia Tickets | Вы взяли тикет в обработку.", lastMessage(olga()));
        assertTrue(drawn("Взял в обработку: Olga"));
        // Once in progress, the button is disabled on the refreshed details screen.
        assertFalse(widget("В обработку").active);
        assertEquals(TicketStatus.IN_PROGRESS, data().findByNumber(ticket.number()).orElseThrow().status());
        click("Назад");
        // Runs as an assertion: the refreshed list must show this row text with the in-progress
        // status, or the lookup throws.
        widget("Тикет №" + ticket.number() + " / Игрок: Alex / Тема: В работу / В обработке");
    }

    @Test
    void aClosedTicketCannotBeTakenIntoWorkOrClosedAgain() throws IOException {
        restartWithClosedTickets();
        UUID id = data().findByNumber(closedAndKept).orElseThrow().id();
        // Action code 2 on a closed ticket is refused and leaves the list screen open.
        Network.toServer(olga(), new TicketPayloads.AdminActionPayload(id, 2));
        HOST.clientTick();
        assertEquals("Solrovia Tickets | Закрытый тикет нельзя вернуть в обработку.", lastMessage(olga()));
        assertEquals("AdminTicketsScreen", screenName());
        // The third argument is the reputation change and the fourth the reason, as the errors in
        // the next test show.
        Network.toServer(olga(), new TicketPayloads.CloseTicketPayload(id, "", 0, "снова"));
        assertEquals("Solrovia Tickets | Этот тикет уже закрыт.", lastMessage(olga()));
        assertEquals(TicketStatus.CLOSED, data().findByNumber(closedAndKept).orElseThrow().status());
    }

    // The close form; without Solrovia Staff Monitor the reputation step fails and the ticket stays open
    @Test
    void closingWithoutTheStaffMonitorFailsAndKeepsTheTicketOpen() {
        TicketRecord ticket = ticketFromAlex("Закрыть", "");
        openDetails(ticket);
        click("Закрыть тикет");
        assertEquals("CloseTicketScreen", screenName());
        click("Закрыть тикет");
        assertTrue(drawn("Нельзя закрыть тикет без указанной причины."));
        ((EditBox) widget("Никнеймы соучастников")).setValue("Helper1, helper1; Mod2");
        ((EditBox) widget("Причина изменения репутации")).setValue("Помог игроку");
        // The button sets the chosen reputation change, shown on the form before closing.
        click("+10");
        assertTrue(drawn("Репутация: +10"));
        click("Закрыть тикет");
        assertEquals("TicketDetailsScreen", screenName());
        // The close fails at the reputation step and returns to details, and the ticket stays
        // active.
        assertEquals("Solrovia Tickets | Не удалось записать репутацию. Проверьте Solrovia Staff Monitor.", lastMessage(olga()));
        assertEquals(TicketStatus.ACTIVE, data().findByNumber(ticket.number()).orElseThrow().status());
    }

    @Test
    void closingNeedsAReasonAndAnAllowedAmount() {
        UUID id = ticketFromAlex("Причина", "").id();
        Network.toServer(olga(), new TicketPayloads.CloseTicketPayload(id, "", 10, "  "));
        assertEquals("Solrovia Tickets | Укажите причину изменения репутации перед закрытием тикета.", lastMessage(olga()));
        // A reason is given, but 5 is not one of the allowed changes.
        Network.toServer(olga(), new TicketPayloads.CloseTicketPayload(id, "", 5, "причина"));
        assertEquals("Solrovia Tickets | Выбрано недопустимое изменение репутации.", lastMessage(olga()));
        // A random id matches no ticket.
        Network.toServer(olga(), new TicketPayloads.CloseTicketPayload(UUID.randomUUID(), "", 10, "причина"));
        assertEquals("Solrovia Tickets | Тикет больше не найден.", lastMessage(olga()));
    }

    @Test
    void staffWriteToTheReporter() {
        TicketRecord ticket = ticketFromAlex("Вопрос", "");
        openDetails(ticket);
        click("Написать в ЛС");
        assertTrue(drawn("Получатель: Alex"));
        click("Отправить");
        // An empty message is refused on the client, and the server refuses a blank one as well
        // below.
        assertTrue(drawn("Введите текст сообщения"));
        ((MultiLineEditBox) widget("Текст личного сообщения")).setValue("Уже иду");
        click("Отправить");
        assertEquals("TicketDetailsScreen", screenName());
        assertEquals("Solrovia Tickets | Личное сообщение от Olga: Уже иду", lastMessage(alex()));
        assertEquals("Solrovia Tickets | Сообщение отправлено игроку Alex.", lastMessage(olga()));
        Network.toServer(olga(), new TicketPayloads.AdminMessagePayload(ticket.id(), "  "));
        assertEquals("Solrovia Tickets | Нельзя отправить пустое сообщение.", lastMessage(olga()));
    }

    @Test
    void theAttachmentOpensAfterTheLinkQuestion() {
        openDetails(ticketFromAlex("Ссылка", "https://video/2"));
        click("Открыть вложение");
        assertEquals("ConfirmLinkScreen", screenName());
        assertTrue(drawn("https://video/2"));
        // Cancelling the link question returns to the details screen.
        click("Cancel");
        assertEquals("TicketDetailsScreen", screenName());
    }

    @Test
    void deleteMovesOnlyClosedTicketsToTheArchive() throws IOException {
        restartWithClosedTickets();
        // No ticket has number 9999.
        HOST.say(olga(), "/delete ticket 9999");
        assertEquals("Solrovia Tickets | Тикет №9999 не найден.", lastMessage(olga()));
        // A ticket still open cannot be deleted.
        HOST.say(olga(), "/delete ticket " + ticketFromAlex("Открыт", "").number());
        assertEquals("Solrovia Tickets | Удалять можно только завершённые тикеты.", lastMessage(olga()));
        HOST.say(olga(), "/delete ticket " + closedRecently);
        assertEquals("Solrovia Tickets | Тикет №" + closedRecently + " игрока Alex принудительно удалён.", lastMessage(olga()));
        assertTrue(data().findByNumber(closedRecently).isEmpty());
        // A manual delete records the staff player as the deleter.
        assertEquals("Olga", archived(closedRecently).deletedByAdminName());
    }

    @Test
    void closedTicketsMoveToTheArchiveAfter48HoursAndLeaveItAfter7Days() throws IOException {
        restartWithClosedTickets();
        assertTrue(data().findByNumber(closedLongAgo).isEmpty());
        // The ticket closed 49 hours ago must already be archived by the purge, with the system as
        // deleter.
        assertEquals("Система", archived(closedLongAgo).deletedByAdminName());
        // Entry 900, deleted 8 days ago, must be gone, while 901 from an hour ago stays.
        assertNull(archived(900));
        assertEquals("Olga", archived(901).deletedByAdminName());
    }

    @Test
    void ticketsSurviveARestartAndNumbersAreNotReused() throws IOException {
        restartWithClosedTickets();
        TicketRecord kept = data().findByNumber(closedAndKept).orElseThrow();
        assertEquals(List.of("Alex", "Закрыт и оставлен", "Olga"), List.of(kept.reporterName(), kept.subject(), kept.closedByAdminName()));
        // New numbers must go past every number used before, archived entry 901 included.
        assertTrue(ticketFromAlex("После перезапуска", "").number() > 901);
    }

    @Test
    void helpListsTheStaffCommandsToStaffOnly() {
        int before = alex().getReceivedMessages().size();
        HOST.say(alex(), "/help solrovia ticket");
        // The non-op player gets three help lines, staff six.
        assertEquals(3, alex().getReceivedMessages().size() - before);
        before = olga().getReceivedMessages().size();
        HOST.say(olga(), "/help solrovia ticket");
        assertEquals(6, olga().getReceivedMessages().size() - before);
        // The fifth line of the staff help is the delete command.
        assertEquals("/delete ticket <номер> — удалить завершённый тикет в архив", olga().getReceivedMessages().get(before + 4).getString());
    }

    // The permission node (here from LuckPerms) or a staff group in TAB
    @Test
    void staffAreRecognisedByPermissionOrTabGroup() {
        ServerPlayer nina = HOST.join("Nina", 0);
        ServerPlayer petr = HOST.join("Petr", 0);
        HOST.say(nina, "/tickets");
        assertTrue(lastMessage(nina).startsWith("Unknown command"));
        // One player gets the admin permission node through LuckPerms, the other only a staff
        // primary group.
        LuckPermsMod.user(nina).addNode(new Node("solrovia_tickets.admin", true, 0));
        LuckPermsMod.user(petr).setPrimaryGroup("Moderator", null);
        HOST.say(nina, "/tickets");
        HOST.say(petr, "/tickets");
        // The open-admin-screen payload shows each was accepted as staff.
        assertTrue(nina.getReceivedPayloads().getLast() instanceof TicketPayloads.OpenAdminScreenPayload);
        assertTrue(petr.getReceivedPayloads().getLast() instanceof TicketPayloads.OpenAdminScreenPayload);
    }

    @Test
    void playersCannotUseStaffActions() {
        // The ticket belongs to the staff player, so the non-op player's actions target a real
        // ticket. Both are then placed at known spots, so any teleport would show.
        Network.toServer(olga(), new TicketPayloads.SubmitTicketPayload("Тикет Ольги", "текст", ""));
        TicketRecord ticket = data().newestFirst(1).getFirst();
        olga().teleportTo(olga().serverLevel(), 40, 64, 40, 0, 0);
        alex().teleportTo(alex().serverLevel(), 0, 64, 0, 0, 0);
        int messages = olga().getReceivedMessages().size() + alex().getReceivedMessages().size();
        Network.toServer(alex(), new TicketPayloads.AdminActionPayload(ticket.id(), 0));
        Network.toServer(alex(), new TicketPayloads.AdminActionPayload(ticket.id(), 2));
        Network.toServer(alex(), new TicketPayloads.AdminMessagePayload(ticket.id(), "привет"));
        Network.toServer(alex(), new TicketPayloads.CloseTicketPayload(ticket.id(), "", 0, "сам"));
        // No chat message to either player, an unchanged position and a still active ticket mean
        // every action was dropped.
        assertEquals(messages, olga().getReceivedMessages().size() + alex().getReceivedMessages().size());
        assertEquals(0.0, alex().getX());
        assertEquals(TicketStatus.ACTIVE, data().find(ticket.id()).orElseThrow().status());
        HOST.say(alex(), "/delete ticket " + ticket.number());
        assertTrue(lastMessage(alex()).startsWith("Unknown command"));
    }

    // The admin icon shows once the server grants access (asked again every 20 ticks)
    @Test
    void theInventoryGetsTicketIconsAndTheAdminOneForStaff() {
        // Without operator level when the inventory opens, the admin icon starts hidden. The
        // finally block restores level 2.
        setOp(olga(), 0);
        try {
            HOST.key("key.inventory");
            HOST.clientTick();
            assertEquals("InventoryScreen", screenName());
            assertTrue(widget("Тикеты администрации").toString().contains("(hidden)"));
        } finally {
            setOp(olga(), 2);
        }
        // Twenty ticks let the client ask for access again, now with level 2, and the icon shows.
        HOST.tick(20);
        assertFalse(widget("Тикеты администрации").toString().contains("(hidden)"));
        click("Создать тикет");
        assertEquals("TicketFormScreen", screenName());
    }

    // As a player, so that admin access stays unknown for the test above
    @Test
    void altDragMovesTheIconAndKeepsItsPlace() throws IOException {
        // The inventory opens while access is denied, so admin access stays unknown for the
        // previous test.
        setOp(olga(), 0);
        try {
            HOST.key("key.inventory");
        } finally {
            setOp(olga(), 2);
        }
        AbstractWidget icon = widget("Создать тикет");
        int x = icon.getX();
        int y = icon.getY();
        HOST.drag(x + 5, y + 6, 100, 100, true);
        // Alt-drag moves the icon with the grab offset kept: grabbed at (x + 5, y + 6) and dropped
        // at (100, 100), it lands at (95, 94).
        assertEquals(List.of(95, 94), List.of(icon.getX(), icon.getY()));
        assertEquals("InventoryScreen", screenName());
        String saved = Files.readString(FMLPaths.CONFIGDIR.get().resolve("solrovia_tickets-icons.properties"));
        // The position is saved as fractions, not pixels.
        assertTrue(saved.contains("create.x=0.2") && saved.contains("create.y=0.3"), saved);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void theBotListsCurrentTickets() throws Exception {
        TicketRecord ticket = ticketFromAlex("Для бота", "");
        String answer = botAnswer("100", "/ticket list");
        assertTrue(answer.startsWith("🎫 Текущие тикеты: "), answer);
        // Each ticket line is number, status, reporter and subject, separated by " | ".
        assertTrue(answer.contains("\n№" + ticket.number() + " | Активный тикет | Alex | Для бота"), answer);
        // A chat other than the configured one gets no answer.
        assertNull(botAnswer("555", "/ticket list"));
    }

    @Test
    void theBotListsDeletedTickets() throws Exception {
        restartWithClosedTickets();
        // Expects the command to be read regardless of case, with the bot's @name suffix and extra
        // spaces.
        String answer = botAnswer("100", "/Ticket@SolroviaBot   LIST   delete");
        assertTrue(answer.startsWith("🗑 Удалённые тикеты: "), answer);
        assertTrue(answer.contains("№901 | Alex | Архив 901 | удалил: Olga"), answer);
    }

    @Test
    void theBotAnswersHelpAndIgnoresOtherText() throws Exception {
        assertTrue(botAnswer("100", "/help solrovia ticket").startsWith("🤖 Solrovia Tickets — команды\n\n/ticket list"));
        // An extra word or a missing slash leaves the message unanswered.
        assertNull(botAnswer("100", "/ticket list please"));
        assertNull(botAnswer("100", "ticket list"));
    }

    @Test
    void telegramSettingsAreCreatedAndReloadedWhenTheFileChanges() throws Exception {
        try {
            // Without the settings file, the next ticket makes the mod create one with ten keys
            // and Telegram disabled.
            Files.delete(TELEGRAM_CONFIG);
            ticketFromAlex("Без файла", "");
            Properties created = new Properties();
            created.load(new StringReader(Files.readString(TELEGRAM_CONFIG)));
            assertEquals(10, created.size());
            assertEquals("false", created.getProperty("enabled"));
            writeTelegramConfig(false);
            ticketFromAlex("Выключено", "");
            // Each write gets a newer modification time, so the mod reloads the settings and sends
            // again.
            writeTelegramConfig(true);
            TicketRecord ticket = ticketFromAlex("Включено", "");
            assertTrue(telegramMessage("Тема: Включено\n", 10_000).contains("№" + ticket.number() + "\n"));
            assertNull(telegramMessage("Тема: Выключено\n", 500));
            assertNull(telegramMessage("Тема: Без файла\n", 0));
        } finally {
            // The enabled settings are restored even on failure, so later bot tests still reach
            // the local API.
            writeTelegramConfig(true);
        }
    }

    @Test
    void ctrlWithRightShiftOpensTheAboutScreen() {
        olgaSays("/ticket");
        // Both keys are pressed together while the ticket form is open.
        HOST.press(344, 341);
        assertEquals("AboutScreen", screenName());
        assertTrue(drawn("SOLROVIA TICKET"));
        click("Закрыть");
        // Closing the about screen returns to the form that was open.
        assertEquals("TicketFormScreen", screenName());
    }
}
