/*
 * Holds a list of named keyword values for other code to read. It paints nothing on the canvas,
 * and it reports itself interactive whatever its contents.
 */
package common.ui.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import common.apkinfo.NamedValue;

//--------------------------------------------------------------------------------------------------
// This element holds keywords; it draws nothing.
//--------------------------------------------------------------------------------------------------
public class KeywordsElement extends ViewElement
{
	//----------------------------------------------------------------------------------------------
	// Public constructor.
	//----------------------------------------------------------------------------------------------
	public KeywordsElement()
	{
		// Tags the element as a keyword holder.
		type = ElementType.KEYWORDS;
	}

	//----------------------------------------------------------------------------------------------
	// Draws the element on the given canvas.
	//----------------------------------------------------------------------------------------------
	@Override
	public void draw(Canvas canvas, float x, float y, float startOffset, float scaleX, float scaleY, Paint borderPaint, Paint textPaint)
	{
		// not drawable on canvas.
	}

	//----------------------------------------------------------------------------------------------
	// Returns true if the element accept user inputs.
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean isInteractive()
	{
		// Always true, even when keywords is null.
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Members.
	//----------------------------------------------------------------------------------------------
	public NamedValue[] keywords = null;

}
