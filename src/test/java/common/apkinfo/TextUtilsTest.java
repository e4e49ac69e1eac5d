/*
 * Covers the text parsers: quoted key=value pairs split by ';', splitting by a character or a
 * string, item lists marked with "[!attr!]" and "[!item!]", and ActionItem packing with fields
 * separated by "[!action!]". flat prints pairs as key=value| so a whole result compares as one
 * string.
 */
package common.apkinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class TextUtilsTest {
    static String flat(NamedValue[] pairs) {
        StringBuilder sb = new StringBuilder();
        for (NamedValue p : pairs) sb.append(p.key).append('=').append(p.value).append('|');
        return sb.toString();
    }

    @Test
    public void quotedAttributesTrimKeysUnescapeQuotesAndStopAtFirstMalformedPair() {
        // Keys are trimmed around '=', the escaped quotes stay in the value, and the unquoted
        // bad=4 ends parsing, so late is never read.
        assertEquals("name=a \"b\"|size=3|",
                flat(TextUtils.parseQuotedAttributes(" name = \"a \\\"b\\\"\" ; size=\"3\"; bad=4; late=\"x\"")));
        // The quote is whichever of ' and " comes first.
        assertEquals("a=x\"y|", flat(TextUtils.parseQuotedAttributes("a='x\"y';")));
        // Text with no pair at all gives null, not an empty array.
        assertNull(TextUtils.parseQuotedAttributes("junk"));
        // The pair with an empty key is skipped, leaving only k.
        ArrayList list = TextUtils.parseAttributeList("k=\"v\"; =\"w\"", '=', '"', ';', TextUtils.whitespaceChars);
        assertEquals(1, list.size());
        assertEquals("v", ((NamedValue) list.get(0)).value);
    }

    @Test
    public void splittersKeepEmptyFieldsAndPairsSkipEmptyKeys() {
        // Empty fields, trailing ones included, are kept, and " b" is trimmed to "b".
        assertEquals(Arrays.asList("a", "b", "", ""), TextUtils.splitByChar("a, b,,", ','));
        assertArrayEquals(new String[]{"", "a", ""}, TextUtils.splitByString(",a,", ","));
        NamedValue[] items = TextUtils.parseItems("k1[!attr!]v1[!item!] [!attr!]x[!item!]k3");
        // The second item's key is blank and it is skipped; the third has no "[!attr!]" part, so
        // its value is null.
        assertEquals("k1=v1|k3=null|", flat(items));
    }

    @Test
    public void actionListGroupsSevenFieldsPerItemAndParsesColonAttributes() {
        ActionItem a = new ActionItem("id1", "Form.Open", "v1", "t1");
        // "bad" has no colon and reads back as an empty string; the lookup of "COLOR" shows
        // attribute names match regardless of case.
        a.attrText = "color:red;bad;size:2";
        a.label = "L";
        a.extra = "E";
        // Two full items are followed by the fragments "x" and "y", too few fields for a third
        // item, so they are dropped.
        String packed = a.serialize() + "[!action!]" + new ActionItem("id2", "Chat.Send", "v2", "t2").serialize()
                + "[!action!]x[!action!]y";
        ActionItem[] items = ActionItem.parseArray(packed);
        assertEquals(2, items.length);
        assertEquals(2, ActionItem.parseList(packed).size());
        ActionItem first = items[0];
        assertEquals(Arrays.asList("id1", "Form.Open", "v1", "t1", "L", "E"),
                Arrays.asList(first.id, first.tag, first.value, first.target, first.label, first.extra));
        assertEquals("red", first.getAttribute("COLOR"));
        assertEquals("2", first.getAttribute("size"));
        assertEquals("", first.getAttribute("bad"));
        assertEquals("t2", items[1].target);
        assertEquals("Chat.Send", ActionItem.parseSingle(items[1].serialize()).tag);
        // Two fields are not enough for an item: parseSingle gives null and parseArray an empty
        // array.
        assertNull(ActionItem.parseSingle("a[!action!]b"));
        assertTrue(ActionItem.parseArray("a[!action!]b").length == 0);
    }
}
