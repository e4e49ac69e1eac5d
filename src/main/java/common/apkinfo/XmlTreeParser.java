/*
 * Walks XML text with a pull parser, keeping a stack of open ancestor nodes and a slash-separated
 * path, and hands each element to the visitor. An element with children is visited when its first
 * child starts, so it is seen before its children, with only the text read so far; a leaf is
 * visited at its end tag. parse returns an empty string on success, or an error text for an
 * unmatched end tag or an exception.
 */
package common.apkinfo;

import android.util.Log;

import java.io.StringReader;

import common.util.ObjectStack;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

//////////////////////////////////////////////////////////////////////////////
/**
 * xml树解析器 , 基于XmlPullParser
 * 
 */
public class XmlTreeParser
{
	// xml源
	protected String source = null;

	public XmlTreeParser()
	{

	}

	// 解析xml源
	public String parse(
			String source,
			XmlNodeVisitor visitor,
			Object userData)
	{
		String result = "";

		try
		{
			this.source = source;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlParser = factory.newPullParser();

			StringReader stringReader = new StringReader(source);
			xmlParser.setInput(stringReader);

			int eventType = xmlParser.getEventType();
			ObjectStack xmlPath = new ObjectStack(30);
			boolean needContinue = true;
			XmlNode xmlNode = null;
			String localName;
			int currDepth;
			int prevDepth = -1;
			String xPath = "/";

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				localName = xmlParser.getName();
				currDepth = xmlParser.getDepth();

				if (eventType == XmlPullParser.START_TAG)
				{
					// 进入子节点: 父节点入栈并回调
					if (xmlNode != null && prevDepth < currDepth)
					{
						// A deeper start tag means the current node is a parent: it is pushed and
						// its name appended to the path, so for <a><b/></a> node b gets path
						// "/a/".
						xmlPath.push(xmlNode);
						xPath = xPath + xmlNode.name + '/';

						// 回调解析器
						if (visitor != null)
							try
							{
								needContinue = visitor.visit(xmlNode, userData);
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
					}

					xmlNode = new XmlNode(this);
					xmlNode.path = xPath.toString();
					xmlNode.name = localName;
					xmlNode.depth = currDepth;

					int cnt = xmlParser.getAttributeCount();
					if (cnt > 0)
					{
						xmlNode.attributes = new NamedValue[cnt];
						{
							for (int i = 0; i < cnt; i++)
							{
								NamedValue nv = new NamedValue(
										xmlParser.getAttributeName(i),
										xmlParser.getAttributeValue(i));
								xmlNode.attributes[i] = nv;
							}
						}
					}

					// 只有开始标签更新上一层深度
					prevDepth = currDepth;
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if (xmlNode == null)
					{
						result = String.format("未开始的节点:%s/%s",
								xPath.toString(), localName);
					} else if (prevDepth != currDepth)
					{
						// This closes an element whose child was the last start tag. The parent
						// was already visited, so it is only popped and the last segment is cut
						// from the path, "/a/" becoming "/".
						xmlNode = (XmlNode) xmlPath.pop();
						if (xmlNode != null)
							if (xmlNode.matchesName(localName))
							{
								int pos = xPath.lastIndexOf("/",
										xPath.length() - 2);
								if (pos < 0)
									result = String.format("无效的目录:%s",
											xPath.toString());
								else
									xPath = xPath.substring(0, pos + 1);
							} else
								result = String
										.format("未匹配的节点结束:%s/%s",
												xPath.toString(),
												localName);
					} else
					{
						// An end tag at the depth of the last start tag closes a leaf, which is
						// visited here.
						if (xmlNode.matchesName(localName))
						{
							// 回调解析器
							if (visitor != null)
							 try
								{
									needContinue = visitor.visit(xmlNode, userData);
									
								} catch (Exception ex)
								{
									ex.printStackTrace();
								}
						}
						else
							result = String
									.format("未匹配的节点结束:%s/%s",
											xPath.toString(), localName);
						
					}
				} else if (eventType == XmlPullParser.TEXT)
				{
					if (xmlNode != null)
					{
						xmlNode.text = xmlParser.getText();
						// Text is trimmed before the visitor sees it.
						if (xmlNode.text != null) xmlNode.text = xmlNode.text.trim();
					}
				} 
				
				// The first structural error ends the walk; that error is logged and returned.
				if (result != null && result.length() > 0) break;
				if (!needContinue) break;
				eventType = xmlParser.next();
			}

			if (result != null && result.length() > 0)
				Log.e("Error", result);
		} catch (Exception e)
		{
			e.printStackTrace();
			result = e.toString();
		}

		return result;
	}
}
