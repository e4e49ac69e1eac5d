package common.apkinfo;

import common.util.CrcUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 文件缓存，所有的缓存以*.value存储<br>
 * 使用内部或外部存储路径作为缓存路径，还可以通过进一步设置子路径来细分缓存<br>
 * 文件缓存的key采用以下格式：<br>
 * 1、file://&lt;文件夹内文件名，不含扩展名&gt;，文件内容采用普通方式存储<br>
 * 2、efile://&lt;文件夹内文件名，不含扩展名&gt;，文件内容采用加密方式存储（对于带有密码的信息可以采用这种加密方式存储）<br>
 * 使用这样格式的key值可以让使用者根据key值来判定并获取到想要的数据<br>
 * 内部或外部缓存路径的修改可以通过setDirs方法来实现
 */
public class FileCache {
    private static final int filePrefixLength = "file://".length();
    private static final int efilePrefixLength = "efile://".length();
    /**
     * Both stay null until setDirs runs, and String.format then writes a null directory as the
     * text "null" in the path.
     */
    private static String internalDir = null, externalDir = null;
    /**
     * Shared by all wrapper calls; after setKeySeed changes it, earlier efile values decode to
     * different bytes.
     */
    private static long keySeed = 0;
    /**
     * Upper bound in milliseconds for each retry loop; with 100 ms sleeps that allows about ten
     * attempts.
     */
    private static long timeoutMillis = 1000;

    /**
     * Returns null for an empty key, an unknown prefix or a missing file; the returned key is the
     * name without its prefix.
     */
    public static NamedValue readValue(long seed, String key, String cacheDir) {
        NamedValue result = null;
        try {
            if (key == null || key.length() <= 0)
                return result;
            else if (key.startsWith("file://")) {
                final String thisKey = key.substring(filePrefixLength);
                final String fileName = String.format("%s/%s.value", cacheDir, thisKey);
                File file = new File(fileName);
                if (file.exists()) {
                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime <= timeoutMillis) {
                        try {
                            FileInputStream fin = new FileInputStream(file);
                            byte[] data = new byte[fin.available()];
                            fin.read(data);
                            fin.close();
                            result = new NamedValue();
                            result.key = thisKey;
                            // Decoded as GBK to match the bytes that writeValue encoded.
                            result.value = new String(data, "gbk");
                            break;
                        } catch (Exception e) {
                            Thread.sleep(100);
                        }
                    }
                    return result;
                } else
                    return null;
            } else if (key.startsWith("efile://")) {
                final String thisKey = key.substring(efilePrefixLength);
                final String fileName = String.format("%s/%s.value", cacheDir, thisKey);
                File file = new File(fileName);
                if (file.exists()) {
                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime <= timeoutMillis) {
                        FileInputStream fin = new FileInputStream(file);
                        try {
                            byte[] data = new byte[fin.available()];
                            fin.read(data);
                            fin.close();
                            long skey = seed;
                            for (int i = 0; i < data.length; i++) {
                                // Each byte is XORed with the low 8 bits of the next step of this
                                // recurrence, which restarts from the seed for every file. With
                                // seed 1 the first step gives 28692, and 28692 % 256 = 20, so byte
                                // 0 is XORed with 20. The same loop in writeValue encodes, because
                                // XOR applied twice restores the byte.
                                skey = (281 * skey + 28411) % 134456;
                                int num = (int) (skey % 256);
                                data[i] = (byte) (num ^ data[i]);
                            }
                            result = new NamedValue();
                            result.key = thisKey;
                            result.value = new String(data, "gbk");
                            break;
                        } catch (Exception e) {
                            Thread.sleep(100);
                        }
                    }
                    return result;
                } else
                    return null;
            } else
                return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 从本地缓存读取数据
     */
    public static NamedValue readCached(String key, String subDir, boolean reIfFail) {
        // reIfFail picks externalDir when true and internalDir when false; only that one directory
        // is read.
        String cacheDir = reIfFail ? externalDir : internalDir;
        if (subDir != null && subDir.length() > 0)
            cacheDir = String.format("%s/%s", cacheDir, subDir);
        return readValue(keySeed, key, cacheDir);
    }

