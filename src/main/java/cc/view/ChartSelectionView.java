/*
 * Chart view whose constructor sets its input handler's listener to a SelectionTouchHandler built
 * on this view, with null as the second argument.
 */
package cc.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ChartView whose touches go to a SelectionTouchHandler (the form's "ChartSelection" view).
 */
public class ChartSelectionView extends ChartView {

	public ChartSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inputHandler.setListener(new SelectionTouchHandler(this), null);
	}
}
