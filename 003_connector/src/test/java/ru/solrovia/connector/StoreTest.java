/*
 * Exercises the in-game store end to end on the shared game, from opening and filtering the
 * catalog through cart limits and checkout to delivery, refund, analytics consent and clients or
 * servers that lack the store channels. Screens are driven through TestGame's button and box
 * helpers. Results are read from the drawn text, the request bodies the API recorded, the player's
 * inventory and balance, and the delivery journal file. seed() publishes three products once, two
 * of them in category gear, and the tests depend on their prices, on the limit of three per
 * product and on the two-diamond bundle. Many tests begin with rejoin() so the cart and balance
 * snapshot start fresh.
 */
package ru.solrovia.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.solrovia.connector.TestGame.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Network;

class StoreTest {
    @BeforeAll
    static void startGame() throws Exception {
        // start() is shared with other test classes and runs once; seed() returns early when Ruby
        // Blade already exists, so the shop is published only once.
        start();
        seed();
    }

    @Test
    void theKKeyAndTheStoreCommandOpenTheCatalog() {
        alex();
        // Counting discovery requests before opening proves that this open sent a new one.
        int discoveries = requests("POST /content/store/discovery").size();
        openCatalog();
        JsonObject discovery = lastBody("POST /content/store/discovery");
        assertTrue(requests("POST /content/store/discovery").size() > discoveries);
        // With no search or filter set, discovery asks for the featured sort.
        assertEquals("featured", discovery.get("sort").getAsString());
        assertTrue(texts().contains("SERVER CATALOG ASTRA"));

        // Closing the catalog makes the command open a fresh screen instead of leaving the old one
        // up.
        Minecraft.getInstance().setScreen(null);
        int catalogs = requests("GET /content/store/catalog").size();
        // alex() returns the player already online, so no rejoin happens here.
        HOST.say(alex(), "/store");
        waitScreen("CatalogScreen");
        assertTrue(requests("GET /content/store/catalog").size() > catalogs);
        assertTrue(hasButton("Mana Potion"));
    }

    @Test
    void aFailedCatalogOffersTryAgainAndEscapeCancelsIt() {
        alex();
        Minecraft.getInstance().setScreen(null);
        String base = System.getProperty("solrovia.connector.apiBaseUrl");
        // The unreachable base URL makes the load fail and offer TRY AGAIN, and the wait also
        // requires that button to be active.
        System.setProperty("solrovia.connector.apiBaseUrl", "http://127.0.0.1:9/api/v1");
        try {
            HOST.key("key.solrovia_connector.store");
            until("TRY AGAIN", () -> hasButton("TRY AGAIN") && button("TRY AGAIN").active);
        } finally {
            // The URL is restored before the press, so the retry reaches the API and the catalog
            // opens.
            System.setProperty("solrovia.connector.apiBaseUrl", base);
        }
        press("TRY AGAIN");
        waitScreen("CatalogScreen");

        Minecraft.getInstance().setScreen(null);
        int discoveries = requests("POST /content/store/discovery").size();
        HOST.key("key.solrovia_connector.store");
        // 256 is GLFW's Escape key code; pressed during loading, it cancels the open.
        HOST.press(256);
        // The discovery request is still answered after the cancel; settle lets that late answer
        // arrive, and the screen must stay closed.
        until("the cancelled answer", () -> requests("POST /content/store/discovery").size() > discoveries);
        settle();
        assertNull(screen());
    }

    @Test
    void searchAndFiltersNarrowTheGrid() {
        alex();
        openCatalog();
        box("Search").setValue("Ruby");
        // The grid is refilled from the server's answer, so the wait covers the request round
        // trip.
        until("search results", () -> hasButton("Ruby Blade") && !hasButton("Mana Potion"));
        assertEquals("Ruby", lastBody("POST /content/store/discovery").get("query").getAsString());

        box("Search").setValue("");
        until("all products", () -> hasButton("Mana Potion"));
        // Pressing the category button switches the filter to gear, the only category seeded.
        press("ALL CATEGORIES");
        until("gear only", () -> hasButton("Gear") && hasButton("Ruby Bundle") && !hasButton("Mana Potion"));
        assertEquals("gear", lastBody("POST /content/store/discovery").get("category").getAsString());

        press("ORDERS");
        waitScreen("OrdersScreen");
        press("CATALOG");
        // Back from the orders screen, the catalog shows all categories and Mana Potion at once,
        // with no wait for a request.
        assertTrue(hasButton("ALL CATEGORIES") && hasButton("Mana Potion"));
    }

