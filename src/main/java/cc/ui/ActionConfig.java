/*
 * Holds the texts, icons and actions of an action prompt, first set to defaults and then
 * overridden from one attribute string. The constructor splits that string on the "[!attr!]"
 * marker into "Name:value" items and copies each recognized name, matched without regard to case,
 * into its field. Fields with no matching item keep their defaults, and label, info and subInfo
 * then stay null.
 */
package cc.ui;

import android.graphics.drawable.Drawable;

import common.apkinfo.ActionItem;
import common.apkinfo.TextUtils;

public class ActionConfig
{
	final ConfigFactory factory;
	
    //标题
    public String title;

    //图标
    public Drawable icon;
    
    //标签
    public String label;
    
    //基本信息
    public String info;
    
    //补充信息
    public String subInfo;
    
    //取消文本
    public String cancelText;

    //确认标题
    public String confirmTitle;

    //确认动作描述
    public String actionDesc;

    //确认信息
    public String confirmStr;

    //取消动作事件
    public ActionTag cancelAction;

    //取消图标
    public ActionItem cancelIcon;

    //确认图标
    public ActionItem confirmIcon;

    //附加图标
    public ActionItem extraIcon;

    
	//构造函数
	public ActionConfig(ConfigFactory factory, String aftext) 
	{
		this.factory = factory;
		this.title = "";
		this.icon = null;
		this.cancelText = "取消";
		this.confirmTitle = "取消确认";
		this.actionDesc = null;
		this.confirmStr = "确认要取消吗";
		// The default cancel event always has null data, and a CancelActionEvent item replaces
		// only its tag.
		this.cancelAction = new ActionTag("Action.Cancel", null);
		this.cancelIcon = null;
		this.confirmIcon = null;
		this.extraIcon = null;
		
		// If the split yields null, the constructor returns and every field keeps the default set
		// above.
		String[] text = TextUtils.splitByString(aftext, "[!attr!]");
		if (text == null)
			return;
		
		for (String line : text)
		{
			// 分析name
			int sep = line.indexOf(':');
			// A value of sep <= 0 skips items with no colon or with an empty name, such as "Title"
			// or ":x".
			if (sep <= 0)
				continue;
			
			String name = line.substring(0, sep);
			// The value is everything after the first colon, so "Info:a:b" gives name "Info" and
			// value "a:b". Unknown names are ignored, and when a name repeats the later item wins.
			String value = line.substring(sep+1, line.length());
			
			if (name.equalsIgnoreCase("Title"))
				this.title = value;
			else if (name.equalsIgnoreCase("Label"))
				this.label = value;
			else if (name.equalsIgnoreCase("Info"))
				this.info = value;
			else if (name.equalsIgnoreCase("SubInfo"))
				this.subInfo = value;
			else if (name.equalsIgnoreCase("CancelBtnText"))
				this.cancelText = value;
			else if (name.equalsIgnoreCase("ConfirmTitle"))
				this.confirmTitle = value;
			else if (name.equalsIgnoreCase("ActionDesc"))
				this.actionDesc = value;
			else if (name.equalsIgnoreCase("ConfirmStr"))
				this.confirmStr = value;
			else if (name.equalsIgnoreCase("CancelActionEvent"))
				this.cancelAction = new ActionTag(value, null);
			else if (name.equalsIgnoreCase("ConfirmTitle"))
				this.confirmTitle = value;
			
		}
	}

}
