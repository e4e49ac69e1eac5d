/*
 * Builds every config type and passes itself in as the owning factory. The parse methods fill a
 * config from an attribute string, and the new methods return configs holding defaults.
 */
package cc.ui;

public class ConfigFactory 
{
	//构造函数
	public ConfigFactory() 
	{
			
	}
	
	public DialogConfig parseDialogConfig(String aftext)
	{
		return new DialogConfig(this, aftext);
	}
	public PickerConfig newPickerConfig()
	{
		return new PickerConfig(this);
	}
	public ActionConfig parseActionConfig(String aftext)
	{
		return new ActionConfig(this, aftext);
	}
	public ItemConfig newItemConfig()
	{
		return new ItemConfig(this);
	}
	public DialogConfig newDialogConfig()
	{
		return new DialogConfig(this);
	}
	public TipConfig newTipConfig()
	{
		return new TipConfig(this);
	}
	


}
