package ru.solrovia.maralyschat.client;

final class SolroviaTheme {
    static final int ACCENT = 0xFFFF5A0A;
    static final int ACCENT_HOVER = 0xFFFF6B1A;
    static final int ACCENT_PRESSED = 0xFFD94800;
    /**
     * Same value as `ACCENT`, so focus borders and the accent colour match.
     */
    static final int ACTIVE_BORDER = 0xFFFF5A0A;
    static final int MAIN_PANEL = 0xEC070707;
    static final int INPUT = 0xDB151515;
    static final int STATUS_ROW = 0xC00F0F0F;
    /**
     * The alpha is zero, so borders drawn with this colour, such as an unfocused `SolroviaInput`
     * border, are fully transparent.
     */
    static final int MAIN_BORDER = 0x00000000;
    static final int ELEMENT_BORDER = 0x24FFFFFF;
    static final int PRIMARY_TEXT = 0xFFF7F7F5;
    static final int SECONDARY_TEXT = 0xFF999999;
    static final int BACKGROUND_DIM = 0x8A000000;
    static final int HOVER_SURFACE = 0xE51B1B1B;
    static final int SELECTED_SURFACE = 0xE51C1C1C;
    static final int BUTTON_SURFACE = 0xEB101010;
    static final int BUTTON_HOVER = 0xF2252525;
    static final int DISABLED = 0x66666666;

    /**
     * Sizes below are in GUI pixels, before any GUI scale is applied.
     */
    static final int PANEL_PADDING = 16;
    static final int GAP = 8;
    static final int HEADER_HEIGHT = 40;
    static final int NAV_WIDTH = 190;
    static final int BUTTON_HEIGHT = 18;
    static final int INPUT_HEIGHT = 18;
    static final int ROW_HEIGHT = 22;
    static final int BORDER = 1;

    private SolroviaTheme() {
    }
}
