/*
 * Pairs a string tag with any data object in two public, mutable fields.
 */
package cc.ui;

public class ActionTag {
	public String tag = null;
	public Object data = null;
	public ActionTag(String tag,Object data){
		this.tag = tag;
		this.data = data;
	}
	
}
