/*
 * Mutable holder for one item's text, offset, index, value and selection flag; index starts at -1.
 */
package common.apkinfo;

public class ResultItem
{
    public String text = null;
    public int offset = 0;
    public int index = -1;
    public Object value = null;
    public boolean selected = false;
}
