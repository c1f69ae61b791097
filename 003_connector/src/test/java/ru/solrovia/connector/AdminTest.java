/*
 * Drives the store's admin screens end to end as the player Alex, and checks what the client sends
 * back. The game is started and seeded once for the class, so every test runs on shared state.
 * Before an action a test notes the chat log's length or the count of one kind of request, then
 * reads only what came after that mark. Screens are found by class name, buttons by the start of
 * their label and edit boxes by their hint. Checks are made on the JSON bodies of requests to the
 * /connector/store API, on chat lines and on the texts shown on screen.
 */
package ru.solrovia.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.solrovia.connector.TestGame.*;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminTest {
    @BeforeAll
    static void startGame() throws Exception {
        start();
        seed();
    }

    /** /store manage, on its products tab when asked. */
    private static void manage(boolean products) {
        // The previous action is allowed to finish and any open screen is closed first, so that
        // waitScreen below sees the screen this command opens.
        settle();
        Minecraft.getInstance().setScreen(null);
        HOST.say(alex(), "/store manage");
        waitScreen("AdminScreen");
        if (products) {
            press("PRODUCTS");
        }
    }

    /** On the products tab: cycles to the product and opens its editor. */
    private static void editProduct(String title) {
        // Each press shows the next product. The loop stops after 20 presses even if the title
        // never shows, and EDIT then opens whatever product is selected.
        for (int i = 0; i < 20 && !button("PRODUCT ").getMessage().getString().contains(title); i++) {
            press("PRODUCT ");
        }
        press("EDIT");
        waitScreen("ProductEditorScreen");
    }

    private static void hold(String itemId) {
        ServerPlayer alex = alex();
        // Puts the item into the selected hotbar slot, which is what /store add publishes from.
        alex.getInventory().setItem(alex.getInventory().selected, new ItemStack(Items.byId(ResourceLocation.parse(itemId))));
    }

    @Test
    void aManagerCreatesACategoryAndPublishesTheHeldItemThatTheCatalogThenLists() {
        ServerPlayer alex = alex();
        settle();
        Minecraft.getInstance().setScreen(null);
        // Alex drops to OP 0 for two tries: the category request and the chat command. The level
        // goes back to 4 before the wait, because manage and the later tests need it.
        HOST.getServer().getPlayerList().setOpLevel(alex.getGameProfile(), 0);
        int mark = log().length();
        send("category", new JsonObject());
        HOST.say(alex, "/store manage");
        HOST.getServer().getPlayerList().setOpLevel(alex.getGameProfile(), 4);
        // The payload is refused with the store's own message, while the command fails at parsing,
        // so its chat reply is Minecraft's generic argument error.
        until("refusals", () -> since(mark).contains("Для управления магазином требуется OP 4."));
        assertTrue(since(mark).contains("[to Alex] Incorrect argument for command"), "the command itself needs OP 4");
        // Neither try may open a screen.
        assertEquals("none", screenName());

        manage(false);
        press("NEW");
        box("slug").setValue("crystals");
        box("Russian name").setValue("Кристаллы");
        box("Name EN").setValue("Crystals");
        int saved = log().length();
        // The category must be saved before the product is published, so that the product can
        // cycle onto it.
        press("CREATE CATEGORY");
        until("category saved", () -> since(saved).contains("Категория сохранена"));
        settle();

        hold("testmod:amethyst");
        HOST.say(alex, "/store add 75");
        waitScreen("ProductEditorScreen");
        // The editor is filled in from the held item: its Russian and English names and a
        // description built from its stack size and rarity.
        assertEquals("Аметист", box("Russian title").getValue());
        assertEquals("Amethyst", box("Name EN").getValue());
        assertEquals("A violet crystal. • Stack: 64 • Rarity: common", box("Description EN").getValue());
        // The category button cycles on each press, up to five times, until it shows the new
        // category.
        for (int i = 0; i < 5 && !hasButton("CATEGORY: Crystals"); i++) {
            press("CATEGORY: ");
        }
        int published = log().length();
        press("PUBLISH");
        until("published", () -> since(published).contains("Товар опубликован"));
        JsonObject product = lastBody("POST /connector/store/products");
        assertEquals(75, product.get("priceMcoin").getAsLong());
        // A blank icon id would mean that no icon was prepared for the held item.
        assertFalse(product.get("iconAssetId").getAsString().isBlank());
        openCatalog();
        openProduct("Amethyst");
        // The price of 75 given to /store add reaches both the request body and the catalog card.
        assertTrue(texts().contains("75 MCOIN"));

        // An item without a texture has no icon: the refusal stays on the editor's status line.
        hold("testmod:ghost");
        HOST.say(alex, "/store add 5");
        waitScreen("ProductEditorScreen");
        press("PUBLISH");
        settle();
        assertTrue(texts().contains("Не удалось подготовить иконку 256×256."), texts());
    }

    @Test
    void theContentEditorsWriteEachKindsFulfillment() {
        manage(true);
        press("COMMAND PRODUCT");
        waitScreen("ProductEditorScreen");
        // The label counts the commands, so a product without commands shows "· 0".
        press("COMMANDS · 0");
        waitScreen("CommandEditorScreen");
        // Pressing DONE with no commands keeps the editor open and shows the allowed range.
        press("DONE");
        assertTrue(texts().contains("Add from 1 to 20 commands."));
        box("Command").setValue("/lp user {player} parent addtemp vip 60s");
        press("+ ADD");
        press("DONE");
        waitScreen("ProductEditorScreen");
        assertTrue(hasButton("COMMANDS · 1"));
        box("Russian title").setValue("Минута VIP");
        box("Name EN").setValue("Vip Minute");
        box("Icon item").setValue("minecraft:diamond");
        int published = log().length();
        press("PUBLISH");
        until("published", () -> since(published).contains("Товар опубликован"));
        // The command was typed with a leading slash but is sent without it, e.g. "/lp user …"
        // becomes "lp user …", with {player} left as it is.
        assertEquals("[\"lp user {player} parent addtemp vip 60s\"]",
                lastBody("POST /connector/store/products").getAsJsonObject("fulfillment").get("commands").toString());

        hold("minecraft:diamond");
        manage(true);
        press("NEW BUNDLE");
        waitScreen("ProductEditorScreen");
        press("BUNDLE ITEMS · 0");
        waitScreen("BundleEditorScreen");
        press("+ HELD ITEM");
        // Adding the same held item twice merges into one line with a count of 2, so the bundle
        // still has one line.
        press("+ HELD ITEM");
        assertTrue(hasButton("minecraft:diamond × 2"));
        press("DONE");
        waitScreen("ProductEditorScreen");
        assertTrue(hasButton("BUNDLE ITEMS · 1"));

        manage(true);
        press("TEMPORARY PRIVILEGE");
        waitScreen("ProductEditorScreen");
        press("LUCKPERMS");
        waitScreen("PrivilegeEditorScreen");
        box("LuckPerms group").setValue("vip");
        box("Duration").setValue("3");
        press("DONE");
        waitScreen("ProductEditorScreen");
        // A duration of "3" is shown as 3d on the button.
        assertTrue(hasButton("LUCKPERMS · vip · 3d"));
    }

    @Test
    void publishingRulesAndSearchLinksAreSaved() {
        manage(true);
        editProduct("Ruby Blade");
        press("PUBLISHING");
        waitScreen("ProductMerchandisingScreen");
        box("Weight −10000…10000").setValue("50");
        box("Russian badge").setValue("ХИТ");
        box("Badge EN").setValue("HIT");
        // Counting the PUTs first lets nextBody read the body of the PUT this SAVE sends.
        int puts = requests("PUT /connector/store/products/").size();
        press("SAVE");
        // Weight and badge reach the request under "merchandising".
        JsonObject rules = nextBody("PUT /connector/store/products/", puts).getAsJsonObject("merchandising");
        assertEquals(50, rules.get("weight").getAsInt());
        assertEquals("HIT", rules.get("badgeEn").getAsString());

        manage(true);
        editProduct("Ruby Blade");
        press("PUBLISHING");
        waitScreen("ProductMerchandisingScreen");
        press("SEARCH & LINKS");
        waitScreen("ProductDiscoveryScreen");
        box("RU synonyms separated by ;").setValue("меч; клинок");
        box("EN synonyms separated by ;").setValue("sword; blade");
        // Adding a related product rebuilds the screen, which must not lose the synonyms typed
        // before it.
        press("+ Ruby Bundle");
        assertEquals("sword; blade", box("EN synonyms separated by ;").getValue(), "typed synonyms survive the rebuild");
        press("SAVE");
        // This is the second PUT since the mark, so its index is puts + 1.
        JsonObject links = nextBody("PUT /connector/store/products/", puts + 1).getAsJsonObject("discovery");
        // "sword; blade" is split at ";" and trimmed into two aliases.
        assertEquals("[\"sword\",\"blade\"]", links.get("searchAliasesEn").toString());
        assertEquals("[\"" + catalogProduct("Ruby Bundle").get("id").getAsString() + "\"]", links.get("relatedProductIds").toString());
    }

    @Test
    void showcasesAndExperimentsAreSaved() {
        manage(true);
        press("SHOWCASES & ORDER");
        waitScreen("ShowcaseListScreen");
        press("NEW");
        waitScreen("ShowcaseEditorScreen");
        // Saving with empty fields is refused on the screen, with no request sent.
        press("SAVE");
        assertTrue(texts().contains("Fill in the slug and both titles."));
        box("slug").setValue("summer");
        box("Название RU").setValue("Лето");
        box("Title EN").setValue("Summer");
        press("PRODUCTS");
        // One product is added, which the size check below counts.
        press("ADD TO SHOWCASE");
        press("SCHEDULE");
        press("HIDDEN");
        int showcases = requests("POST /connector/store/showcases").size();
        press("SAVE");
        JsonObject showcase = nextBody("POST /connector/store/showcases", showcases);
        assertEquals("summer", showcase.get("slug").getAsString());
        assertTrue(showcase.get("active").getAsBoolean());
        assertEquals(1, showcase.getAsJsonArray("productIds").size());

        manage(true);
        press("EXPERIMENTS");
        waitScreen("ExperimentListScreen");
        press("NEW");
        waitScreen("ExperimentEditorScreen");
        box("key").setValue("dense-grid");
        box("Название RU").setValue("Плотная сетка");
        box("Name EN").setValue("Dense grid");
        press("HYPOTHESIS");
        box("Гипотеза RU").setValue("Больше товаров на экране");
        box("Hypothesis EN").setValue("More products per screen");
        // One press of STATUS sets the status to "running". The kind is never chosen, so
        // catalog_density is what the editor sends.
        press("STATUS");
        int experiments = requests("POST /connector/store/experiments").size();
        press("SAVE");
        JsonObject experiment = nextBody("POST /connector/store/experiments", experiments);
        assertEquals("dense-grid", experiment.get("key").getAsString());
        assertEquals("catalog_density", experiment.get("kind").getAsString());
        assertEquals("running", experiment.get("status").getAsString());
    }

    @Test
    void operationsResolveManualReviewAndSaveTheServiceLevelPolicy() {
        // Makes sure Alex is online before the order is made.
        alex();
        String first = manualReviewOrder();
        int mark = log().length();
        // Alex joined again for the order, so the command comes from the new player.
        HOST.say(alex(), "/store resolve " + first + " refund");
        until("resolved", () -> since(mark).contains("[to Alex] SOLROVIA Store • Заказ обработан."));
        // The order id read from the delivery path is the one the resolve endpoint is called with.
        assertEquals("refund", lastBody("POST /connector/store/orders/" + first + "/resolve").get("resolution").getAsString());
        // Resolving from chat leaves the operations screen open.
        waitScreen("OperationsScreen");

        // A second order gives the operations list an open issue to resolve from the screen.
        manualReviewOrder();
        Minecraft.getInstance().setScreen(null);
        send("operations", new JsonObject());
        until("the issue", () -> hasButton("DELIVERED"));
        int resolves = requests("POST /connector/store/orders/").size();
        press("DELIVERED");
        // Only resolve posts made after the mark count, and their resolution must be "delivered".
        until("resolved as delivered", () -> requests("POST /connector/store/orders/").stream().skip(resolves)
                .anyMatch(r -> r.path().endsWith("/resolve") && r.body().get("resolution").getAsString().equals("delivered")));
        waitScreen("OperationsScreen");
        press("SLO");
        waitScreen("SLOPolicyScreen");
        int puts = requests("PUT /connector/store/slo-policy").size();
        press("SAVE");
        // The policy is saved unchanged, so 99.5 is the availability target the screen loads.
        assertEquals(99.5, nextBody("PUT /connector/store/slo-policy", puts).getAsJsonObject("policy")
                .get("availabilityTargetPercent").getAsDouble());
    }

    /** A paid order whose command fails after the delivery started; returns its id. */
    private static String manualReviewOrder() {
        // Published only once, because several tests may need the product.
        if (catalogProduct("Broken Command") == null) {
            // The command "store" is the one whose failure after the delivery starts sends the
            // order to manual review.
            publish("command", "Broken Command", 1, null,
                    com.google.gson.JsonParser.parseString("{\"commands\":[\"store\"]}").getAsJsonObject());
        }
        // One MCOIN pays for the product's price of 1.
        api.credit("Alex", 1);
        rejoin();
        int completions = requests("POST /connector/store/deliveries/").size();
        DeliveryTest.buy("Broken Command");
        until("manual review", () -> requests("POST /connector/store/deliveries/").stream().skip(completions)
                .anyMatch(r -> r.path().endsWith("/complete") && r.body().get("outcome").getAsString().equals("manual_review")));
        String path = requests("POST /connector/store/deliveries/").stream().skip(completions)
                .filter(r -> r.path().endsWith("/complete")).findFirst().orElseThrow().path();
        // The path has the form /connector/store/deliveries/<id>/complete. Split at "/" it gives
        // "", "connector", "store", "deliveries", <id>, "complete", so index 4 is the order id.
        return path.split("/")[4];
    }

    @Test
    void restoringAProductWhoseItemIsSoldElsewhereShowsTheLifecycleHint() {
        alex();
        publish("item", "Twin Gem", 5, null, null);
        JsonObject request = new JsonObject();
        request.addProperty("productId", catalogProduct("Twin Gem").get("id").getAsString());
        int archived = log().length();
        send("archive", request);
        // The archive must be confirmed before the restore, or the restore would find the product
        // still listed.
        until("archived", () -> since(archived).contains("Товар скрыт из каталога."));
        settle();
        send("restore", request);
        String hint = "Enable the category first";
        // The hint may show on the open screen or only in chat, so either counts.
        until("the lifecycle hint", () -> texts().contains(hint) || since(archived).contains(hint));
    }
}
