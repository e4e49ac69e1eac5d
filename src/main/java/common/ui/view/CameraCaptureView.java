/*
 * Shows a camera picture that, when clicked, fires an action carrying the configured file name,
 * and can report that file's contents as Base64 text. draw measures the element lazily through
 * updateBounds, then places the picture at the given origin plus the scaled offsets. handleAction
 * sets the picture, the file name and the commit flag, and applyAttribute sends those three verbs
 * to it before the base class. isInteractive requires a width, a height and a non-empty picture
 * source, and both draw and updateBounds depend on it.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;

import common.ui.IntOffset;

public class CameraCaptureView extends ViewElement{
	
	/**
	 * Starts as the built-in camera icon. The "picture" verb replaces it.
	 */
	protected ImageSpec picture = null;											/*摄像头图像*/
	/**
	 * Embedded in the click action, and read by lookupText relative to ViewElement.defaultText.
	 */
	protected String fileName = "";												/*文件名*/
	/**
	 * Only when true does lookupText("value") read the file.
	 */
	protected boolean commit = false;
	
	public CameraCaptureView(){
		super();
		this.type = ElementType.CAMERA;
		picture = new ImageSpec("res:icon_camera_128,STRETCH,0xE0,0,,,0,0");
		// fileName is still "" here, so the action is rebuilt whenever the FileName verb arrives.
		onClicked = common.apkinfo.ActionItem.parseSingle(String.format("[!action!][!action!]ExInput.EntityCameraCapture[!action!]%s[!action!][!action!][!action!]", fileName));
		showPressed = true;
		enabled = true;
	}
	
	@Override
	public void draw(Canvas canvas, float x, float y, float marginSize,
			float scaleX, float scaleY, Paint bkPaint, Paint paint) {
		if(this.isInteractive() == false || this.isVisible() == false) return;
		// The picture is also measured again while it reports no intrinsic size. The second check
		// skips drawing if updateBounds did not mark the element measured.
		if((measured == false) || (picture.getIntrinsicWidth() <= 0) || (picture.getIntrinsicHeight() <= 0)){
			updateBounds(marginSize, scaleX, scaleY, bkPaint);
			if(measured == false) return;
		}
		
		ImageSpec pic = this.picture;
		
		if(pic != null && pic.source != null && pic.source.length() > 0)
		{
			// getValue is the size that updateBounds resolved against the anchors.
			int sizeW = this.width.getValue();
			if(this.width.getUnit() == DimensionUnit.PIXEL)
			{
				// Only PIXEL sizes are scaled; other units are used as resolved. For example, a
				// width of 100 PIXEL at scaleX 1.5 gives 150.
				sizeW = (int) (sizeW * scaleX);
			}
			
			int sizeH = this.height.getValue();
			if(this.height.getUnit() == DimensionUnit.PIXEL)
			{
				sizeH = (int) (sizeH * scaleY);
			}
			
			float ox = 0;
			float oy = 0;
	
			if(offsetX != null)
			{
				// The offset is resolved against the same anchor as the width. A 10 PIXEL offset
				// at scaleX 2 moves the picture 20 to the right.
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
			
			// Fractional positions are truncated toward zero by the int casts.
			pic.draw(canvas, (int)(ox + x), (int)(y + oy),
					sizeW, sizeH, scaleX, scaleY, paint, null);
		}
	}

	@Override
	public boolean hitTest(float x, float y){
		// A disabled element never reports a hit, even inside its bounds.
		return this.enabled ? this.bounds.contains(x, y) : false;
	}
	
	@Override
	public boolean updateBounds(float marginSize, float scaleX, float scaleY, Paint paint){
		if(!this.isInteractive()) return false;
		
		int sizeW = this.width.resolve(anchorX);
		if(this.width.getUnit() == DimensionUnit.PIXEL)
		{
			sizeW = (int) (sizeW * scaleX);
		}
		
		int sizeH = this.height.resolve(anchorY);
		if(this.height.getUnit() == DimensionUnit.PIXEL)
		{
			// The height is scaled by scaleY.
			sizeH = (int) (sizeH * scaleY);
		}
		
		float left = 0f;
		float top = 0f;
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
		
		if(this.picture != null && this.picture.hasSource()){
			// The picture is laid out at origin (0,0), and the Rect passed to draw receives its
			// area. That area is then shifted by the offsets to form the bounds.
			this.picture.measure(sizeW, sizeH, scaleX, scaleY, offset);
			Rect rect = new Rect();
			this.picture.draw(null, (int)left, (int)top, sizeW, sizeH, scaleX, scaleY, null, rect);
			this.bounds.left = (rect.left) + ox;
			this.bounds.top = (rect.top) + oy;
			this.bounds.right = rect.right + ox;
			this.bounds.bottom = rect.bottom + oy;
		}else{
			// Without a source the bounds are a plain sizeW by sizeH box at the offset. For
			// example, offsets (10,20) with a size of 50x40 give (10,20)-(60,60).
			this.bounds.left = (int)(left + ox);
			this.bounds.top = (int)(top + oy);
			this.bounds.right = sizeW + bounds.left;
			this.bounds.bottom = bounds.top + sizeH;
		}
		
		// Once set, draw skips re-measuring unless the picture lacks an intrinsic size.
		measured = true;
		return true;
	}
	
	@Override
	public boolean handleAction(String verb, String value){
		boolean res = false;
		// A null verb counts as handled here, unlike in applyAttribute, which rejects it.
		if(verb == null){
			res = true;
		}	
		else if(verb.equalsIgnoreCase("picture"))
		{
			this.picture = new ImageSpec(value);
			IntOffset offset = new IntOffset();
			// The new picture is measured straight away at zero size and unit scale.
			this.picture.measure(0, 0, 1, 1, offset);
			res = true;
		}
		else if(verb.equalsIgnoreCase("FileName"))
		{
			fileName = value;
			// The name is trimmed before it is embedded in the click action and used as a path.
			if(fileName != null) fileName = fileName.trim();
			onClicked = common.apkinfo.ActionItem.parseSingle(String.format("[!action!][!action!]ExInput.EntityCameraCapture[!action!]%s[!action!][!action!][!action!]", fileName));
			res = true;
		}
		else if(verb.equalsIgnoreCase("Commit")){
			commit = common.apkinfo.ValueParser.parseBooleanValue(value);
			res = true;
		}
			
		return res;
	}

	@Override
	protected boolean applyAttribute(String verb, String value){
		if(verb == null) return false;
		// Only these three verbs reach handleAction. Every verb, these included, still goes to the
		// base class, and its result is returned.
		if(0 == verb.compareToIgnoreCase("picture") || 0 == verb.compareToIgnoreCase("FileName")
				|| 0 == verb.compareToIgnoreCase("Commit")){
			handleAction(verb, value);
		}
		return super.applyAttribute(verb, value);
	}
	
	@Override
	public String lookupText(String keyName){
		String value = null;
		if(keyName != null && keyName.equalsIgnoreCase("value")){
			if(commit){
				try{
					// The file is looked up as defaultText + "/" + fileName.
					String fullName = String.format("%s/%s", ViewElement.defaultText, fileName);
					File file = new File(fullName);
					// A missing or empty file leaves value null.
					if(file.exists() && file.length() > 0){
						FileInputStream stream = new FileInputStream(file);
						try{
							// The buffer is sized from the file length, read with a single call,
							// and then encoded with the charset name "GB2312".
							byte[] bytes = new byte[(int) file.length()];
							stream.read(bytes);
							value = common.util.Base64Codec.encodeBytes(bytes, "GB2312");
						}finally{
							stream.close();
						}
					}
				}catch(Exception err){
					err.printStackTrace();
				}
			}
		}
		return value;
	}

	@Override
	public boolean isInteractive(){
		return this.width != null && this.height != null && this.picture != null && this.picture.source != null && this.picture.source.length() > 0;
	}

}
