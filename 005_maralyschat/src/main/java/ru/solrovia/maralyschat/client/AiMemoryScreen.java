/*
 * Admin screen that lists the AI memory entries passed in at construction, filtered by scope, with
 * buttons that send add-note and clear-memory actions to the server. render rebuilds the filtered
 * list every frame from entries, filter and scroll. mouseClicked sets the filter from clicks on
 * the header labels drawn by drawFilter and repeats their offsets. Add and Clear reach the server
 * only through send. The shown entries stay fixed for the life of the screen.
 */
package ru.solrovia.maralyschat.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.network.AdminAction;
import ru.solrovia.maralyschat.network.ChatPayloads;

public final class AiMemoryScreen extends Screen {
	/**
	 * Copied once, so later changes to the caller's list do not change what is shown.
	 */
	private final List<ChatPayloads.AiMemoryEntry> entries;
	private EditBox input;
	/**
	 * 0 shows every entry, 1 only scope SERVER and 2 only scope PERSONAL; scopes are matched
	 * case-insensitively.
	 */
	private int filter;
	/**
	 * Pixel offset, never negative, that is subtracted from the first row's y.
	 */
	private int scroll;

	public AiMemoryScreen(List<ChatPayloads.AiMemoryEntry> entries) {
		super(Component.literal("Solrovia AI Memory"));
		this.entries = entries == null ? List.of() : List.copyOf(entries);
	}

	@Override
	protected void init() {
		int panelWidth = Math.min(620, this.width - 32);
		int x = (this.width - panelWidth) / 2;
		// y is the button row: 34 pixels above the screen bottom, capped at 286; the note input
		// sits 31 pixels above it.
		int y = Math.min(this.height - 34, 286);
		this.input = new SolroviaInput(this.font, x + 16, y - 31, panelWidth - 32,
			20, Component.literal("AI memory note"));
		this.input.setMaxLength(512);
		this.input.setHint(Component.literal("Server note for AI memory..."));
		this.addRenderableWidget(this.input);
		this.addRenderableWidget(SolroviaButton.createPrimary(x + 16, y, 92, 22,
			Component.literal("Add"), ignored -> this.addMemory()));
		this.addRenderableWidget(SolroviaButton.create(x + 116, y, 92, 22,
			Component.literal("Clear"), ignored -> send(AdminAction.CLEAR_AI_MEMORY, "")));
		this.addRenderableWidget(SolroviaButton.create(x + panelWidth - 108,
			y, 92, 22, Component.literal("Close"), ignored -> this.onClose()));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
	                             float partialTick) {
		graphics.fill(0, 0, this.width, this.height, 0xF0050505);
	}

	@Override
	public void renderTransparentBackground(GuiGraphics graphics) {
	}

