/*
 * Builds the client-side ticket interface: a form for players to file a ticket, a paged grid of
 * tickets for staff, a detail view with staff actions, and sub-forms for closing a ticket and
 * messaging its author. The static entry points open these screens or push a refreshed ticket view
 * into whichever of the list or detail screens is showing. Every screen except the about panel
 * extends SolroviaScreen, which draws the shared dimmed, themed backdrop and handles the hidden
 * about shortcut. Screens take their colours from static fields copied from the active theme, and
 * their widths and positions from contentWidth and contentLeft. Each sub-screen keeps a parent
 * reference and returns to it, so the chain runs list, details, then the close or message form,
 * and back. Staff actions, closes and messages are only sent to the server; a screen changes its
 * content only when updateTicket later hands it a new ticket view.
 */
package ru.solrovia.tickets.client;

import com.mojang.authlib.GameProfile;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.FittingMultiLineTextWidget;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import ru.solrovia.tickets.TicketPayloads;
import ru.solrovia.tickets.TicketStatus;

/**
 * Static holder that cannot be instantiated; its nested screens are private, so callers reach them
 * only through the open and update methods below.
 */
public final class ClientScreens {

	// Активные тема и раскладка задаются константами.
	private static final UiTheme activeTheme = UiTheme.NEON;
	private static final UiLayout activeLayout = UiLayout.CLASSIC;
	/**
	 * Copied once from activeTheme when the class loads, so every screen and button reads these
	 * fields rather than the theme itself; changing activeTheme re-colours the whole interface.
	 */
	private static int PRIMARY = activeTheme.primary;
	private static int SECONDARY = activeTheme.secondary;
	private static int WHITE = activeTheme.text;
	private static int GRAY = activeTheme.mutedText;
	private static int DARK_PANEL = activeTheme.background;
	private static int PANEL = activeTheme.panel;
	private static int PANEL_HOVER = activeTheme.panelHover;
	private static int BUTTON_PANEL = activeTheme.button;
	private static int DISABLED_BORDER = activeTheme.disabledBorder;
	/**
	 * These three colours are fixed and do not vary with the theme.
	 */
	private static final int PRESSED_ORANGE = 0xFFB95600;
	private static final int MAIN_BORDER = 0x2EFFFFFF;
	private static final int ELEMENT_BORDER = 0x1AFFFFFF;

	// Тема задаёт только цвета интерфейса.
	private enum UiTheme {
		/**
		 * Each constant lists its colours as ARGB ints in constructor order: primary, secondary,
		 * text, muted text, background, panel, panel hover, button, disabled border.
		 */
		NEON("Solrovia", 0xFFD86703, 0xFFE87408, 0xFFF1F1F1, 0xFFA7A7AA, 0x7A080808, 0xC7080808, 0xB31A1A1A, 0xFFD86703,
				0x1AFFFFFF),
		AURORA("Аврора", 0xFF8B5CFF, 0xFF33F0D0, 0xFFF7F3FF, 0xFFB8B0D5, 0xF2080716, 0xF2131230, 0xF2292352, 0xF2161236,
				0xFF4A416E);

		private final String displayName;
		private final int primary;
		private final int secondary;
		private final int text;
		private final int mutedText;
		private final int background;
		private final int panel;
		private final int panelHover;
		private final int button;
		private final int disabledBorder;

		/**
		 * Argument order must match the field order exactly, since every argument is a plain int
		 * and a swap would not be caught at compile time.
		 */
		UiTheme(String displayName, int primary, int secondary, int text, int mutedText, int background, int panel,
				int panelHover, int button, int disabledBorder) {
			this.displayName = displayName;
			this.primary = primary;
			this.secondary = secondary;
			this.text = text;
			this.mutedText = mutedText;
			this.background = background;
			this.panel = panel;
			this.panelHover = panelHover;
			this.button = button;
			this.disabledBorder = disabledBorder;
		}
	}

	// Раскладка определяет ширину и положение содержимого экранов.
	private enum UiLayout {
		/**
		 * Chosen through activeLayout; the layout decides the frame in drawLayoutFrame, the column
		 * limit in the ticket grid, and the widths from contentWidth.
		 */
		CLASSIC("Классика"), WIDE("Широкая"), SIDEBAR("Боковая");

		private final String displayName;

		UiLayout(String displayName) {
			this.displayName = displayName;
		}
	}

	/**
	 * Picks the caller's width for the active layout, then caps it at the screen width minus a
	 * margin: 40 px for centred layouts, 176 px for the sidebar, with a 160 px floor. Example: a
	 * 300 px screen in CLASSIC asking for 360 gets min(360, max(160, 260)) = 260. Each screen
	 * calls this from both init and render with the same arguments, so widgets and labels line up.
	 */
	private static int contentWidth(int screenWidth, int classicWidth, int wideWidth, int sidebarWidth) {
		int available = switch (activeLayout) {
			case CLASSIC, WIDE -> Math.max(160, screenWidth - 40);
			case SIDEBAR -> Math.max(160, screenWidth - 176);
		};
		int desired = switch (activeLayout) {
			case CLASSIC -> classicWidth;
			case WIDE -> wideWidth;
			case SIDEBAR -> sidebarWidth;
		};
		return Math.min(desired, available);
	}

	/**
	 * Example: in SIDEBAR on a 500 px screen, a content width of 324 gives max(148, 500 - 324 -
	 * 28) = 148, which puts the form just right of the decorative column.
	 */
	private static int contentLeft(int screenWidth, int contentWidth) {
		// Боковой режим сдвигает содержимое вправо от декоративной колонки,
		// остальные режимы центрируют его.
		if (activeLayout == UiLayout.SIDEBAR && screenWidth >= 390) {
			return Math.max(148, screenWidth - contentWidth - 28);
		}
		// Below 390 px the sidebar layout falls back to centring, because there is no room beside
		// the column. Example: width 300 and content 260 give (300 - 260) / 2 = 20.
		return (screenWidth - contentWidth) / 2;
	}

	private ClientScreens() {}

	public static void openTicketForm() {
		Minecraft.getInstance().setScreen(new TicketFormScreen());
	}

	/**
	 * Only forwards the flag to ClientTicketControls; no screen here reads it.
	 */
	public static void setAdminAccess(boolean allowed) {
		ClientTicketControls.setAdminAccess(allowed);
	}

	/**
	 * The false flag selects the live list, which has a status filter; openDeletedTickets passes
	 * true for the read-only archive.
	 */
	public static void openAdminTickets(List<TicketPayloads.TicketView> tickets) {
		Minecraft.getInstance().setScreen(new AdminTicketsScreen(tickets, false));
	}

