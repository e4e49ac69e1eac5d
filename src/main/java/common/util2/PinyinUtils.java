package common.util2;

import java.io.UnsupportedEncodingException;

public class PinyinUtils {
    /**
     * Ascending range starts: entries i and i+1 bound the codes given initials[i], so this table
     * holds one more entry than initials.
     */
    final static int[] boundaries = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594,
            2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558,
            4684, 4925, 5249, 5600 };

    final static char[] initials = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K',
            'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z' };

    // 查询汉字声母
    static protected char getInitial(byte[] gbkBytes) {
        char result = '.';
        for (int i = 0; i < gbkBytes.length; i++) {
            // Mutates the caller's array. Byte arithmetic wraps, so each byte becomes its unsigned
            // value minus 0xA0, e.g. 0xB0 becomes 16.
            gbkBytes[i] -= (byte) 0xA0;
        }
        // Needs at least two bytes. A code outside every range keeps '.'. E.g. 1700 lies in [1637,
        // 1833), so i is 1 and 'B' is returned.
        int sm = gbkBytes[0] * 100 + gbkBytes[1];
        for (int i = 0; i < 23; i++) {
            if (sm >= boundaries[i] && sm < boundaries[i + 1]) {
                result = initials[i];
                break;
            }
        }
        return result;
    }

    public static String extractHttpUrl(String s) {
        String result = null;
        if ((s != null) && (s.length() != 0)) {
            char[] defaultSeparators = { ' ', '\r', '\n', '\t', '\u3000' };
            String prefix = "http://";
            int begin = s.toLowerCase().indexOf(prefix);
            if (begin >= 0) {
                int i = begin + 1;
                while (i < s.length()) {
                    boolean isSeparator = false;
                    char c = s.charAt(i);
                    for (char ch : defaultSeparators) {
                        if (ch == c) {
                            isSeparator = true;
                            break;
                        }
                    }
                    if (!isSeparator) {
                        i++;
                    } else {
                        break;
                    }
                }
                result = s.substring(begin, i - begin + begin);
            }
        }
        return result;
    }

    /**
     * 获取字符串中各汉字的拼音首字母，ASCII字符原样保留
     */
    public static String toPinyinInitials(String s) {
        String result = null;
        if (s == null) {
        } else {
            // Upper-casing first makes the kept ASCII letters match the capital initials.
            s = s.toUpperCase();
            StringBuffer sb = new StringBuffer();
            try {
                byte[] gbkBytes;
                char c;
                for (int i = 0; i < s.length(); i++) {
                    c = s.charAt(i);
                    char[] chars = { c };
                    gbkBytes = new String(chars).getBytes("GB2312");
                    if (gbkBytes[0] < 0x80 && gbkBytes[0] > 0) {
                        sb.append(chars);
                    } else {
                        if (c == '\u8bb4') {
                            sb.append('O');
                        } else {
                            sb.append(getInitial(gbkBytes));
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            result = sb.toString();
        }
        return result;
    }
}
