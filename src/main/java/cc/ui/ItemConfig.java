/*
 * Holds a title and a message for ConfigFactory.newItemConfig; both start null.
 */
package cc.ui;

public class ItemConfig 
{
	final ConfigFactory factory;

	//标题
	public String title;
	
	//信息
	public String message;
	
	//构造函数
	public ItemConfig(ConfigFactory factory) 
	{
		this.factory = factory;
	}
	
}