    @Test
    void productDetailsShowRecommendations() {
        alex();
        openCatalog();
        openProduct("Ruby Blade");
        // Ruby Blade was published at 100 MCoin.
        assertTrue(texts().contains("100 MCOIN"));
        until("recommendations", () -> hasButton("SAME CATEGORY"));
        // Ruby Bundle is the only other product in gear, so it is the recommendation that opens.
        press("SAME CATEGORY");
        until("the recommended product", () -> screen().getTitle().getString().equals("Ruby Bundle"));
    }

    @Test
    void theCartKeepsEachQuantityWithinItsLimit() {
        // Rejoining empties the cart, so the three adds below start from zero.
        rejoin();
        openCatalog();
        openProduct("Mana Potion");
        for (int i = 0; i < 3; i++) {
            press("ADD TO CART");
        }
        // Every seeded product has maxQuantity 3, so the button turns inactive after the third
        // add.
        assertFalse(button("ADD TO CART").active, "the product's limit of 3 is reached");
        press("CART");
        waitScreen("CartScreen");
        // At the limit, + leaves the line at 3; − then lowers it to 2.
        press("+");
        assertTrue(texts().contains("10 M × 3"));
        press("−");
        assertTrue(texts().contains("10 M × 2"));
    }

    @Test
    void checkoutGuardsAndTheUnpaidRefusal() {
        rejoin();
        openCatalog();
        // On an empty cart the client stops checkout itself and shows a message.
        press("CHECKOUT");
        assertTrue(texts().contains("Add a product to the cart first."));
        openProduct("Ruby Blade");
        press("ADD TO CART");
        press("CART");
        waitScreen("CartScreen");
        int orders = requests("POST /connector/store/orders").size();
        press("CHECKOUT");
        // The client compares the cart with the balance it knows and sends no order when the
        // balance falls short.
        assertTrue(texts().contains("Not enough MCoins for this cart."));
        assertEquals(orders, requests("POST /connector/store/orders").size(), "nothing is sent");

        // Sent anyway, the billing refuses it as unpaid; an unknown revision is refused too.
        JsonObject product = catalogProduct("Ruby Blade");
        // The first case uses the product's current revision, so the balance is the only reason to
        // refuse, and the message quotes the price and the live balance.
        String[][] cases = {{product.get("revisionId").getAsString(), "Недостаточно MCoin: нужно 100, на балансе " + api.balance("Alex") + "."},
                {"no-such-revision", "Товар изменился. Обновите каталог."}};
        for (String[] refused : cases) {
            JsonObject line = new JsonObject();
            line.addProperty("productId", product.get("id").getAsString());
            line.addProperty("revisionId", refused[0]);
            line.addProperty("quantity", 1);
            JsonObject body = new JsonObject();
            body.add("lines", new JsonArray());
            body.getAsJsonArray("lines").add(line);
            // Sending the checkout request straight to the server skips the client's balance
            // check.
            send("checkout", body);
            until(refused[1], () -> texts().contains(refused[1]));
        }
        // Both refused checkouts still reached the orders endpoint.
        assertEquals(orders + 2, requests("POST /connector/store/orders").size());
    }

    @Test
    void aPaidCheckoutIsDeliveredIntoTheInventory() throws Exception {
        // 40 MCoin covers Ruby Bundle's price exactly, and the balance is read after the credit.
        api.credit("Alex", 40);
        long balance = api.balance("Alex");
        // Rejoining renews the client's balance snapshot, so the credit is seen.
        ServerPlayer alex = rejoin();
        // An empty inventory means every diamond counted below comes from this delivery.
        alex.getInventory().clearContent();
        openCatalog();
        openProduct("Ruby Bundle");
        press("ADD TO CART");
        press("CART");
        waitScreen("CartScreen");
        int mark = log().length();
        press("CHECKOUT");
        until("delivery", () -> since(mark).contains("[to Alex] SOLROVIA Store • Заказ доставлен."));
        // The bundle's fulfillment gives two diamonds.
        assertEquals(2, alex.getInventory().items.stream().filter(stack -> stack.getItem() == Items.DIAMOND).mapToInt(ItemStack::getCount).sum());
        assertEquals(balance - 40, api.balance("Alex"));
        until("the orders", () -> screenName().equals("OrdersScreen") && texts().contains("DELIVERED"));
        until("completion confirmed", () -> journal().contains("completed:delivered"));
        String journal = journal();
        // The journal must record the order as started, then delivered, then pending completion as
        // delivered, in that order.
        assertTrue(journal.indexOf("\"started\"") < journal.indexOf("\"delivered\"")
                && journal.indexOf("\"delivered\"") < journal.indexOf("completion_pending:delivered"));
    }

