/*
 * Returns the MD5 of a string's bytes in the given charset as 32 uppercase hex characters.
 */
package common.util;

import java.security.MessageDigest;

/**
 * MD5编码工具类.<br/>
 */
public class Md5Util {
    /**
     * 按字符串指定编码返回计算MD5哈希值
     * @param strSource 源字符串
     * @param charset 源字符串编码方式
     * @return 十六进制哈希值
     */
    public static String md5Hex(String strSource, String charset){
    	StringBuffer sbuffer = new StringBuffer();
		try {
			MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.reset();
			byte[] strBytes = strSource.getBytes(charset);
			md.update(strBytes);
			byte[] rawbytes = md.digest();
			for (int i = 0; i < rawbytes.length; i++) {
				int nVal = 0xFF & rawbytes[i];
				// Pads single-digit bytes, so 0x0A becomes 0a before uppercasing. An unknown
				// charset or null input gives an empty string.
				if (nVal < 0x10) {sbuffer.append('0');}
				sbuffer.append(Integer.toHexString(nVal));
			}
		}
	    catch (Exception err) {
	    }
    	
		return sbuffer.toString().toUpperCase();
    }
	
}
