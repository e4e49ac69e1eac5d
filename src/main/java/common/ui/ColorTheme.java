package common.ui;

/**
 * Colours are ARGB ints; the first byte is alpha, e.g. 0xB0 is about 69% opaque.
 */
public class ColorTheme {
    /**
     * Shared by all instances, since it is static.
     */
    public static int themeIndex=0;
    
    public int shadowColor = 0xFF000000;
    public int borderColor2 = 0xFF0000A0;
    public int dimColor = 0xB0F0F0F0;
    public int dividerColor = 0xFFD4D0C8;
    public int hintColor = 0xFF808080;
    public int whiteColor = 0xFFFFFFFF;

    public int overlayColor = 0xD0101010;
    public int pressedColor = 0x80A0A0A0;
    public int disabledColor = 0xE0D4D0D0;
    public int accentColor = 0xFF707070;
    public int secondaryTextColor = 0xFF808080;
    public int titleColor = 0xFF606060;
    public int inverseTextColor = 0xFFFFFFFF;
    public int highlightColor = 0xFF303030;
    public int scrimColor = 0xD0808080;
    public int lightTextColor = 0xFFFFFFFF;

    public int mutedColor = 0xFFA0A0A0;
    public int warningColor = 0xFFF0E0A0;
    /**
     * Warning, error and success share one colour.
     */
    public int errorColor = 0xFFF0E0A0;
    public int successColor = 0xFFF0E0A0;
    public int tintColor = 0xE0101010;
    public int backgroundColor = 0x50A0A0A0;
    public int focusColor = 0xA0FFFFFF;

    public int selectedColor = 0x90303030;
    public int goldColor = 0xFFFF8000;
    public int hoverColor = 0xA0F0F0F0;
    public int glowColor = 0xF0FFFFFF;
    public int activeColor = 0xAF303030;
    public int strokeColor = 0xF0FFFFFF;
    public int linkColor = 0x90F0F0F0;
    public int alertColor = 0xF0A04000;

    public int surfaceColor = 0xF0FFA000;
    public int cardColor = 0xF0101010;
    public int panelColor = 0x90909090;
    public int frameColor = 0xF0FFFFFF;
    public int rippleColor = 0x80808080;
    public int toggleColor = 0xD0101010;

    public int orangeColor = 0xFFFF9020;
    public int pressedBackgroundColor = 0xDF000000;
    public int tabColor = 0xEAF0F0F0;
    public int headerColor = 0xA0505050;
    public int shadeColor = 0xC0000000;
    public int scrollbarColor = 0xF0EFA000;

    public int maskColor = 0xE0FFFFFF;
    public int lightBackgroundColor = 0xFFF0F0F0;
    public int selectedBackgroundColor = 0xA0F0F0F0;
    public int dangerBackgroundColor = 0xA0808080;
}