	public static void openDeletedTickets(List<TicketPayloads.TicketView> tickets) {
		Minecraft.getInstance().setScreen(new AdminTicketsScreen(tickets, true));
	}

	/**
	 * A ticket view that arrives while neither screen is on top is dropped here. When the details
	 * screen is showing, it also forwards the view to its parent list, so going back shows the new
	 * state.
	 */
	public static void updateTicket(TicketPayloads.TicketView ticket) {
		Screen currentScreen = Minecraft.getInstance().screen;
		if (currentScreen instanceof TicketDetailsScreen detailsScreen) {
			detailsScreen.updateTicket(ticket);
		} else if (currentScreen instanceof AdminTicketsScreen adminScreen) {
			adminScreen.replaceTicket(ticket);
		}
	}

	/**
	 * Shared base for the ticket screens: draws a blurred world behind a dark overlay, the themed
	 * panel and the layout frame, then the widgets and the brand badge, and intercepts the about
	 * shortcut.
	 */
	private abstract static class SolroviaScreen extends Screen {
		protected SolroviaScreen(Component title) {
			super(title);
		}

		/**
		 * The blur strength is forced to 10 only for the duration of renderBlurredBackground and
		 * restored in finally, so the player's own setting survives even if rendering throws. The
		 * blur is skipped when no level is loaded.
		 */
		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			if (minecraft != null && minecraft.level != null) {
				int configuredBlur = minecraft.options.getMenuBackgroundBlurriness();
				minecraft.options.menuBackgroundBlurriness().set(10);
				try {
					renderBlurredBackground(partialTick);
				} finally {
					minecraft.options.menuBackgroundBlurriness().set(configuredBlur);
				}
			}
			super.render(graphics, mouseX, mouseY, partialTick);

			// Затемнение, фон темы и рамка раскладки рисуются поверх, затем виджеты.
			graphics.fill(0, 0, width, height, 0x7A000000);
			// Drawn after super.render so these fills cover whatever the base class painted.
			drawThemeBackground(graphics);
			drawLayoutFrame(graphics);

			// Widgets are drawn after the overlay and frame fills, so they appear above them; the
			// badge comes last so nothing hides it.
			for (Renderable renderable : renderables) {
				renderable.render(graphics, mouseX, mouseY, partialTick);
			}
			drawWatermark(graphics);
		}

		/**
		 * A one-pixel border, inset 5 px from each edge, with the background colour filling the
		 * area inset 6 px.
		 */
		private void drawThemeBackground(GuiGraphics graphics) {
			graphics.fill(5, 5, width - 5, height - 5, MAIN_BORDER);
			graphics.fill(6, 6, width - 6, height - 6, DARK_PANEL);
		}

		/**
		 * CLASSIC draws no frame. WIDE draws one bordered panel across most of the screen. SIDEBAR
		 * draws a left column with caption text.
		 */
		private void drawLayoutFrame(GuiGraphics graphics) {
			switch (activeLayout) {
				case WIDE -> {
					graphics.fill(22, 42, width - 22, height - 36, MAIN_BORDER);
					graphics.fill(23, 43, width - 23, height - 37, PANEL);
				}
				case SIDEBAR -> {
					// The column's right edge follows a quarter of the screen width, clamped to
					// 110..138 px; on a 480 px screen it sits at 120.
					int sidebarRight = Math.min(138, Math.max(110, width / 4));
					graphics.fill(9, 34, sidebarRight, height - 10, MAIN_BORDER);
					graphics.fill(10, 35, sidebarRight - 1, height - 11, PANEL);
					graphics.drawString(font, "TICKET DESK", 18, 78, WHITE, false);
					graphics.drawString(font, activeTheme == UiTheme.NEON ? "NEON SYSTEM" : "AURORA SYSTEM", 18, 90,
							GRAY, false);
				}
				default -> {}
			}
		}

		/**
		 * A badge in the top-right corner with a 12 px margin, sized to the brand text plus 17 px
		 * of padding and surrounded by a one-pixel border.
		 */
		private void drawWatermark(GuiGraphics graphics) {
			String brand = "Solrovia";
			int badgeWidth = font.width(brand) + 17;
			int badgeHeight = 19;
			int left = width - badgeWidth - 12;
			int top = 12;
			graphics.fill(left - 1, top - 1, left + badgeWidth + 1, top + badgeHeight + 1, MAIN_BORDER);
			graphics.fill(left, top, left + badgeWidth, top + badgeHeight, 0xB30B0B0B);
			graphics.drawString(font, brand, left + 10, top + 6, WHITE, false);
		}

		/**
		 * The check fires when either key of the pair is the one just pressed and both are
		 * currently held, so pressing them in either order opens the about screen. Returning true
		 * stops the key from reaching the widgets.
		 */
		@Override
		public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
			// Скрытая страница открывается сочетанием правого Shift и левого Ctrl.
			if ((keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT)
					&& GLFW.glfwGetKey(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
					&& GLFW.glfwGetKey(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS) {
				// The current screen is passed as parent, so closing the about screen returns
				// here.
				minecraft.setScreen(new AboutScreen(this));
				return true;
			}
			return super.keyPressed(keyCode, scanCode, modifiers);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}
	}

	/**
	 * Flat-styled button. The primary variant is filled with the accent colours; the others are
	 * dark with a border that lights up on hover or focus.
	 */
	private static final class NeonButton extends AbstractButton {
		private final Runnable onPress;
		private final boolean primary;

		private NeonButton(int x, int y, int width, int height, Component message, Runnable onPress) {
			this(x, y, width, height, message, false, onPress);
		}

		/**
		 * The primary flag changes only how the button is drawn; pressing always runs the given
		 * Runnable.
		 */
		private NeonButton(int x, int y, int width, int height, Component message, boolean primary, Runnable onPress) {
			super(x, y, width, height, message);
			this.primary = primary;
			this.onPress = onPress;
		}

