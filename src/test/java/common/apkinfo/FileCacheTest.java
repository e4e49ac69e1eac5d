package common.apkinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File in, ext;

    @Before
    public void setUp() throws Exception {
        in = tmp.newFolder("in");
        ext = tmp.newFolder("ext");
        // FileCache keeps these directories statically, so they are set again before every test or
        // files from one test would show up in the next.
        FileCache.setDirs(in.getPath(), ext.getPath());
    }

    @Test
    public void fileKeyIsPlainValueFileInTheChosenDirectory() throws Exception {
        assertTrue(FileCache.writeCached("file://user", "张三", false, "sub", false));
        File f = new File(in, "sub/user.value");
        assertArrayEquals("张三".getBytes("GBK"), Files.readAllBytes(f.toPath()));
        NamedValue v = FileCache.readCached("file://user", "sub", false);
        assertEquals("user", v.key);
        assertEquals("张三", v.value);
        // true selects the external folder, where nothing was written, so the read gives null.
        assertNull(FileCache.readCached("file://user", "sub", true));
        // Same content without force leaves the file alone; force rewrites it.
        f.setLastModified(0);
        assertTrue(FileCache.writeCached("file://user", "张三", false, "sub", false));
        assertEquals(0, f.lastModified());
        assertTrue(FileCache.writeCached("file://user", "张三", true, "sub", false));
        assertNotEquals(0, f.lastModified());
        assertTrue(FileCache.deleteCached("file://user", "sub", false));
        assertFalse(f.exists());
    }

    @Test
    public void efileKeyIsScrambledWithTheUserSeed() throws Exception {
        FileCache.setKeySeed("alice");
        assertTrue(FileCache.writeDefault("efile://pwd", "secret", false));
        byte[] raw = Files.readAllBytes(new File(in, "pwd.value").toPath());
        // The scrambled bytes keep the length of the plain text: "secret" is 6 bytes in and 6
        // bytes out.
        assertEquals(6, raw.length);
        assertNotEquals("secret", new String(raw, "GBK"));
        assertEquals("secret", FileCache.readCached("efile://pwd", null, false).value);
        FileCache.setKeySeed("bob");
        // Reading with another seed gives other text, so the stored bytes depend on the seed set
        // before the write.
        assertNotEquals("secret", FileCache.readCached("efile://pwd", null, false).value);
    }

    @Test
    public void onlyFileAndEfileKeysAreCacheKeys() {
        assertTrue(FileCache.isCacheKey("file://a"));
        assertTrue(FileCache.isCacheKey("efile://a"));
        assertFalse(FileCache.isCacheKey("http://a"));
        assertFalse(FileCache.isCacheKey(null));
        assertFalse(FileCache.writeDefault("plain", "x", true));
        // The rejected key leaves the internal folder empty.
        assertEquals(0, in.list().length);
        assertNull(FileCache.readCached("plain", null, false));
    }
}
