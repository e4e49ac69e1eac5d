/*
 * Checks CrcUtil against the standard CRC-32 check value of "123456789" for whole arrays, byte
 * ranges and files, with 0 for null or missing input, and Base64Codec round trips of text in a
 * named charset and of raw bytes.
 */
package common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crcIsStandardCrc32ForBytesRangesAndFilesOfAnySize() throws Exception {
        byte[] check = "123456789".getBytes("US-ASCII");
        assertEquals(0xCBF43926, CrcUtil.checksum(check));
        // Offset 2 and length 9 cover exactly "123456789" inside the padded buffer.
        assertEquals(0xCBF43926, CrcUtil.checksumRange("xx123456789y".getBytes("US-ASCII"), 2, 9));
        // Null input gives 0, as does a missing file below.
        assertEquals(0, CrcUtil.checksum(null));
        // Files of about 2 MB and more are read in chunks; the sum must still cover every byte.
        for (int size : new int[]{1000, 2105344 + 1000}) {
            byte[] data = new byte[size];
            // Seeding Random with the size makes the file contents the same on every run.
            new Random(size).nextBytes(data);
            File f = tmp.newFile("f" + size);
            Files.write(f.toPath(), data);
            // The file's sum must equal the sum of the same bytes in memory.
            assertEquals(CrcUtil.checksum(data), CrcUtil.checksumFile(f));
        }
        assertEquals(0, CrcUtil.checksumFile(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void base64RoundTripsTextInItsCharsetWithoutLineBreaks() {
        String text = "车辆位置 updated at 12:00, 车辆位置 updated at 12:00, 车辆位置 updated at 12:00";
        String enc = Base64Codec.encode(text, "GBK");
        // The text is long enough that a line-wrapping encoder would insert breaks, so this checks
        // the output has none.
        assertFalse(enc.contains("\n"));
        assertEquals(text, Base64Codec.decode(enc, "GBK"));
        // Bytes 0, 1, 2 and 255 give "AAEC/w==" and decode back to the same four bytes.
        assertEquals("AAEC/w==", Base64Codec.encodeBytes(new byte[]{0, 1, 2, -1}, "US-ASCII"));
        assertArrayEquals(new byte[]{0, 1, 2, -1}, Base64Codec.decodeBytes("AAEC/w==", "US-ASCII"));
        // A single character is not valid Base64 and decodes to null.
        assertNull(Base64Codec.decodeBytes("A", "US-ASCII"));
    }
}