		@Override
		public void onPress() {
			onPress.run();
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// The pressed look comes from polling the live left mouse state through GLFW rather
			// than from click events, so it shows for as long as the button is held over this
			// widget.
			boolean pressed = active && isHovered()
					&& GLFW.glfwGetMouseButton(Minecraft.getInstance().getWindow().getWindow(),
							GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
			// A disabled primary button falls through to the plain style, so it looks the same as
			// any other inactive button.
			if (primary && active) {
				int inside = pressed ? PRESSED_ORANGE : isHoveredOrFocused() ? SECONDARY : BUTTON_PANEL;
				graphics.fill(getX(), getY(), getRight(), getBottom(), inside);
			} else {
				int border = active && isHoveredOrFocused() ? MAIN_BORDER : DISABLED_BORDER;
				int inside = !active ? 0x73050505 : pressed ? 0xE6050505 : 0xB3050505;
				graphics.fill(getX(), getY(), getRight(), getBottom(), border);
				graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, inside);
			}
			// Text is centred vertically by assuming 8 px glyphs: a 20 px button draws its label 6
			// px below its top.
			graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
					getY() + (getHeight() - 8) / 2, active ? WHITE : GRAY);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	/**
	 * This extends Screen rather than SolroviaScreen, so the hidden shortcut does not work here and
	 * cannot stack a second About screen on top.
	 */
	private static final class AboutScreen extends Screen {
		/**
		 * The screen the shortcut was pressed on; onClose restores it.
		 */
		private final Screen parent;
		private int panelLeft;
		private int panelTop;
		private int panelWidth;
		private int panelHeight;

		private AboutScreen(Screen parent) {
			super(Component.literal("О Solrovia Ticket"));
			this.parent = parent;
		}

		@Override
		protected void init() {
			// The panel is capped at 520 x 300 and otherwise leaves 21 px of margin per side
			// horizontally and 26 px vertically, then is centred.
			panelWidth = Math.min(520, width - 42);
			panelHeight = Math.min(300, height - 52);
			panelLeft = (width - panelWidth) / 2;
			panelTop = (height - panelHeight) / 2;
			// The close button spans the panel minus 42 px on each side and sits 48 px above the
			// panel bottom.
			addRenderableWidget(new NeonButton(panelLeft + 42, panelTop + panelHeight - 48, panelWidth - 84, 28,
					Component.literal("Закрыть"), this::onClose));
		}

		@Override
		public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			// Стандартный фон отключён: фон этого окна рисуется в render.
		}

		/**
		 * This repeats SolroviaScreen's blur and backdrop fills, since this class extends Screen
		 * directly; its own empty renderBackground keeps super.render from painting over them.
		 */
		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			if (minecraft != null && minecraft.level != null) {
				int configuredBlur = minecraft.options.getMenuBackgroundBlurriness();
				minecraft.options.menuBackgroundBlurriness().set(10);
				try {
					renderBlurredBackground(partialTick);
				} finally {
					minecraft.options.menuBackgroundBlurriness().set(configuredBlur);
				}
			}
			// Drawing order matters: overlay, screen frame, panel, text, then super.render for the
			// close button, then the badge on top.
			graphics.fill(0, 0, width, height, 0x7A000000);
			graphics.fill(5, 5, width - 5, height - 5, MAIN_BORDER);
			graphics.fill(6, 6, width - 6, height - 6, DARK_PANEL);
			graphics.fill(panelLeft - 1, panelTop - 1, panelLeft + panelWidth + 1, panelTop + panelHeight + 1,
					MAIN_BORDER);
			graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, PANEL);

			graphics.drawCenteredString(font, "SOLROVIA TICKET", width / 2, panelTop + 27, WHITE);
			graphics.drawCenteredString(font, "Автор: ExampleAuthor (Solrovia)", width / 2, panelTop + 52, SECONDARY);

			// The first paragraph starts at +82 and the second at +137, which leaves room for four
			// 13 px lines before the second paragraph begins.
			drawAboutText(graphics,
					"Мод добавляет систему обращений игроков: создание, обработку, статусы, вложения и инструменты администрации.",
					panelTop + 82, GRAY);
			drawAboutText(graphics,
					"Запрещено переименовывать мод, выдавать его за свой или видоизменять без разрешения автора.",
					panelTop + 137, WHITE);
			graphics.drawCenteredString(font, "Секретное меню • Правый Shift + Левый Ctrl", width / 2,
					panelTop + panelHeight - 76, GRAY);

