/*
 * Checks how ApiResponse splits a server reply into a header of quoted key="value" pairs and a
 * body, separated by the first zero byte, and how header fields become status, target, session id,
 * field names and error text. reply builds such a byte sequence and parse asserts that parsing
 * succeeds, so each test works from a ready response. The tests cover string-table bodies, raw
 * binary bodies, the mapping of error numbers and names to ErrorCode values with their messages,
 * and header text that breaks off or has no body.
 */
package common.apkinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {
    /** A reply as the server sends it: GBK header, one zero byte, then the body. */
    static byte[] reply(String header, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is encoded in GBK, the same charset later passed to parse; any other encoding
        // would garble the Chinese field names.
        out.write(header.getBytes("GBK"));
        // This single zero byte is what ends the header; without it the whole buffer counts as
        // header and the body stays empty, as the last test shows.
        out.write(0);
        out.write(body);
        return out.toByteArray();
    }

    static ApiResponse parse(String header, byte[] body) throws Exception {
        ApiResponse r = new ApiResponse();
        assertTrue(r.parse(reply(header, body), "GBK"));
        return r;
    }

    @Test
    public void stringTableReplyGivesHeaderFieldsAndZeroTerminatedStrings() throws Exception {
        ApiResponse r = parse("Target=\"chat\"; Error=\"0\"; DataFormat=\"StringTable\";"
                + " fieldnames=\"id,memo,名称\"; SessionId=\"0x10\";", "7\0\0张三\0tail".getBytes("GBK"));
        assertEquals(ErrorCode.OK, r.status);
        assertEquals("chat", r.target);
        // SessionId is read as hexadecimal: "0x10" gives 16.
        assertEquals(16, r.sessionId);
        assertArrayEquals(new String[]{"id", "memo", "名称"}, r.fieldNames);
        // "tail" has no terminator and is dropped; the empty string between two zeros is kept.
        assertEquals(Arrays.asList("7", "", "张三"), r.strings);
        DataResult d = new DataResult();
        d.valid = true;
        d.response = r;
        // Three strings match the three field names, so the body counts as a string table and not
        // as binary.
        assertTrue(d.isStringTable());
        assertFalse(d.isBinary());
        r.fieldNames = new String[]{"id", "名称"};
        // With two field names the same three strings no longer match, so isStringTable turns
        // false.
        assertFalse(d.isStringTable());
    }

    @Test
    public void binaryBodyIsKeptByteForByte() throws Exception {
        byte[] body = {1, 0, 2, 0, -1};
        ApiResponse r = parse("DataFormat=\"binary\";", body);
        assertArrayEquals(body, r.binaryData);
        assertTrue(r.strings.isEmpty());
    }

    @Test
    public void errorCodesMapByNumberOrNameAndCarryMessages() throws Exception {
        String[][] cases = {{"Error=\"4\";", "INVALID_RESULT"}, {"Error=\"11\";", "INVALID_VERSION"},
                {"Error=\"42\";", "OTHER"}, {"Error=\"timeout\";", "TIMEOUT"},
                {"Error=\"nonsense\";", "UNKNOWN"}, {"ErrorType=\"invalid_session\";", "INVALID_SESSION"}};
        for (String[] c : cases)
            assertEquals(c[0], ErrorCode.valueOf(c[1]), parse(c[0], new byte[0]).status);
        ApiResponse r = parse("Error=\"2\"; ErrorString=\"服务器忙\";", new byte[0]);
        assertEquals("服务器忙", r.errorString);
        // A Status built from the code alone uses the built-in text for TIMEOUT (code 2), not the
        // server's ErrorString; a message set on the Status takes its place.
        assertEquals("超时错误", new Status(r.status).getMessage());
        Status own = new Status(ErrorCode.TIMEOUT);
        own.message = r.errorString;
        assertEquals("服务器忙", own.getMessage());
        assertEquals("", ErrorMessages.messageFor(ErrorCode.OK));
    }

    @Test
    public void headerEndsAtFirstMalformedPairAndNoZeroMeansNoBody() throws Exception {
        ApiResponse r = new ApiResponse();
        // A null charset still parses; the escaped quote stays in the title, and the unquoted
        // Redirect=x ends the header, so Target after it is never read.
        assertTrue(r.parse("Title=\"a\\\"b\"; Redirect=x; Target=\"t\";".getBytes("GBK"), null));
        assertEquals("a\"b", r.title);
        assertNull(r.redirect);
        assertNull(r.target);
        assertTrue(r.strings.isEmpty());
        // Parsing null fails and also clears what the previous parse had set, so title goes back
        // to null.
        assertFalse(r.parse(null, "GBK"));
        assertNull(r.title);
        assertFalse(r.isParsed());
    }
}
