package ru.solrovia.maralyschat.client;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.AdminFormCodec;
import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.server.ChannelPolicy;
import ru.solrovia.maralyschat.server.GeneralSettings;

public final class AdminPanelScreen extends Screen {
    private final List<AbstractWidget> managementWidgets = new ArrayList<>();
    private ChatChannel managementChannel = ChatChannel.GLOBAL;
    private Button managementChannelButton;
    private Button channelEnabledButton;
    private Button channelReadOnlyButton;
    private Button channelLinksButton;
    private Button channelDuplicatesButton;
    private Button channelAntiSpamButton;
    private EditBox channelReasonBox;
    private EditBox channelCooldownBox;
    private EditBox channelLengthBox;
    private EditBox channelBypassBox;
    private Button channelSaveButton;
    private Button generalChatEnabledButton;
    private Button generalStaffOnlyButton;
    private Button generalSoundsButton;
    private Button generalDefaultChannelButton;
    private EditBox generalSlowModeBox;
    private EditBox generalMaintenanceBox;
    private EditBox generalRadiusBox;
    private EditBox generalRetentionBox;
    private EditBox generalMemoryBox;
    private Button generalSaveButton;
    private Button generalAiModelButton;
    private Button clearVisibleButton;
    private boolean formChannelEnabled = true;
    private boolean formChannelReadOnly;
    private boolean formChannelLinks = true;
    private boolean formChannelDuplicates = true;
    private boolean formChannelAntiSpam = true;
    private boolean formChatEnabled = true;
    private boolean formStaffOnly;
    private boolean formSounds = true;
    private ChatChannel formDefaultChannel = ChatChannel.LOCAL;
    private boolean managementLoaded;

    private void drawRecentPunishments(final GuiGraphics graphics, final int left, final int top, final int width, final int height) {
        // The clip stops 19 px above the bottom so the "Модерация →" link drawn at top + height -
        // 13 after disableScissor stays visible and rows can never paint over it.
        graphics.enableScissor(left, top - 3, left + width, top + height - 19);
        // Rows are ordered newest first by sentAt, and at most four are kept, since the box only
        // has room for that many.
        final List<AdminLogRow> rows = dashboardPage("MODERATION").stream().sorted((first, second) -> Long.compare(second.sentAt(), first.sentAt())).limit(4).toList();

        // Four rows take 4 × 32 = 128 px, or 112 px in compact mode. The details line sits 13 px
        // below each title and the divider 4 px above the next row.
        final int rowHeight = dashboardCompact() ? 28 : 32;
        if (rows.isEmpty()) {
            graphics.drawString(this.font, "Нет недавних наказаний", left, top + 8, -6710887, false);
        } else {
            for (int index = 0; index < rows.size(); index++) {
                final AdminLogRow row = rows.get(index);
                final int y = top + index * rowHeight;
                final String time = shortTime(row.sentAt());
                final int timeWidth = this.font.width(time);
                // A 10 px gap is kept before the time, and the title never shrinks below 20 px.
                // With width 200 and a 25 px time, the title gets 165 px.
                final int primaryWidth = Math.max(20, width - timeWidth - 10);
                final String primary = this.font.plainSubstrByWidth(row.playerName() + " — " + moderationAction(row), primaryWidth);
                graphics.drawString(this.font, primary, left, y, -526347, false);
                graphics.drawString(this.font, time, left + width - timeWidth, y, -6710887, false);
                graphics.drawString(this.font, this.font.plainSubstrByWidth(row.details(), width), left, y + 13, -6710887, false);
                if (index + 1 < rows.size()) {
                    UiDrawing.drawDivider(graphics, left, y + rowHeight - 4, left + width);
                }
            }
        }

        graphics.disableScissor();
        final String moderationLink = "Модерация →";
        graphics.drawString(this.font, moderationLink, left + width - this.font.width(moderationLink), top + height - 13, -42486, false);
    }

