package common.ui;

import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;

/**
 * Text shadow style
 */
public class ShadowStyle {
    /** shadow color */
    public int shadowColor = 0x60 << 24 | 0 << 16 | 0 << 8 | 0;

    /** shadow offset in x-direction */
    public float shadowDx = 1;

    /** shadow offset in y-direction */
    public float shadowDy = 1;

    /**
     * Parse string for shadow style. Each field should be separated by comma(',') The fields are, <br>
     * <ul>
     * <li>Shadow color in int or ARGB format (required)
     * <li>Shadow dx in float (optional)
     * <li>Shadow dy in float (optional)
     * </ul>
     * 
     * @param string
     *            The string to be parsed.
     * @return ShadowStyle object or null for empty input string.
     */
    public static ShadowStyle parse(String string) {
        ShadowStyle style = null;
        // An empty or null string yields no tokens and so returns null.
        String[] tokens = TextUtils.splitByString(string, ",");
        if (tokens != null && tokens.length >= 1) {
            style = new ShadowStyle();
            style.shadowColor = ValueParser.parseIntOrColor(tokens[0], style.shadowColor);
            // A single dx without dy is ignored; both offsets must be given to override the 1,1
            // default.
            if (tokens.length >= 3) {
                style.shadowDx = ValueParser.parseFloat(tokens[1], style.shadowDx);
                style.shadowDy = ValueParser.parseFloat(tokens[2], style.shadowDy);
            }
        }

        return style;
    }

    /**
     * Get shadow visibility
     * 
     * @return true, if the shadow color is not transparent and the shadow has a non-zero offset.
     */
    public boolean isVisible() {
        // A shadow with zero alpha but non-zero RGB still counts as visible, since the whole int
        // is compared.
        return (this.shadowColor != 0x00000000 && (this.shadowDx != 0 || this.shadowDy != 0));
    }

}
