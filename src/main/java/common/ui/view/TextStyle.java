/*
 * Describes how a piece of text or an inline icon is drawn, and parses the tag syntax that sets
 * it. parseStyleTag checks for "{!style " at result.offset, finds the closing "!}", and passes the
 * text between them to parseStyle. parseStyle applies semicolon-separated key:value entries to a
 * copy of a default style. The parsed style and the position after the tag are returned through
 * the ResultItem.
 */
package common.ui.view;

import android.graphics.Color;
import android.graphics.Typeface;

import common.apkinfo.ResultItem;
import common.apkinfo.TextUtils;
import common.apkinfo.ValueParser;
import common.ui.Alignment;
import common.ui.TextSize;
import common.ui.UiStyle;

import java.util.ArrayList;

/**
 * Fields are public and are set directly by parseStyle and by layout code; a negative textSize,
 * iconWidth or iconHeight means the value is unset.
 */
public class TextStyle {
    public int textColor = Color.BLACK;
    public int shadowColor = 0x80F0F0F0;
    public float strokeWidth = 0.0F;
    public float shadowRadius = 1.0F;
    public float shadowDx = 1.0F, shadowDy = 1.0F;
    /**
     * -1 marks an unset size, in which case layout uses its base text size.
     */
    public float textSize = -1.0F;
    public Alignment horizontalAlign = Alignment.NOT_CARE;
    public Alignment verticalAlign = Alignment.NOT_CARE;
    public Typeface typeface = null;
    /**
     * When true, layout handles text in this style one tag-delimited chunk at a time instead of
     * per character.
     */
    public boolean wrap = false;
    /**
     * Set only by an icon: entry; a style with an icon is drawn as an image run.
     */
    public ImageSpec icon = null;
    public int iconWidth = -1, iconHeight = -1;

    public TextStyle() {
        super();
    }

    /**
     * Copies every field except icon, iconWidth and iconHeight, so a derived style never inherits
     * an icon; a null argument gives the plain defaults.
     */
    public TextStyle(TextStyle another) {
        super();
        if (another != null) {
            this.textColor = another.textColor;
            this.shadowColor = another.shadowColor;
            this.strokeWidth = another.strokeWidth;
            this.shadowRadius = another.shadowRadius;
            this.shadowDx = another.shadowDx;
            this.shadowDy = another.shadowDy;
            this.textSize = another.textSize;
            this.horizontalAlign = another.horizontalAlign;
            this.verticalAlign = another.verticalAlign;
            this.typeface = another.typeface;
            this.wrap = another.wrap;
        }
    }

