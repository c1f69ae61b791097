/*
 * Builds a centred panel with a name field, a role button that moves to the next role on each
 * click, and Добавить and Назад buttons. Добавить reads the trimmed name, sends one admin action
 * carrying the role's enum name, then returns to the parent and asks it to refresh. The only
 * client check is for a blank name; that the player is online appears only as a hint line.
 */
package ru.solrovia.maralyschat.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.StaffRole;

/**
 * Добавление администратора: a name and a role, sent as SET_STAFF_ROLE, which appoints an
 * online player. Only the roles the panel may give are offered (ADMIN, MODERATOR, HELPER,
 * CUSTOM); the server refuses OWNER, HEAD_ADMIN and PLAYER.
 */
public final class StaffAddScreen extends Screen {
    private final AdminPanelScreen parent;
    private EditBox nameBox;
    private Button roleButton;
    /**
     * The starting choice; the first click moves it to HELPER.
     */
    private StaffRole role = StaffRole.MODERATOR;

    public StaffAddScreen(AdminPanelScreen parent) {
        super(Component.literal("Добавить администратора"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centred; the panel is at most 320 wide and always 150 high.
        int left = (width - panelWidth()) / 2;
        int top = (height - panelHeight()) / 2;
        int fullWidth = panelWidth() - 32;
        nameBox = new SolroviaInput(font, left + 16, top + 40, fullWidth, 20, Component.literal("Ник игрока"));
        // Caps the input at 16 characters.
        nameBox.setMaxLength(16);
        addRenderableWidget(nameBox);
        // Focused on open, so typing goes straight into the name.
        setFocused(nameBox);
        // Kept so cycleRole can relabel it.
        roleButton = addRenderableWidget(SolroviaButton.create(left + 16, top + 68, fullWidth, 20,
                roleLabel(), ignored -> cycleRole()));
        // Two equal buttons with an 8-pixel gap: a 320 panel gives fullWidth 288 and buttons of
        // 140 at left+16 and left+164.
        int buttonWidth = (fullWidth - 8) / 2;
        addRenderableWidget(SolroviaButton.createPrimary(left + 16, top + panelHeight() - 30, buttonWidth, 20,
                Component.literal("Добавить"), ignored -> add()));
        addRenderableWidget(SolroviaButton.create(left + 24 + buttonWidth, top + panelHeight() - 30, buttonWidth, 20,
                Component.literal("Назад"), ignored -> onClose()));
    }

    /** ADMIN → MODERATOR → HELPER → CUSTOM → ADMIN. */
    private void cycleRole() {
        role = switch (role) {
            case ADMIN -> StaffRole.MODERATOR;
            case MODERATOR -> StaffRole.HELPER;
            case HELPER -> StaffRole.CUSTOM;
            // Covers CUSTOM and any role not listed, so the cycle always comes back to ADMIN.
            default -> StaffRole.ADMIN;
        };
        roleButton.setMessage(roleLabel());
    }

    private Component roleLabel() {
        return Component.literal("Роль: " + role.displayName());
    }

    /** A blank name sends nothing and keeps the screen open. */
    private void add() {
        String name = nameBox.getValue().trim();
        if (name.isEmpty()) return;
        PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
                ClientSequence.next(), AdminAction.SET_STAFF_ROLE, name, role.name(), 0));
        // Goes back to the parent screen first, then asks the parent to refresh.
        onClose();
        parent.refreshAdministration();
    }

    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window here because renderBackground is empty, then super.render draws
        // the widgets over the panel.
        graphics.fill(0, 0, width, height, SolroviaTheme.BACKGROUND_DIM);
        int left = (width - panelWidth()) / 2;
        int top = (height - panelHeight()) / 2;
        UiDrawing.drawPanel(graphics, left, top, left + panelWidth(), top + panelHeight());
        graphics.drawString(font, "ДОБАВИТЬ АДМИНИСТРАТОРА", left + 16, top + 14, SolroviaTheme.PRIMARY_TEXT, false);
        // Sits below the role button, which ends at top+88.
        graphics.drawString(font, "Игрок должен быть онлайн.", left + 16, top + 96, SolroviaTheme.SECONDARY_TEXT, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Затемнение рисуется в render().
    }

    /**
     * On narrow windows the panel keeps 12 pixels on each side.
     */
    private int panelWidth() { return Math.min(320, width - 24); }
    private int panelHeight() { return 150; }
}
