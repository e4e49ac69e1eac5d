/*
 * Wraps an Android View as a layout element configured by tagged strings: parse hands unknown
 * attributes through applyAttribute to handleAction, which stores a view name, posts actions to an
 * attached ViewBase, or splits a name/value pair and gives it to a ViewBase, a WebView or the
 * controlValue field. setView may come before or after these tags, since each tag checks the view
 * when it runs. updateBounds turns width, height and offsets into bounds for hitTest.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

import common.apkinfo.ActionItem;
import common.apkinfo.NamedValue;
import common.util.Base64Codec;
import common.ui.Alignment;
import common.ui.Margin;

/**
 * Element standing for a native View; layout info is kept here while the view itself draws.
 */
public class NativeViewElement extends ViewElement {
	//type	#ElementType.VIEW
	protected String viewName = "";
	protected View view = null;
	/**
	 * Cleared at the start of every ControlValue or ControlValueBase64 that parses, so it never
	 * keeps an older pair once a newer one has gone to a view.
	 */
	protected NamedValue controlValue = null;
	
	protected Alignment align = Alignment.LEFT;
	protected Alignment valign = Alignment.MIDDLE;
	
	//内边距，WRAP_CONTENT时计入尺寸
	protected Margin padding = new Margin(0, 0, 0, 0, 0, 0);
	
	public NativeViewElement()
	{
		type = ElementType.VIEW;
	}
	
	@Override
	public void draw(Canvas canvas,float marginX,float marginY,float sizeRate,
					float widthRate,float heightRate,Paint paint,Paint paint2)
	{
		if(!isInteractive())
			return;	//argument error
			
		if(!isVisible())
			return;	//hidden

		//尺寸
		float w =0;
		float h = 0;
		
		if(width != null) {
			w = width.getValue();
			if(width.getUnit() == DimensionUnit.PIXEL)
				w *= widthRate;
		}
		if(height != null)
		{
			h = height.getValue();
			if(height.getUnit() == DimensionUnit.PIXEL)
				h *= heightRate;
		}
		
		//坐标
		float x1 = w + padding.getHorizontal();
		// The local coordinates are computed but not used, so nothing is drawn on the canvas.
		float y1 = h + padding.getVertical();
		if(offsetX != null) {
			x1 = offsetX.getValue();
			if(offsetX.getUnit() == DimensionUnit.PIXEL)
				x1 *= widthRate;
			
			x1 += marginX;
		}
		if(offsetY != null) {
			y1 = offsetY.getValue();
			if(offsetY.getUnit() == DimensionUnit.PIXEL)
				y1 *= heightRate;
			
			y1 += marginY;
		}
	}

	public void setView(View view) {
		this.view = view;
	}
	
	@Override
	public boolean hitTest(float x,float y)
	{
		if(bounds.contains(x, y))
			return true;
		else
			return false;
	}
	
	/**
	 * Sizes and offsets are resolved against anchorX and anchorY, and only PIXEL units are scaled:
	 * a width of 100 px at widthRate 1.5 gives 150, while other units keep the resolved number.
	 */
	@Override
	public boolean updateBounds(float sizeRate,float widthRate,float heightRate,Paint paint)
	{
		if(!isInteractive())
			return false;	//argument error
		
		//尺寸
		float w =0;
		float h = 0;
		
		if(width != null)
		{
			w = width.resolve(anchorX);
			if(width.getUnit() == DimensionUnit.PIXEL)
				w *= widthRate;

			// A WRAP_CONTENT size counts padding on top of the resolved content size.
			if(width.getUnit() == DimensionUnit.WRAP_CONTENT)
				w += padding.getHorizontal();
		}
		if(height != null)
		{
			h = height.resolve(anchorY);
			if(height.getUnit() == DimensionUnit.PIXEL)
				h *= heightRate;
			
			// For example a WRAP_CONTENT height resolving to 40 with a vertical padding of 10
			// gives h 50; padding is never added to PIXEL sizes.
			if(height.getUnit() == DimensionUnit.WRAP_CONTENT)
				h += padding.getVertical();
		}
		
		//坐标
		float x1 =0;
		float y1 =0;
		if(offsetX != null) {
			x1 = offsetX.resolve(anchorX);
			if(offsetX.getUnit() == DimensionUnit.PIXEL)
				x1 *= widthRate;
		}
		if(offsetY != null) {
			y1 = offsetY.resolve(anchorY);
			if(offsetY.getUnit() == DimensionUnit.PIXEL)
				y1 *= heightRate;
		}
		
		// Bounds start at the offset alone; without offsets the view sits at the origin.
		bounds.left = x1;
		bounds.top = y1;
		// Right and bottom are the start plus the final size, so an offset of 20 with a width of
		// 150 gives left 20 and right 170.
		bounds.right = bounds.left + w;
		bounds.bottom = bounds.top + h;

		measured = true;
		return true;
	}
	
