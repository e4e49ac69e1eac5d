/*
 * Holds one UI action as seven text fields plus owner and parent ids, timestamps and user data,
 * and converts it to and from text. serialize joins the seven fields in a fixed order with the
 * "[!action!]" marker. parseSingle, parseList and parseArray read that order back in groups of
 * seven and call initAttributes, so getAttribute can find the "name:value;" pairs held in
 * attrText. Code that assigns attrText directly must also call initAttributes.
 */
package common.apkinfo;

import java.util.ArrayList;

// 界面动作项
public class ActionItem
{
	// Id
	public String id;
	
	// 属性串
	public String attrText;	

	
	
	// 标签
	public String tag;
	
	// 值
	public String value;
	
	// 目标
	public String target;
	
	// 文本
	public String label;

	// 额外信息
	public String extra;
	
	// 所属id
	public String ownerId;
	
	// 父id
	public String parentId;
	
	// 建立时间
	public long createdTime;
	
	// 最近更新时间 
	public long updatedTime;
	
	// 用户数据
	public Object userData;
	
	
	// 解析属性串(;)
	protected NamedValue[] attributes;
	
	/**
	 * Serialized fields start as empty strings rather than null; owner and parent ids stay null
	 * and attributes stays unparsed.
	 */
	public ActionItem()
	{
		id = "";
		attrText = "";
		tag = "";
		value = "";
		target = "";
		label = "";
		extra = "" ;
		ownerId = null;
		parentId = null;
		createdTime = 0;
		updatedTime = 0;
		userData = null;
		attributes = null;
	}
	
	public ActionItem(String nid,String ntag,String nvalue,String ntarget)
	{
		this();
		this.id = nid;
		this.tag = ntag;
		this.value = nvalue;
		this.target = ntarget;
	}
	
	
	// 判断指定文本是否与target相同(忽略大小写)
	public boolean matchesTarget(String n1)
	{
		return target != null && n1 != null && target.equalsIgnoreCase(n1);
	}
	
	// 判断指定文本是否与value相同(忽略大小写)
	public boolean matchesValue(String n1)
	{
		return value != null && n1 != null && value.equalsIgnoreCase(n1);
	}
	
		
	
	// 判断指定文本是否与tag相同(忽略大小写)
	public boolean matchesTag(String n1)
	{
		return tag != null && n1 != null && tag.equalsIgnoreCase(n1);
	}
	
	// 获取属性值
	public String getAttribute(String name)
	{
		String v = "";
		if (attributes != null )
		{
			for (NamedValue sv: attributes) 
			 if (sv.matchesKey(name))
			 { 
				 return sv.value;
			 }
		}
		return v;
	}
	
	
	// 解析属性值
	public static NamedValue[] parseAttributes(String source)
	{
		// Splits on ';' and then at the first ':' of each piece, so "w:10;h:20:x" gives (w,10) and
		// (h,20:x). Pieces with no colon, or starting with one, are skipped, and null is returned
		// rather than an empty array when no pair survives.
		NamedValue[] results = null;
		String[] urls = TextUtils.splitByString(source,";"); 
		if (urls != null )
		{
			ArrayList<NamedValue> names = new ArrayList<NamedValue>(10);
			
			for (String s: urls)
			{
				int pos = s.indexOf(':');
				if (pos <= 0) continue;
				names.add(new NamedValue( s.substring(0,pos),s.substring(pos + 1)));
			}
			
			int count = names.size();
			if (count > 0 )
			{
				results = new NamedValue[count];
				for (int i = 0;i < count;i ++)
				  results[i] = names.get(i);
			}
		}
		
		return results;
	}
	
	// 序列化成字符串
	public String serialize()
	{
		// Null fields are written as empty strings, so the output always has exactly seven pieces
		// joined by six markers.
		return String.format("%s[!action!]%s[!action!]%s[!action!]%s[!action!]%s[!action!]%s[!action!]%s",
				id != null ? id: "",
				attrText != null ? attrText: "",
				tag != null ? tag: "",
				value != null ? value: "",
				target != null ? target: "",
				label != null ? label: "",
				extra != null ? extra: ""
				);
	}
	
