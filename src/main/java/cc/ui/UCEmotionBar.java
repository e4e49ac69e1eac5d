/*
 * Draws the emoji list as a scrollable grid of equal cells over a white fill. Each draw fits as
 * many rows as the height allows, spreads the visible emojis over enough columns to hold them, and
 * resolves each emoji's drawable by resource name from the package's raw resources. scrollX and
 * scrollY shift the grid, and cells past the view's edges are skipped.
 */
package cc.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import common.ui.Background;
import common.ui.Border;
import common.ui.Emoji;
import common.ui.Margin;
import common.ui.TextSize;
import common.ui.UiStyle;

public class UCEmotionBar extends View {
    protected Margin layout = new Margin();

    private int itemWidth = 50;
    private int itemHeight = 50;
    private int width = 0;
    private int height = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private Border background = null;
    private Background fill = new Background("FILL,0,0xFFFFFFFF,0xFFFFFFFF");

    protected Paint paint = UiStyle.defaultPaint();
    protected Paint borderPaint = UiStyle.fillPaint(UiStyle.defaultStyle.background);

    public UCEmotionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float unit = UiStyle.textSizeFor(TextSize.NORMAL);
        // Every margin value comes from the normal text size: the first four are half of it and
        // the last two are the whole size.
        layout = new Margin((int)unit / 2, (int)unit / 2,
                (int)unit / 2, (int)unit / 2,
                (int)unit, (int)unit);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clears the canvas to transparent first, so nothing from a previous draw shows under the
        // fill.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        if (fill != null)
            fill.draw(canvas, 0, 0, width, height, background, borderPaint);

        Emoji[] emojis = Emoji.emojis;
        if (emojis == null || emojis.length <= 0)
            return;

        int visibleCring = Emoji.getVisibleCount();
        int xGap = layout.offset.pointX;
        int yGap = layout.offset.pointY;
        int screenWidth = width - layout.getHorizontal();
        int cring;

        // Adding one gap makes up for the gap missing after the last row. With height 200,
        // vertical margin 20, gap 20 and 50 px items, 200 / 70 gives 2 rows. A view too short for
        // even one row still gets one.
        int rows = (height - layout.getVertical() + yGap) / (itemHeight + yGap);
        if (rows == 0)
            rows = 1;
        // Ceiling division: 7 visible emojis over 2 rows need 4 columns.
        cring = (visibleCring + rows - 1) / rows;
        // Records the size of the whole grid, which can exceed the view when it is scrolled.
        contentWidth = cring * itemWidth + (cring - 1) * xGap;
        contentHeight = rows * itemHeight + (rows - 1) * yGap;

        int x, y = layout.top;
        int col, i;
        Resources res = getResources();
        String pkg = getContext().getPackageName();
		for (int row = 0; row < rows; row++, y += itemHeight + yGap) {
			// Stops once a row starts at or below the bottom edge after scrolling.
			if (y < -itemHeight || y + scrollY >= height)
				break;
			for (x = layout.left, col = 0; col < cring; col++, x += itemWidth + xGap) {
				if (x + scrollX < -itemWidth || x + scrollX >= width)
					break;
				// Cells fill row by row, so the index is row * columns + col; the first index past
				// the visible count ends the row.
				if ((i = row * cring + col) >= visibleCring)
					break;
				if (emojis[i] == null || emojis[i].resourceName == null)
					continue;
				try {
					// getIdentifier returns 0 for an unknown name, and getDrawable then throws.
					// The catch logs the error and moves on to the next cell.
					emojis[i].index = res.getIdentifier(emojis[i].resourceName, "raw", pkg);
					Drawable drawable = res.getDrawable(emojis[i].index);
					drawable.setBounds(x + scrollX, y + scrollY, x + scrollX + itemWidth, y + scrollY + itemHeight);
					drawable.draw(canvas);
				}
				catch (Exception e) {
					Log.w(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size the parent offers; onDraw fills and lays the grid out in it.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
