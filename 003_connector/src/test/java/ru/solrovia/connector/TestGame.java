package ru.solrovia.connector;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.ConnectorApi;
import standin.Host;

/** One game for all 003 tests: the host with the connector loaded, its API stand-in, and Alex (op 4) at the local client. */
final class TestGame {
    static final Host HOST = Host.get();
    static final Path SESSION = FMLPaths.GAMEDIR.get().resolve("solrovia-connector-session.json");
    static final Path JOURNAL = FMLPaths.GAMEDIR.get().resolve("solrovia-store-delivery-journal.jsonl");
    static final Path CONSENT = FMLPaths.GAMEDIR.get().resolve("solrovia-store-analytics-consent.txt");
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    static ConnectorApi api;

    private TestGame() {
    }

    static synchronized void start() throws Exception {
        if (HOST.getServer() != null) {
            return;
        }
        for (Path file : List.of(SESSION, JOURNAL, CONSENT)) {
            Files.deleteIfExists(file);
        }
        Host.setOutput(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        api = ConnectorApi.start("test-token");
        api.createAccount("Alex", "secret");
        HOST.load(List.of(SolroviaConnector.MOD_ID));
        HOST.startServer();
    }

    /** The delivery journal's lines ("" before the first delivery). */
    static String journal() {
        try {
            return Files.exists(JOURNAL) ? Files.readString(JOURNAL) : "";
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything the host printed so far; pass its length to since() to see what came later. */
    static String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8);
        }
    }

    static String since(int mark) {
        return log().substring(mark);
    }

    /** Ticks the game (real time passes, so HTTP answers arrive) until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                String log = log();
                List<ConnectorApi.Request> sent = api.requests();
                fail("timed out waiting for " + what + "; screen " + screenName() + "; log:\n" + log.substring(Math.max(0, log.length() - 1500))
                        + "\nlast requests: " + sent.subList(Math.max(0, sent.size() - 6), sent.size()));
            }
            HOST.tick(1);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Alex online and signed in (through the login screen, or the saved session when there is one). */
    static ServerPlayer alex() {
        ServerPlayer alex = HOST.player("Alex");
        if (alex != null && ConnectorTelemetry.sessionId(alex.getUUID()) == null) {
            HOST.leave(alex);
            alex = null;
        }
        if (alex == null) {
            settle();
            alex = HOST.join("Alex", 4);
            HOST.tick(1);
            if (Files.exists(SESSION)) {
                until("the saved session", () -> screen() == null
                        || !texts().contains("Восстанавливаем сохранённую сессию") && !texts().contains("Проверяем вход на сервере"));
            }
            if (screen() != null) {
                signIn("Alex", "secret");
            }
            ServerPlayer joined = alex;
            until("Alex signed in", () -> ConnectorTelemetry.sessionId(joined.getUUID()) != null);
        }
        return alex;
    }

    /** Alex leaves and joins again (the client's store state is cleared, the balance snapshot renewed). */
    static ServerPlayer rejoin() {
        settle();
        ServerPlayer alex = HOST.player("Alex");
        if (alex != null) {
            HOST.leave(alex);
        }
        return alex();
    }

    /** Alex joins afresh with no saved session: the login screen is open. */
    static ServerPlayer joinSignedOut() throws java.io.IOException {
        settle();
        if (HOST.player("Alex") != null) {
            HOST.leave(HOST.player("Alex"));
        }
        Files.deleteIfExists(SESSION);
        ServerPlayer alex = HOST.join("Alex", 4);
        waitScreen("LoginScreen");
        return alex;
    }