    /**
     * 解析多个样式
     */
    public static TextStyle parseStyle(String styleString, TextStyle defaultStyle) {
        // Stays null if the split gives no list; once created, the style is returned even when a
        // later entry throws, with the earlier entries applied.
        TextStyle style = null;
        try {
            ArrayList<String> list = TextUtils.splitByChar(styleString, ';');
            if (list != null) {
                style = new TextStyle(defaultStyle);
                for (int i = 0, len = list.size(); i < len; ++i) {
                    // Keys match in any case; the values of size, font, wrap and icon are read
                    // from the lowercased entry, those of layout, colors and strokes from the
                    // original. Unknown keys are ignored, and a repeated key overwrites the
                    // earlier one.
                    String temp = list.get(i), ltemp = temp.toLowerCase();
                    if (ltemp.startsWith("layout:")) {
                        // 水平和垂直方向上的对齐方式
                        final int hsize = "layout:".length();
                        ArrayList<String> layout = TextUtils.splitByChar(
                                temp.substring(hsize), ',');
                        // One value sets only the horizontal alignment; a second value sets the
                        // vertical one.
                        if (layout != null && layout.size() >= 1) {
                            style.horizontalAlign = UiStyle
                                    .parseAlignment((layout.get(0)));
                            if (layout.size() >= 2) {
                                style.verticalAlign = UiStyle
                                        .parseAlignment(layout.get(1));
                            }
                        }
                    } else if (ltemp.startsWith("size:")) {
                        //文本大小
                        style.textSize = UiStyle
                                .parseFloatValue(ltemp.substring("size:".length()));
                    } else if (ltemp.startsWith("font:")) {
                        style.typeface = UiStyle
                                .parseTypeface(ltemp.substring("font:".length()));
                    } else if (ltemp.startsWith("colors:")) {
                        ArrayList<String> colors = TextUtils.splitByChar(
                                temp.substring("colors:".length()), ',');
                        // 文本颜色和阴影颜色
                        if (colors != null && colors.size() >= 1) {
                            // The current color is passed as the fallback for each value, and a
                            // second value sets the shadow color.
                            style.textColor = ValueParser.parseIntOrColor(
                                    colors.get(0), style.textColor);
                            if (colors.size() >= 2) {
                                style.shadowColor = ValueParser.parseIntOrColor(
                                        colors.get(1), style.shadowColor);
                            }
                        }
                    } else if (ltemp.startsWith("strokes:")) {
                        ArrayList<String> strokes = TextUtils.splitByChar(temp
                                .substring("strokes:".length()), ',');
                        if (strokes != null) {
                            int count = strokes.size();
                            // A single value is ignored; two set stroke width and shadow radius,
                            // and four also set the shadow offsets, while a third value on its own
                            // is ignored.
                            if (count >= 2) {
                                style.strokeWidth = ValueParser.parseFloat(
                                        strokes.get(0), style.strokeWidth);
                                style.shadowRadius = ValueParser.parseFloat(
                                        strokes.get(1), style.shadowRadius);
                                if (count >= 4) {
                                    style.shadowDx = ValueParser.parseFloat(
                                            strokes.get(2), style.shadowDx);
                                    style.shadowDy = ValueParser.parseFloat(
                                            strokes.get(3), style.shadowDy);
                                }
                            }
                        }
                    } else if (ltemp.startsWith("wrap:")) {
                        style.wrap = ValueParser.parseBoolean(ltemp
                                .substring("wrap:".length()), style.wrap);
                    } else if (ltemp.startsWith("icon:")) {
                        String[] icons = TextUtils.splitByString(ltemp
                                .substring("icon:".length()), ",");
                        if (icons != null && icons.length >= 1) {
                            style.icon = new ImageSpec();
                            style.icon.source = icons[0];
                            // An icon defaults to box scaling and alpha 240; a second value
                            // replaces the alpha, and width and height are read only when all four
                            // values are present.
                            style.icon.mode = ScaleMode.BOX;
                            style.icon.alpha = 240;
                            int count = icons.length;
                            if (count >= 2) {
                                style.icon.alpha = ValueParser
                                        .parseIntValue(icons[1]);
                                if (count >= 4) {
                                    style.iconWidth = ValueParser
                                            .parseIntValue(icons[2]);
                                    style.iconHeight = ValueParser
                                            .parseIntValue(icons[3]);
                                }
                            }
                            // Missing or negative sizes become 1.5 times the normal text size,
                            // e.g. 30 for a normal size of 20; the cast truncates, so 13.5 would
                            // give 13.
                            float nsize = UiStyle.textSizeFor(TextSize.NORMAL);
                            if (style.iconWidth < 0) {
                                style.iconWidth = (int) (nsize * 1.5);
                            }
                            if (style.iconHeight < 0) {
                                style.iconHeight = (int) (nsize * 1.5);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return style;
    }

    /**
     * 解析出样式的标志
     * <p>
     * 样式标志为：<br/>
     * "{!style " 对齐方式 文字颜色,底纹颜色 字体大小等 "!}"
     * </p>
     */
    public static boolean parseStyleTag(ResultItem result, TextStyle defStyle) {
        // result.offset must lie inside result.text; otherwise nothing is parsed, result is
        // untouched and false is returned.
        boolean ret = false;
        if (result != null && result.text != null
                && result.offset >= 0 && result.offset < result.text.length()) {
            try {
                // Lowercasing the rest of the text lets the prefix and end marker match in any
                // case, while the style body is cut from the original text.
                String sz = result.text.substring(result.offset).toLowerCase();
                ParseState state = ParseState.READY;
                // The loop has no increment: each state either moves to the next one or breaks, so
                // it ends after at most three passes.
                for (int i = 0; ; ) {
                    if (state == ParseState.READY) {
                        if (sz.startsWith("{!style ")) {
                            state = ParseState.KWD_START;
                            i += "{!style ".length();
                        } else {
                            break;
                        }
                    } else if (state == ParseState.KWD_START) {
                        // The first "!}" after the tag start closes it; without one the parse
                        // fails and the "{" is left to the caller.
                        int pos = sz.indexOf("!}");
                        if (pos >= 0) {
                            // ret becomes true as soon as the end marker is found, whatever
                            // parseStyle returns.
                            result.value = parseStyle(result.text.substring(result.offset + i, result.offset + pos), defStyle);
                            // For text "ab{!style size:2!}c" at offset 2, pos is 14, the body is
                            // "size:2" and index becomes 18, the position of "c".
                            result.index = pos + result.offset + "!}".length();
                            state = ParseState.OK;
                            ret = true;
                        } else {
                            break;
                        }
                    } else if (state == ParseState.OK) {
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }
}
