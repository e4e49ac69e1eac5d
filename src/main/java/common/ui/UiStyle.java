package common.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import common.apkinfo.TextUtils;
import common.ui.view.ImageCache;
import common.ui.view.LayoutPosition;
import common.ui.view.StringResolver;

/**
 * Keep UI related data and style definition.
 */
public class UiStyle {
    /** font sizes for different text size descriptions */
    private static float[] textSizes = { 13.0F, 17.0F, 22.0F, 26.0F, 30.0F, 36.0F, 46.0F };

    /** step increased from min text size to medium text size */
    private static float[] textSizeSteps = { 0.0F, 1.0F, 1.0F, 1.0F, 2.0F, 3.0F, 4.0F };

    /** smaller gap */
    public static float smallGap = 4;

    /** common gap */
    public static float gap = 8;

    /** button width */
    public static float buttonWidth = 60f;

    /** button height */
    public static float buttonHeight = 48f;

    /** A comfortable text size for viewers */
    public static float defaultTextSize = textSizeFor(TextSize.NORMAL);

    /**
     * Use smallPadding as the padding gap with bounding rectangle.
     */
    public static int smallPadding = (int) (defaultTextSize / 4);

    /** The large size for text */
    public static int largeTextSize = (int) (defaultTextSize * 1.5);

    /** width of screen */
    public static int screenWidth = -1;

    /** height of screen */
    public static int screenHeight = -1;

    /** default color, WHITE */
    public static int defaultColor = Color.WHITE;

    /** default shadow color, WHITE */
    public static int shadowColor = Color.WHITE;

    /** default outline color, WHITE */
    public static int outlineColor = Color.WHITE;

    /** Flag to specify underline(4) style */
    public static int underlineFlag = 4;

    /** default skin image resource holder */
    public static ImageCache defaultTheme = null;

    /** current skin theme */
    public static StringResolver currentTheme = null;

    /** default style set */
    public static ColorTheme defaultStyle = new ColorTheme();

    public static String fontFamily = "";

    /** default folder for fonts */
    public static String fontFolder = "raw";

    /** default font name */
    public static String defaultFontName = "";

    /**
     * Depends on screenWidth and screenHeight, so the static defaultTextSize is computed while
     * both are still -1 and gets scale 1.0.
     */
    public static float textSizeFor(TextSize size) {
        float textSize = 0;
        switch (size) {
        case MAX:
            textSize = textSizes[MAX_TEXT_INDEX];
            break;
        case HUGE:
            textSize = textSizes[HUGE_TEXT_INDEX];
            break;
        case BIG:
            textSize = textSizes[BIG_TEXT_INDEX];
            break;
        case NORMAL:
            textSize = textSizes[NORMAL_TEXT_INDEX];
            break;
        case MEDIUM:
            textSize = textSizes[MEDIUM_TEXT_INDEX];
            break;
        case SMALL:
            textSize = textSizes[SMALL_TEXT_INDEX];
            break;
        case MIN:
            textSize = textSizes[MIN_TEXT_INDEX];
            break;
        default:
            break;
        }

        /*
         * Scale the text size according to the screen dimensions
         */
        float scale = 1.0f;
        // Example: 1080x1920 averages 1500, above 1480, so the scale is 2.0 and NORMAL 26 becomes
        // 52.
        int average = (UiStyle.screenWidth + UiStyle.screenHeight) / 2;
        if (average > 1480) {
            scale = 2.0f;
        } else if (average > 1300) {
            scale = 1.8f;
        } else if (average > 1200) {
            scale = 1.6f;
        } else if (average > 1100) {
            scale = 1.5f;
        } else if (average > 1000) {
            scale = 1.4f;
        } else if (average > 900) {
            scale = 1.3f;
        } else if (average > 800) {
            scale = 1.2f;
        } else if (average > 700) {
            scale = 1.1f;
        }
        // Unknown sizes give 0, and 0 times scale is still 0.
        return textSize * scale;
    }

    public static float measureTextWidth(String str, Paint paint) {
        float width = 0;

        if (str != null && paint != null) {
            int length = str.length();
            float[] widths = new float[length];
            // Sums per-character widths, which may differ from measureText because of kerning.
            paint.getTextWidths(str, widths);
            for (int i = 0; i < length; i++) {
                width += widths[i];
            }
        }

        return width;
    }

    /**
     * Generate a default paint for text/stroke drawing
     * 
     * @return Paint
     */
    public static Paint defaultPaint() {
        return textPaint(-1);
    }

    /**
     * Generate a paint for text drawing
     * 
     * @return Paint
     */
    public static Paint textPaint(float text_size) {
        return strokePaint(text_size, 0);
    }

    /**
     * Generate a paint for stroke drawing with the specified text size and line width
     * 
     * @return Paint
     */
    public static Paint strokePaint(float text_size, float line_width) {
        // Line width 0 is set as a hairline; only negative widths keep the paint default.
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(0xff);
        paint.setAntiAlias(true);
        if (line_width >= 0) {
            paint.setStrokeWidth(line_width);
        }
        // Non-positive sizes keep the Paint default text size.
        if (text_size > 0) {
            paint.setTextSize(text_size);
        }
        return paint;
    }

    /**
     * Generate a paint for filling solid area.
     * 
     * @return Paint
     */
    public static Paint fillPaint(int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(0xff);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setColor(color);
        return paint;
    }