    private String moderationAction(final AdminLogRow row) {
        // For moderation rows the channel field carries the punishment type, and deleted marks a
        // lifted punishment. Any other type falls back to the generic label.
        return switch (row.channel()) {
            case "MUTE" -> row.deleted() ? "Мут снят" : "Мут";
            case "WARNING" -> row.deleted() ? "Предупреждение снято" : "Предупреждение";
            default -> "Ограничение";
        };
    }

    private String shortTime(final long timestamp) {
        // Only hours and minutes in the system default zone, so entries from different days show
        // no date.
        return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()));
    }

    private String relativeTime(final long timestamp) {
        // Negative differences from a clock running ahead are clamped to zero. Integer division
        // floors, so anything under 60 s reads as "сейчас".
        final long minutes = Math.max(0L, (System.currentTimeMillis() - timestamp) / 60000L);
        return minutes == 0L ? "сейчас" : minutes + " мин.";
    }

    private int dashboardOnlineCount() {
        // There is no connection outside a server, and then the count is 0.
        return this.minecraft.getConnection() == null ? 0 : this.minecraft.getConnection().getOnlinePlayers().size();
    }

    private void renderHelp(final GuiGraphics graphics, final int left, final int top) {
        final String[] lines = {
                "/adminchat — открыть административную панель",
                "/ac [сообщение] — административный чат",
                "/warn <игрок> <причина> — выдать предупреждение",
                "/pred [игрок] — посмотреть предупреждения",
                "/pred remove <игрок> <ID> — снять предупреждение",
                "/mute <игрок> <время> <причина> — выдать мут",
                "/unmute <игрок> — снять мут"
        };
        int y = top;
        for (final String line : lines) {
            graphics.drawString(this.font, line, left, y, -526347, false);
            // Each help line is 14 px below the previous one.
            y += 14;
        }
    }

    private void initManagementWidgets(final int left, final int top, final int contentWidth) {
        final int gap = 12;
        // Each column is at least 220 px even when the content is narrower. Width 600 gives (600 -
        // 12) / 2 = 294, which puts the right column at left + 306.
        final int columnWidth = Math.max(220, (contentWidth - gap) / 2);
        final int right = left + columnWidth + gap;
        this.managementChannelButton = managementButton(left, top, columnWidth, 20, managementChannelLabel(), ignored -> {
            final ChatChannel[] values = ChatChannel.values();
            // Cycling wraps past the last ChatChannel back to the first. The form is then reloaded
            // from the cached policy of the newly chosen channel.
            this.managementChannel = values[(this.managementChannel.ordinal() + 1) % values.length];
            loadChannelForm();
        });
        this.channelEnabledButton = managementButton(left, top + 27, (columnWidth - 6) / 2, 20, toggleLabel("Канал включён", this.formChannelEnabled), ignored -> {
            this.formChannelEnabled = !this.formChannelEnabled;
            updateManagementLabels();
        });
        // The half-width pair splits as (294 - 6) / 2 = 144 and starts the second half at (294 +
        // 6) / 2 = 150, leaving a 6 px gap.
        this.channelReadOnlyButton = managementButton(left + (columnWidth + 6) / 2, top + 27, (columnWidth - 6) / 2, 20, toggleLabel("Только чтение", this.formChannelReadOnly), ignored -> {
            this.formChannelReadOnly = !this.formChannelReadOnly;
            updateManagementLabels();
        });
        // Three buttons of (columnWidth - 12) / 3 with a 6 px step. For 294 they are 94 wide at
        // offsets 0, 100 and 200 and end exactly at 294.
        this.channelLinksButton = managementButton(left, top + 54, (columnWidth - 12) / 3, 20, toggleLabel("Ссылки", this.formChannelLinks), ignored -> {
            this.formChannelLinks = !this.formChannelLinks;
            updateManagementLabels();
        });
        this.channelDuplicatesButton = managementButton(left + (columnWidth - 12) / 3 + 6, top + 54, (columnWidth - 12) / 3, 20, toggleLabel("Повторы", this.formChannelDuplicates), ignored -> {
            this.formChannelDuplicates = !this.formChannelDuplicates;
            updateManagementLabels();
        });
        this.channelAntiSpamButton = managementButton(left + 2 * ((columnWidth - 12) / 3 + 6), top + 54, (columnWidth - 12) / 3, 20, toggleLabel("Антиспам", this.formChannelAntiSpam), ignored -> {
            this.formChannelAntiSpam = !this.formChannelAntiSpam;
            updateManagementLabels();
        });
        this.channelReasonBox = managementField(left, top + 81, columnWidth, "Причина отключения", 256);
        this.channelCooldownBox = managementField(left, top + 108, (columnWidth - 6) / 2, "Задержка, мс", 12);
        this.channelLengthBox = managementField(left + (columnWidth + 6) / 2, top + 108, (columnWidth - 6) / 2, "Макс. длина", 4);
        this.channelBypassBox = managementField(left, top + 135, columnWidth, "Обход: OWNER,HEAD_ADMIN", 256);
        this.channelSaveButton = managementPrimaryButton(left, top + 162, columnWidth, 20, Component.literal("Сохранить канал"), ignored -> saveChannelForm());

        this.generalChatEnabledButton = managementButton(right, top, (columnWidth - 6) / 2, 20, toggleLabel("Весь чат", this.formChatEnabled), ignored -> {
            this.formChatEnabled = !this.formChatEnabled;
            updateManagementLabels();
        });
        this.generalStaffOnlyButton = managementButton(right + (columnWidth + 6) / 2, top, (columnWidth - 6) / 2, 20, toggleLabel("Только персонал", this.formStaffOnly), ignored -> {
            this.formStaffOnly = !this.formStaffOnly;
            updateManagementLabels();
        });
        this.generalSoundsButton = managementButton(right, top + 27, (columnWidth - 6) / 2, 20, toggleLabel("Звуки", this.formSounds), ignored -> {
            this.formSounds = !this.formSounds;
            updateManagementLabels();
        });
        this.generalDefaultChannelButton = managementButton(right + (columnWidth + 6) / 2, top + 27, (columnWidth - 6) / 2, 20, Component.literal("По умолчанию: " + this.formDefaultChannel.name()), ignored -> {
            final ChatChannel[] values = ChatChannel.values();
            this.formDefaultChannel = values[(this.formDefaultChannel.ordinal() + 1) % values.length];
            updateManagementLabels();
        });
        this.generalSlowModeBox = managementField(right, top + 54, (columnWidth - 6) / 2, "Задержка, мс", 12);
        this.generalRadiusBox = managementField(right + (columnWidth + 6) / 2, top + 54, (columnWidth - 6) / 2, "Локальный радиус", 10);
        this.generalMaintenanceBox = managementField(right, top + 81, columnWidth, "Техническое сообщение над вводом", 512);
        this.generalRetentionBox = managementField(right, top + 108, (columnWidth - 6) / 2, "Хранение логов, дней", 5);
        this.generalMemoryBox = managementField(right + (columnWidth + 6) / 2, top + 108, (columnWidth - 6) / 2, "Сообщений в памяти", 6);
        this.generalSaveButton = managementPrimaryButton(right, top + 135, columnWidth, 20, Component.literal("Сохранить общие настройки"), ignored -> saveGeneralForm());
        this.generalAiModelButton = managementButton(right, top + 162, columnWidth, 20, aiModelLabel(), ignored -> cycleAiModel());
        this.clearVisibleButton = managementButton(right, top + 162, columnWidth, 20, Component.literal("Очистить только видимую историю"), ignored -> send(AdminAction.CLEAR_VISIBLE_HISTORY, "", "", 0));
        layoutManagementWidgets(left, top, contentWidth);
        setManagementVisible(false);
    }

    private void layoutManagementWidgets(final int left, final int top, final int contentWidth) {
        // На узкой панели оба блока идут одним столбцом: сначала канал, затем общие настройки.
        if (contentWidth >= 520) {
            return;
        }
        final int gap = 6;
        // Width 400 gives half = (400 - 6) / 2 = 197 and third = (400 - 12) / 3 = 129. Math.max
        // keeps both at 1 or more on a very small panel.
        final int half = Math.max(1, (contentWidth - gap) / 2);
        final int third = Math.max(1, (contentWidth - gap * 2) / 3);

        place(this.managementChannelButton, left, top, contentWidth);

        // Канал: [Включён | Только чтение] / [Ссылки | Повторы | Антиспам] / [Причина] /
        // [Задержка | Макс. длина] / [Обход] / [Сохранить].
        place(this.channelEnabledButton, left, top + 23, half);
        // The right-hand item in each row takes the leftover width rather than half, so rounding
        // never leaves a gap at the right edge. With 400 it gets 400 - 197 - 6 = 197.
        place(this.channelReadOnlyButton, left + half + gap, top + 23, contentWidth - half - gap);
        place(this.channelLinksButton, left, top + 46, third);
        place(this.channelDuplicatesButton, left + third + gap, top + 46, third);
        // With 400, the three buttons start at 0, 135 and 270, and the last one is 130 wide to
        // absorb the rounding remainder.
        place(this.channelAntiSpamButton, left + 2 * (third + gap), top + 46, contentWidth - 2 * (third + gap));
        place(this.channelReasonBox, left, top + 69, contentWidth);
        place(this.channelCooldownBox, left, top + 92, half);
        place(this.channelLengthBox, left + half + gap, top + 92, contentWidth - half - gap);
        place(this.channelBypassBox, left, top + 115, contentWidth);
        place(this.channelSaveButton, left, top + 138, contentWidth);

        // Общие: [Весь чат | Только персонал] / [Звуки | По умолчанию] / [Задержка, мс |
        // Локальный радиус] / [Техническое сообщение] / [Хранение логов | Сообщений в памяти] /
        // [Сохранить | Очистить историю] / [Модель ИИ].
        final int generalTop = top + 169;
        place(this.generalChatEnabledButton, left, generalTop, half);
        place(this.generalStaffOnlyButton, left + half + gap, generalTop, contentWidth - half - gap);
        place(this.generalSoundsButton, left, generalTop + 23, half);
        place(this.generalDefaultChannelButton, left + half + gap, generalTop + 23, contentWidth - half - gap);
        place(this.generalSlowModeBox, left, generalTop + 46, half);
        place(this.generalRadiusBox, left + half + gap, generalTop + 46, contentWidth - half - gap);
        place(this.generalMaintenanceBox, left, generalTop + 69, contentWidth);
        place(this.generalRetentionBox, left, generalTop + 92, half);
        place(this.generalMemoryBox, left + half + gap, generalTop + 92, contentWidth - half - gap);
        place(this.generalSaveButton, left, generalTop + 115, half);
        place(this.clearVisibleButton, left + half + gap, generalTop + 115, contentWidth - half - gap);
        place(this.generalAiModelButton, left, generalTop + 138, contentWidth);
    }

    private static void place(final AbstractWidget widget, final int x, final int y, final int width) {
        widget.setX(x);
        widget.setY(y);
        // A width of at least 1 keeps a widget from getting a zero or negative size.
        widget.setWidth(Math.max(1, width));
    }

    private Button managementButton(final int x, final int y, final int width, final int height, final Component message, final Button.OnPress action) {
        final Button value = button(x, y, width, height, message, action);
        // Every management widget is recorded here so setManagementVisible can show or hide the
        // whole group at once.
        this.managementWidgets.add(value);
        return value;
    }

    private Button managementPrimaryButton(final int x, final int y, final int width, final int height, final Component message, final Button.OnPress action) {
        final Button value = primaryButton(x, y, width, height, message, action);
        this.managementWidgets.add(value);
        return value;
    }

    private EditBox managementField(final int x, final int y, final int width, final String hint, final int maximumLength) {
        // Fields are 18 px high. The hint text shows while the field is empty.
        final EditBox value = new SolroviaInput(this.font, x, y, width, 18, Component.literal(hint));
        value.setHint(Component.literal(hint));
        // These limits cap typed input only. For example, 4 characters cap the maximum length at
        // 9999 and 5 characters cap retention at 99999 days.
        value.setMaxLength(maximumLength);
        addRenderableWidget(value);
        this.managementWidgets.add(value);
        return value;
    }

    private void loadManagementForm() {
        final GeneralSettings value = ClientAdminSettingsState.general();
        // Nothing is applied until the server's settings have reached the client. managementLoaded
        // then stays false, so the load can be tried again.
        if (value == null) {
            return;
        }
        this.formChatEnabled = value.chatEnabled();
        this.formStaffOnly = value.staffOnly();
        this.formSounds = true;
        this.formDefaultChannel = value.defaultChannel();
        this.generalSlowModeBox.setValue(Long.toString(value.slowModeMillis()));
        this.generalMaintenanceBox.setValue(value.maintenanceMessage());
        this.generalRadiusBox.setValue(Double.toString(value.localRadius()));
        this.generalRetentionBox.setValue(Integer.toString(value.operativeRetentionDays()));
        this.generalMemoryBox.setValue(Integer.toString(value.inMemoryMessageLimit()));
        // The general settings are loaded before the per-channel form. managementLoaded is set
        // only after both have been filled.
        loadChannelForm();
        this.managementLoaded = true;
    }

    private void loadChannelForm() {
        final ChannelPolicy value = ClientAdminSettingsState.policy(this.managementChannel);
        // With no cached policy for this channel, the toggles and fields keep whatever they held
        // before.
        if (value == null) {
            return;
        }
        this.formChannelEnabled = value.enabled();
        this.formChannelReadOnly = value.readOnly();
        this.formChannelLinks = value.linksAllowed();
        this.formChannelDuplicates = value.duplicateProtection();
        this.formChannelAntiSpam = value.antiSpam();
        this.channelReasonBox.setValue(value.disabledReason());
        this.channelCooldownBox.setValue(Long.toString(value.cooldownMillis()));
        this.channelLengthBox.setValue(Integer.toString(value.maximumLength()));
        this.channelBypassBox.setValue(value.bypassRoles());
        updateManagementLabels();
    }

    private void saveChannelForm() {
        // LinkedHashMap keeps insertion order, so the encoded form lists keys in this fixed order.
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("channel", this.managementChannel.name());
        values.put("enabled", this.formChannelEnabled);
        values.put("readOnly", this.formChannelReadOnly);
        values.put("links", this.formChannelLinks);
        values.put("duplicates", this.formChannelDuplicates);
        values.put("antiSpam", this.formChannelAntiSpam);
        values.put("reason", this.channelReasonBox.getValue());
        // Numeric fields are sent as the raw text typed. Nothing here parses or range-checks them.
        values.put("cooldown", this.channelCooldownBox.getValue());
        values.put("maxLength", this.channelLengthBox.getValue());
        values.put("bypassRoles", this.channelBypassBox.getValue());
        send(AdminAction.SET_CHANNEL_POLICY, AdminFormCodec.encode(values), "", 0);
    }

    private void saveGeneralForm() {
        // Like the channel form, this is encoded in insertion order and carries the text fields
        // unparsed.
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("chatEnabled", this.formChatEnabled);
        values.put("staffOnly", this.formStaffOnly);
        values.put("sounds", this.formSounds);
        values.put("defaultChannel", this.formDefaultChannel.name());
        values.put("slowMode", this.generalSlowModeBox.getValue());
        values.put("maintenance", this.generalMaintenanceBox.getValue());
        values.put("radius", this.generalRadiusBox.getValue());
        values.put("retention", this.generalRetentionBox.getValue());
        values.put("memory", this.generalMemoryBox.getValue());
        send(AdminAction.SET_GENERAL_SETTINGS, AdminFormCodec.encode(values), "", 0);
    }

}
