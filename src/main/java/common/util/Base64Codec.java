/*
 * Converts between text or bytes and single-line Base64 text using android.util.Base64 with
 * NO_WRAP, so the output has no line breaks. charset turns the input string into bytes and turns
 * the Base64 bytes back into a String. Base64 text is ASCII, so any ASCII-compatible charset gives
 * the same encoded text. Every method returns null instead of throwing, whether the charset is
 * unknown, value is null or the Base64 input is malformed.
 */
package common.util;

/**
 * Wrapper around Android's Base-64 algorithms
 */
public class Base64Codec{
    /**
     * Converts the given string to a Base64 ASCII character subset.
     * @param value The string to be converted
     * @param charset Character set to use
     * @return The encoded equivalent of the given string
     */
    public static String encode(String value, String charset){
        String s = null;
        try{
            byte[] bytes = android.util.Base64.encode(
                value.getBytes(charset), android.util.Base64.NO_WRAP);
            s = new String(bytes, charset);
        }
        catch(Exception ignored){
            ignored.printStackTrace();
        }
        return s;
    }

    /**
     * Converts the given bytes to a Base64 ASCII character subset.
     * @param value The bytes to be converted
     * @param charset Character set to use
     * @return The encoded equivalent of the given bytes
     */
    public static String encodeBytes(byte[] value, String charset){
        String s = null;
        try{
            byte[] bytes = android.util.Base64.encode(value, android.util.Base64.NO_WRAP);
            s = new String(bytes, charset);
        }
        catch(Exception ignored){
            ignored.printStackTrace();
        }
        return s;
    }

    /**
     * Converts the given Base64 ASCII character subset to a string.
     * @param value The string to be converted
     * @param charset Character set to use
     * @return The decoded equivalent of the given string
     */
    public static String decode(String value, String charset){
        String s = null;
        try{
            byte[] bytes = value.getBytes(charset);
            // The decoded bytes are read back with the same charset, so a round trip through
            // encode needs the same charset both times.
            s = new String(android.util.Base64.decode(bytes, android.util.Base64.NO_WRAP), charset);
        }
        catch(Exception ignored){
            ignored.printStackTrace();
        }
        return s;
    }

    /**
     * Converts the given Base64 ASCII character subset to byte array.
     * @param value The string to be converted
     * @param charset Character set to use
     * @return The decoded equivalent of the given string
     */
    public static byte[] decodeBytes(String value, String charset){
        // Unlike decode, the bytes are returned as they are, for data that is not text.
        byte[] bytes = (byte[]) null;
        try{
            bytes = android.util.Base64.decode(value.getBytes(charset),android.util.Base64.NO_WRAP);
        }
        catch(Exception ignored){
            ignored.printStackTrace();
        }
        return bytes;
    }

}
