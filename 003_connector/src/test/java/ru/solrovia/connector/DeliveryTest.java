/*
 * Tests delivery of bought products: the outcome reported for each order, refunds, LuckPerms
 * groups, a buyer who leaves and entries resent from the delivery journal. A test publishes
 * products, credits Alex's balance and buys through the same checkout payload the cart sends. It
 * then waits for POST .../complete requests to the delivery API and reads each outcome from the
 * body. The game starts and is seeded once, and later tests, AdminTest among them, reuse buy.
 */
package ru.solrovia.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.solrovia.connector.TestGame.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeliveryTest {
    @BeforeAll
    static void startGame() throws Exception {
        start();
        seed();
    }

    /** Checks out one of the product the way the cart does (its current revision) and returns at once. */
    static void buy(String title) {
        JsonObject product = catalogProduct(title);
        JsonObject line = new JsonObject();
        line.addProperty("productId", product.get("id").getAsString());
        line.addProperty("revisionId", product.get("revisionId").getAsString());
        line.addProperty("quantity", 1);
        JsonObject body = new JsonObject();
        // A fresh random key for each call keeps repeated checkouts of the same product apart as
        // separate orders.
        body.addProperty("idempotencyKey", UUID.randomUUID().toString());
        body.add("lines", new JsonArray());
        body.getAsJsonArray("lines").add(line);
        send("checkout", body);
    }

    /** Buys each product and returns the outcome its delivery completed with, by title. */
    private static Map<String, String> outcomes(String... titles) {
        // Each product below is priced at 5, e.g. three titles are credited 15.
        api.credit("Alex", 5L * titles.length);
        rejoin();
        Map<String, String> outcomes = new java.util.LinkedHashMap<>();
        for (String title : titles) {
            // The count is taken before each purchase, so the wait ends on this product's own
            // completion and the last one is its outcome.
            int completions = completions().size();
            buy(title);
            until(title + " delivery", () -> completions().size() > completions);
            outcomes.put(title, completions().getLast().body().get("outcome").getAsString());
        }
        return outcomes;
    }

    private static List<standin.ConnectorApi.Request> completions() {
        // Claims are posted under the same deliveries prefix, so only paths ending in /complete
        // are counted.
        return requests("POST /connector/store/deliveries/").stream().filter(r -> r.path().endsWith("/complete")).toList();
    }

    private static JsonObject command(String command) {
        JsonObject fulfillment = new JsonObject();
        fulfillment.add("commands", new JsonArray());
        fulfillment.getAsJsonArray("commands").add(command);
        return fulfillment;
    }

    @Test
    void aBadCommandIsRefundedAndAFailureAfterTheStartGoesToManualReview() {
        alex();
        // An unknown command is refused before it runs; "store" runs but fails once the delivery
        // has started.
        publish("command", "Unknown Command", 5, null, command("nosuchcommand {player}"));
        publish("command", "Failing Command", 5, null, command("store"));
        // Worked through: with a balance B, the credit gives B+10 and two purchases bring it back
        // to B. The one refund then gives B+5, which is (B+10)−5.
        long balance = api.balance("Alex") + 10;
        assertEquals(Map.of("Unknown Command", "refund", "Failing Command", "manual_review"),
                outcomes("Unknown Command", "Failing Command"));
        assertEquals(balance - 5, api.balance("Alex"), "only the refused order is refunded");
    }

    @Test
    void aPrivilegeRunsTheLuckPermsCommandUnlessItIsHeldForeverOrItsDurationIsBad() {
        alex();
        User user = LuckPermsProvider.get().getUserManager().getUser(alex().getUUID());
        // Alex already holds elite with no expiry, so buying Elite Day has nothing to add and is
        // refunded.
        user.addNode(new Node("group.elite", true, 0));
        // The legacy payload's duration goes through the server's duration parser.
        for (String[] privilege : new String[][]{{"Vip Hours", "vip;2h"}, {"Elite Day", "elite;1d"}, {"Vip Soon", "vip;soon"}}) {
            JsonObject body = new JsonObject();
            body.addProperty("kind", "privilege");
            body.addProperty("payload", privilege[1]);
            body.addProperty("itemId", "");
            body.addProperty("priceMcoin", 5);
            body.addProperty("titleRu", privilege[0]);
            body.addProperty("titleEn", privilege[0]);
            JsonObject metadata = new JsonObject();
            metadata.addProperty("iconItemId", "minecraft:diamond");
            body.add("metadata", metadata);
            int mark = log().length();
            send("publish", body);
            until(privilege[0], () -> since(mark).contains("Товар опубликован"));
        }
        // "2h" is parsed as 2 × 3600 = 7200 seconds, while "soon" cannot be parsed and is left at
        // 0.
        assertEquals(7200, catalogProduct("Vip Hours").getAsJsonObject("fulfillment").get("durationSeconds").getAsLong());
        assertEquals(0, catalogProduct("Vip Soon").getAsJsonObject("fulfillment").get("durationSeconds").getAsLong());
        assertEquals(Map.of("Vip Hours", "delivered", "Elite Day", "refund", "Vip Soon", "refund"),
                outcomes("Vip Hours", "Elite Day", "Vip Soon"));
        Node vip = user.getNodes().stream().filter(n -> n.getKey().equals("group.vip")).findFirst().orElseThrow();
        // More than 7,000,000 ms must remain of the two hours, so the group was added with the
        // bought expiry and not as permanent.
        assertTrue(vip.hasExpiry() && vip.expiryMillis() - System.currentTimeMillis() > 7000_000L);
        // Once the bought group is held forever, the store shows the privilege as owned and keeps it out of the cart.
        user.addNode(new Node("group.vip", true, 0));
        openCatalog();
        openProduct("Vip Hours");
        assertFalse(button("OWNED PERMANENTLY").active);
    }

    @Test
    void anOrderClaimedAsThePlayerLeavesWaitsForTheirReturn() {
        api.credit("Alex", 10);
        ServerPlayer alex = rejoin();
        // The inventory is emptied so that the diamond checked below can only come from this
        // delivery.
        alex.getInventory().clearContent();
        settle();
        String claim = "POST /connector/store/deliveries/claim";
        int claims = requests(claim).size();
        int completions = completions().size();
        buy("Mana Potion");
        // The claim goes out on the tick that takes the checkout's answer; Alex leaves before its answer is handled.
        until("the claim", () -> requests(claim).size() > claims);
        HOST.leave(alex);
        until("the completion", () -> completions().size() > completions);
        // The delivery is reported as waiting for the inventory, not as failed, while Alex is
        // away.
        assertEquals("awaiting_inventory", completions().getLast().body().get("outcome").getAsString());
        // Calling alex() again brings the player back, and the pending delivery should then be
        // handed over.
        ServerPlayer back = alex();
        until("the delivery on return", () -> back.getInventory().items.stream().anyMatch(stack -> stack.getItem() == Items.DIAMOND));
    }

    @Test
    void unresolvedJournalEntriesAreSentAgainAtStart() throws Exception {
        alex();
        UUID started = UUID.randomUUID();
        UUID pending = UUID.randomUUID();
        UUID done = UUID.randomUUID();
        // Three journal lines, one per state: started, completion_pending with its outcome, and
        // completed.
        String lines = Map.of(started, "started", pending, "completion_pending:refund", done, "completed:delivered")
                .entrySet().stream().map(e -> "{\"orderId\":\"" + e.getKey() + "\",\"claimToken\":\"" + UUID.randomUUID()
                        + "\",\"state\":\"" + e.getValue() + "\"}\n").collect(Collectors.joining());
        Files.writeString(JOURNAL, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Posting the start event again makes the server read the journal as it does at launch.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(HOST.getServer()));
        until("both resent", () -> !requests("POST /connector/store/deliveries/" + started).isEmpty()
                && !requests("POST /connector/store/deliveries/" + pending).isEmpty());
        // A delivery that had only started is sent to manual review, while a pending completion is
        // sent with the outcome it recorded.
        assertEquals("manual_review", lastBody("POST /connector/store/deliveries/" + started).get("outcome").getAsString());
        assertEquals("refund", lastBody("POST /connector/store/deliveries/" + pending).get("outcome").getAsString());
        // An entry that has already completed is not sent again.
        assertTrue(requests("POST /connector/store/deliveries/" + done).isEmpty());
    }
}
