/*
 * Plain holder pairing a name and text with an integer code.
 */
package map.view;

public class LabelInfo{
	public String name;
	public String text;
	public int code;
	
	LabelInfo(String name, int code, String text){
		this.code = code;
		this.text = text;
		this.name = name;
	}
}
