package common.ui.view;

import android.content.Context;

/**
 * 字符串解析程序.
 */
public interface StringResolver
{
	
	/**
	 * 解析字符串.
	 * @param text - 要解析的文本
	 * @param context - 上下文
	 */
	public String resolveString(String text, Context context);
	
}
