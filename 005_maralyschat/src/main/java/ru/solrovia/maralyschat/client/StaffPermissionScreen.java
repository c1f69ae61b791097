/*
 * Lists every Permission constant as a two-column grid of toggle buttons over a mutable set that
 * starts as the role's defaults. Each click flips one permission in the set and relabels its
 * button; only the header count and save read the set. Save turns the whole set into a sorted
 * comma list, sends it once, returns to the parent and asks it to refresh, so Назад drops unsaved
 * toggles.
 */
package ru.solrovia.maralyschat.client;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffRole;

/**
 * Индивидуальные права сотрудника. Each right is a toggle, starting from the role's defaults;
 * "Сохранить" sends the chosen set as SET_STAFF_PERMISSIONS ("LOGS,MUTES,...") and returns to the
 * panel, which reloads the staff list.
 */
public final class StaffPermissionScreen extends Screen {
    private final AdminPanelScreen parent;
    private final String staffName;
    private final StaffRole role;
    /**
     * Owned by this screen and changed in place by toggle.
     */
    private final Set<Permission> granted;

    public StaffPermissionScreen(AdminPanelScreen parent, String staffName, StaffRole role) {
        super(Component.literal("Индивидуальные права"));
        this.parent = parent;
        this.staffName = staffName;
        this.role = role;
        // EnumSet.copyOf on a collection throws when it is empty and not already an EnumSet, so an
        // empty default set gets noneOf instead; either way the screen edits its own set.
        this.granted = role.defaultPermissions().isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(role.defaultPermissions());
    }

    @Override
    protected void init() {
        int left = (width - panelWidth()) / 2;
        int top = (height - panelHeight()) / 2;
        // A 420 panel gives columns of 190 with an 8-pixel gap.
        int columnWidth = (panelWidth() - 40) / 2;
        Permission[] permissions = Permission.values();
        // Two columns of toggles, row by row: OPEN_PANEL and ADMIN_CHAT share the first row.
        for (int index = 0; index < permissions.length; index++) {
            Permission permission = permissions[index];
            // Even indexes go left and odd ones right; index 5 lands in the right column of the
            // third row, at top+80.
            int x = left + 16 + (index % 2) * (columnWidth + 8);
            int y = top + 40 + (index / 2) * 20;
            // Each button captures its own permission, and its handler receives the button itself
            // for relabelling.
            addRenderableWidget(SolroviaButton.create(x, y, columnWidth, 18, toggleLabel(permission), button -> toggle(permission, button)));
        }
        int buttonY = top + panelHeight() - 30;
        int buttonWidth = (panelWidth() - 40) / 2;
        addRenderableWidget(SolroviaButton.createPrimary(left + 16, buttonY, buttonWidth, 20, Component.literal("Сохранить"), ignored -> save()));
        addRenderableWidget(SolroviaButton.create(left + 24 + buttonWidth, buttonY, buttonWidth, 20, Component.literal("Назад"), ignored -> onClose()));
    }

    private void toggle(Permission permission, Button button) {
        // remove returns false when the permission is absent, so one call either drops it or adds
        // it.
        if (!granted.remove(permission)) granted.add(permission);
        button.setMessage(toggleLabel(permission));
    }

    private void save() {
        // Sorted by name, so the same set always gives the same string; an empty set sends "".
        String permissions = granted.stream().map(Enum::name).sorted().collect(Collectors.joining(","));
        PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
                ClientSequence.next(), AdminAction.SET_STAFF_PERMISSIONS, staffName, permissions, 0));
        onClose();
        // Goes back to the parent screen first, then asks the parent to refresh.
        parent.refreshAdministration();
    }

    private Component toggleLabel(Permission permission) {
        return Component.literal((granted.contains(permission) ? "✔ " : "✖ ") + permissionName(permission));
    }

    static String permissionName(Permission permission) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // Permission stops this from compiling until it gets a name.
        return switch (permission) {
            case OPEN_PANEL -> "Админ-панель";
            case ADMIN_CHAT -> "Админ-чат";
            case MANAGE_CHANNELS -> "Каналы";
            case ANNOUNCEMENTS -> "Объявления";
            case SCHEDULES -> "Расписания";
            case LOGS -> "Логи";
            case ARCHIVE -> "Архив";
            case HTML_EXPORT -> "Экспорт HTML";
            case DELETE_MESSAGES -> "Удаление сообщений";
            case WARNINGS -> "Предупреждения";
            case MUTES -> "Муты";
            case MANAGE_STAFF -> "Персонал";
            case AUDIT_LOG -> "Журнал действий";
            case HELP -> "Справка";
            case SYSTEM_SETTINGS -> "Системные настройки";
            case VIEW_GLOBAL_LOGS -> "Логи глобального";
            case VIEW_LOCAL_LOGS -> "Логи локального";
            case VIEW_CLAN_LOGS -> "Логи кланового";
        };
    }

    @Override
    public boolean isPauseScreen() { return false; }
    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, SolroviaTheme.BACKGROUND_DIM);
        int left = (width - panelWidth()) / 2;
        int top = (height - panelHeight()) / 2;
        UiDrawing.drawPanel(graphics, left, top, left + panelWidth(), top + panelHeight());
        graphics.drawString(font, "ПРАВА: " + staffName, left + 16, top + 12, SolroviaTheme.PRIMARY_TEXT, false);
        // The count follows the toggles, since the set is read on every frame.
        graphics.drawString(font, "Роль: " + role.displayName() + " • выбрано " + granted.size(), left + 16, top + 24, SolroviaTheme.SECONDARY_TEXT, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Затемнение рисуется в render().
    }

    private int panelWidth() { return Math.min(420, width - 24); }
    /**
     * The row count is the number of constants halved and rounded up: the 18 named here make 9
     * rows of 20, so 180 plus 80 is 260, capped at the window height minus 12.
     */
    private int panelHeight() { return Math.min(40 + (Permission.values().length + 1) / 2 * 20 + 40, height - 12); }
}
