/*
 * Draws flat rectangular buttons in the theme colors instead of the vanilla style, with a brief
 * darker flash after a click. Static factories choose among three looks: standard, primary with a
 * supplied accent, and flat. The accent supplier is read on every frame, so the accent can change
 * without rebuilding the button.
 */
package ru.solrovia.maralyschat.client;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class SolroviaButton extends Button {
    private final IntSupplier accentSupplier;
    /**
     * pressedUntil is the millisecond deadline of the click flash, set by onClick and read by
     * renderWidget.
     */
    private final boolean primary; private long pressedUntil;
    private final boolean flat;

    private SolroviaButton(int x,int y,int width,int height,Component message,OnPress onPress,
                          IntSupplier accentSupplier,boolean primary) {
        this(x,y,width,height,message,onPress,accentSupplier,primary,false);
    }

    private SolroviaButton(int x,int y,int width,int height,Component message,OnPress onPress,
                          IntSupplier accentSupplier,boolean primary,boolean flat) {
        // Height is capped at 18 px whatever the caller asks for, so the help screen's 20 px Back
        // button is drawn 18 px high.
        super(x,y,width,Math.min(height,18),message,onPress,DEFAULT_NARRATION);
        this.accentSupplier=accentSupplier;
        this.primary=primary;
        this.flat=flat;
    }

    static SolroviaButton create(int x,int y,int width,int height,Component message,OnPress onPress) {
        // This accent is never shown, because only the primary branch of renderWidget uses it and
        // primary is false here.
        return new SolroviaButton(x,y,width,height,message,onPress,()->0xFF5A0A,false);
    }

    static SolroviaButton create(int x,int y,int width,int height,Component message,OnPress onPress,IntSupplier accentSupplier) {
        return new SolroviaButton(x,y,width,height,message,onPress,accentSupplier,true);
    }

    static SolroviaButton createPrimary(int x,int y,int width,int height,Component message,OnPress onPress) {
        return new SolroviaButton(x,y,width,height,message,onPress,()->0xFF5A0A,true);
    }

    static SolroviaButton createFlat(int x,int y,int width,int height,Component message,OnPress onPress) {
        // flat takes effect only because primary is false here; a primary button ignores it.
        return new SolroviaButton(x,y,width,height,message,onPress,()->0xFF5A0A,false,true);
    }

    @Override public void renderWidget(GuiGraphics graphics,int mouseX,int mouseY,float partialTick) {
        boolean hovered=isHoveredOrFocused();
        boolean pressed=System.currentTimeMillis()<pressedUntil;
        // The supplier returns RGB, and the alpha byte is forced to fully opaque.
        int customAccent=0xFF000000|accentSupplier.getAsInt();
        // Priority order: inactive first; then primary, where pressed beats hovered beats the
        // accent; then flat, which ignores the press flash; then standard.
        int color=!active?0x66090909:primary?(pressed?SolroviaTheme.ACCENT_PRESSED:hovered?SolroviaTheme.ACCENT_HOVER:customAccent)
                : flat ? (hovered?SolroviaTheme.BUTTON_HOVER:0xC0101010)
                : pressed ? 0xFF090909 : hovered?SolroviaTheme.BUTTON_HOVER:SolroviaTheme.BUTTON_SURFACE;
        graphics.fill(getX(),getY(),getX()+width,getY()+height,color);
        // The label is cut to the button width minus 8 px, never below 8 px.
        String label = Minecraft.getInstance().font.plainSubstrByWidth(getMessage().getString(), Math.max(8, width-8));
        graphics.drawCenteredString(Minecraft.getInstance().font,label,
                getX()+width/2,getY()+(height-8)/2,active?SolroviaTheme.PRIMARY_TEXT:SolroviaTheme.SECONDARY_TEXT);
    }

    /**
     * The 120 ms flash window is set before super runs the press action.
     */
    @Override public void onClick(double mouseX,double mouseY) { pressedUntil=System.currentTimeMillis()+120; super.onClick(mouseX,mouseY); }
}
