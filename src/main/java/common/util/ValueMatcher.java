package common.util;

/**
 * 对象匹配器.<br/>
 * 封装比较的过程.<br/>
 */
public interface ValueMatcher {
	/**
	 * 判断两对象是否匹配
	 * @param src 源对象
	 * @param dst 目的对象
	 * @return 匹配则返回true
	 */
	boolean matches(Object src, Object dst);
}
