/*
 * Settings for a tip message. The level defaults to INFO, the button text gets a default, and
 * cancelable defaults to true; title and message start null.
 */
package cc.ui;

/////////////////////////////////
//提示类配置信息
public class TipConfig 
{
	final ConfigFactory factory;

	//消息级别
	public MessageLevel level;
	
	//标题
	public String title;
	
	//信息
	public String message;

	//确认标题
	public String buttonText;
	
	//是否可以取消
	public boolean cancelable;
	
	//构造函数
	public TipConfig(ConfigFactory factory) 
	{
		this.factory = factory;
		this.level = MessageLevel.INFO;
		this.buttonText = "确认";
		this.cancelable = true;
	}
}
