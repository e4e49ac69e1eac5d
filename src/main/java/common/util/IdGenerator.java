/*
 * Builds a numeric id from an 8-digit prefix and a 10-digit suffix. The prefix is the mcc, the mnc
 * and the first four characters of mnct. The suffix comes from a CRC of rawdata mixed with clock
 * times, a process-wide counter and random numbers. Any invalid input or error gives 0.
 */
package common.util;

import java.util.Random;

/**
 * 系统ID生成器.
 * 提供全局统一ID生成功能.
 */

public class IdGenerator{

	// 线程同步锁
	protected static Object lock = new Object();

	// 索引计数器
	protected static int counter = 1;

	/**
	 * 构建新的ID.
	 * @param mcc Mobile Country Code. (3)
	 * @param mnct Mobile Network Code from Telephone Info. (4)
	 * @param mnc Mobile Network Code. （1）
	 * @param rawdata 生成ID的随机数据
	 * @return ID. 如果错误则返回0
	 */
	public static long generateId(String mcc, String mnct, String mnc, String rawdata) {
		long nResult = 0;
		// A missing or wrong-length mcc is replaced rather than rejected, whereas a null mnc, mnct
		// or rawdata returns 0.
		if (mcc == null || mcc.length() != 3) {mcc = "460";} // 默认国家代码(中国)
		if (mnc == null || mnct == null || rawdata == null) {return nResult;}

		// 生成模拟ID
		int iCount = 0;
		synchronized (lock) {
			iCount = counter;
			counter++;
		}

		// 生成物理唯一ID
		String strKey;
		try {mcc = mcc.trim(); mnc = mnc.trim(); mnct = mnct.trim();
			if (mnct.length() > 4) {mnct = mnct.substring(0, 4);} // 限制ID长度
			if (mcc.length() != 3 || mnc.length() != 1 || mnct.length() != 4 || rawdata.length() == 0) {
				return nResult;
			}

			// 生成固定前缀(8位): 3位国家代码 + 1位网络代码 + 4位运营商代码
			strKey = String.format("%s%s%s", mcc, mnc, mnct);

			// 生成后缀(10位): 随机数据的CRC校验值
			int nCode = common.util.CrcUtil.checksum(rawdata.getBytes("GB2312"));
			long nSeed = System.currentTimeMillis() + iCount;
			Random random = new Random(nSeed);
			String strVal = String.format("%d%s%d%d%d%d", nCode, rawdata,
				System.currentTimeMillis(), common.apkinfo.DateTime.now().toMillis() + iCount,
				random.nextInt(), random.nextInt());
			// The padding keeps at least 10 digits: a CRC of 1234 becomes 00000001234, which
			// contributes 0000001234. With mcc 460, mnc 0 and mnct 0001, the key is
			// 460000010000001234.
			int nSum = common.util.CrcUtil.checksum(strVal.getBytes("GB2312"));

			// 补零后分割并组装结果
			strVal = String.format("%011d", nSum);
			strKey += strVal.substring(strVal.length() - 10);
		}
		catch (Exception err) {
			err.printStackTrace();
			return nResult;
		}

		// 增加随机插码
		try {
			nResult = Long.valueOf(strKey);
			// Adds 0 to 5 billion, so the key 460000010000001234 can become as much as
			// 460000015000001234.
			iCount = (int)(Math.random() * 6);
			nResult += iCount * 1000000000L;
		}
		catch (Exception err) {
		}
		return nResult;
	}

}
