/*
 * Shows the full details text of one admin log row in a centred panel, with the row id as
 * subtitle, a copy button and a back button. init rewraps the text into lines for the current
 * panel width. mouseScrolled moves a line offset within those lines, and render draws only the
 * window of lines that fits.
 */
package ru.solrovia.maralyschat.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import ru.solrovia.maralyschat.network.AdminLogRow;

public final class AuditDetailsScreen extends Screen {
	private final Screen parent;
	private final AdminLogRow row;
	/**
	 * Wrapped display lines, rebuilt on each init so that a resize rewraps them to the new width.
	 */
	private final List<FormattedCharSequence> lines = new ArrayList<>();
	private int scroll;

	public AuditDetailsScreen(Screen parent, AdminLogRow row) {
		super(Component.literal("Детали действия"));
		this.parent = parent;
		this.row = row;
	}

	@Override
	protected void init() {
		this.rebuildLines();
		int left = (this.width - this.panelWidth()) / 2;
		int bottom = (this.height + this.panelHeight()) / 2;
		this.addRenderableWidget(SolroviaButton.create(left + 16, bottom - 32,
			110, 20, Component.literal("Копировать"),
			ignored -> this.minecraft.keyboardHandler.setClipboard(this.row.details())));
		this.addRenderableWidget(SolroviaButton.create(left + this.panelWidth() - 126,
			bottom - 32, 110, 20, Component.translatable("gui.back"),
			ignored -> this.onClose()));
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Uses the same visible-line count as render. Each notch moves three lines, and the offset
		// stops once the last line is in view. Example: panelHeight 360 shows 24 lines, so 100
		// lines allow offsets 0 to 76.
		int visible = Math.max(1, (this.panelHeight() - 96) / 11);
		this.scroll = Mth.clamp(this.scroll - (int) Math.signum(scrollY) * 3,
			0, Math.max(0, this.lines.size() - visible));
		return true;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
		int panelWidth = this.panelWidth();
		int panelHeight = this.panelHeight();
		int left = (this.width - panelWidth) / 2;
		int top = (this.height - panelHeight) / 2;
		UiDrawing.drawPanel(graphics, left, top, left + panelWidth, top + panelHeight);
		UiDrawing.drawDivider(graphics, left + 1, top + 42, left + panelWidth - 1);
		graphics.fill(left, top + 10, left + 3, top + 33, SolroviaTheme.ACCENT);
		graphics.drawString(this.font, Component.literal("Детали действия"),
			left + 16, top + 14, SolroviaTheme.PRIMARY_TEXT, false);
		graphics.drawString(this.font, this.row.id().toString(), left + 16,
			top + 27, SolroviaTheme.SECONDARY_TEXT, false);

		int y = top + 54;
		int visible = Math.max(1, (panelHeight - 96) / 11);
		for (int index = this.scroll; index < Math.min(this.lines.size(),
			this.scroll + visible); index++) {
			graphics.drawString(this.font, this.lines.get(index), left + 16,
				y, SolroviaTheme.PRIMARY_TEXT, false);
			y += 11;
		}
		for (Renderable renderable : this.renderables) {
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	private void rebuildLines() {
		this.lines.clear();
		// The wrap width leaves margins inside the panel but never drops below 80 pixels.
		int width = Math.max(80, this.panelWidth() - 36);
		// The -1 limit keeps trailing empty lines, and an empty wrap result becomes one EMPTY
		// line, so blank lines still take up a row.
		for (String line : this.row.details().split("\\R", -1)) {
			List<FormattedCharSequence> wrapped = this.font.split(Component.literal(line), width);
			this.lines.addAll(wrapped.isEmpty() ? List.of(FormattedCharSequence.EMPTY) : wrapped);
		}
	}

	private int panelWidth() {
		// 70% of the screen width clamped to 520–900, never wider than the screen minus 24.
		return Math.min(this.width - 24, Mth.clamp((int) (this.width * 0.70F), 520, 900));
	}

	private int panelHeight() {
		// 78% of the screen height clamped to 360–620, never taller than the screen minus 24.
		return Math.min(this.height - 24, Mth.clamp((int) (this.height * 0.78F), 360, 620));
	}

	@Override
	public void onClose() {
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
}
