/*
 * Settings for a date or time picker, filled with defaults. The type defaults to DATETIME, and
 * clearText and selectText default to the tags "Date.Cleared" and "Date.Selected". The initial
 * text, initial value and extra data start null.
 */
package cc.ui;

import common.apkinfo.RequestSender;

public class PickerConfig
{
	final ConfigFactory factory;
	
	//标题
	public String title;
	
	//选择标题
	public String pickerTitle;
	
	//选择类型
	public PickerType pickerType;

	//初始文本
	public String initialText;

	//清除文本
	public String clearText;

	//选择文本
	public String selectText;
	
	//初始值
	public RequestSender initialValue;
	
	//附加数据
	public Object extra;
	
	//构造函数
	public PickerConfig(ConfigFactory factory) 
	{
		this.factory = factory;
		this.title = "";
		this.pickerTitle = "选择日期";
		this.pickerType = PickerType.DATETIME;
		this.initialText = null;
		this.clearText = "Date.Cleared";
		this.selectText = "Date.Selected"; 
		this.initialValue = null;
		this.extra = null;
	}
}