	@Override
	protected void renderBlurredBackground(float partialTick) {
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY,
	                   float partialTick) {
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
		int panelWidth = Math.min(620, this.width - 32);
		int x = (this.width - panelWidth) / 2;
		int y = 24;
		int bottom = Math.min(this.height - 16, 318);
		UiDrawing.drawPanel(graphics, x, y, x + panelWidth, bottom);
		graphics.fill(x, y + 13, x + 3, y + 31, SolroviaTheme.ACCENT);
		graphics.drawString(this.font, "SOLROVIA CHAT", x + 16, y + 14,
			SolroviaTheme.PRIMARY_TEXT, true);
		graphics.drawString(this.font, "AI MEMORY", x + 102, y + 14,
			SolroviaTheme.ACCENT, true);
		graphics.drawString(this.font, "Notes saved in the world database",
			x + 16, y + 29, SolroviaTheme.SECONDARY_TEXT, false);
		int filterX = x + panelWidth;
		drawFilter(graphics, filterX, y);
		int listX = x + 16;
		int listY = y + 54;
		int listRight = x + panelWidth - 16;
		// Leaves 74 pixels below the list for the note input and the button row.
		int listBottom = bottom - 74;
		UiDrawing.roundedRect(graphics, listX, listY, listRight, listBottom,
			6, SolroviaTheme.STATUS_ROW);
		List<ChatPayloads.AiMemoryEntry> visible = new ArrayList<>();
		for (ChatPayloads.AiMemoryEntry entry : this.entries) {
			if (this.filter == 0
				|| this.filter == 1 && "SERVER".equalsIgnoreCase(entry.scope())
				|| this.filter == 2 && "PERSONAL".equalsIgnoreCase(entry.scope())) {
				visible.add(entry);
			}
		}
		// Rows start 9 pixels into the list box and move up by the scroll offset; the scissor
		// below hides rows that leave the box.
		int rowY = listY + 9 - this.scroll;
		graphics.enableScissor(listX, listY, listRight, listBottom);
		for (int index = 0; index < visible.size(); index++) {
			ChatPayloads.AiMemoryEntry entry = visible.get(index);
			graphics.fill(listX + 6, rowY - 3, listRight - 6, rowY + 26,
				(index % 2 == 0 ? 0x381A1A1A : 0x20101010));
			graphics.drawString(this.font, entry.scope() + "  " + entry.owner(),
				listX + 12, rowY, SolroviaTheme.PRIMARY_TEXT, false);
			graphics.drawString(this.font, this.font.plainSubstrByWidth(
					entry.text(), listRight - listX - 28),
				listX + 12, rowY + 11, SolroviaTheme.PRIMARY_TEXT, false);
			graphics.drawString(this.font, entry.source(), listX + 12,
				rowY + 21, SolroviaTheme.SECONDARY_TEXT, false);
			// The 33-pixel row pitch is the same step that mouseScrolled uses, so one notch moves
			// exactly one row.
			rowY += 33;
		}
		graphics.disableScissor();
		if (visible.isEmpty()) {
			graphics.drawCenteredString(this.font, "No saved notes",
				(listX + listRight) / 2, listY + 28, SolroviaTheme.SECONDARY_TEXT);
		}
		// Widgets are drawn here directly, not by super.render, and after the list so they stay on
		// top.
		for (Renderable renderable : this.renderables) {
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	private void drawFilter(GuiGraphics graphics, int right, int y) {
		graphics.drawString(this.font, "ALL", right - 180, y + 15,
			this.filter == 0 ? SolroviaTheme.ACCENT : SolroviaTheme.SECONDARY_TEXT, false);
		graphics.drawString(this.font, "SERVER", right - 140, y + 15,
			this.filter == 1 ? SolroviaTheme.ACCENT : SolroviaTheme.SECONDARY_TEXT, false);
		graphics.drawString(this.font, "PERSONAL", right - 82, y + 15,
			this.filter == 2 ? SolroviaTheme.ACCENT : SolroviaTheme.SECONDARY_TEXT, false);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		int panelWidth = Math.min(620, this.width - 32);
		int x = (this.width - panelWidth) / 2;
		// With the panel top at 24 the labels sit at y 39, inside this 32–52 band. Any click in
		// the band is consumed and resets scroll, even outside the three label ranges.
		if (mouseY >= 32 && mouseY <= 52) {
			// The horizontal ranges use the same offsets from the panel's right edge as
			// drawFilter: 180, 140 and 82.
			if (mouseX >= x + panelWidth - 180
				&& mouseX < x + panelWidth - 140) {
				this.filter = 0;
			} else if (mouseX >= x + panelWidth - 140
				&& mouseX < x + panelWidth - 82) {
				this.filter = 1;
			} else if (mouseX >= x + panelWidth - 82
				&& mouseX < x + panelWidth - 16) {
				this.filter = 2;
			}
			this.scroll = 0;
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY,
	                             double scrollX, double scrollY) {
		// Each notch moves one row; only the lower bound is clamped, at zero.
		this.scroll = Math.max(0, this.scroll - (int) Math.signum(scrollY) * 33);
		return true;
	}

	private void addMemory() {
		// The note is trimmed and skipped when blank; the box is cleared only after a send.
		String value = this.input.getValue().trim();
		if (!value.isBlank()) {
			send(AdminAction.ADD_AI_MEMORY, value);
			this.input.setValue("");
		}
	}

	private static void send(AdminAction action, String details) {
		// These actions carry only the action and its text; the last two fields are sent as an
		// empty string and zero.
		PacketDistributor.sendToServer(new ChatPayloads.AdminActionPayload(
			ClientSequence.next(), action, details, "", 0));
	}
}
