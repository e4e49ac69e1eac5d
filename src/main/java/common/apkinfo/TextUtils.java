/*
 * String helpers that split on a character or a separator string, and that parse key="value";
 * lists with a small state machine driven by ParseState. parseAttributes and parseAttributeList
 * run the same machine; one returns a NamedValue array (null when empty) and the other an
 * ArrayList (possibly empty). parseQuotedAttributes picks the quote character before calling
 * parseAttributes. parseItems reaches parsePairs, which builds on splitByString. All methods are
 * static and keep no state apart from the whitespace table.
 */
package common.apkinfo;

import java.util.ArrayList;

public class TextUtils
{
    /**
     * Default whitespace skipped around keys and values by parseQuotedAttributes.
     */
    public final static char[] whitespaceChars = { ' ', '\t', '\r', '\n' };

    /**
     * Returns an empty list for null or empty input, otherwise one item per separator plus one,
     * keeping empty items. Items after a separator, and a lone item with no separator, are
     * trimmed, but the first item before a separator is not: " a , b ," gives " a ", "b" and "".
     */
    public static ArrayList splitByChar(String s, char separator)
    {
        ArrayList result = new ArrayList();
        if (s != null && s.length() > 0)
        {
            char[] chars = s.toCharArray();
            // Stays -1 until the first separator is seen, then holds the index just after the
            // latest separator.
            int firstCharPos = -1;
            for (int i = 0, n = chars.length; i < n; i++)
            {
                char ch = chars[i];
                if (ch == separator)
                {
                    if (firstCharPos == -1)
                    {
                        if (i == 0)
                            result.add(new String());
                        else
                            result.add(String.valueOf(chars, 0, i));
                    }
                    else
                    {
                        int regionLen = (i - firstCharPos);
                        if (regionLen == 0)
                            result.add(new String());
                        else
                            result.add(String.valueOf(chars, firstCharPos, regionLen).trim());
                    }
                    firstCharPos = i + 1;
                }
            }
            if (firstCharPos == -1)
            {
                result.add(String.valueOf(chars).trim());
            }
            else if (firstCharPos < chars.length)
            {
                result.add(String.valueOf(chars, firstCharPos, chars.length - firstCharPos).trim());
            }
            else
            {
                result.add(new String());
            }
        }
        return result;
    }