    static void signIn(String login, String password) {
        box("Email или ник").setValue(login);
        box("Пароль").setValue(password);
        press("ВОЙТИ");
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    static String screenName() {
        return screen() == null ? "none" : screen().getClass().getSimpleName();
    }

    static void waitScreen(String simpleName) {
        until(simpleName, () -> screenName().equals(simpleName));
    }

    static AbstractButton button(String label) {
        for (GuiEventListener child : screen().children()) {
            if (child instanceof AbstractButton button && button.getMessage().getString().startsWith(label)) {
                return button;
            }
        }
        return null;
    }

    static boolean hasButton(String label) {
        return screen() != null && button(label) != null;
    }

    static void press(String label) {
        AbstractButton button = button(label);
        if (button == null || !button.active) {
            fail("no active button " + label + " on " + screenName() + ": " + screen().children());
        }
        button.onPress();
    }

    static EditBox box(String hint) {
        for (GuiEventListener child : screen().children()) {
            if (child instanceof EditBox box && box.getMessage().getString().equals(hint)) {
                return box;
            }
        }
        return fail("no box " + hint + " on " + screenName() + ": " + screen().children());
    }

    /** The texts drawn by the open screen. */
    static String texts() {
        return String.join("\n", HOST.render().texts());
    }

    static void send(String action, JsonObject body) {
        PacketDistributor.sendToServer(new StorePayloads.Request(action, body.toString()));
    }

    /** Requests the API stand-in received whose "METHOD /path" starts with the given text. */
    static List<ConnectorApi.Request> requests(String methodAndPath) {
        return api.requests().stream().filter(r -> (r.method() + " " + r.path()).startsWith(methodAndPath)).toList();
    }

    static JsonObject lastBody(String methodAndPath) {
        List<ConnectorApi.Request> found = requests(methodAndPath);
        return found.isEmpty() ? fail("no request " + methodAndPath) : found.getLast().body();
    }

    /** Waits for one more request than count to the given method and path and returns its body. */
    static JsonObject nextBody(String methodAndPath, int count) {
        until(methodAndPath, () -> requests(methodAndPath).size() > count);
        return lastBody(methodAndPath);
    }

    /** The K key: the catalog (with server discovery) opens after the loading screen. */
    static void openCatalog() {
        settle();
        if (screen() != null) {
            Minecraft.getInstance().setScreen(null);
        }
        HOST.key("key.solrovia_connector.store");
        waitScreen("CatalogScreen");
    }

    /**
     * The shop the store tests use, made once by Alex (op 4) through the mod: category "gear" with
     * Ruby Blade (item, 100) and Ruby Bundle (2 diamonds, 40); Mana Potion (item, 10) outside it.
     */
    static void seed() {
        alex();
        if (catalogProduct("Ruby Blade") != null) {
            return;
        }
        JsonObject category = new JsonObject();
        category.addProperty("slug", "gear");
        category.addProperty("nameRu", "Снаряжение");
        category.addProperty("nameEn", "Gear");
        category.addProperty("position", 0);
        int mark = log().length();
        send("category", category);
        until("category saved", () -> since(mark).contains("Категория сохранена"));
        String gear = catalog().getAsJsonArray("categories").get(0).getAsJsonObject().get("id").getAsString();
        publish("item", "Ruby Blade", 100, gear, null);
        publish("bundle", "Ruby Bundle", 40, gear, com.google.gson.JsonParser.parseString(
                "{\"items\":[{\"itemId\":\"minecraft:diamond\",\"count\":2}]}").getAsJsonObject());
        publish("item", "Mana Potion", 10, null, null);
        settle();
        Minecraft.getInstance().setScreen(null);
    }

    /** Lets answers still on their way (e.g. the admin catalog reloaded after a save) arrive. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        until("nothing", () -> System.currentTimeMillis() > end);
    }

    /** The public catalog as the API stand-in serves it. */
    static JsonObject catalog() {
        try {
            java.net.http.HttpResponse<String> response = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(api.baseUrl() + "/content/store/catalog?serverId=astra&limit=100&offset=0")).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            return com.google.gson.JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject catalogProduct(String title) {
        for (var element : catalog().getAsJsonArray("products")) {
            if (element.getAsJsonObject().get("titleEn").getAsString().equals(title)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Publishes a product as Alex (op 4) through the store request the editor sends. */
    static void publish(String kind, String title, long price, String categoryId, JsonObject fulfillment) {
        JsonObject body = new JsonObject();
        if (categoryId != null) {
            body.addProperty("categoryId", categoryId);
        }
        body.addProperty("kind", kind);
        body.addProperty("itemId", "item".equals(kind) ? "minecraft:diamond" : "");
        body.addProperty("priceMcoin", price);
        body.addProperty("maxQuantity", 3);
        body.addProperty("titleRu", title);
        body.addProperty("titleEn", title);
        body.addProperty("descriptionRu", "");
        body.addProperty("descriptionEn", "");
        body.addProperty("sourceModId", "solrovia");
        body.addProperty("sourceModName", "SOLROVIA");
        JsonObject metadata = new JsonObject();
        metadata.addProperty("iconItemId", "minecraft:diamond");
        body.add("metadata", metadata);
        if (fulfillment != null) {
            body.add("fulfillment", fulfillment);
        }
        int mark = log().length();
        send("publish", body);
        until(title + " published", () -> since(mark).contains("Товар опубликован"));
    }

    /** From the open catalog: the product's card, found through the search box. */
    static void openProduct(String title) {
        box("Search").setValue(title);
        until(title + " card", () -> hasButton(title));
        press(title);
        waitScreen("ProductDetailsScreen");
    }
}
