/*
 * Builds one action entry from an XML element. Optional id, label, return and data attributes are
 * read, then the element's text is parsed into content by the shared ActionItem parser. Any
 * exception along the way makes fromElement return null rather than a partly filled item.
 * parseReturn maps a return string onto ReturnAction without regard to case.
 */
package map.view;

import org.w3c.dom.Element;

import common.apkinfo.ValueParser;

public class ActionItem
{
    public int id = 0;
    public int index = -1;
    public String data = null;
    public String label = null;
    public common.apkinfo.ActionItem content = null;
    public ReturnAction returnAction = ReturnAction.NULL;

    static public ActionItem fromElement(Element itemElement)
    {
        ActionItem item = new ActionItem();
        try
        {
            if (itemElement.hasAttribute("id")) item.id = ValueParser.parseInt(itemElement.getAttribute("id"), 0);
            if (itemElement.hasAttribute("label")) item.label = itemElement.getAttribute("label");
            if (itemElement.hasAttribute("icon"))
            {
            }
            if (itemElement.hasAttribute("return"))
            {
                item.returnAction = parseReturn(itemElement.getAttribute("return"));
            }
            if (itemElement.hasAttribute("data")) item.data = itemElement.getAttribute("data");
            // Runs whether or not any attributes were present, so an element with only text still
            // gets content.
            item.content = common.apkinfo.ActionItem.parseSingle(itemElement.getTextContent());
        }
        catch(Exception ex)
        {
            item = null;
            ex.printStackTrace();
        }
        return item;
    }

    static public ReturnAction parseReturn(String returnStr)
    {
        ReturnAction action = ReturnAction.NULL;
        try
        {
            // Uppercasing lets "finish" and "Finish" both give FINISH. An unknown name, or a null
            // string, throws here and leaves the NULL fallback.
            action = ReturnAction.valueOf(returnStr.toUpperCase());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return action;
    }
}
