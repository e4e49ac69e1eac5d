package common.apkinfo;

// xml节点, 代表当前的解析位置
public class XmlNode {
	// 宿主xml解析器
	final XmlTreeParser owner;
	
	// 节点path ,不包括name
	public String path ;
	
	// 节点名称
	public String name;
	
	// 节点值
	public String text;
	
	// xml缩进等级
	public int depth;
	
	// 当前节点的属性
	public NamedValue[] attributes;

	/**
	 * The depth of -1 marks a node not yet placed by the parser.
	 */
	public XmlNode(XmlTreeParser nparser)
	{
		owner = nparser; 
		depth = -1;
		attributes = null;
	}
	
	// 获取完整的xml路径 (path + name)
	public String getFullPath()
	{
		String s = path!= null ? path : "";
		if (name != null) s += name;
		return s;
	}
	
	// 判断指定的名称是否宿主的节点名称
	public boolean matchesName(String s)
	{
		// Null on either side never matches; otherwise the comparison ignores case.
		return name != null && s != null && name.equalsIgnoreCase(s); 
	}
	
}
