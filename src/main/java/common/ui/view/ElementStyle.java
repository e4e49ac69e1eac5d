/*
 * Appearance settings for an element, held in public mutable fields: visibility flags, images,
 * texts, packed ARGB colors, corner radius and padding, plus a lock object that callers can
 * synchronize on.
 */
package common.ui.view;

public class ElementStyle
{
	public Object lock = new Object();
	public boolean showFrame = true;
	public boolean showText = true;
	public boolean showIcon = true;
	public ImageSpec normalImage = null;
	public ImageSpec pressedImage = null;
	public String text = "";
	public String hint = "";
	public int textColor = 0xF0F0F0F0;
	public int hintColor = 0x80000000;
	public int backgroundColor = 0x90101010;
	public int cornerRadius = 0;
	public int padding = 10;
}