	// 解析属性串
	public void initAttributes()
	{
		attributes = null;
		if (this.attrText != null)
			 attributes =parseAttributes(attrText);
	}
	
	
	// 反序列化动作
	public static  ActionItem parseSingle(String singlePacked)
	{
		ActionItem item = null;
		String[] texts = TextUtils.splitByString(singlePacked,"[!action!]");
		// Fewer than seven pieces give null; pieces after the seventh are ignored.
		if (texts != null && texts.length  >= 7)
		{
			item = new ActionItem();
			item.id = texts[0];
			item.attrText = texts[1];
			item.tag = texts[2];
			item.value = texts[3];
			item.target= texts[4];
			item.label  = texts[5];
			item.extra = texts[6];
			item.initAttributes();
		}
		return item;
	}
 
	// 复制自身
	public ActionItem copy()
	{
		ActionItem result = new ActionItem();
		result.id = this.id ;
		result.attrText = this.attrText ;
		result.tag = this.tag ;
		result.value = this.value ;
		result.target = this.target ;
		result.label = this.label ;
		result.extra = this.extra ;
		result.ownerId = this.ownerId ;
		result.parentId = this.parentId ;
		// userData is copied as a reference, so both items share one object; attributes are
		// reparsed from the copied attrText rather than shared.
		result.userData = this.userData ;
		result.createdTime = this.createdTime ;
		result.updatedTime = this.updatedTime;
		result.initAttributes();
		
		return result;
	}
	
	public static  ArrayList parseList(String packedText)
	{
		ArrayList results = null;
		if (packedText != null)
		{
			// Each marker becomes the control character \1 so the text can be split on a single
			// char. With 15 pieces, count is 15 / 7 = 2 and the fifteenth piece is dropped; null
			// is returned only for null input.
			packedText = packedText.replace("[!action!]", "\1");
			ArrayList texts = TextUtils.splitByChar(packedText,'\1');
			int count = texts.size() / 7; 
			results = new ArrayList(count);
			
			for (int i = 0;i < count;i ++)
			{
				ActionItem item = new ActionItem();
				item.id = (String) texts.get(i * 7 + 0);
				item.attrText = (String) texts.get(i * 7 + 1);
				item.tag = (String) texts.get(i * 7 + 2);
				item.value = (String) texts.get(i * 7 + 3);
				item.target= (String) texts.get(i * 7 + 4);
				item.label  = (String) texts.get(i * 7 + 5);
				item.extra = (String) texts.get(i * 7 + 6);
				
				item.initAttributes();
				
				results.add(item);
			}
		}
		return results;
	}
	
	// 反序列化动作
	public static  ActionItem[] parseArray(String packedText)
	{
		ActionItem[] results = null;
		if (packedText != null)
		{
			String[] texts = TextUtils.splitByString(packedText,"[!action!]");
			if (texts!= null)
			{
				// Uses the same grouping by seven as parseList; trailing pieces that do not fill a
				// group are ignored.
				int count = texts.length / 7;
				results = new ActionItem[count];
				for (int i = 0;i < count;i ++)
				{
					ActionItem item = new ActionItem();
					item.id = texts[i * 7 + 0];
					item.attrText = texts[i * 7 + 1];
					item.tag = texts[i * 7 + 2];
					item.value = texts[i * 7 + 3];
					item.target= texts[i * 7 + 4];
					item.label  = texts[i * 7 + 5];
					item.extra = texts[i * 7 + 6];
					item.initAttributes();
					
					results[i] = item;
				}
			}
		}
		return results;		
	}
	
	

	
	
	// 判断target是否为空
	public boolean isEmpty()
	{
		// Emptiness is judged by target alone; an item with id, tag or value set but no target
		// still counts as empty.
		return target == null || target.length() == 0;
	}
	
}
