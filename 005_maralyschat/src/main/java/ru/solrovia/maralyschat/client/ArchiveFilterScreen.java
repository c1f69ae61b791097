/*
 * Filter dialog for the admin log table, opened over a parent screen. The user cycles a channel
 * and types a player name. Apply encodes both with AdminFormCodec and passes the result to the
 * applied callback, Reset passes an empty string, and every exit returns to the parent through
 * onClose. The channel lives in a field while the button and input are rebuilt by init, so
 * cycleChannel relies on init having run.
 */
package ru.solrovia.maralyschat.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import ru.solrovia.maralyschat.network.AdminFormCodec;

public final class ArchiveFilterScreen extends Screen {
	private final Screen parent;
	private final Consumer<String> applied;
	private EditBox playerBox;
	private Button channelButton;
	/**
	 * "" means all channels; cycleChannel steps from "" to GLOBAL to LOCAL to CLAN and back to "",
	 * and never offers ADMIN.
	 */
	private String channel = "";

	public ArchiveFilterScreen(Screen parent, Consumer<String> applied) {
		super(Component.literal("Фильтры логов"));
		this.parent = parent;
		this.applied = applied;
	}

	@Override
	protected void init() {
		int left = (this.width - this.panelWidth()) / 2;
		int top = (this.height - this.panelHeight()) / 2;
		int fullWidth = this.panelWidth() - 32;
		this.channelButton = this.addRenderableWidget(SolroviaButton.create(left + 16,
			top + 58, fullWidth, 22, channelLabel(), ignored -> this.cycleChannel()));

		this.playerBox = new SolroviaInput(this.font, left + 16, top + 88, fullWidth, 20,
			Component.literal("Ник игрока"));
		this.playerBox.setHint(Component.literal("Введите ник игрока"));
		this.playerBox.setMaxLength(64);
		this.addRenderableWidget(this.playerBox);

		int buttonY = top + this.panelHeight() - 34;
		int gap = 6;
		// Three buttons share the width after two 6-pixel gaps, and Back takes whatever remains,
		// absorbing the rounding. Example: fullWidth 358 gives 115 for each of the first two and
		// 116 for Back.
		int buttonWidth = Math.max(1, (fullWidth - gap * 2) / 3);
		this.addRenderableWidget(SolroviaButton.createPrimary(left + 16, buttonY,
			buttonWidth, 22, Component.literal("Применить"), ignored -> this.apply()));
		this.addRenderableWidget(SolroviaButton.create(left + 16 + buttonWidth + gap,
			buttonY, buttonWidth, 22, Component.literal("Сбросить"), ignored -> {
				// Reset hands the callback an empty string instead of an encoded form.
				this.applied.accept("");
				this.onClose();
			}));
		int backX = left + 16 + (buttonWidth + gap) * 2;
		this.addRenderableWidget(SolroviaButton.create(backX, buttonY,
			Math.max(1, left + 16 + fullWidth - backX), 22, Component.literal("Назад"),
			ignored -> this.onClose()));
	}

	private void cycleChannel() {
		this.channel = switch (this.channel) {
			case "" -> "GLOBAL";
			case "GLOBAL" -> "LOCAL";
			case "LOCAL" -> "CLAN";
			default -> "";
		};
		this.channelButton.setMessage(channelLabel());
	}

	private Component channelLabel() {
		String label = switch (this.channel) {
			case "GLOBAL" -> "Глобальный";
			case "LOCAL" -> "Локальный";
			case "CLAN" -> "Клановый";
			default -> "Все";
		};
		return Component.literal("Канал: " + label);
	}

	private void apply() {
		// LinkedHashMap iterates in insertion order: channel, then player.
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("channel", this.channel);
		// The player name is trimmed; an empty name is still included as "".
		form.put("player", this.playerBox.getValue().trim());
		this.applied.accept(AdminFormCodec.encode(form));
		this.onClose();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
		int left = (this.width - this.panelWidth()) / 2;
		int top = (this.height - this.panelHeight()) / 2;
		UiDrawing.drawPanel(graphics, left, top, left + this.panelWidth(), top + this.panelHeight());
		UiDrawing.drawDivider(graphics, left + 1, top + 44, left + this.panelWidth() - 1);
		graphics.fill(left, top + 10, left + 3, top + 34, SolroviaTheme.ACCENT);
		graphics.drawString(this.font, "ФИЛЬТРЫ ЛОГОВ", left + 16, top + 14, SolroviaTheme.PRIMARY_TEXT, false);
		graphics.drawString(this.font, "Выберите канал и игрока для таблицы логов.",
			left + 16, top + 29, SolroviaTheme.SECONDARY_TEXT, false);
		for (Renderable renderable : this.renderables) {
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	private int panelWidth() {
		// 52% of the screen width clamped to 390–520, but never wider than the screen minus 24; an
		// 800-pixel screen gives 416.
		return Math.min(this.width - 24, Mth.clamp((int) (this.width * 0.52F), 390, 520));
	}

	private int panelHeight() {
		// A fixed 170 pixels unless the screen is shorter than 194.
		return Math.min(this.height - 24, 170);
	}

	@Override
	public void onClose() {
		// Back, Apply and Reset all end here, which restores the parent screen.
		this.minecraft.setScreen(this.parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.renderBackground(graphics, mouseX, mouseY, partialTick);
		graphics.fill(0, 0, this.width, this.height, SolroviaTheme.BACKGROUND_DIM);
	}

	@Override
	public void renderTransparentBackground(GuiGraphics graphics) {
	}

	@Override
	protected void renderBlurredBackground(float partialTick) {
		super.renderBlurredBackground(partialTick);
	}
}
