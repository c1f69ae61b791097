/*
 * Runs one restart scenario against SQLite and, when MARALYSCHAT_DATABASES names them, against the
 * PostgreSQL and MySQL-protocol servers. It stops the shared test host and points it at the chosen
 * database. It then writes a chat line, a warning, a mute, a staff role, a channel policy and an
 * AI memory note through commands and admin actions. After a restart it checks each of these
 * through the services and through the admin panel's LOGS page. The helpers come from
 * ChatJobsTest, whose start must run first, and the finally block returns the host to SQLite with
 * Viewer joined so later tests find the state they expect.
 */
package ru.solrovia.maralyschat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static ru.solrovia.maralyschat.ChatJobsTest.HOST;
import static ru.solrovia.maralyschat.ChatJobsTest.act;
import static ru.solrovia.maralyschat.ChatJobsTest.chat;
import static ru.solrovia.maralyschat.ChatJobsTest.command;
import static ru.solrovia.maralyschat.ChatJobsTest.join;
import static ru.solrovia.maralyschat.ChatJobsTest.received;
import static ru.solrovia.maralyschat.ChatJobsTest.unique;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.solrovia.maralyschat.api.ChannelId;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.server.ChannelSettingsService;
import ru.solrovia.maralyschat.storage.DatabaseService;

/**
 * History, punishments, settings, staff and AI memory kept across a server restart, on SQLite and
 * on the PostgreSQL and MariaDB servers that .ci/run starts (named in MARALYSCHAT_DATABASES).
 */
class StorageJobsTest {
    /** What .ci/run creates: database, user and password "maralyschat" on the loopback servers. */
    private static final Map<String, String> URLS = Map.of(
            "POSTGRESQL", "jdbc:postgresql://127.0.0.1:5432/maralyschat",
            "MYSQL", "jdbc:mysql://127.0.0.1:3306/maralyschat");
    /**
     * Joined into a single DROP TABLE IF EXISTS statement, so a table left out of this list keeps
     * its rows from one run to the next.
     */
    private static final String TABLES = "solrovia_users, solrovia_staff, solrovia_staff_disabled, solrovia_player_settings, "
            + "solrovia_general_settings, solrovia_channel_settings, solrovia_channel_policies_v2, solrovia_messages, "
            + "solrovia_message_recipients, solrovia_warnings, solrovia_mutes, solrovia_audit, solrovia_ai_memory, solrovia_ai_dialog";

    /**
     * The shared host must be running before the test stops and restarts it.
     */
    @BeforeAll
    static void start() throws Exception {
        ChatJobsTest.start();
    }

    @ParameterizedTest
    @ValueSource(strings = {"SQLITE", "POSTGRESQL", "MYSQL"})
    void everythingStoredOutlivesARestart(String type) throws Exception {
        // SQLite needs no external server, so it always runs.
        boolean server = !type.equals("SQLITE");
        // The test is skipped rather than failed when the variable is unset, because the default
        // "" contains no type name.
        assumeTrue(!server || System.getenv().getOrDefault("MARALYSCHAT_DATABASES", "").contains(type),
                type + " runs when MARALYSCHAT_DATABASES names it (.ci/run starts the server)");
        // The host is stopped first, so the drop and the database switch happen while no server is
        // running.
        HOST.stop();
        if (server) {
            // Each run starts from an empty database, so the schema is created by the mod again.
            try (Connection connection = DriverManager.getConnection(URLS.get(type), "maralyschat", "maralyschat");
                 Statement statement = connection.createStatement()) {
                statement.execute("DROP TABLE IF EXISTS " + TABLES);
            }
            ChatJobsTest.useDatabase(type, URLS.get(type), "maralyschat", "maralyschat");
        }
        try {
            ChatJobsTest.startServer();
            // The local client stays Viewer's, so the others' payloads are kept on them.
            join("Viewer", 0);
            // Player names differ per parameter, for example WriterPO and ReaderPO for POSTGRESQL.
            String suffix = type.substring(0, 2);
            ServerPlayer writer = join("Writer" + suffix, 2);
            ServerPlayer reader = join("Reader" + suffix, 0);
            // A capital Cyrillic letter, which the panel's search finds by the lower-case words.
            String text = unique("До перезапуска");
            chat(reader, ChannelId.GLOBAL, text);
            command(writer, "warn " + reader.getGameProfile().getName() + " капс");
            command(writer, "mute " + reader.getGameProfile().getName() + " 1d спам");
            act(writer, AdminAction.SET_STAFF_ROLE, reader.getGameProfile().getName(), "HELPER", 0);
            // The policy form travels as the action's argument, encoded by AdminFormCodec.
            act(writer, AdminAction.SET_CHANNEL_POLICY, AdminFormCodec.encode(Map.of("channel", "CLAN", "maxLength", 100)), "", 0);
            command(writer, "adminchat aimem add Рынок у спавна");

            // The second start reads everything back from the database written above.
            HOST.stop();
            ChatJobsTest.startServer();
            join("Viewer", 0);
            // Rejoining under the same names gives new player objects, and the mute and warning
            // lookups below use the new reader's UUID.
            writer = join(writer.getGameProfile().getName(), 2);
            reader = join(reader.getGameProfile().getName(), 0);
            // Taken after the restart, so the 1d mute and the fresh warning are still active.
            long now = System.currentTimeMillis();
            // The unique text can match exactly one stored row, which falls within the first page
            // of 20.
            assertEquals(1, DatabaseService.INSTANCE.queryMessages("GLOBAL", 0, 20, text).join().totalRows());
            assertTrue(ModerationService.INSTANCE.activeMute(reader.getUUID(), ChatChannel.GLOBAL, now).isPresent());
            assertEquals(1, ModerationService.INSTANCE.activeWarnings(reader.getUUID(), now).size());
            assertTrue(StaffService.INSTANCE.has(reader, Permission.ADMIN_CHAT));
            assertEquals(100, ChannelSettingsService.INSTANCE.policy(ChatChannel.CLAN).maximumLength());
            assertTrue(DatabaseService.INSTANCE.loadAiMemory(null).join().stream().anyMatch(row -> row.text().contains("Рынок у спавна")));
            // The history is readable in the panel after the restart.
            ServerPlayer admin = writer;
            // The incremented SEQUENCE gives the request a fresh id, and the search uses the
            // lower-case form of the stored text.
            ChatJobsTest.send(admin, new ChatPayloads.AdminPageRequestPayload(ChatJobsTest.SEQUENCE.incrementAndGet(), "LOGS", 0, "до перезапуска"));
            // Polls until a LOGS page arrives with a row whose text equals the original exactly.
            assertTrue(ChatJobsTest.await(() -> received(admin, ChatPayloads.AdminPagePayload.class).stream()
                    .anyMatch(page -> page.rows().stream().anyMatch(row -> row.text().equals(text)))));
        } finally {
            // Runs even when an assertion fails, so the next test never inherits a server
            // database.
            HOST.stop();
            ChatJobsTest.useDatabase("SQLITE", "", "", "");
            ChatJobsTest.startServer();
            join("Viewer", 0);
        }
    }
}
