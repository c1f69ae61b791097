// Stand-in for Minecraft's Screen: a titled screen with widgets that take clicks, drags, keys and typed characters.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sets the size and builds the widgets anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    /** Builds the widgets anew; then ScreenEvent.Init.Post lets the mods add theirs. */
    protected void rebuildWidgets() {
        clearWidgets();
        init();
        // Only the Post event is posted here; NeoForge's Screen also posts ScreenEvent.Init.Pre
        // before init.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, listener -> {
            if (listener instanceof Renderable renderable) {
                renderables.add(renderable);
            }
            children.add(listener);
        }));
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /** The world behind the screen is not blurred here. */
    protected void renderBlurredBackground(float partialTick) {
    }

    public static boolean hasAltDown() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }

    protected void init() {
    }

    /** A new size: the widgets are built anew. */
    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    public static boolean hasControlDown() {
        return GLFW.glfwGetKey(0L, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(0L, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : new ArrayList<>(renderables)) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
        for (Renderable renderable : renderables) {
            if (renderable instanceof net.minecraft.client.gui.components.AbstractWidget widget && widget.isHovered() && widget.getTooltip() != null) {
                // Tooltip text is split only at line breaks here, not wrapped to a set width as in
                // Minecraft.
                renderTooltip(graphics, widget.getTooltip().message().getString().split("\n"), mouseX + 8, mouseY + 8);
            }
        }
    }

    /** A hovered widget's tooltip: its lines on a dark box beside the pointer. */
    private void renderTooltip(GuiGraphics graphics, String[] lines, int x, int y) {
        int widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, font.width(line));
        }
        graphics.fill(x - 3, y - 3, x + widest + 3, y + lines.length * 10 + 1, 0xF0100010);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(font, lines[i], x, y + i * 10, 0xFFFFFFFF);
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A plain dim fill here, where Minecraft's Screen draws the blurred world or the menu
        // background.
        graphics.fill(0, 0, width, height, 0xA0101010);
    }

    /** The dimmed backdrop of a screen over the game. */
    public void renderTransparentBackground(GuiGraphics graphics) {
        // A flat fill in this stub, where Minecraft's Screen draws a dark vertical gradient.
        graphics.fill(0, 0, width, height, 0xA0101010);
    }

    public static boolean hasShiftDown() {
        return org.lwjgl.glfw.GLFW.glfwGetKey(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT) == org.lwjgl.glfw.GLFW.GLFW_PRESS
                || org.lwjgl.glfw.GLFW.glfwGetKey(0L, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        focused = null;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    /** The first child under the pointer that takes the click gets the focus. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                if (minecraft.screen == this) {
                    setFocused(child);
                }
                return true;
            }
        }
        return false;
    }

    /** A drag with the button held goes to the focused child (the one clicked). */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Any button's drag goes to the focused child here; Minecraft's screen forwards only
        // left-button drags that follow a click on that child.
        return focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    /** Escape closes the screen; other keys go to the focused child. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // No Tab or arrow-key focus moves happen in this stub, unlike Minecraft's Screen, which
        // steps through its widgets with them.
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    /** The wheel goes to the first child under the pointer that takes it. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(char character, int modifiers) {
        return focused != null && focused.charTyped(character, modifiers);
    }
}
