/*
 * Draws a horizontal bar: a one-pixel border around the view, then inside it a filled part on the
 * left with a vertical gradient and the rest in a flat colour. The filled width is the inner width
 * times progressRatio.
 */
package common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.View;

public class UICProgressBar extends View {
    private float minValue = 0;
    private float maxValue = 100;
    private float offset = 0;
    private float progressRatio = 0;

    private int borderColor = 0xEFF0F0F0;
    private int progressColor = 0xA0000000;
    private int gradientStartColor = 0xFF00FF00;
    private int gradientEndColor = 0xF0008800;

    public UICProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        RectF rect = new RectF(0, 0, width, height);

        Paint b = new Paint();
        b.setStyle(Style.STROKE);
        b.setAntiAlias(true);
        b.setStrokeWidth(0);
        b.setColor(borderColor);
        // Applied after setColor, this makes the border fully opaque whatever alpha borderColor
        // carries.
        b.setAlpha(255);
        canvas.drawRect(rect, b);
        rect.left += 1;
        rect.right -= 1;
        rect.top += 1;
        rect.bottom -= 1;

        // E.g. a 102-pixel-wide view has an inner width of 100, so a ratio of 0.25 paints x 26 to
        // 101 flat, then x 1 to 26 with the gradient.
        float progressWidth = rect.width() * progressRatio;

        Paint p = new Paint();
        p.setStyle(Style.FILL);
        p.setAntiAlias(true);
        p.setStrokeWidth(0);
        p.setAlpha(255);

        p.setColor(progressColor);
        rect.left += progressWidth;
        canvas.drawRect(rect, p);

        rect.left = 1;
        rect.right = rect.left + progressWidth;
        p.setShader(new LinearGradient(0, 0, 0, rect.height(),
                gradientStartColor, gradientEndColor, TileMode.CLAMP));
        canvas.drawRect(rect, p);
    }

}