    /**
     * 设置cache key的解密种子，根据不同的用户而不同
     */
    public static void setKeySeed(String userId) {
        try {
            // The CRC of the user id's GBK bytes becomes the seed; if this throws, the previous
            // seed stays.
            keySeed = CrcUtil.checksum(userId.getBytes("gbk"));
            // Adding 2^32 turns a negative 32-bit result into its unsigned value, e.g. -1 becomes
            // 4294967295.
            if (keySeed < 0)
                keySeed += 4294967296L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设定缓存保留路径，只对当前启动状态有效，每次重启需要重新设定，以上两个路径不应该相同
     * 
     * @param internalDir 内部缓存目录
     * @param externalDir 外部缓存目录
     */
    public static void setDirs(String internalDir, String externalDir) {
        // Static state, so the directories apply to every later call in this process.
        FileCache.internalDir = internalDir;
        FileCache.externalDir = externalDir;
    }

    /**
     * 写入数据项
     */
    public static boolean writeValue(long seed, String key, String content, boolean force,
            String cacheDir) {
        // True when the file was written or already held identical bytes; false for an empty or
        // unknown key, or when no write succeeded before the timeout.
        boolean result = false;
        try {
            if (key == null || key.length() <= 0)
                return result;
            // The directory tree is created before the prefix check, so even an unknown key can
            // leave an empty directory.
            File cacheFile = new File(cacheDir);
            if (!cacheFile.exists())
                cacheFile.mkdirs();
            if (key.startsWith("file://")) {
                final String thisKey = key.substring(filePrefixLength);
                final String fileName = String.format("%s/%s.value", cacheDir, thisKey);
                byte[] writeData = null;
                if (content != null) {
                    writeData = content.getBytes("gbk");
                }
                // Unless force is set, the write is skipped when the file's CRC equals the new
                // bytes' CRC. For efile keys the encoded bytes are compared, so a changed seed
                // forces a rewrite.
                if (!force && sameContent(writeData, fileName))
                    return true;
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime <= timeoutMillis) {
                    try {
                        // Append false truncates the file, so null content leaves it empty.
                        FileOutputStream fs = new FileOutputStream(fileName, false);
                        if (writeData != null) {
                            fs.write(writeData);
                            fs.flush();
                        }
                        fs.close();
                        result = true;
                        break;
                    } catch (Exception e) {
                        Thread.sleep(100);
                    }
                }
            } else if (key.startsWith("efile://")) {
                final String thisKey = key.substring(efilePrefixLength);
                final String fileName = String.format("%s/%s.value", cacheDir, thisKey);
                byte[] writeData = null;
                if (content != null) {
                    writeData = content.getBytes("gbk");
                    long skey = seed;
                    for (int i = 0; i < writeData.length; i++) {
                        skey = (281 * skey + 28411) % 134456;
                        int num = (int) (skey % 256);
                        writeData[i] = (byte) (num ^ writeData[i]);
                    }
                }
                if (!force && sameContent(writeData, fileName))
                    return true;
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime <= timeoutMillis) {
                    try {
                        FileOutputStream fs = new FileOutputStream(fileName, false);
                        if (writeData != null) {
                            fs.write(writeData);
                            fs.flush();
                        }
                        fs.close();
                        result = true;
                        break;
                    } catch (Exception e) {
                        Thread.sleep(100);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 写入数据至缓存
     */
    public static boolean writeCached(String key, String content, boolean force, String subDir,
            boolean reIfFail) {
        // Uses the same directory choice as readCached, so a value comes back only with the same
        // reIfFail and subDir.
        String cacheDir = reIfFail ? externalDir : internalDir;
        if (subDir != null && subDir.length() > 0) {
            cacheDir = String.format("%s/%s", cacheDir, subDir);
        }
        return writeValue(keySeed, key, content, force, cacheDir);
    }

    /**
     * Decides equality by CRC alone; a missing file always counts as different.
     */
    private static boolean sameContent(byte[] data, String fileName) {
        File file = new File(fileName);
        return file.exists() && CrcUtil.checksumFile(file) == CrcUtil.checksum(data);
    }

    /**
     * 判定给定的key是否是缓存数据的key
     */
    public static boolean isCacheKey(String key) {
        // Null-safe check for the two accepted prefixes; matching is case-sensitive.
        if (key != null)
            return key.startsWith("file://") || key.startsWith("efile://");
        return false;
    }

    public static boolean deleteValue(String key, String cacheDir) {
        boolean result = false;
        try {
            if (key == null || key.length() <= 0)
                return result;
            if (key.startsWith("file://")) {
                final String thisKey = key.substring(filePrefixLength);
                final String fileName = String.format("%s/%s.value", cacheDir, thisKey);
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime <= timeoutMillis) {
                    try {
                        File tmp = new File(fileName);
                        // A file that is already gone ends the loop and returns false, so false
                        // does not always mean the delete failed.
                        if (!tmp.exists())
                            break;
                        if (tmp.delete()) {
                            result = true;
                            break;
                        }
                    } catch (Exception e) {
                        Thread.sleep(100);
                    }
                }
            } else if (key.startsWith("efile://")) {
                final String thisKey = key.substring(efilePrefixLength);
                final String fileName = String.format("%s/%s.value", cacheDir, thisKey);
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime <= timeoutMillis) {
                    try {
                        File tmp = new File(fileName);
                        if (!tmp.exists())
                            break;
                        if (tmp.delete()) {
                            result = true;
                            break;
                        }
                    } catch (Exception e) {
                        Thread.sleep(100);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 写入数据至内部缓存，不使用子路径
     */
    public static boolean writeDefault(String key, String value, boolean force) {
        // Always the internal directory, with no subdirectory.
        return writeCached(key, value, force, null, false);
    }

    /**
     * 从本地缓存删除数据
     */
    public static boolean deleteCached(String key, String subDir, boolean reIfFail) {
        // Deletes from the same directory that readCached and writeCached use for these arguments.
        String cacheDir = reIfFail ? externalDir : internalDir;
        if (subDir != null && subDir.length() > 0) {
            cacheDir = String.format("%s/%s", cacheDir, subDir);
        }
        return deleteValue(key, cacheDir);
    }
}
