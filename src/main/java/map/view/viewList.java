/*
 * Draws a list of Records as fixed-height rows and turns taps into selections. The row height
 * comes from the margin and both onMeasure and onTouchEvent use it, so a touch's y maps straight
 * to a row index. items and selected are shared between setItems, drawing and touch handling, and
 * lock guards them.
 */
package map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import common.apkinfo.Record;
import common.ui.Margin;
import common.ui.UiStyle;

/**
 * 列表视图: one row per Record, rows alternating between two colours. A tap on a row marks it
 * selected and sends message 100 with the Record to the handler; the mark is cleared shortly after
 * through ListHandler.
 */
public class viewList extends View {
	Record selected = null;
	Object lock = new Object();

	private ArrayList items = null;
	private Handler handler = null;
	private ListHandler listHandler = new ListHandler(this);
	private Margin margin = new Margin(0, 0, 0, 0, 0, 40);
	private int backColor = 0, itemColor = 0, altItemColor = 0;
	private int textColor = 0xFF000000, selectedTextColor = 0xFF0000FF;
	private int dividerColor = 0;
	private Paint paint = UiStyle.defaultPaint();

	public viewList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replacing the list clears the selection and asks for a new layout, since the measured height
	 * depends on the row count.
	 */
	public void setItems(ArrayList items) {
		synchronized (lock) {
			this.items = items;
			this.selected = null;
		}
		requestLayout();
		invalidate();
	}

	/**
	 * The colour setters do not invalidate, so new colours show only on the next redraw.
	 */
	public void setListBackground(int color) {
		backColor = color;
	}

	public void setItemColors(int color, int altColor) {
		itemColor = color;
		altItemColor = altColor;
	}

	public void setTextColors(int color, int selectedColor) {
		textColor = color;
		selectedTextColor = selectedColor;
	}

	public void setDividerColor(int color) {
		dividerColor = color;
	}

	/**
	 * left/right indent the text, top/bottom pad each row, offset.pointY is the row's text height.
	 */
	public void setMargin(Margin margin) {
		this.margin = margin;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private int rowHeight() {
		return margin.offset.pointY + margin.getVertical();
	}

	private int count() {
		return items != null ? items.size() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height asks for count times rowHeight, e.g. 5 rows of 50 px ask for 250, limited by
		// the parent's spec; the width always takes the spec's size.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(count() * rowHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backColor);
		int h = rowHeight();
		// The text size is half the text height and the baseline sits 0.7 of that height below the
		// row's top padding. With pointY 40 the text is 20 px and its baseline is 28 px below top
		// plus margin.top.
		paint.setTextSize(margin.offset.pointY / 2.0f);
		paint.setStyle(Paint.Style.FILL);
		synchronized (lock) {
			for (int i = 0; i < count(); i++) {
				Record r = (Record) items.get(i);
				int top = i * h;
				paint.setColor(i % 2 == 0 ? itemColor : altItemColor);
				canvas.drawRect(0, top, getWidth(), top + h, paint);
				paint.setColor(dividerColor);
				// The divider takes the row's last pixel line.
				canvas.drawLine(0, top + h - 1, getWidth(), top + h - 1, paint);
				paint.setColor(r == selected ? selectedTextColor : textColor);
				canvas.drawText(r.label != null ? r.label : "", margin.left, top + margin.top + margin.offset.pointY * 0.7f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Integer division maps y to a row, and Math.max keeps a zero row height from dividing by
		// zero. With 50 px rows, y 120 gives row 2; a y past the last row gives a null Record.
		int i = (int) event.getY() / Math.max(rowHeight(), 1);
		Record r = (i >= 0 && i < count()) ? (Record) items.get(i) : null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			synchronized (lock) {
				// Pressing outside any row sets selected to null, clearing an earlier mark.
				selected = r;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// Only a release on the row that was pressed counts as a tap; the mark then stays for
			// 300 ms before ListHandler gets message 1 with the Record.
			if (r != null && r == selected) {
				if (handler != null)
					handler.sendMessage(Message.obtain(handler, 100, r));
				listHandler.sendMessageDelayed(Message.obtain(listHandler, 1, r), 300);
			} else {
				// A release anywhere else sends message 1 with null at once.
				listHandler.sendMessage(Message.obtain(listHandler, 1, null));
			}
			return true;
		}
		// Move and other actions are consumed too, so the view keeps receiving the gesture.
		return true;
	}
}
