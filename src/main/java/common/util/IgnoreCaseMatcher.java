/*
 * Case-insensitive equality for String keys. null on either side gives false, and a non-String
 * argument throws ClassCastException.
 */
package common.util;

/**
 * 忽略大小写字符串匹配器.<br/>
 * 只支持字符串类型.<br/>
 */
class IgnoreCaseMatcher implements ValueMatcher{

	/**
	 * 判断两对象是否匹配,忽略大小写
	 * @param src 源对象
	 * @param dst 目的对象
	 * @return 匹配则返回true
	 */
	@Override
	public boolean matches(Object src, Object dst){
		return (src != null && dst != null)?
			((String)src).equalsIgnoreCase((String)dst) : false;
	}

}