    @Test
    void itemsThatDoNotFitWaitAndTheOrderCanBeCancelled() {
        // 10 MCoin pays for one Mana Potion.
        api.credit("Alex", 10);
        long balance = api.balance("Alex");
        ServerPlayer alex = rejoin();
        // Slots 0 to 35 cover the main inventory and hotbar; 64 stone in each leaves no room for
        // the potion.
        for (int slot = 0; slot < 36; slot++) {
            alex.getInventory().setItem(slot, new ItemStack(Items.byId(ResourceLocation.parse("minecraft:stone")), 64));
        }
        int completions = requests("POST /connector/store/deliveries/").size();
        openCatalog();
        openProduct("Mana Potion");
        press("ADD TO CART");
        press("CART");
        waitScreen("CartScreen");
        press("CHECKOUT");
        // Only completion reports newer than the earlier count are checked, and one of them must
        // report awaiting_inventory.
        until("awaiting inventory", () -> requests("POST /connector/store/deliveries/").stream().skip(completions)
                .anyMatch(r -> r.path().endsWith("/complete") && r.body().get("outcome").getAsString().equals("awaiting_inventory")));
        // The API offers the order again every 200 ticks; right after a try it waits for space.
        send("orders", new JsonObject());
        until("free inventory space", () -> screenName().equals("OrdersScreen") && texts().contains("FREE INVENTORY SPACE"));
        // Order entries are buttons whose labels start with "#", and press takes the first one.
        press("#");
        waitScreen("OrderDetailsScreen");
        press("CANCEL");
        // Cancelling refunds the 10 MCoin, bringing the balance back to its value from before
        // checkout.
        until("refund", () -> api.balance("Alex") == balance);
        // Clearing the stone frees space for later deliveries.
        alex.getInventory().clearContent();
    }

    @Test
    void analyticsIsOffUntilThePlayerTurnsItOn() throws Exception {
        alex();
        openCatalog();
        // Opening the catalog sends no analytics events while consent is off.
        assertTrue(requests("POST /connector/store/analytics/events").isEmpty());
        press("DATA: OFF");
        // The toggle stores consent as the text true in the consent file.
        assertEquals("true", Files.readString(CONSENT));
        // Once consent is given, the first batch carries consent true and starts with the catalog
        // view.
        JsonObject events = nextBody("POST /connector/store/analytics/events", 0);
        assertTrue(events.get("consent").getAsBoolean());
        assertEquals("catalog_view", events.getAsJsonArray("events").get(0).getAsJsonObject().get("name").getAsString());
        // Turning it off writes false back to the file.
        press("DATA: ON");
        assertEquals("false", Files.readString(CONSENT));
    }

    @Test
    void aSideWithoutTheStoreChannelIsToldToUpdate() {
        ServerPlayer alex = alex();
        Minecraft.getInstance().setScreen(null);
        // With the response channel marked missing, the server cannot answer /store and tells the
        // player to update the client instead.
        Network.setMissing(StorePayloads.Response.TYPE.id(), true);
        HOST.say(alex, "/store");
        // Cleared right away so later tests can use the channel; the reply is already there when
        // say returns.
        Network.setMissing(StorePayloads.Response.TYPE.id(), false);
        assertEquals("SOLROVIA Store • Обновите клиент в GML Launcher.", alex.getReceivedMessages().getLast().getString());

        int mark = log().length();
        // With the request channel marked missing, the key press gets a client-side message and
        // opens no screen.
        Network.setMissing(StorePayloads.Request.TYPE.id(), true);
        HOST.key("key.solrovia_connector.store");
        Network.setMissing(StorePayloads.Request.TYPE.id(), false);
        assertTrue(since(mark).contains("[client] SOLROVIA Store • Сервер ещё не обновлён."));
        assertNull(screen());
    }

    @Test
    void loggingOutClearsTheCart() {
        rejoin();
        openCatalog();
        openProduct("Mana Potion");
        press("ADD TO CART");
        // The details screen shows how many of the product are in the cart.
        assertTrue(texts().contains("IN CART · 1"));
        rejoin();
        openCatalog();
        // After rejoining, the cart button shows zero.
        assertTrue(hasButton("CART · 0"));
    }
}
