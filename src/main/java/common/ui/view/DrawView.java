/*
 * A view that delegates its painting to a pluggable Drawer: setDrawer stores the drawer and its
 * data, and requestRedraw enqueues a redraw message that InvalidateHandler turns into
 * invalidate(), which leads to onDraw.
 */
package common.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import common.ui.UiStyle;

public class DrawView extends View
{
	protected Drawer drawer = null;
	protected Object drawData = null;
	protected InvalidateHandler handler = new InvalidateHandler(this);
	protected Paint fillPaint = UiStyle.defaultPaint();
	protected Paint strokePaint = UiStyle.fillPaint(0xFF000000);

	public DrawView(Context context)
	{
		super(context);
	}

	public void requestRedraw()
	{
		handler.enqueue(InvalidateHandler.MSG_REDRAW, 0L);
	}

	/**
	 * Storing a new drawer does not redraw by itself; call requestRedraw afterwards.
	 */
	public void setDrawer(Drawer drawer, Object drawData)
	{
		this.drawer = drawer;
		this.drawData = drawData;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			int width = getWidth();
			int height = getHeight();
			// Nothing is drawn while no drawer is set.
			if (drawer != null)
			{
				drawer.draw(canvas, width, height, fillPaint, strokePaint, drawData);
			}
		}
		catch (Exception e)
		{
			// Exceptions from the drawer are printed and swallowed, so they never propagate out of
			// onDraw.
			e.printStackTrace();
		}
	}
}