    /**
     * @param font_name
     *            typeface in string
     * @param font_size
     *            text size
     * @param style_flag
     *            typeface style, value from NORMAL = 0, BOLD = 1, ITALIC = 2, BOLD_ITALIC = 3, plus UNDERLINE = 4
     * @return Paint
     */
    public static Paint fontPaint(String font_name, float font_size, int style_flag) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(0xff);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);

        if (font_size > 0) {
            paint.setTextSize(font_size);
        }
        paint.setTypeface(createTypeface(font_name, style_flag));

        // Underline is bit 0x4, outside Typeface styles, so it is applied on the paint.
        if ((style_flag & 0x4) != 0) {
            paint.setUnderlineText(true);
        }
        return paint;
    }

    /**
     * 
     * @param font_name
     *            font family
     * @param style_flag
     *            BOLD = 0x1, ITALIC = 0x2, UNDERLINE = 0x4
     * @return the created typeface, or null if it could not be created
     */
    public static Typeface createTypeface(String font_name, int style_flag) {
        Typeface typeface = null;
        try {
            if (font_name != null && font_name.length() > 0) {
                int typeface_flag = Typeface.NORMAL;
                if ((style_flag & 0x3) == 0x3) {
                    typeface_flag = Typeface.BOLD_ITALIC;
                } else if ((style_flag & 0x1) == 0x1) {
                    typeface_flag = Typeface.BOLD;
                } else if ((style_flag & 0x2) == 0x2) {
                    typeface_flag = Typeface.ITALIC;
                }
                // Bold takes priority over italic when only one bit is tested, in this named-font
                // branch.
                typeface = Typeface.create(font_name, typeface_flag);
            } else {
                // With no font name, italic alone maps to a serif italic, and bold maps to the
                // bold default face.
                typeface = Typeface.DEFAULT;
                if ((style_flag & 0x3) == 0x3) {
                    typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
                } else if ((style_flag & 0x2) == 0x2) {
                    typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
                } else if ((style_flag & 0x1) == 0x1) {
                    typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                }
            }
        } catch (Exception e) {
            // Failures are only logged; null is returned and Paint.setTypeface accepts null.
            e.printStackTrace();
        }
        return typeface;
    }

    /**
     * Parse the text size description into TextSize enum value
     * 
     * @param sSize
     *            Text size description text
     * @return TextSize
     */
    public static TextSize parseSizeName(String sSize) {
        // Unknown or null names fall back to NORMAL.
        TextSize result = TextSize.NORMAL;
        if (sSize != null) {
            TextSize[] sizes = TextSize.values();
            for (TextSize s : sizes) {
                if (sSize.equalsIgnoreCase(s.name())) {
                    result = s;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Parse the valid text size description
     * 
     * @param sSize
     *            Text size description text
     * @return Parsed floating text size
     */
    public static float parseFloatValue(String sSize) {
        // Returns 0 on null, empty or unparsable input, because the exception is caught.
        float size = 0;
        try {
            String tmp = sSize.trim();
            // A leading digit means a numeric size; otherwise the text is a size name such as
            // "big".
            if (Character.isDigit(tmp.charAt(0))) {
                size = Float.valueOf(tmp).floatValue();
            } else {
                TextSize tSize = parseSizeName(tmp);
                size = textSizeFor(tSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Parse anchor description text
     * 
     * @param sAnchor
     *            Anchor text
     * @return Layout anchor position
     */
    public static LayoutPosition parseAnchor(String sAnchor) {
        // Unknown or null names fall back to ABSOLUTE.
        LayoutPosition result = LayoutPosition.ABSOLUTE;
        if (sAnchor != null) {
            LayoutPosition[] anchors = LayoutPosition.values();
            for (LayoutPosition a : anchors) {
                if (sAnchor.equalsIgnoreCase(a.name())) {
                    result = a;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Parse the alignment description text
     * 
     * @param sAlign
     *            Alignment text
     * @return Alignment value
     */
    public static Alignment parseAlignment(String sAlign) {
        // Unknown or null names fall back to NOT_CARE.
        Alignment result = Alignment.NOT_CARE;
        if (sAlign != null) {
            Alignment[] values = Alignment.values();
            for (Alignment a : values) {
                if (sAlign.equalsIgnoreCase(a.name())) {
                    result = a;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Parse for typeface.
     * 
     * @param sStyle
     *            Typeface text to be parsed
     * @return The constructed Typeface object
     * @see Typeface
     */
    public static Typeface parseTypeface(String sStyle) {
        Typeface typeface = null;
        try {
            String[] fields = TextUtils.splitByString(sStyle, ",");
            if (fields != null && fields.length > 0) {
                int font_style = Typeface.NORMAL;
                // Keywords match anywhere in the first field, so "bold_italic" sets both bits.
                String style = fields[0].toUpperCase();
                if (style.contains("BOLD")) {
                    font_style |= 0x1;
                }
                if (style.contains("ITALIC")) {
                    font_style |= 0x2;
                }
                if (style.contains("UNDERLINE")) {
                    font_style |= 0x4;
                }
                String family = null;
                if (fields.length >= 2) {
                    family = fields[1];
                }

                typeface = createTypeface(family, font_style);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeface;
    }

    /**
     * Indices into textSizes, from smallest to largest.
     */
    private static final int MIN_TEXT_INDEX = 0;

    private static final int SMALL_TEXT_INDEX = 1;

    private static final int MEDIUM_TEXT_INDEX = 2;

    private static final int NORMAL_TEXT_INDEX = 3;

    private static final int BIG_TEXT_INDEX = 4;

    private static final int HUGE_TEXT_INDEX = 5;

    private static final int MAX_TEXT_INDEX = 6;
}
