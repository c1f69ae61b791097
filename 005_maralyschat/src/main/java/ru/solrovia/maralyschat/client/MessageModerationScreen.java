/*
 * Lets an administrator warn or mute the author of one logged chat message. init lays out reason,
 * duration and comment fields with default values, a button that cycles the mute scope, and the
 * warn and mute buttons. send gathers the form into an ordered map, encodes it with AdminFormCodec
 * and sends it to the server with the player's name as the target, then returns to the parent
 * screen. Duration and scope are sent only for mutes, and the chosen scope lives in a field
 * between clicks.
 */
package ru.solrovia.maralyschat.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.network.ChatPayloads;

public final class MessageModerationScreen extends Screen {
    private final Screen parent;
    private final AdminLogRow row;
    private EditBox reasonBox;
    private EditBox durationBox;
    private EditBox commentBox;
    private Button scopeButton;
    /**
     * Starts at ALL and steps through the enum in declaration order.
     */
    private MuteScope scope = MuteScope.ALL;

    public MessageModerationScreen(Screen parent, AdminLogRow row) {
        super(Component.literal("Наказание игрока"));
        this.parent = parent;
        this.row = row;
    }

    @Override
    protected void init() {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int x = (width - panelWidth) / 2;
        int y = (height - panelHeight) / 2;
        int fieldWidth = panelWidth - 32;
        // Fields sit at fixed offsets from the panel top; the last button ends at y + 238, inside
        // the 260 px panel.
        reasonBox = field(x + 16, y + 82, fieldWidth, "Причина наказания", 512);
        reasonBox.setValue("Нарушение правил чата");
        durationBox = field(x + 16, y + 112, Math.max(90, fieldWidth / 3), "Срок мута", 16);
        // The duration is sent as typed (trimmed); this screen does not check its format.
        durationBox.setValue("12h");
        // The scope button takes the rest of the duration row after an 8 px gap, at least 90 px.
        // With fieldWidth 398, the duration box is max(90, 132) = 132 and the scope button is 398
        // - 132 - 8 = 258.
        scopeButton = addRenderableWidget(SolroviaButton.create(x + 24 + durationBox.getWidth(), y + 112,
                Math.max(90, fieldWidth - durationBox.getWidth() - 8), 20,
                scopeLabel(), button -> cycleScope()));
        commentBox = field(x + 16, y + 142, fieldWidth, "Комментарий администрации", 1024);

        // The warn and mute buttons split the row in half around an 8 px gap.
        int actionWidth = Math.max(1, (fieldWidth - 8) / 2);
        addRenderableWidget(SolroviaButton.createPrimary(x + 16, y + 176, actionWidth, 22,
                Component.literal("Предупредить"), button -> send(AdminAction.WARN_PLAYER)));
        addRenderableWidget(SolroviaButton.create(x + 16 + actionWidth + 8, y + 176, actionWidth, 22,
                Component.literal("Выдать мут"), button -> send(AdminAction.MUTE_PLAYER)));
        addRenderableWidget(SolroviaButton.create(x + 16, y + 216, fieldWidth, 22,
                Component.literal("Назад к логам"), button -> onClose()));
    }

    /**
     * The placeholder is both the widget's message and the hint shown while the box is empty.
     * Registering the box makes it render and take input.
     */
    private EditBox field(int x, int y, int width, String placeholder, int maxLength) {
        EditBox editBox = new SolroviaInput(font, x, y, width, 20, Component.literal(placeholder));
        editBox.setHint(Component.literal(placeholder));
        editBox.setMaxLength(maxLength);
        return addRenderableWidget(editBox);
    }

    private void cycleScope() {
        MuteScope[] values = MuteScope.values();
        // Wraps around with modulo, so ADMIN goes back to ALL.
        scope = values[(scope.ordinal() + 1) % values.length];
        // The button text does not follow the field on its own, so it is reset after each change.
        scopeButton.setMessage(scopeLabel());
    }

    private Component scopeLabel() {
        return Component.literal("Область мута: " + scope.title);
    }

    private void send(AdminAction action) {
        // LinkedHashMap keeps the keys in insertion order when the map is encoded.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("reason", reasonBox.getValue().trim());
        values.put("comment", commentBox.getValue().trim());
        values.put("messageId", row.id().toString());
        // A warning carries only reason, comment and messageId; duration and scope are added only
        // for mutes.
        if (action == AdminAction.MUTE_PLAYER) {
            values.put("duration", durationBox.getValue().trim());
            values.put("scope", scope.name());
        }
        // The player's name is the action target and the encoded form is the text argument.
        PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
                ClientSequence.next(), action, row.playerName(), AdminFormCodec.encode(values), 0));
        // The screen closes right after sending, without waiting for a server reply.
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int x = (width - panelWidth()) / 2;
        int y = (height - panelHeight()) / 2;
        UiDrawing.drawPanel(graphics, x, y, x + panelWidth(), y + panelHeight());
        UiDrawing.drawDivider(graphics, x + 1, y + 44, x + panelWidth() - 1);
        graphics.fill(x, y + 10, x + 3, y + 34, SolroviaTheme.ACCENT);
        graphics.drawString(font, "НАКАЗАНИЕ ИГРОКА", x + 16, y + 14, SolroviaTheme.PRIMARY_TEXT, false);
        // The player name and message text are cut to fit the panel width instead of wrapping.
        graphics.drawString(font, "Игрок: " + font.plainSubstrByWidth(row.playerName(), panelWidth() - 110),
                x + 16, y + 29, SolroviaTheme.SECONDARY_TEXT, false);
        graphics.drawString(font, "Сообщение: " + font.plainSubstrByWidth(row.text(), panelWidth() - 130),
                x + 16, y + 57, SolroviaTheme.SECONDARY_TEXT, false);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private int panelWidth() {
        // 56% of the width, clamped to 430..600, capped at the width minus 24. Width 1280 gives
        // 716, clamped to 600.
        return Math.min(width - 24, Mth.clamp((int) (width * 0.56F), 430, 600));
    }

    private int panelHeight() {
        // A fixed 260 px unless the window is too short; the widget offsets in init assume this
        // height.
        return Math.min(height - 24, 260);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, SolroviaTheme.BACKGROUND_DIM);
    }

    @Override
    public void renderTransparentBackground(GuiGraphics graphics) {
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        super.renderBlurredBackground(partialTick);
    }

    /**
     * The constant's name is the value sent as "scope"; its title is only shown on the button.
     */
    private enum MuteScope {
        ALL("Все каналы"),
        GLOBAL("Глобальный"),
        LOCAL("Локальный"),
        CLAN("Клановый"),
        ADMIN("Персонал");

        private final String title;

        MuteScope(String title) {
            this.title = title;
        }
    }
}
