package ru.solrovia.connector.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

import ru.solrovia.connector.ConnectorPayloads;
import ru.solrovia.connector.SolroviaApiClient;

/**
 * Client side of the SOLROVIA ID login and the entry of store answers. SolroviaConnector reaches
 * the three public methods by reflection, so a dedicated server never loads this class.
 */
public final class ConnectorClientScreens {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ConnectorClientScreens() {}

    /** Opens the login screen; a session saved for this game name is tried first. */
    public static void openLoginScreen(String challenge, String gameUsername) {
        Minecraft.getInstance().setScreen(new LoginScreen(challenge, gameUsername));
    }

    /**
     * Success closes the login screen. clearSavedSession drops the saved session, which can no
     * longer be used; any other failure keeps it and shows the message.
     */
    public static void handleLoginResult(boolean success, boolean clearSavedSession, String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (clearSavedSession) forgetSession(true);
        if (success) {
            if (minecraft.screen instanceof LoginScreen) minecraft.setScreen(null);
        } else if (minecraft.screen instanceof LoginScreen screen) {
            screen.failed(message);
        } else if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal("SOLROVIA ID • " + message), false);
        }
    }

    /** The only entry into the store UI. */
    public static void handleStoreResponse(String action, boolean success, String message, String json) {
        StoreClient.handle(action, success, message, json);
    }

    /** The refresh token of the last sign-in, kept in the game folder so the next join needs no password. */
    private static Path sessionFile() {
        return FMLPaths.GAMEDIR.get().resolve("solrovia-connector-session.json");
    }

    /** The saved refresh token when it was issued for this game name, else "". */
    private static String savedRefreshToken(String gameUsername) {
        try {
            if (!Files.exists(sessionFile())) return "";
            JsonObject saved = JsonParser.parseString(Files.readString(sessionFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            return gameUsername.equalsIgnoreCase(saved.get("username").getAsString()) ? saved.get("refreshToken").getAsString() : "";
        } catch (IOException | RuntimeException exception) {
            return "";
        }
    }

    private static void saveSession(String gameUsername, String refreshToken) {
        JsonObject saved = new JsonObject();
        saved.addProperty("username", gameUsername);
        saved.addProperty("refreshToken", refreshToken);
        try {
            Files.writeString(sessionFile(), saved.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("Could not save the SOLROVIA ID session", exception);
        }
    }

    /** Deletes the saved session; revoke also tells SOLROVIA ID that its refresh token is dead. */
    private static void forgetSession(boolean revoke) {
        try {
            if (revoke && Files.exists(sessionFile())) {
                SolroviaApiClient.revoke(JsonParser.parseString(Files.readString(sessionFile(), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("refreshToken").getAsString());
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file is deleted all the same.
        }
        try {
            Files.deleteIfExists(sessionFile());
        } catch (IOException exception) {
            LOGGER.warn("Could not delete the SOLROVIA ID session", exception);
        }
    }

    /**
     * Login (email or nick), password and, when the account asks for it, a 2FA code. The player
     * stays frozen on the server until it accepts the token, so Escape does not close it.
     */
    private static final class LoginScreen extends Screen {
        private final String challenge;
        private final String gameUsername;
        // The typed values survive a resize, which builds the widgets anew.
        private String loginValue;
        private String passwordValue = "";
        private String codeValue = "";
        private EditBox code;
        private String status = "";
        private boolean error;
        private boolean busy;
        /** The saved refresh token, until its one try at the first init. */
        private String pendingRefreshToken;

        private LoginScreen(String challenge, String gameUsername) {
            super(Component.literal("SOLROVIA ID"));
            this.challenge = challenge;
            this.gameUsername = gameUsername;
            this.loginValue = gameUsername;
            this.pendingRefreshToken = savedRefreshToken(gameUsername);
        }

        @Override
        protected void init() {
            int fieldWidth = Math.min(260, width - 48);
            int x = (width - fieldWidth) / 2;
            EditBox login = field(x, 78, fieldWidth, "Email или ник", loginValue, ConnectorPayloads.MAX_LOGIN_LENGTH, value -> loginValue = value);
            EditBox password = field(x, 110, fieldWidth, "Пароль", passwordValue, 256, value -> passwordValue = value);
            password.setFormatter((text, offset) -> FormattedCharSequence.forward("•".repeat(text.length()), Style.EMPTY));
            code = field(x, 142, fieldWidth, "Код 2FA, если включён", codeValue, 16, value -> codeValue = value);
            addRenderableWidget(Button.builder(Component.literal("ВОЙТИ"), button -> submit()).bounds(x, 174, fieldWidth, 20).build());
            setFocused(loginValue.isBlank() ? login : password);
            // Tried once the screen is open, so even an answer that is already there finds it.
            if (!pendingRefreshToken.isBlank()) {
                busy = true;
                show("Восстанавливаем сохранённую сессию…", false);
                SolroviaApiClient.refresh(pendingRefreshToken).thenAccept(result -> Minecraft.getInstance().execute(() -> tokens(result, true)));
                pendingRefreshToken = "";
            }
        }

        private EditBox field(int x, int y, int width, String hint, String value, int maxLength, Consumer<String> responder) {
            EditBox box = new EditBox(font, x, y, width, 20, Component.literal(hint));
            box.setHint(Component.literal(hint));
            box.setMaxLength(maxLength);
            box.setValue(value);
            box.setResponder(responder);
            return addRenderableWidget(box);
        }

        private void submit() {
            if (busy) return;
            if (loginValue.isBlank() || passwordValue.isEmpty()) {
                show("Введите логин и пароль SOLROVIA ID.", true);
                return;
            }
            busy = true;
            show("Входим…", false);
            SolroviaApiClient.login(loginValue, passwordValue, codeValue)
                    .thenAccept(result -> Minecraft.getInstance().execute(() -> tokens(result, false)));
        }

        /** Runs on the client thread with the answer of login or refresh. */
        private void tokens(SolroviaApiClient.ApiResult<SolroviaApiClient.TokenSet> result, boolean fromSavedSession) {
            // The old refresh token is spent once a new one is issued, so it is saved even when the
            // screen has closed meanwhile.
            if (result.success()) saveSession(gameUsername, result.value().refreshToken());
            if (Minecraft.getInstance().screen != this) return;
            busy = false;
            if (!result.success()) {
                // A refused saved session is dropped; one that only could not be checked is kept.
                if (fromSavedSession && !result.retryableFailure()) {
                    forgetSession(false);
                    show("Сохранённая сессия больше не действует. Войдите снова.", true);
                } else {
                    show(result.message(), true);
                    if ("mfa_required".equals(result.errorCode()) || "mfa_code_invalid".equals(result.errorCode())) setFocused(code);
                }
                return;
            }
            String accessToken = result.value().accessToken();
            if (accessToken.length() > ConnectorPayloads.MAX_TOKEN_LENGTH) {
                show("SOLROVIA ID выдал слишком длинный токен.", true);
                return;
            }
            busy = true;
            show("Проверяем вход на сервере…", false);
            PacketDistributor.sendToServer(new ConnectorPayloads.SubmitTokenPayload(challenge, accessToken));
        }

        private void failed(String message) {
            busy = false;
            show(message, true);
        }

        private void show(String message, boolean isError) {
            status = message == null ? "" : message;
            error = isError;
        }

        @Override
        public boolean shouldCloseOnEsc() {
            return false;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.render(graphics, mouseX, mouseY, partialTick);
            graphics.drawCenteredString(font, "SOLROVIA ID", width / 2, 26, 0xFFFF5A00);
            graphics.drawCenteredString(font, "Войдите, чтобы играть как " + gameUsername, width / 2, 44, 0xFFF4F2EF);
            graphics.drawCenteredString(font, "Аккаунт должен быть зарегистрирован на этот ник.", width / 2, 58, 0xFF9C9B99);
            if (!status.isBlank()) {
                graphics.drawCenteredString(font, status, width / 2, 204, error ? 0xFFFF6B57 : 0xFF9EF234);
            }
        }
    }
}
