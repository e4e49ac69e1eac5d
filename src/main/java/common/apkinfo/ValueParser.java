/*
 * Lenient conversions from text to numbers, booleans, sizes and ARGB colors, each returning a
 * caller-given default instead of throwing. Integer parsing accepts decimal or a 0x hex prefix.
 * The float and color forms add named text sizes from TextSize and UiStyle and comma-separated
 * components, reusing parseInt and TextUtils.splitByString.
 */
package common.apkinfo;

import common.ui.TextSize;
import common.ui.UiStyle;

/**
 * Value parser uses to read values from a String object.
 */
public class ValueParser
{
    public static double parseDouble(String s)
    {
        return parseDouble(s, 0.0);
    }

    /**
     * Null, or any text that Double.valueOf rejects, returns defaultValue.
     */
    public static double parseDouble(String s, double defaultValue)
    {
        double result = defaultValue;
        try
        {
            if (s != null)
                result = Double.valueOf(s);
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public static float parseFloat(String s, float defaultValue)
    {
        float result = defaultValue;
        try
        {
            if (s != null)
                result = Float.valueOf(s);
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Input is lowercased, so 0X and hex letters in either case work. Null, empty text, a bare
     * "0x" or an out-of-range decimal returns defaultValue.
     */
    public static int parseInt(String s, int defaultValue)
    {
        int result = defaultValue;
        try
        {
            if (s != null)
            {
                s = s.toLowerCase();
                char[] chars = s.toCharArray();
                if (chars.length > 2 && chars[0] == '0' && chars[1] == 'x')
                {
                    // Hex number
                    int n = 0;
                    int mul = 1;
                    // Digits are summed from the right, with the place value growing 16 times per
                    // position: "0x1f" gives 15 + 1*16 = 31. Characters outside 0-9 and a-f add
                    // nothing but still take a position. More than 8 digits wrap in int
                    // arithmetic, so "0xffffffff" gives -1.
                    for (int i = chars.length - 1; i >= 2; i--)
                    {
                        int ch = chars[i];
                        if (ch >= '0' && ch <= '9')
                        {
                            ch -= '0';
                            n += ch * mul;
                        }
                        else if (ch >= 'a' && ch <= 'f')
                        {
                            ch -= 'a';
                            n += (ch + 10) * mul;
                        }
                        mul *= 16;
                    }
                    result = n;
                }
                else if (chars.length > 0)
                {
                    // Decimal number
                    result = Integer.valueOf(s);
                }
            }
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Same rules as parseInt but with 64-bit arithmetic, so wrapping starts after 16 hex digits;
     * failures are also printed.
     */
    public static long parseLong(String s, long defaultValue)
    {
        long result = defaultValue;
        try
        {
            if (s != null)
            {
                s = s.toLowerCase();
                char[] chars = s.toCharArray();
                if (chars.length > 2 && chars[0] == '0' && chars[1] == 'x')
                {
                    // Hex number
                    long n = 0;
                    long mul = 1;
                    for (int i = chars.length - 1; i >= 2; i--)
                    {
                        int ch = chars[i];
                        if (ch >= '0' && ch <= '9')
                        {
                            ch -= '0';
                            n += ch * mul;
                        }
                        else if (ch >= 'a' && ch <= 'f')
                        {
                            ch -= 'a';
                            n += (ch + 10) * mul;
                        }
                        mul *= 16;
                    }
                    result = n;
                }
                else if (chars.length > 0)
                {
                    // Decimal number
                    result = Long.valueOf(s);
                }
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return result;
    }

    /**
     * Null or empty text returns defaultValue; only "false" and "0", in any case, give false, so
     * "no" gives true.
     */
    public static boolean parseBoolean(String value, boolean defaultValue)
    {
        boolean result = defaultValue;
        if (value != null && value.length() > 0)
            result = (value.compareToIgnoreCase("false") != 0 && value.compareToIgnoreCase("0") != 0);
        return result;
    }

    /**
     * Picks the largest 1024-based unit reached and truncates by integer division: 1,572,864 gives
     * "1 M" and 2047 gives "1 K". The %,d grouping separator follows the default locale.
     */
    public static String formatSize(long size)
    {
        StringBuilder sb = new StringBuilder(128);
        if (size >= (1024 * 1024))
        {
            size /= (1024 * 1024);
            sb.append(String.format("%,d M", size));
        }
        else if (size >= 1024)
        {
            size /= 1024;
            sb.append(String.format("%,d K", size));
        }
        else
        {
            sb.append(String.format("%,d", size));
        }
        return sb.toString();
    }

    public static float parseFloatValue(String s)
    {
        // Parse a float value from the string.
        return parseFloat(s, (float) 0.0);
    }

    /**
     * A plain number is returned as is. Otherwise s is a TextSize constant name, matched
     * case-insensitively and optionally followed by ":percent", giving UiStyle.textSizeFor of that
     * constant scaled by the percent. "Name:150" gives 1.5 times that size. An empty percent, or
     * one that fails to parse, leaves the size unscaled, and an unknown name gives defaultValue.
     */
    public static float parseFloatOrPercent(String s, float defaultValue)
    {
        float result;
        try
        {
            result = Float.valueOf(s);
        }
        catch (Exception ex)
        {
            result = defaultValue;
            if (s != null)
            {
                float ratio = -1;
                String styleName = s;
                int colonPos = s.indexOf(':');
                // A colon at position 0 is not treated as a separator, so the whole string is then
                // compared as a name.
                if (colonPos > 0)
                {
                    styleName = s.substring(0, colonPos);
                    String str = s.substring(colonPos + 1);
                    if (str.length() > 0)
                        ratio = parseFloat(str, ratio);
                    else
                        ratio = 100;
                }
                TextSize[] sizes = TextSize.values();
                for (TextSize s1: sizes)
                {
                    if (styleName.equalsIgnoreCase(s1.name()))
                    {
                        float size = UiStyle.textSizeFor(s1);
                        if (ratio >= 0)
                        {
                            size = ratio * size / 100;
                        }
                        result = size;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A single item is parsed whole by parseInt, so decimal and 0x hex both work. Three or four
     * decimal items are red, green, blue and optional alpha, packed as ARGB with alpha 255 by
     * default: "255,0,0" gives 0xFFFF0000. Two items, more than four, null input, or an item that
     * Integer.valueOf rejects (such as " 0" with a space) return defaultValue.
     */
    public static int parseIntOrColor(String s, int defaultValue)
    {
        int colorValue = defaultValue;
        String[] sv = TextUtils.splitByString(s, ",");
        try
        {
            if (sv != null)
            {
                int n = sv.length;
                switch (n)
                {
                    case 1:
                        colorValue = ValueParser.parseInt(s, defaultValue);
                        break;

                    case 3:
                    case 4:
                        int r = Integer.valueOf(sv[0]);
                        int g = Integer.valueOf(sv[1]);
                        int b = Integer.valueOf(sv[2]);
                        int a = 255;
                        if (n == 4)
                            a = Integer.valueOf(sv[3]);
                        // Each component is masked to 8 bits, so 300 contributes 300 & 0xff = 44
                        // instead of spilling into the next channel.
                        colorValue = (a << 24) & 0xff000000;
                        colorValue |= (r << 16) & 0x00ff0000;
                        colorValue |= (g << 8) & 0x0000ff00;
                        colorValue |= (b) & 0x000000ff;
                        break;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return colorValue;
    }

    public static int parseIntValue(String s)
    {
        // Parse a 32-bit integer from the string.
        return parseInt(s, 0);
    }

    public static long parseLongValue(String s)
    {
        // Parse a 64-bit integer from the string.
        return parseLong(s, 0);
    }

    public static boolean parseBooleanValue(String s)
    {
        // Parse a boolean value from the string.
        return parseBoolean(s, false);
    }
}