    /**
     * Linear search; a null table contains nothing.
     */
    private static boolean containsChar(char[] chars, char ch)
    {
        boolean found = false;
        if (chars != null)
        {
            for (char ch1 : chars)
            {
                if (ch == ch1)
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public static NamedValue[] parseItems(String str)
    {
        // Parse strings with the form: "[!item!]" as the item separator, and "[!attr!]" as the attributes separator.
        return parsePairs(str, "[!item!]", "[!attr!]");
    }

    /**
     * Reads pairs left to right, keeps only pairs whose closing quote was seen, and returns null
     * if there are none. Parsing stops at the first character that breaks the grammar, including a
     * key that reaches a quote or value-end mark before the separator.
     */
    public static NamedValue[] parseAttributes(String s, char keyValueSeparator, char valueQuotationMark, char valueEndMark, char[] whitespaceChars)
    {
        // Parse escape sequence in string value as an attribute list.
        // Support sequence of the form:  [whitespace] key [whitespace] = [whitespace] "value1 value2..." [whitespace] ; ...
        NamedValue[] results = null;
        if (s != null && s.length() != 0)
        {
            ArrayList list = new ArrayList(s.length() / 16);
            char[] chars = s.toCharArray();
            // One slot per input character is enough because the buffer is reset after each key
            // and each value.
            char[] buffer = new char[chars.length + 1];
            int totalCharCount = chars.length;
            int validCharCount = 0;
            NamedValue pair = new NamedValue();
            ParseState state = ParseState.ReadKeywordFirstChar;
            char ch;
            char prevCh = 0;
            int i = 0;
            while (i < totalCharCount)
            {
                ch = chars[i];
                if (state == ParseState.ReadKeywordFirstChar)
                {
                    if (!containsChar(whitespaceChars, ch) && ch != valueEndMark)
                    {
                        if (ch == keyValueSeparator || ch == valueQuotationMark) {
                            break;
                        }
                        buffer[validCharCount++] = ch;
                        state = ParseState.ReadKeywordChar;
                    }
                }
                else if (state == ParseState.ReadKeywordChar)
                {
                    if (ch == valueQuotationMark || ch == valueEndMark) {
                        break;
                    }
                    else if (ch == keyValueSeparator)
                    {
                        // Drops whitespace between the key and the separator; leading whitespace
                        // was already skipped in the first state.
                        for (int m = validCharCount - 1; m >= 0 && containsChar(whitespaceChars, buffer[m]); m--) {
                            validCharCount--;
                        }
                        pair = new NamedValue(String.valueOf(buffer, 0, validCharCount), "");
                        validCharCount = 0;
                        state = ParseState.ReadLeftQuotationMark;
                    }
                    else {
                        buffer[validCharCount++] = ch;
                    }
                }
                else if (state == ParseState.ReadLeftQuotationMark)
                {
                    if (!containsChar(whitespaceChars, ch))
                    {
                        if (ch != valueQuotationMark) {
                            break;
                        }
                        state = ParseState.ReadValues;
                    }
                }
                else if (state == ParseState.ReadValues)
                {
                    // A quote preceded by a backslash stays in the value, and the value is then
                    // unescaped: key = "a\"b" yields a"b. A value therefore cannot end in a
                    // backslash, because its closing quote would count as escaped.
                    if (ch == valueQuotationMark && prevCh != '\\')
                    {
                        // Validate and add the pair
                        pair.value = String.valueOf(buffer, 0, validCharCount);
                        pair.value = pair.value.replace(new String(new char[]{'\\', valueQuotationMark}), new String(new char[]{valueQuotationMark}));
                        list.add(pair);
                        validCharCount = 0;
                        state = ParseState.ReadPartition;
                    }
                    else {
                        buffer[validCharCount++] = ch;
                    }
                }
                else if (state == ParseState.ReadPartition)
                {
                    if (!containsChar(whitespaceChars, ch))
                    {
                        if (ch != valueEndMark) {
                            break;
                        }
                        state = ParseState.ReadKeywordFirstChar;
                    }
                }
                i++;
                prevCh = ch;
            }
            // Input that ends inside a key or value discards that unfinished pair.
            int validCount = list.size();
            if (validCount > 0)
            {
                results = new NamedValue[validCount];
                for (i = 0; i < validCount; i++)
                {
                    results[i] = (NamedValue) list.get(i);
                }
            }
        }
        return results;
    }

    /**
     * Keys are trimmed but values are kept as written; an item without the separator gets a null
     * value, and items with an empty key are dropped. With the parseItems separators, "a[!attr!]
     * 1[!item!]b" gives (a, " 1") and (b, null). Returns null when no pair remains.
     */
    public static NamedValue[] parsePairs(String str, String itemSeparator, String keyValueSeparator)
    {
        // Split into items at itemSeparator, then each item into key and value at keyValueSeparator
        NamedValue[] results = null;
        String[] items = splitByString(str, itemSeparator);
        if (items != null && items.length > 0)
        {
            ArrayList list = new ArrayList(items.length);
            for (int i = 0; i < items.length; i++)
            {
                String item = items[i];
                int index = item.indexOf(keyValueSeparator);
                if (index >= 0)
                {
                    String key = item.substring(0, index).trim();
                    String value = item.substring(index + keyValueSeparator.length());
                    if (key.length() > 0) {
                        list.add(new NamedValue(key, value));
                    }
                }
                else
                {
                    // No value is defined, or value is null.
                    String key = item.trim();
                    if (key.length() > 0) {
                        list.add(new NamedValue(key, null));
                    }
                }
            }
            int validCount = list.size();
            if (validCount > 0)
            {
                results = new NamedValue[validCount];
                for (int i = 0; i < validCount; i++)
                {
                    results[i] = (NamedValue) list.get(i);
                }
            }
        }
        return results;
    }

    /**
     * Returns null when either string is null or empty, otherwise at least one item, keeping empty
     * ones. Splitting "a,,b," on "," gives "a", "", "b" and "". Unlike splitByChar, items are
     * never trimmed.
     */
    public static String[] splitByString(String str, String separatorStr)
    {
        String[] results = null;
        ArrayList list = new ArrayList();
        if (str != null && str.length() > 0 && separatorStr != null && separatorStr.length() > 0)
        {
            int index = 0, prevIndex = 0;
            while ((index = str.indexOf(separatorStr, index)) >= 0)
            {
                int itemLen = index - prevIndex;
                if (itemLen > 0)
                    list.add(str.substring(prevIndex, prevIndex + itemLen));
                else
                    list.add("");
                // The search resumes after the whole separator, so matches never overlap.
                index += separatorStr.length();
                prevIndex = index;
            }
            list.add(str.substring(prevIndex));
            int validCount = list.size();
            if (validCount > 0)
            {
                results = new String[validCount];
                for (int i = 0; i < validCount; i++)
                {
                    results[i] = (String) list.get(i);
                }
            }
        }
        return results;
    }

    /**
     * The quote character is whichever of " and ' occurs first, defaulting to " when neither
     * occurs. For example, k='say "hi"' uses ' and keeps the double quotes inside the value.
     */
    public static NamedValue[] parseQuotedAttributes(String str)
    {
        // Parse strings with the form like:
        //  [whitepsace] key [whitepsace] = [whitepsace] "value1 value2 ..." [whitepsace] ; ...
        NamedValue[] results = null;
        if (str != null && str.length() != 0)
        {
            int tempQuotePos = str.indexOf('"');
            int tempSingleQuotePos = str.indexOf('\'');
            char valueQuotationMark;
            if (tempSingleQuotePos < 0 || (tempQuotePos >= 0 && tempSingleQuotePos > tempQuotePos))
                valueQuotationMark = '"';
            else
                valueQuotationMark = '\'';
            results = parseAttributes(str, '=', valueQuotationMark, ';', whitespaceChars);
        }
        return results;
    }

    /**
     * Same grammar as parseAttributes, but returns the pairs as an ArrayList, empty rather than
     * null for null or empty input. It returns early at the first malformed character with the
     * pairs completed so far. ApiResponse's header text ends with a zero character, which ends
     * parsing here without losing the earlier pairs.
     */
    public static ArrayList parseAttributeList(String str, char keyValueSeparator, char valueQuotationMark, char valueEndMark, char[] whitespaceChars)
    {
        ArrayList list = new ArrayList();
        if (str != null)
        {
            char[] chars = str.toCharArray();
            char[] buffer = new char[chars.length + 1];
            int totalCharCount = chars.length;
            int validCharCount = 0;
            // The pair is created when the separator is read and added only when its closing quote
            // appears.
            NamedValue pair = new NamedValue();
            ParseState state = ParseState.ReadKeywordFirstChar;
            char ch;
            char prevCh = 0;
            int i = 0;
            while (i < totalCharCount)
            {
                ch = chars[i];
                if (state == ParseState.ReadKeywordFirstChar)
                {
                    if (!containsChar(whitespaceChars, ch) && ch != valueEndMark)
                    {
                        if (ch == keyValueSeparator || ch == valueQuotationMark) {
                            // A separator or quote where a key should start ends the list, so ="x"
                            // yields no pair.
                            return list;
                        }
                        buffer[validCharCount++] = ch;
                        state = ParseState.ReadKeywordChar;
                    }
                }
                else if (state == ParseState.ReadKeywordChar)
                {
                    if (ch == valueQuotationMark || ch == valueEndMark) {
                        return list;
                    }
                    else if (ch == keyValueSeparator)
                    {
                        for (int m = validCharCount - 1; m >= 0 && containsChar(whitespaceChars, buffer[m]); m--) {
                            validCharCount--;
                        }
                        pair = new NamedValue(String.valueOf(buffer, 0, validCharCount), "");
                        validCharCount = 0;
                        state = ParseState.ReadLeftQuotationMark;
                    }
                    else {
                        buffer[validCharCount++] = ch;
                    }
                }
                else if (state == ParseState.ReadLeftQuotationMark)
                {
                    if (!containsChar(whitespaceChars, ch))
                    {
                        if (ch != valueQuotationMark) {
                            // Unquoted values are not accepted: k=1; stops here with no pair for
                            // k.
                            return list;
                        }
                        state = ParseState.ReadValues;
                    }
                }
                else if (state == ParseState.ReadValues)
                {
                    if (ch == valueQuotationMark && prevCh != '\\')
                    {
                        // Validate and add the pair
                        pair.value = String.valueOf(buffer, 0, validCharCount);
                        pair.value = pair.value.replace(new String(new char[]{'\\', valueQuotationMark}), new String(new char[]{valueQuotationMark}));
                        list.add(pair);
                        validCharCount = 0;
                        state = ParseState.ReadPartition;
                    }
                    else {
                        buffer[validCharCount++] = ch;
                    }
                }
                else if (state == ParseState.ReadPartition)
                {
                    if (!containsChar(whitespaceChars, ch))
                    {
                        if (ch != valueEndMark) {
                            // Anything other than whitespace or the value-end mark after a closing
                            // quote stops parsing, so pairs must be separated by the value-end
                            // mark.
                            return list;
                        }
                        state = ParseState.ReadKeywordFirstChar;
                    }
                }
                i++;
                prevCh = ch;
            }
        }
        return list;
    }

}
