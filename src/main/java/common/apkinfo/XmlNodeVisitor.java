/*
 * Receives each parsed node; returning false stops XmlTreeParser.parse.
 */
package common.apkinfo;

// Xml访问器,接收当前解析的xml节点
public interface XmlNodeVisitor {
	boolean visit(XmlNode node,Object data);

}
