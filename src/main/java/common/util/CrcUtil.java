/*
 * Computes CRC-32 values with java.util.zip.CRC32 over a file, a whole array or part of an array.
 * Each result is the unsigned CRC cast to int, so values above 2147483647 come back negative. 0 is
 * returned for a null array, a missing file or any exception.
 */
package common.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

/**
 * 对象校验工具类,仅提供静态方法.<br/>
 */
public class CrcUtil{

	/**
	 * 计算指定文件的快速CRC校验值
	 * @param file 文件对象
	 * @return 校验值
	 */
    public static int checksumFile(File file) {
	    int nResult = 0;
	    try {
	    	if (file.exists()) {
			    FileInputStream fin = new FileInputStream(file);
			    int nAvailable = fin.available();
	            // A file of at least 2105344 bytes is fed to CRC32 in blocks of that size, so a
	            // 5000000-byte file goes in as 2105344, 2105344 and 789312. A smaller file is read
	            // whole and gives the same value as checksum.
	            if (nAvailable >= 2105344) {// 约2MB
	                byte[] bytes = new byte[2105344];
		            java.util.zip.CRC32 checksum = new CRC32();
		            int nSum = 0;
	                while (nSum < nAvailable) {
		                int nRead = nAvailable - nSum;
	                    if (nRead > 2105344) {nRead = 2105344;}
	                    fin.read(bytes);
			            checksum.update(bytes, 0, nRead);
		                nSum += nRead;
	                }
	                nResult = (int)checksum.getValue();
	            }
	            else {
	                byte[] bytes = new byte[nAvailable];
	                fin.read(bytes);
		            nResult = checksum(bytes);
	            }
			    fin.close();
            }
	    }
	    catch (Exception err) {
		    err.printStackTrace();
	    }
	    return nResult;
    }

	/**
	 * 计算指定字节数组的CRC校验值
	 * @param rawbytes 字节数组
	 * @return 校验值
	 */
	public static int checksum(byte[] rawbytes){
		int nResult = 0;
		if (rawbytes != null) {
			try {java.util.zip.CRC32 checksum = new CRC32();
	            checksum.update(rawbytes);
				nResult = (int)checksum.getValue();
			}
			catch (Exception err) {
				err.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * 计算指定字节数组的CRC校验值
	 * @param rawbytes 字节数组
	 * @param off 起始偏移
	 * @param len 校验长度
	 * @return 校验值
	 */
	public static int checksumRange(byte[] rawbytes, int off, int len){
		int nResult = 0;
		if (rawbytes != null) {
			try {java.util.zip.CRC32 checksum = new CRC32();
	            // off and len must lie inside the array; otherwise the exception is caught and 0
	            // is returned.
	            checksum.update(rawbytes, off, len);
				nResult = (int)checksum.getValue();
			}
			catch (Exception err) {
				err.printStackTrace();
			}
		}
		return nResult;
	}

}