			super.render(graphics, mouseX, mouseY, partialTick);
			drawWatermark(graphics);
		}

		/**
		 * Wraps the text to the same width as the close button and centres each wrapped line on
		 * its own, stepping down 13 px per line.
		 */
		private void drawAboutText(GuiGraphics graphics, String text, int top, int color) {
			List<FormattedCharSequence> lines = font.split(Component.literal(text), panelWidth - 84);
			for (int index = 0; index < lines.size(); index++) {
				FormattedCharSequence line = lines.get(index);
				graphics.drawString(font, line, width / 2 - font.width(line) / 2, top + index * 13, color, false);
			}
		}

		/**
		 * Same placement as SolroviaScreen's badge, with the height written as literals: 19 px
		 * inside and a one-pixel border.
		 */
		private void drawWatermark(GuiGraphics graphics) {
			String brand = "Solrovia";
			int badgeWidth = font.width(brand) + 17;
			int left = width - badgeWidth - 12;
			int top = 12;
			graphics.fill(left - 1, top - 1, left + badgeWidth + 1, top + 20, MAIN_BORDER);
			graphics.fill(left, top, left + badgeWidth, top + 19, 0xB30B0B0B);
			graphics.drawString(font, brand, left + 10, top + 6, WHITE, false);
		}

		@Override
		public void onClose() {
			minecraft.setScreen(parent);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}
	}

	/**
	 * Player-facing form: subject, multi-line message and an optional media link. Valid input is
	 * sent to the server and the screen closes; invalid input leaves a red message under the
	 * buttons.
	 */
	private static final class TicketFormScreen extends SolroviaScreen {
		private EditBox subjectField;
		private MultiLineEditBox messageField;
		private EditBox attachmentField;
		/**
		 * Empty means no error is shown; submit replaces it. It is never cleared again, but a
		 * successful submit closes the screen anyway.
		 */
		private Component error = Component.empty();

		private TicketFormScreen() {
			super(Component.literal("Создание тикета"));
		}

		/**
		 * Limits are 80 characters for the subject, 1000 for the message and 500 for the link.
		 * Vertical offsets here must match the label offsets in render.
		 */
		@Override
		protected void init() {
			super.init();
			int formWidth = contentWidth(width, 360, 520, 390);
			int left = contentLeft(width, formWidth);
			// Centres the roughly 250 px form but never starts above 32 px, so the title drawn 28
			// px higher stays on screen. On a 300 px tall screen, height/2 - 125 = 25, so top
			// becomes 32.
			int top = Math.max(32, height / 2 - 125);
			subjectField = new EditBox(font, left, top, formWidth, 20, Component.literal("Тема тикета"));
			subjectField.setMaxLength(80);
			subjectField.setHint(Component.literal("Кратко опишите проблему"));
			addRenderableWidget(subjectField);

			messageField = new MultiLineEditBox(font, left, top + 38, formWidth, 82,
					Component.literal("Подробно опишите ситуацию..."), Component.literal("Текст тикета"));
			messageField.setCharacterLimit(1000);
			addRenderableWidget(messageField);

			attachmentField = new EditBox(font, left, top + 154, formWidth, 20,
					Component.literal("Ссылка на фото или видео"));
			attachmentField.setMaxLength(500);
			attachmentField.setHint(Component.literal("https://ссылка-на-файлообменник (необязательно)"));
			addRenderableWidget(attachmentField);

			// Two buttons share the form width with a 6 px gap; in a 360 px form each is 177 px
			// wide.
			int buttonWidth = (formWidth - 6) / 2;
			addRenderableWidget(new NeonButton(left, top + 182, buttonWidth, 20, Component.literal("Отправить"), true,
					this::submit));
			addRenderableWidget(new NeonButton(left + buttonWidth + 6, top + 182, buttonWidth, 20,
					Component.literal("Отмена"), this::onClose));
			// Focus starts in the subject box so the player can type right away.
			setInitialFocus(subjectField);
		}

		private void submit() {
			String subject = subjectField.getValue().trim();
			String message = messageField.getValue().trim();
			String attachmentUrl = attachmentField.getValue().trim();
			if (subject.isEmpty() || message.isEmpty()) {
				error = Component.literal("Заполните тему и текст тикета");
				return;
			}

			// Вложение передаётся только ссылкой с http:// или https://.
			if (!attachmentUrl.isEmpty()
					&& !attachmentUrl.startsWith("https://") && !attachmentUrl.startsWith("http://")) {
				error = Component.literal("Ссылка должна начинаться с http:// или https://");
				return;
			}

			// Trimmed values are sent; an empty link string means no attachment.
			PacketDistributor.sendToServer(new TicketPayloads.SubmitTicketPayload(subject, message, attachmentUrl));
			// This uses the inherited onClose, which closes the screen instead of returning to a
			// parent.
			onClose();
		}

		/**
		 * Recomputes the same form origin as init, so labels land right above their fields after a
		 * resize.
		 */
		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.render(graphics, mouseX, mouseY, partialTick);
			int formWidth = contentWidth(width, 360, 520, 390);
			int left = contentLeft(width, formWidth);
			int top = Math.max(32, height / 2 - 125);
			graphics.drawCenteredString(font, title, left + formWidth / 2, top - 28, WHITE);
			graphics.drawString(font, Component.literal("Тема"), left, top - 11, GRAY, false);
			graphics.drawString(font, Component.literal("Комментарий"), left, top + 27, GRAY, false);
			graphics.drawString(font, Component.literal("Ссылка на фото/видео с внешнего файлообменника"), left,
					top + 142, GRAY, false);
			// The error line sits at top + 208, just below the button row, which ends at top +
			// 202.
			if (!error.getString().isEmpty()) {
				graphics.drawCenteredString(font, error, left + formWidth / 2, top + 208, 0xFF5555);
			}
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}
	}

	/**
	 * Staff overview of tickets as a paged grid of player-head buttons. The live list can be
	 * filtered by status; the deleted archive ignores the filter and hides the filter button.
	 * Paging and filtering rebuild the widgets rather than moving them.
	 */
	private static final class AdminTicketsScreen extends SolroviaScreen {
		/**
		 * Each grid cell is 34 px square; the 26 px head button is placed 4 px from the cell's
		 * left edge.
		 */
		private static final int CELL_SIZE = 34;
		private static final int HEAD_BUTTON_SIZE = 26;

		/**
		 * A mutable copy of the list it was given, so replaceTicket can swap entries in place.
		 */
		private final List<TicketPayloads.TicketView> tickets;
		private final boolean deletedArchive;
		/**
		 * Filter and page survive rebuildWidgets because they are fields; a new screen instance
		 * starts again at ALL and page 0.
		 */
		private TicketFilter filter = TicketFilter.ALL;
		private int page;
		private int pageSize;
		private int pageCount;

		private AdminTicketsScreen(List<TicketPayloads.TicketView> tickets, boolean deletedArchive) {
			super(Component.literal(deletedArchive ? "Архив удалённых тикетов" : "Тикеты игроков"));
			// new ArrayList copies the list, so later changes on either side do not reach the
			// other.
			this.tickets = new ArrayList<>(tickets);
			this.deletedArchive = deletedArchive;
		}

		/**
		 * Lays out one page of the filtered tickets in a grid sized to the screen, then adds the
		 * filter, paging and close buttons. Every rebuild and resize runs it again.
		 */
		@Override
		protected void init() {
			super.init();
			List<TicketPayloads.TicketView> visibleTickets = filteredTickets();

			// Боковой режим оставляет слева место под декоративную колонку.
			int areaLeft = activeLayout == UiLayout.SIDEBAR ? 146 : 20;
			int areaRight = width - 20;
			// Floors the area at one cell, so even a very narrow window gets one column.
			int areaWidth = Math.max(CELL_SIZE, areaRight - areaLeft);

			int maxColumns = switch (activeLayout) {
				case CLASSIC -> 6;
				case WIDE -> 10;
				case SIDEBAR -> 8;
			};
			// Columns are capped by the layout (6, 10 or 8), and rows use the height minus 130 px
			// for the title and bottom controls. A 400 x 300 screen in CLASSIC has a 360 px area,
			// so min(6, 10) = 6 columns and (300 - 130) / 34 = 5 rows, which gives 30 tickets per
			// page.
			int columns = Math.max(1, Math.min(maxColumns, areaWidth / CELL_SIZE));
			int rows = Math.max(1, (height - 130) / CELL_SIZE);
			pageSize = columns * rows;
			// Ceiling division with a minimum of one page, so an empty list still shows "1 / 1".
			// With 31 tickets and 30 per page, (31 + 29) / 30 = 2 pages.
			pageCount = Math.max(1, (visibleTickets.size() + pageSize - 1) / pageSize);
			// Clamps the page after a filter change, resize or ticket update has shrunk the page
			// count, so first below never points past the list.
			page = Math.max(0, Math.min(page, pageCount - 1));

			int gridWidth = columns * CELL_SIZE;
			// Centres the grid in the area. With the example above, 6 columns take 204 px, so the
			// grid starts at 20 + (360 - 204) / 2 = 98.
			int left = areaLeft + (areaWidth - gridWidth) / 2;
			int center = areaLeft + areaWidth / 2;
			int top = 48;
			int first = page * pageSize;
			int last = Math.min(visibleTickets.size(), first + pageSize);
			for (int index = first; index < last; index++) {
				int relative = index - first;
				int column = relative % columns;
				int row = relative / columns;
				TicketPayloads.TicketView ticket = visibleTickets.get(index);
				// Each head opens the detail screen for its ticket, with this screen as parent so
				// Back returns to the same filter and page.
				addRenderableWidget(new PlayerHeadButton(left + column * CELL_SIZE + 4, top + row * CELL_SIZE, ticket,
						() -> minecraft.setScreen(new TicketDetailsScreen(this, ticket))));
			}

			if (!deletedArchive) {
				int filterTop = height - 52;
				// Each press moves to the next filter in the cycle and resets to the first page,
				// since the old page may not exist under the new filter.
				addRenderableWidget(new NeonButton(center - 70, filterTop, 140, 20, filter.component(), () -> {
					filter = filter.next();
					page = 0;
					rebuildWidgets();
				}));
			}

			int bottom = height - 28;
			// Previous is disabled on the first page and next on the last, so these lambdas never
			// move the page out of range.
			NeonButton previous = new NeonButton(center - 77, bottom, 32, 20, Component.literal("<"), () -> {
				page--;
				rebuildWidgets();
			});
			previous.active = page > 0;
			addRenderableWidget(previous);

			NeonButton next = new NeonButton(center + 45, bottom, 32, 20, Component.literal(">"), () -> {
				page++;
				rebuildWidgets();
			});
			next.active = page + 1 < pageCount;
			addRenderableWidget(next);

			addRenderableWidget(new NeonButton(areaRight - 68, bottom, 68, 20, Component.literal("Закрыть"),
					this::onClose));
		}

		/**
		 * The archive returns every ticket. The live list returns only those matching the current
		 * filter, as a new list each call.
		 */
		private List<TicketPayloads.TicketView> filteredTickets() {
			if (deletedArchive) {
				return List.copyOf(tickets);
			}
			return tickets.stream().filter(filter::matches).toList();
		}

		/**
		 * Matches by id and swaps the entry in place. An id that is not in the list is ignored, so
		 * new tickets never appear here through updates.
		 */
		private void replaceTicket(TicketPayloads.TicketView updated) {
			for (int index = 0; index < tickets.size(); index++) {
				if (tickets.get(index).id().equals(updated.id())) {
					tickets.set(index, updated);
					// Rebuilds only while this screen is on top. When the details screen is
					// showing, init runs again on return and picks up the change then.
					if (minecraft != null && minecraft.screen == this) {
						rebuildWidgets();
					}
					return;
				}
			}
		}

		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.render(graphics, mouseX, mouseY, partialTick);
			// The filter is applied again every frame to get the count, so the header always
			// matches the current list.
			int visibleCount = filteredTickets().size();
			int areaLeft = activeLayout == UiLayout.SIDEBAR ? 146 : 20;
			int areaRight = width - 20;
			int center = areaLeft + (areaRight - areaLeft) / 2;

			graphics.drawCenteredString(font, title, center, 18, WHITE);
			// The live list shows "shown X of Y", where Y is the unfiltered total.
			graphics.drawCenteredString(font, Component.literal(deletedArchive
					? "В архиве: " + visibleCount : "Показано: " + visibleCount + " из " + tickets.size()), center, 31, GRAY);
			if (!deletedArchive) {
				// A decorative divider a third of the area wide, clamped to 120..240 px, with a
				// fainter middle half.
				int lineWidth = Math.min(240, Math.max(120, (areaRight - areaLeft) / 3));
				int lineLeft = center - lineWidth / 2;
				int lineRight = center + lineWidth / 2;
				graphics.fill(lineLeft, 42, lineRight, 43, MAIN_BORDER);
				graphics.fill(center - lineWidth / 4, 42, center + lineWidth / 4, 43, ELEMENT_BORDER);
			}
			if (visibleCount == 0) {
				graphics.drawCenteredString(font, Component.literal(deletedArchive
						? "Удалённых тикетов пока нет" : "Тикетов с таким статусом нет"), center, height / 2, GRAY);
			}
			// page is zero-based, so the label adds one.
			graphics.drawCenteredString(font, Component.literal((page + 1) + " / " + pageCount), center, height - 22, 0xFFFFFF);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}

		/**
		 * Status filters cycled by the button. ALL has a null status and matches every ticket; the
		 * others match one TicketStatus exactly.
		 */
		private enum TicketFilter {
			ALL("Все статусы", null, WHITE),
			ACTIVE("Активные тикеты", TicketStatus.ACTIVE, 0xFF5555),
			IN_PROGRESS("В обработке", TicketStatus.IN_PROGRESS, 0xFFFF55),
			CLOSED("Закрытые тикеты", TicketStatus.CLOSED, 0x55FF55);

			private final String displayName;
			private final TicketStatus status;
			private final int color;

			TicketFilter(String displayName, TicketStatus status, int color) {
				this.displayName = displayName;
				this.status = status;
				this.color = color;
			}

			private boolean matches(TicketPayloads.TicketView ticket) {
				return status == null || ticket.status() == status;
			}

			/**
			 * Wraps after the last constant, so the order is ALL, ACTIVE, IN_PROGRESS, CLOSED,
			 * then ALL again.
			 */
			private TicketFilter next() {
				TicketFilter[] filters = values();
				return filters[(ordinal() + 1) % filters.length];
			}

			private Component component() {
				return Component.literal(displayName).withStyle(style -> style.withColor(color));
			}
		}
	}

	/**
	 * Full view of one ticket with staff actions for live tickets. The screen keeps a mutable copy
	 * of the ticket view that updateTicket replaces, and every layout decision in init and render
	 * follows from it.
	 */
	private static final class TicketDetailsScreen extends SolroviaScreen {
		/**
		 * Creation and deletion times are epoch milliseconds, shown in the client machine's
		 * default zone as read when the class loaded.
		 */
		private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
				.withZone(ZoneId.systemDefault());

		/**
		 * The list this screen returns to; updates are pushed into it as well, so it stays in step
		 * with this view.
		 */
		private final AdminTicketsScreen parent;
		private TicketPayloads.TicketView ticket;

		private TicketDetailsScreen(AdminTicketsScreen parent, TicketPayloads.TicketView ticket) {
			super(Component.literal("Тикет №" + ticket.number()));
			this.parent = parent;
			this.ticket = ticket;
		}

		/**
		 * From top to bottom: a text area sized to fill the space between the header block and the
		 * action rows, two rows of staff actions for tickets that are not deleted, then a bottom
		 * row of up to three buttons at height - 26.
		 */
		@Override
		protected void init() {
			super.init();
			int contentWidth = contentWidth(width, 380, 560, 430);
			int left = contentLeft(width, contentWidth);
			int center = left + contentWidth / 2;
			int bodyTop = bodyTop();
			// Deleted tickets have no action rows, so the body can reach down to 34 px above the
			// bottom. Otherwise it leaves room for two 20 px rows starting 76 px up.
			int buttonsTop = ticket.deleted() ? height - 34 : height - 76;
			// Keeps at least 45 px for the message even on short windows, where it may then
			// overlap the buttons below.
			int bodyHeight = Math.max(45, buttonsTop - bodyTop - 10);

			// Текст тикета показывается прокручиваемым виджетом.
			addRenderableWidget(new FittingMultiLineTextWidget(left, bodyTop, contentWidth, bodyHeight,
					Component.literal(ticket.message()), font));

			if (!ticket.deleted()) {
				// Each action button is half the content width minus the gap, clamped to 90..180
				// px; with 380 px of content that gives 180.
				int actionWidth = Math.max(90, Math.min(180, (contentWidth - 6) / 2));
				int actionsLeft = center - actionWidth - 3;
				addRenderableWidget(new NeonButton(actionsLeft, buttonsTop, actionWidth, 20,
						Component.literal("Телепортироваться к игроку"), () -> sendAction(TicketPayloads.AdminActionPayload.TELEPORT_ADMIN_TO_PLAYER)));
				addRenderableWidget(new NeonButton(actionsLeft + actionWidth + 6, buttonsTop, actionWidth, 20,
						Component.literal("Телепортировать игрока к себе"), () -> sendAction(TicketPayloads.AdminActionPayload.TELEPORT_PLAYER_TO_ADMIN)));
				NeonButton processing = new NeonButton(actionsLeft, buttonsTop + 24, actionWidth, 20,
						Component.literal("В обработку"), () -> sendAction(TicketPayloads.AdminActionPayload.MARK_IN_PROGRESS));
				// Move to processing is enabled only for ACTIVE tickets, and close is enabled for
				// anything not CLOSED. These states come from the current view, so they change
				// after updateTicket rebuilds the screen.
				processing.active = ticket.status() == TicketStatus.ACTIVE;
				addRenderableWidget(processing);
				NeonButton closeTicket = new NeonButton(actionsLeft + actionWidth + 6, buttonsTop + 24, actionWidth, 20,
						Component.literal("Закрыть тикет"), () -> minecraft.setScreen(new CloseTicketScreen(this, ticket)));
				closeTicket.active = ticket.status() != TicketStatus.CLOSED;
				addRenderableWidget(closeTicket);
			}

			// The bottom row holds Back always, Open attachment when there is a link, and Message
			// for tickets that are not deleted.
			boolean hasAttachment = !ticket.attachmentUrl().isBlank();
			int bottomButtonCount = 1 + (hasAttachment ? 1 : 0) + (ticket.deleted() ? 0 : 1);
			// The width is shared evenly with 6 px gaps and capped at 118 px for three buttons or
			// 150 px otherwise, with an 80 px floor. With 380 px and three buttons, (380 - 12) / 3
			// = 122, which is capped to 118, so the row is 366 px wide and starts 183 px left of
			// centre.
			int bottomButtonWidth = Math.max(80, Math.min(bottomButtonCount == 3 ? 118 : 150,
					(contentWidth - (bottomButtonCount - 1) * 6) / bottomButtonCount));
			int bottomWidth = bottomButtonCount * bottomButtonWidth + (bottomButtonCount - 1) * 6;
			int bottomLeft = center - bottomWidth / 2;
			int nextBottomX = bottomLeft;
			if (!ticket.deleted()) {
				addRenderableWidget(new NeonButton(nextBottomX, height - 26, bottomButtonWidth, 20,
						Component.literal("Написать в ЛС"), () -> minecraft.setScreen(new PrivateMessageScreen(this, ticket))));
				nextBottomX += bottomButtonWidth + 6;
			}
			if (hasAttachment) {
				// confirmLink builds a press handler that opens the link confirmation with this
				// screen to return to; it is invoked directly, with null passed as the button.
				addRenderableWidget(new NeonButton(nextBottomX, height - 26, bottomButtonWidth, 20,
						Component.literal("Открыть вложение"),
						() -> ConfirmLinkScreen.confirmLink(
								this, ticket.attachmentUrl(), true).onPress(null)));
				nextBottomX += bottomButtonWidth + 6;
			}
			addRenderableWidget(new NeonButton(nextBottomX, height - 26, bottomButtonWidth, 20,
					Component.literal("Назад"), () -> minecraft.setScreen(parent)));
		}

		/**
		 * Only sends the action code with the ticket id. The screen itself changes only when a new
		 * view arrives through updateTicket.
		 */
		private void sendAction(int action) {
			PacketDistributor.sendToServer(new TicketPayloads.AdminActionPayload(ticket.id(), action));
		}

		/**
		 * Ignores views for other tickets, so a broadcast update cannot swap the ticket on
		 * display. A match also updates the parent list and rebuilds the buttons for the new
		 * status.
		 */
		private void updateTicket(TicketPayloads.TicketView updated) {
			if (!ticket.id().equals(updated.id())) {
				return;
			}
			ticket = updated;
			parent.replaceTicket(updated);
			rebuildWidgets();
		}

		/**
		 * Mirrors the header lines drawn in render: 63 px is the first optional line, deleted
		 * tickets add two 12 px lines, each non-blank staff name adds one more. Example: a deleted
		 * ticket with a processing admin gives 63 + 24 + 12 = 99.
		 */
		private int bodyTop() {
			int y = 63;
			if (ticket.deleted()) {
				y += 24;
			}
			if (!ticket.processingAdminName().isBlank()) {
				y += 12;
			}
			if (!ticket.closedByAdminName().isBlank()) {
				y += 12;
			}
			if (!ticket.additionalAdminNames().isBlank()) {
				y += 12;
			}
			// The extra 26 px covers the subject line and the label below it. Changing the lines
			// in render without changing this makes the body overlap them.
			return y + 26;
		}

		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.render(graphics, mouseX, mouseY, partialTick);
			int contentWidth = contentWidth(width, 380, 560, 430);
			int left = contentLeft(width, contentWidth);
			int center = left + contentWidth / 2;
			graphics.drawCenteredString(font, title, center, 12, WHITE);
			graphics.drawString(font, Component.literal("Игрок: " + ticket.reporterName()), left, 29, GRAY, false);
			graphics.drawString(font, Component.literal("Дата: " + DATE_FORMAT.format(Instant.ofEpochMilli(ticket.createdAt()))),
					left, 40, GRAY, false);
			graphics.drawString(font, Component.literal("Статус: " + ticket.status().displayName()), left, 51,
					ticket.status().color(), false);
			// Each optional line advances informationY by 12, in the same order bodyTop counts
			// them, so the subject always lands 26 px above the text body.
			int informationY = 63;
			if (ticket.deleted()) {
				graphics.drawString(font, Component.literal("Удалён: " + DATE_FORMAT.format(
						Instant.ofEpochMilli(ticket.deletedAt()))), left, informationY, GRAY, false);
				informationY += 12;
				graphics.drawString(font, Component.literal("Удалил: " + ticket.deletedByAdminName()), left, informationY,
						0xFF5555, false);
				informationY += 12;
			}
			if (!ticket.processingAdminName().isBlank()) {
				graphics.drawString(font, Component.literal("Взял в обработку: " + ticket.processingAdminName()),
						left, informationY, 0xFFFF55, false);
				informationY += 12;
			}
			if (!ticket.closedByAdminName().isBlank()) {
				graphics.drawString(font, Component.literal("Закрыл: " + ticket.closedByAdminName()), left,
						informationY, 0x55FF55, false);
				informationY += 12;
			}
			if (!ticket.additionalAdminNames().isBlank()) {
				graphics.drawString(font, Component.literal(
						"Соучастники: " + ticket.additionalAdminNames()), left, informationY, 0x55FFFF, false);
				informationY += 12;
			}
			// The subject is drawn after the optional lines, which pushes it lower the more staff
			// names there are.
			graphics.drawString(font, Component.literal("Тема: " + ticket.subject()), left, informationY, 0xFFFFFF, false);
			graphics.drawString(font, Component.literal("Комментарий"), left, informationY + 14, GRAY, false);
		}

		/**
		 * Escape returns to the list rather than closing the interface.
		 */
		@Override
		public void onClose() {
			minecraft.setScreen(parent);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}
	}

	/**
	 * Form for closing a ticket: optional co-participant names, a required reason, and one of
	 * eight fixed reputation changes. All of it goes to the server in a single payload.
	 */
	private static final class CloseTicketScreen extends SolroviaScreen {
		/**
		 * One button per value. A press sets the amount, it does not add to it, so only the last
		 * choice counts.
		 */
		private static final int[] REPUTATION_AMOUNTS = {-1000, -100, -10, -1, 1, 10, 100, 1000};
		private final TicketDetailsScreen parent;
		private final TicketPayloads.TicketView ticket;
		private EditBox additionalAdminField;
		private EditBox reputationReasonField;
		/**
		 * Starts at 0, so closing without choosing an amount sends no reputation change; a reason
		 * is still required.
		 */
		private int reputationAmount;
		private Component error = Component.empty();

		private CloseTicketScreen(TicketDetailsScreen parent, TicketPayloads.TicketView ticket) {
			super(Component.literal("Закрытие тикета"));
			this.parent = parent;
			this.ticket = ticket;
		}

		@Override
		protected void init() {
			super.init();
			int formWidth = contentWidth(width, 330, 500, 360);
			int left = contentLeft(width, formWidth);
			// The top never goes above 56 px, so the title and the reputation line drawn up to 42
			// px higher stay on screen.
			int top = Math.max(56, height / 2 - 78);
			additionalAdminField = new EditBox(font, left, top, formWidth, 20,
					Component.literal("Никнеймы соучастников"));
			additionalAdminField.setMaxLength(200);
			additionalAdminField.setHint(Component.literal("Helper1, Moderator2, Admin3 (необязательно)"));
			addRenderableWidget(additionalAdminField);
			reputationReasonField = new EditBox(font, left, top + 31, formWidth, 20,
					Component.literal("Причина изменения репутации"));
			reputationReasonField.setMaxLength(240);
			reputationReasonField.setHint(Component.literal("Причина обязательна, даже если изменение равно 0"));
			addRenderableWidget(reputationReasonField);

			int gap = 4;
			// Eight buttons with seven 4 px gaps share the form width; a 330 px form gives (330 -
			// 28) / 8 = 37 px each.
			int reputationButtonWidth = (formWidth - gap * 7) / 8;
			int reputationX = left;
			for (int amount : REPUTATION_AMOUNTS) {
				String label = amount > 0 ? "+" + amount : Integer.toString(amount);
				addRenderableWidget(new NeonButton(reputationX, top + 62, reputationButtonWidth, 20,
						Component.literal(label), () -> {
							// Picking an amount also clears any earlier error message.
							reputationAmount = amount;
							error = Component.empty();
						}));
				reputationX += reputationButtonWidth + gap;
			}

			int buttonWidth = (formWidth - 6) / 2;
			addRenderableWidget(new NeonButton(left, top + 93, buttonWidth, 20, Component.literal("Закрыть тикет"),
					true, this::closeTicket));
			addRenderableWidget(new NeonButton(left + buttonWidth + 6, top + 93, buttonWidth, 20, Component.literal("Отмена"),
					() -> minecraft.setScreen(parent)));
			setInitialFocus(additionalAdminField);
		}

		/**
		 * Refuses a blank reason, moves focus to that field and shows an error. Otherwise it sends
		 * the id, the trimmed names, the chosen amount and the reason, then returns to the details
		 * screen.
		 */
		private void closeTicket() {
			String reason = reputationReasonField.getValue().trim();
			if (reason.isBlank()) {
				error = Component.literal("Нельзя закрыть тикет без указанной причины.");
				setFocused(reputationReasonField);
				return;
			}
			// The co-participant text is sent as typed after trimming; any splitting into names is
			// not done on this side.
			PacketDistributor.sendToServer(new TicketPayloads.CloseTicketPayload(ticket.id(),
					additionalAdminField.getValue().trim(), reputationAmount, reason));
			// The details screen is not rebuilt here; it shows the closed state only after a new
			// view arrives through updateTicket.
			minecraft.setScreen(parent);
		}

		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.render(graphics, mouseX, mouseY, partialTick);
			int formWidth = contentWidth(width, 330, 500, 360);
			int left = contentLeft(width, formWidth);
			int center = left + formWidth / 2;
			int top = Math.max(56, height / 2 - 78);
			graphics.drawCenteredString(font, title, center, top - 42, WHITE);
			graphics.drawCenteredString(font, Component.literal(
					"Соучастники — необязательно, причина — обязательно."), center, top - 28, GRAY);
			// Shows the chosen amount with an explicit plus for gains, in green for positive, red
			// for negative and grey for zero.
			graphics.drawCenteredString(font, Component.literal("Репутация: "
					+ (reputationAmount > 0 ? "+" : "") + reputationAmount), center, top - 16,
					reputationAmount > 0 ? 0xFF55FF55 : reputationAmount < 0 ? 0xFFFF5555 : GRAY);
			if (!error.getString().isBlank()) {
				graphics.drawCenteredString(font, error, center, top + 118, 0xFFFF5555);
			}
		}

		@Override
		public void onClose() {
			minecraft.setScreen(parent);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}
	}

	/**
	 * Form for writing one private message of up to 500 characters to the ticket's author, sent to
	 * the server with the ticket id.
	 */
	private static final class PrivateMessageScreen extends SolroviaScreen {
		private final TicketDetailsScreen parent;
		private final TicketPayloads.TicketView ticket;
		private MultiLineEditBox messageField;
		private Component error = Component.empty();

		private PrivateMessageScreen(TicketDetailsScreen parent, TicketPayloads.TicketView ticket) {
			super(Component.literal("Личное сообщение игроку"));
			this.parent = parent;
			this.ticket = ticket;
		}

		@Override
		protected void init() {
			super.init();
			int formWidth = contentWidth(width, 360, 520, 390);
			int left = contentLeft(width, formWidth);
			int top = Math.max(42, height / 2 - 80);
			messageField = new MultiLineEditBox(font, left, top, formWidth, 92,
					Component.literal("Введите сообщение для игрока..."), Component.literal("Текст личного сообщения"));
			// The 500-character limit is enforced by the edit box itself; send checks only for
			// emptiness.
			messageField.setCharacterLimit(500);
			addRenderableWidget(messageField);
			int buttonWidth = (formWidth - 6) / 2;
			addRenderableWidget(new NeonButton(left, top + 112, buttonWidth, 20, Component.literal("Отправить"), true,
					this::send));
			addRenderableWidget(new NeonButton(left + buttonWidth + 6, top + 112, buttonWidth, 20,
					Component.literal("Отмена"), () -> minecraft.setScreen(parent)));
			setInitialFocus(messageField);
		}

		/**
		 * A blank message after trimming shows an error and stays open; otherwise the payload is
		 * sent and the details screen is shown again.
		 */
		private void send() {
			String message = messageField.getValue().trim();
			if (message.isEmpty()) {
				error = Component.literal("Введите текст сообщения");
				return;
			}
			PacketDistributor.sendToServer(new TicketPayloads.AdminMessagePayload(ticket.id(), message));
			minecraft.setScreen(parent);
		}

		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.render(graphics, mouseX, mouseY, partialTick);
			int formWidth = contentWidth(width, 360, 520, 390);
			int left = contentLeft(width, formWidth);
			int top = Math.max(42, height / 2 - 80);
			int center = left + formWidth / 2;
			graphics.drawCenteredString(font, title, center, top - 28, WHITE);
			graphics.drawCenteredString(font, Component.literal("Получатель: " + ticket.reporterName()),
					center, top - 16, GRAY);
			// The error sits at top + 140, below the buttons, which end at top + 132.
			if (!error.getString().isEmpty()) {
				graphics.drawCenteredString(font, error, center, top + 140, 0xFF5555);
			}
		}

		@Override
		public void onClose() {
			minecraft.setScreen(parent);
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}
	}

	/**
	 * Grid cell for one ticket: the author's head, a status-coloured stripe, and a tooltip
	 * summarising the ticket.
	 */
	private static final class PlayerHeadButton extends AbstractButton {
		private final ItemStack head;
		private final TicketPayloads.TicketView ticket;
		private final Runnable onPress;

		private PlayerHeadButton(int x, int y, TicketPayloads.TicketView ticket, Runnable onPress) {
			// The button is 26 px square and has no label text; it is identified only by the head
			// and the tooltip.
			super(x, y, AdminTicketsScreen.HEAD_BUTTON_SIZE, AdminTicketsScreen.HEAD_BUTTON_SIZE, Component.empty());
			this.onPress = onPress;
			this.ticket = ticket;
			// The head item is built once per button, so its profile is set only at construction.
			this.head = new ItemStack(Items.PLAYER_HEAD);
			// Голова получает профиль автора тикета через компонент PROFILE.
			head.set(DataComponents.PROFILE, new ResolvableProfile(new GameProfile(ticket.reporterId(), ticket.reporterName())));
			// The tooltip lines are ticket number, player, subject and coloured status, followed
			// by optional lines only for a link, a processing admin, a closer, co-participants or
			// a deletion. The tooltip is held as a Component, which has no append, so copy() is
			// needed before each addition.
			Component tooltip = Component.literal("Тикет №" + ticket.number())
					.append(Component.literal("\nИгрок: " + ticket.reporterName()))
					.append(Component.literal("\nТема: " + ticket.subject()))
					.append(Component.literal("\n" + ticket.status().displayName())
							.withStyle(style -> style.withColor(ticket.status().color())));
			if (!ticket.attachmentUrl().isBlank()) {
				tooltip = tooltip.copy().append(Component.literal(
						"\nЕсть вложение").withStyle(style -> style.withColor(0x55FFFF)));
			}
			if (!ticket.processingAdminName().isBlank()) {
				tooltip = tooltip.copy().append(Component.literal("\nВзял в обработку: " + ticket.processingAdminName())
						.withStyle(style -> style.withColor(0xFFFF55)));
			}
			if (!ticket.closedByAdminName().isBlank()) {
				tooltip = tooltip.copy().append(Component.literal("\nЗакрыл: " + ticket.closedByAdminName())
						.withStyle(style -> style.withColor(0x55FF55)));
			}
			if (!ticket.additionalAdminNames().isBlank()) {
				tooltip = tooltip.copy().append(Component.literal("\nСоучастники: " + ticket.additionalAdminNames())
						.withStyle(style -> style.withColor(0x55FFFF)));
			}
			if (ticket.deleted()) {
				tooltip = tooltip.copy().append(Component.literal("\nУдалил: " + ticket.deletedByAdminName())
						.withStyle(style -> style.withColor(0xFF5555)));
			}
			// The tooltip is fixed at construction; an updated ticket shows new text only after
			// the grid rebuilds its buttons.
			setTooltip(Tooltip.create(tooltip));
		}

		@Override
		public void onPress() {
			onPress.run();
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			int color = ticket.status().color();
			// The hover colour also applies when the button has keyboard focus.
			int inside = isHoveredOrFocused() ? PANEL_HOVER : PANEL;
			graphics.fill(getX(), getY(), getRight(), getBottom(), ELEMENT_BORDER);
			graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, inside);
			// A 2 px stripe inside the left border shows the ticket's status colour.
			graphics.fill(getX() + 1, getY() + 1, getX() + 3, getBottom() - 1, color);
			// The 16 px item is drawn 5 px in from the corner of the 26 px button, so it sits
			// exactly in the middle: (26 - 16) / 2 = 5.
			graphics.renderItem(head, getX() + 5, getY() + 5);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
