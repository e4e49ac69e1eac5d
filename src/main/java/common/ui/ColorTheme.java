/*
 * Holds a theme's colours as public, mutable int fields packed as ARGB, with alpha in the top
 * byte, so callers read and overwrite them directly. Every new instance starts from the same
 * defaults. A field whose top byte is below 0xFF, such as background or panelFace, draws partly
 * see-through. The class neither checks nor computes any value.
 */
package common.ui;

public class ColorTheme {
    /**
     * Static, so one value is shared by every ColorTheme instance rather than kept per theme.
     */
    public static int themeIndex=0;
    
    public int shadowColor = 0xFF000000;
    public int border = 0xFF0000A0;
    public int panelEnd = 0xB0F0F0F0;
    public int menuBorder = 0xFFD4D0C8;
    public int editText = 0xFF808080;
    public int titleText = 0xFFFFFFFF;

    public int buttonText = 0xD0101010;
    public int buttonPressedBegin = 0x80A0A0A0;
    public int menuTextDisable = 0xE0D4D0D0;
    public int textSelected = 0xFF707070;
    public int text = 0xFF808080;
    public int titleEnd = 0xFF606060;
    public int scrollLine = 0xFFFFFFFF;
    public int textMain = 0xFF303030;
    public int menuFace = 0xD0808080;
    public int textMainShadow = 0xFFFFFFFF;

    public int menuTextShadow = 0xFFA0A0A0;
    public int editBegin = 0xFFF0E0A0;
    /**
     * EditBegin, EditEnd and EditFace share one colour.
     */
    public int editEnd = 0xFFF0E0A0;
    public int editFace = 0xFFF0E0A0;
    public int titleTextShadow = 0xE0101010;
    /**
     * An alpha byte of 0x50 lets most of what lies beneath show through this fill.
     */
    public int background = 0x50A0A0A0;
    public int focusBox = 0xA0FFFFFF;

    public int menuSelected = 0x90303030;
    public int buttonEnd = 0xFFFF8000;
    public int buttonTextShadow = 0xA0F0F0F0;
    public int textShadow = 0xF0FFFFFF;
    public int menuText = 0xAF303030;
    public int panelTextShadow = 0xF0FFFFFF;
    public int editFaceFocusEnd = 0x90F0F0F0;
    public int buttonBorder = 0xF0A04000;

    public int buttonBegin = 0xF0FFA000;
    public int panelText = 0xF0101010;
    public int panelBegin = 0x90909090;
    public int frameColor = 0xF0FFFFFF;
    public int editTextShadow = 0x80808080;
    public int buttonPressedTextShadow = 0xD0101010;

    public int buttonPressedText = 0xFFFF9020;
    public int buttonPressedEnd = 0xDF000000;
    public int editFaceFocusBegin = 0xEAF0F0F0;
    public int titleBegin = 0xA0505050;
    public int textSelectedShadow = 0xC0000000;
    public int scrollLineFace = 0xF0EFA000;

    public int panelMask = 0xE0FFFFFF;
    public int backgroundSelected = 0xFFF0F0F0;
    public int panelFace = 0xA0F0F0F0;
    public int scrollLineBk = 0xA0808080;
}
