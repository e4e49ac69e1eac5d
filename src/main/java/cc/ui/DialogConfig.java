/*
 * Carries the title, messages, button texts and actions for a confirmation dialog. One constructor
 * sets defaults only; the other also reads positional items from an attribute string split on
 * "[!attr!]".
 */
package cc.ui;

import common.apkinfo.TextUtils;

//////////////////////////////////////////////////////////////
///
//对话框配置类
public class DialogConfig
{
	final ConfigFactory factory;
	
	//标题
	public String title;
	
	//文本
	public String message;
	//副文本
	public String subMessage;
	
	//确认文本
	public String positiveText;
	//取消文本
	public String negativeText;

	//确认动作
	public ActionTag positiveAction;
	//取消动作
	public ActionTag negativeAction;
	
	//附加数据
	public Object extra;

	//构造函数
	public DialogConfig(ConfigFactory factory) 
	{
		this.factory = factory;
		this.title = "请确认";
		this.message = null;
		this.subMessage = null;
		this.positiveText = "是";
		this.negativeText = "否";
		this.positiveAction = null;
		this.negativeAction = null;
		this.extra = null;
	}
	
	//构造函数
	public DialogConfig(ConfigFactory factory, String aftext) 
	{
		this.factory = factory;
		
		this.title = "请确认";
		this.message = null;
		this.subMessage = null;
		this.positiveText = "是";
		this.negativeText = "否";
		this.positiveAction = null;
		this.negativeAction = null;
		this.extra = null;

		String[] items = TextUtils.splitByString(aftext, "[!attr!]");
		if (items == null || items.length <= 0)
			return;
		
		int len = items.length;
		// Items are read by position: message, title, sub message, then positive and negative
		// text. Button texts are taken only when both are present, so four items set the first
		// three fields and ignore the fourth. For example, "A[!attr!]B" gives message A and title
		// B.
		this.message = items[0];
		
		if (len >= 2)
		{
			this.title = items[1];
		}
		if (len >= 3)
		{
			this.subMessage = items[2];
		}
		if (len >= 5)
		{
			this.positiveText = items[3];
			this.negativeText = items[4];
		}
	}
}
