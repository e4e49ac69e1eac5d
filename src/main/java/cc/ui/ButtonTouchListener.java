/*
 * Swaps a button's background between the pressed and normal shapes as a touch goes down and up.
 */
package cc.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import icar.app.ECM.HCXY.R;

class ButtonTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			Button btn = (Button) v;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				btn.setBackgroundResource(R.layout.shape_button_pressed);
				break;
			case MotionEvent.ACTION_UP:
				btn.setBackgroundResource(R.layout.shape_button);
				break;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Returning false leaves the event unconsumed, so the button's own click handling still
		// runs.
		return false;
	}
	
	
}
