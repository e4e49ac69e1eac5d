/*
 * Turns TouchDetector events into knob state on ScreenSaverView. DOWN grabs the knob if the finger
 * lands inside its ring. MOVE drags the knob and tracks whether it is within reach of the left or
 * right target. STROKE or UP then either posts message 101 or 102 to the view or snaps the knob
 * back to the centre. Shared view fields are changed only under view.lock, and every handled event
 * ends with invalidate so onDraw repaints the new state.
 */
package cc.screensaver;

import android.util.Log;

import common.apkinfo.Result;
import common.apkinfo.RequestSender;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

class TouchHandler implements RequestSender {
	final ScreenSaverView view;

	TouchHandler(ScreenSaverView view) {
		this.view = view;
	}

	@Override
	public Result send(String command, int code, long referenceDate, Object data, long timeStamp, Object param) {
		Log.i(getClass().getSimpleName(), command);
		Result result = new Result();
		try {
			TouchDetector detector = (TouchDetector)data;
			
			int x = detector.getLastX();
			int y = detector.getLastY();
			
			if (command.equalsIgnoreCase(TouchEvent.CLICK.toString())) {
				synchronized (view.lock) {
					// A click never unlocks: it ends any drag and returns the knob to the centre.
					view.dragging = false;
					view.nearLeftTarget = false;
					view.nearRightTarget = false;
					view.knobPosition.x = view.centerPoint.x;
					view.knobPosition.y = view.centerPoint.y;
				}
				result.complete = true;
				view.invalidate();
			} else if (command.equalsIgnoreCase(TouchEvent.DOWN.toString())) {
				synchronized (view.lock) {
					view.pressed = false;
					view.swipeState = SwipeState.Nothing;
					// The hit test uses the ring radius: with ringSize 204, a touch within 101
					// pixels of the knob starts a drag, and a touch further away recentres the
					// knob.
					if (view.distance(x, y, view.knobPosition.x, view.knobPosition.y) < view.ringSize / 2) {
						view.dragging = true;
						view.knobPosition.x = x;
						view.knobPosition.y = y;
					} else {
						view.dragging = false;
						view.knobPosition.x = view.centerPoint.x;
						view.knobPosition.y = view.centerPoint.y;
					}
				}
				result.complete = true;
				view.invalidate();
			} else if (command.equalsIgnoreCase(TouchEvent.MOVE.toString())) {
				int deltaX = detector.getLastX() - detector.getPrevX();
				int deltaY = detector.getLastY() - detector.getPrevY();

				synchronized (view.lock) {
					if (view.dragging) {
						view.knobPosition.x = x;
						view.knobPosition.y = y;
						// The capture radius is the ring radius plus half the knob radius: with
						// ringSize 204 and knobRadius 64, the finger must come within 133 pixels
						// of a target.
						if (view.distance(x, y, view.rightTarget.x, view.rightTarget.y) < view.ringSize / 2 + view.knobRadius / 2) {
							if (!view.nearRightTarget) {
								view.vibrate();		// vibrate once on entering the target
							}
							view.nearRightTarget = true;
						} else {
							view.nearRightTarget = false;
						}
						if (view.distance(x, y, view.leftTarget.x, view.leftTarget.y) < view.ringSize / 2 + view.knobRadius / 2) {
							if (!view.nearLeftTarget) {
								view.vibrate();		// vibrate once on entering the target
							}
							view.nearLeftTarget = true;
						} else {
							view.nearLeftTarget = false;
						}
					}
					// Every move clears pressed, which onLayoutViews requires before it keeps
					// animating.
					view.pressed = false;
				}
				result.complete = true;
				view.invalidate();
			} else if (command.equalsIgnoreCase(TouchEvent.STROKE.toString())) {
				synchronized (view.lock) {
					if (view.dragging) {
				    	// If both flags are set, the right target wins; the view's handleMessage
				    	// then moves the knob onto the chosen target.
				    	if (view.nearRightTarget) {
				    		view.postSimpleMessage(101, null, 0);
				    		view.unlockTriggered = true;
				    	} else if (view.nearLeftTarget) {
				    		view.postSimpleMessage(102, null, 0);
				    		view.unlockTriggered = true;
				    	}
					}
					view.dragging = false;
					view.nearLeftTarget = false;
					view.nearRightTarget = false;
					// After an unlock has been triggered, the knob stays where handleMessage puts
					// it instead of snapping back.
					if (!view.unlockTriggered) {
						view.knobPosition.x = view.centerPoint.x;
						view.knobPosition.y = view.centerPoint.y;
					}
				}
				result.complete = true;
				view.invalidate();
			} else if (command.equalsIgnoreCase(TouchEvent.UP.toString())) {
				synchronized (view.lock) {
					if (view.dragging) {
				    	if (view.nearRightTarget) {
				    		view.postSimpleMessage(101, null, 0);
				    		view.unlockTriggered = true;
				    	} else if (view.nearLeftTarget) {
				    		view.postSimpleMessage(102, null, 0);
				    		view.unlockTriggered = true;
				    	}
					}
					// UP differs from STROKE only in setting pressed, which lets the onLayoutViews
					// scroll loop run.
					view.pressed = true;
					view.dragging = false;
					view.nearLeftTarget = false;
					view.nearRightTarget = false;
					if (!view.unlockTriggered) {
						view.knobPosition.x = view.centerPoint.x;
						view.knobPosition.y = view.centerPoint.y;
					}
				}
				result.complete = true;
				view.invalidate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// cancelled is set on every path, including after a caught exception.
		result.cancelled = true;
		return result;
	
	}
}
