/*
 * Draws an image button whose picture follows its state: disabled first, then pressed, then
 * checked, otherwise normal. measure turns touch events into the pressed flag, and draw chooses
 * the image on each call. updateBounds derives the hit area from the normal picture placed at
 * points[0], shifted by the scaled offsets. Every attribute verb is passed to handleAction, which
 * builds the state images and the switch flag. Nothing draws or measures until both the normal and
 * pressed pictures exist.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import common.apkinfo.ValueParser;
import common.ui.IntOffset;

public class PictureButton extends ViewElement
{
	/**
	 * Required, together with pressedPicture, for isInteractive. It also defines the bounds.
	 */
	protected ImageSpec normalPicture = null;
	/**
	 * Used when checked is set and the button is neither disabled nor pressed.
	 */
	protected ImageSpec checkedPicture = null;
	protected ImageSpec pressedPicture = null;
	/**
	 * If this is absent, a disabled button draws nothing.
	 */
	protected ImageSpec disabledPicture = null;
	
	/**
	 * Parsed from the "switch" verb, falling back to its current value.
	 */
	boolean switchEnabled = false;/*是否是开关按钮*/
	
	/**
	 * Only read by draw in this class.
	 */
	boolean checked = false;	/*是否被选中*/
	/**
	 * Set by measure on DOWN and cleared by every other recognized touch event.
	 */
	boolean pressed = false;	/*是否被按下*/
	
	/**
	 * 构造函数。
	 */
	public PictureButton()
	{
		this.type = ElementType.BUTTON;
		this.enabled = true;
		// The single point gives the picture's position for updateBounds, scaled there by scaleX
		// and scaleY.
		this.points = new PointF[]
		{ 
			new PointF(0, 0)
		};
	}
	
	@Override
	public int measure(TouchEvent e, TouchDetector detector, boolean canfocus, int nextActionTime,
			int index)
	{
		// 识别的触摸事件返回 1，其余返回 0
		int res = 1;
		
		// DOWN shows the pressed image. MOVE, UP, CLICK and LONGPRESSED all clear it, so dragging
		// drops the pressed look.
		if(e == TouchEvent.DOWN)
		{
			pressed = true;
		}
		else if(e == TouchEvent.MOVE)
		{
			pressed = false;
		}
		else if(e == TouchEvent.UP)
		{
			pressed = false;
		}
		else if(e == TouchEvent.CLICK)
		{
			pressed = false;
		}
		else if(e == TouchEvent.LONGPRESSED)
		{
			pressed = false;
		}
		else
		{
			// Unrecognized events return 0 and leave pressed unchanged.
			res = 0;
		}
			
		return res;
	}
	
	@Override
	public void draw(Canvas canvas, float x, float y, float marginSize,
			float scaleX, float scaleY, Paint bkPaint, Paint paint)
	{
		if(this.isInteractive() == false || this.isVisible() == false) return;
		if(measured == false)
		{
			updateBounds(marginSize, scaleX, scaleY, bkPaint);
			if(measured == false) return;
		}
		
		// If the button is both disabled and pressed, disabledPicture wins because enabled is
		// checked first.
		ImageSpec pic = this.normalPicture;
		
		if(!enabled)
		{
			pic = this.disabledPicture;
		}
		else if(pressed)
		{
			pic = this.pressedPicture;
		}
		else if(checked)
		{
			pic = this.checkedPicture;
		}
		
		// If the chosen state image is null, nothing is drawn.
		if(pic != null)
		{
			int sizeW = this.width.resolve(this.anchorX);
			if(this.width.getUnit() == DimensionUnit.PIXEL)
			{
				sizeW = (int) (sizeW * scaleX);
			}
			
			int sizeH = this.height.resolve(this.anchorY);
			if(this.height.getUnit() == DimensionUnit.PIXEL)
			{
				sizeH = (int) (sizeH * scaleY);
			}
			
			IntOffset offset = new IntOffset();
			// When the chosen image has no intrinsic size, normalPicture is measured at the
			// current size rather than the chosen image.
			if(!pic.hasIntrinsicSize())
			{
				normalPicture.measure(sizeW, sizeH, scaleX, scaleY, offset);
			}
			
			float ox = 0;
			float oy = 0;
			
			if(offsetX != null)
			{
				ox += offsetX.resolve(this.anchorX);
				
				if(offsetX.getUnit() == DimensionUnit.PIXEL)
				{
					ox *= scaleX;
				}
			}
			
			if(offsetY != null)
			{
				oy += offsetY.resolve(this.anchorY);
				
				if(offsetY.getUnit() == DimensionUnit.PIXEL)
				{
					oy *= scaleY;
				}
			}
			
			pic.draw(canvas, (int)(ox + x), (int)(y + oy),
					sizeW, sizeH, scaleX, scaleY, paint, null);
		}
	}
	
	@Override
	public boolean hitTest(float x, float y)
	{
		// The enabled flag is not consulted, so a disabled button still reports hits.
		return this.bounds.contains(x, y);
	}
	
	@Override
	public boolean updateBounds(float marginSize, float scaleX, float scaleY, Paint paint)
	{
		if(!this.isInteractive())
		{
			return false;
		}
		
		int sizeW = this.width.resolve(anchorX);
		if(this.width.getUnit() == DimensionUnit.PIXEL)
		{
			sizeW = (int) (sizeW * scaleX);
		}
		
		int sizeH = this.height.resolve(anchorY);
		if(this.height.getUnit() == DimensionUnit.PIXEL)
		{
			sizeH = (int) (sizeH * scaleY);
		}
		
		// The base point is scaled. For example, (10,20) at scale 2 becomes (20,40) before the
		// offsets are added.
		PointF point = points[0];
		float x = point.x * scaleX;
		float y = point.y * scaleY;

		IntOffset offset = new IntOffset();
		float ox = 0;
		float oy = 0;
		
		if(offsetX != null)
		{
			ox += offsetX.resolve(this.anchorX);
			
			if(offsetX.getUnit() == DimensionUnit.PIXEL)
			{
				ox *= scaleX;
			}
		}
		
		if(offsetY != null)
		{
			oy += offsetY.resolve(this.anchorY);
			
			if(offsetY.getUnit() == DimensionUnit.PIXEL)
			{
				oy *= scaleY;
			}
		}
		
		normalPicture.measure(sizeW, sizeH, scaleX, scaleY, offset);
		Rect rect = new Rect();
		// The Rect passed to draw receives the normal picture's area, which is then shifted by the
		// offsets.
		normalPicture.draw(null, (int)x, (int)y, sizeW, sizeH, scaleX, scaleY, null, rect);

		this.bounds.left = rect.left + ox;
		this.bounds.top = rect.top + oy;
		this.bounds.right = rect.right + ox;
		this.bounds.bottom = rect.bottom + oy;

		measured = true;
		return true;
	}
	
	@Override
	public boolean handleAction(String verb, String value)
	{
		boolean res = false;
		
		// A null verb is reported as not handled.
		if(verb == null) return res;
		
		if(verb.equalsIgnoreCase("Picture"))
		{
			normalPicture = new ImageSpec(value);
			IntOffset offset = new IntOffset();
			normalPicture.measure(0, 0, 1, 1, offset);
			res = true;
		}
		else if(verb.equalsIgnoreCase("PicturePressed"))
		{
			pressedPicture = new ImageSpec(value);
			IntOffset offset = new IntOffset();
			pressedPicture.measure(0, 0, 1, 1, offset);
			res = true;
		}
		else if(verb.equalsIgnoreCase("PictureChecked"))
		{
			checkedPicture = new ImageSpec(value);
			IntOffset offset = new IntOffset();
			checkedPicture.measure(0, 0, 1, 1, offset);
			res = true;
		}
		else if(verb.equalsIgnoreCase("PictureDisable"))
		{
			disabledPicture = new ImageSpec(value);
			IntOffset offset = new IntOffset();
			disabledPicture.measure(0, 0, 1, 1, offset);
			res = true;
		}
		else if(verb.equalsIgnoreCase("switch"))
		{
			// The switch flag changes, but res stays false.
			this.switchEnabled = ValueParser.parseBoolean(value, this.switchEnabled);
		}
		
		return res;
	}
	
	@Override
	protected boolean applyAttribute(String verb, String value){
		if(verb == null) return false;
		// The result is ignored, so the base class sees every verb too.
		handleAction(verb, value);
		return super.applyAttribute(verb, value);
	}

	@Override
	public boolean isInteractive(){
		return this.width != null && this.height != null && this.normalPicture != null && this.pressedPicture != null;
	}

}