	/**
	 * Tags are matched ignoring case; a tag that matches no branch is ignored and the element is
	 * left unchanged.
	 */
	@Override
	public boolean handleAction(String tag, String target)
	{
		if(tag == null)
			return false;
		
		if(tag.equalsIgnoreCase("view"))
		{
			viewName = target;
		}
		else if(tag.equalsIgnoreCase("action"))
		{
			// Actions go to the view as message 10004 with a 100 delay, so they run after the
			// current pass.
			if(view != null && view instanceof ViewBase) {
				// The target is parsed only when a ViewBase is attached; otherwise the action is
				// dropped and not kept for a view attached later.
				ActionItem item = ActionItem.parseSingle(target);
				((ViewBase) view).postSimpleMessage(10004, item, 100);
			}
		}
		else if(tag.equalsIgnoreCase("ControlValue"))
		{
			if(target != null) {
				//格式: 名称[!attr!]值
				int index = target.indexOf("[!attr!]");
				// A name is required before the separator; a separator at index 0 or missing
				// rejects the input.
				if(index <= 0)
					return false;
				
				String name = target.substring(0, index);
				// For example "speed[!attr!]3" has the separator at 5; adding its length of 8
				// gives 13, so the value is "3", and an empty value after the separator is kept.
				index += "[!attr!]".length();
				String value = target.substring(index);
				NamedValue nv = new NamedValue(name, value);
				// Stored only when no view can take the value, so getControlValue returns values
				// still waiting for a view.
				controlValue = null;
				if(view != null && view instanceof ViewBase) {
					((ViewBase) view).setProperty("ControlValue", nv);
				}
				else if(view != null && view instanceof WebView) {
					// A WebView takes only a "url" key, which it loads; other keys are dropped.
					if(nv.matchesKey("url"))
						((WebView)view).loadUrl(nv.value);
				}
				else
					controlValue = nv;
			}
		}
		else if(tag.equalsIgnoreCase("ControlValueBase64"))
		{
			if(target != null) {
				// The payload is decoded as GB2312 text, then parsed exactly like ControlValue.
				String text = Base64Codec.decode(target, "GB2312");
				
				int index = text.indexOf("[!attr!]");
				if(index <= 0)
					return false;
				
				String name = text.substring(0, index);
				index += "[!attr!]".length();
				String value = text.substring(index);
				NamedValue nv = new NamedValue(name, value);
				controlValue = null;
				if(view != null && view instanceof ViewBase) {
					((ViewBase) view).setProperty("ControlValue", nv);
				}
				else if(view != null && view instanceof WebView) {
					if(nv.matchesKey("url"))
						((WebView)view).loadUrl(nv.value);
				}
				else
					controlValue = nv;
			}
		}
		else if(tag.equalsIgnoreCase("ClickSpaceAction"))
		{
			// The target is passed on unparsed inside a new ActionItem tagged
			// view.set.ClickSpaceAction and posted the same way as an action tag; without a
			// ViewBase it is dropped.
			if(view != null && view instanceof ViewBase) {
				ActionItem item = new ActionItem();
				item.tag = "view.set.ClickSpaceAction";
				item.target = target;
				((ViewBase) view).postSimpleMessage(10004, item, 100);
			}
		}
		
		// Every tag, handled or not, ends here with false; only the ControlValue forms return
		// earlier, and also with false.
		return false;
	}
	
	@Override
	protected boolean applyAttribute(String name, String value)
	{
		if(name == null)
			return false;
		
		// All attributes go through handleAction and never reach the base class.
		return this.handleAction(name, value);
	}
	
	@Override
	public String lookupText(String name)
	{
		if(name == null)
			return null;
		
		if(name.equalsIgnoreCase("text"))
		{
		}
		
		return null;
	}
	
	/**
	 * draw and updateBounds both return at once when this is false, so an element missing either
	 * size is never measured.
	 */
	@Override
	public boolean isInteractive()
	{
		//无尺寸时，返回false
		if(width == null || height == null)
			return false;
		
		return true;
	}
	
	public View getView() {
		return view;
	}
	
	public String getViewName() {
		return viewName;
	}
	
	public NamedValue getControlValue() {
		return controlValue;
	}
}
