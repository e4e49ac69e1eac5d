/*
 * Pairs a node name with its HandlerFactory; matchesName compares case-insensitively and is false
 * if either name is null.
 */
package common.apkinfo;

// 为指定的节点创建句柄处理器
public class NamedHandler
{
	public String name ;
	public HandlerFactory handler;
	
	public NamedHandler(String nname,HandlerFactory nhandler)
	{
		name = null;
		handler = null;
		this.name = nname;
		this.handler = nhandler;
	}
	
	public boolean matchesName(String n1)
	{
		return name != null && n1 != null && name.equalsIgnoreCase(n1);
	}
		
}
