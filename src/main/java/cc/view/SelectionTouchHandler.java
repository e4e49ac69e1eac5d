/*
 * Turns gesture messages into actions on a ChartSelectionView. Taps and long presses hit-test its
 * pages and post the touched item. Drags scroll the content along the dominant axis, and strokes
 * set fling velocities. The view's pages, scroll offsets, fling flag and timing fields are changed
 * only inside chartView.lock. DOWN and MOVE turn flinging off, STROKE and UP turn it back on, and
 * UP also calls clampScroll.
 */
package cc.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.SoundEffectConstants;

import cc.sync.AppClient;

import common.apkinfo.ActionItem;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

/**
 * Routes touch gestures for a ChartSelectionView. Every path ends with result.complete set, and any
 * exception is printed and swallowed so the caller always gets a result back.
 */
class SelectionTouchHandler implements RequestSender {
	/**
	 * The view whose lock, pages and scroll state every branch reads and changes; it is fixed at
	 * construction.
	 */
	final ChartSelectionView chartView;

	SelectionTouchHandler(ChartSelectionView container) {
		chartView = container;
	}

	@Override
	public Result send(String msg, int state, long reqTime, Object parameter,
			long priority, Object ext) {
		Result result = new Result();

		try {
			boolean needRefresh = false;
			// The parameter must be a TouchDetector; any other type throws here and is caught, so
			// the caller gets a result with only complete set.
			TouchDetector detector = (TouchDetector) parameter;
			if (msg.equalsIgnoreCase(TouchEvent.CLICK.toString())) {
				ActionItem clickItem = null;
				int x = detector.getLastX();
				int y = detector.getLastY();
				Rect rc = new Rect();
				synchronized(chartView.lock) {
					// Any positive return from dispatchTouch asks for a redraw, and a return of 2
					// or more skips the hit test so no item is posted.
					int consumed = chartView.pages.dispatchTouch(TouchEvent.CLICK, detector);
					needRefresh = consumed > 0;
					if (consumed < 2) {
						clickItem = chartView.pages.hitTest(
							TouchEvent.CLICK, x, y, null, rc);
					}
					// Selection is cleared after every tap, whether or not an item was hit.
					chartView.pages.clearSelection();
				}
				if (clickItem != null) {
					chartView.postSimpleMessage(
							10004, clickItem, 0);
					// hitTest fills rc in view coordinates, and adding screenRect's origin moves
					// it to screen coordinates: rc (10,20,50,40) with origin (100,200) becomes
					// (110,220,150,240).
					rc.left += chartView.screenRect.left;
					rc.top += chartView.screenRect.top;
					rc.right += chartView.screenRect.left;
					rc.bottom += chartView.screenRect.top;

					int tempX = x + chartView.screenRect.left;
					int tempY = y + chartView.screenRect.top;

					AppClient.appStore.put("TouchedRect", rc);
					AppClient.appStore.put("TouchedPoint", new Point(tempX, tempY));
					chartView.playSoundEffect(SoundEffectConstants.CLICK);
					needRefresh = true;
					result.cancelled = true;
				} else {
					synchronized(chartView.lock) {
						// With no item under the finger, a configured clickSpaceAction is posted
						// instead; if it is null, the tap does nothing beyond the dispatch.
						if (chartView.clickSpaceAction != null) {
							chartView.postSimpleMessage(10004,
								chartView.clickSpaceAction, 0);
							chartView.playSoundEffect(SoundEffectConstants.CLICK);
							needRefresh = true;
							result.cancelled = true;
						}
					}
				}
			} else if (msg.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString())) {
				ActionItem longPressedItem = null;
				int x = detector.getLastX();
				int y = detector.getLastY();
				Rect rc = new Rect();

				synchronized(chartView.lock) {
					int consumed = chartView.pages.dispatchTouch(
							TouchEvent.LONGPRESSED, detector);
					if (consumed < 2) {
						longPressedItem = chartView.pages.hitTest(
							TouchEvent.LONGPRESSED, x, y, null, rc);
					}	
					chartView.pages.clearSelection();
				}
				// Does the same screen conversion and publishing as a tap, then posts message
				// 10007 with a fixed argument; unlike a tap, no sound is played.
				if (longPressedItem != null) {
					rc.left += chartView.screenRect.left;
					rc.top += chartView.screenRect.top;
					rc.right += chartView.screenRect.left;
					rc.bottom += chartView.screenRect.top;
					int tempX = x + chartView.screenRect.left;
					int tempY = y + chartView.screenRect.top;
					AppClient.appStore.put("TouchedRect", rc);
					AppClient.appStore.put("TouchedPoint", new Point(tempX, tempY));
					chartView.postSimpleMessage(10004,
							longPressedItem, 0);
					chartView.postSimpleMessage(10007,
							"0,100,0", 0);
					result.cancelled = true;
				}

				// Message 10001 follows every long press, hit or not, and this branch never asks
				// for a redraw.
				chartView.postSimpleMessage(10001, null, 0);
			} else if (msg.equalsIgnoreCase(TouchEvent.DOWN.toString())) {
				synchronized (chartView.lock) {
					int x = detector.getLastX();
					int y = detector.getLastY();
					chartView.pages.findTabAt(x, y);
					
                    // A new touch stops any fling, and DOWN always redraws whatever the pages
                    // return.
                    chartView.flingEnabled = false;
                    
                                {
										if(chartView.pages.dispatchTouch(TouchEvent.DOWN, detector
												) > 0) {
										}
                                }
					}
				needRefresh = true;
				result.cancelled = true;
			} else if (msg.equalsIgnoreCase(TouchEvent.MOVE.toString())) {
				// MOVE uses the step since the previous sample, not the total since DOWN.
				int deltaX = detector.getLastX() - detector.getPrevX();
				int deltaY = detector.getLastY() - detector.getPrevY();

				// Equal magnitudes count as horizontal, so deltaX 5 with deltaY -5 gives
				// HORIZONTAL.
				Orientation orientation = Math.abs(deltaX) < Math.abs(deltaY) ?
						Orientation.VERTICAL : Orientation.HORIZONTAL;

				synchronized (chartView.lock) {
					int consumed = chartView.pages.dispatchTouch(TouchEvent.MOVE,
						detector);
					needRefresh = consumed > 0;
					if (consumed < 2) {
						switch (orientation) {
							case HORIZONTAL:
								// Content scrolls only when it overflows the viewport on the
								// dominant axis. A drag step of (8,3) adds 8 to scrollX and leaves
								// scrollY alone, with no clamping until UP.
								if (chartView.contentWidth > chartView.width) {
									chartView.scrollX += deltaX;
									chartView.lastScrollTime = System.currentTimeMillis();
									needRefresh = true;
								}
								break;
							case VERTICAL:
								if (chartView.contentHeight > chartView.height) {
									chartView.scrollY += deltaY;
									chartView.lastScrollTime = System.currentTimeMillis();
									needRefresh = true;
								}
								break;
						}
					}

					chartView.flingEnabled = false;
					chartView.pages.clearSelection();
				}

				result.cancelled = true;
			} else if (msg.equalsIgnoreCase(TouchEvent.STROKE.toString())) {
				synchronized(chartView.lock) {
					int consumed = chartView.pages.dispatchTouch(TouchEvent.STROKE, detector);
					if (consumed < 2) {
						// STROKE measures the whole gesture from the DOWN point rather than the
						// last step.
						int deltaX = detector.getLastX()
								- detector.getDownX();
						int deltaY = detector.getLastY()
								- detector.getDownY();

						Orientation orientation = Math.abs(deltaX) < Math.abs(deltaY) ?
								Orientation.VERTICAL : Orientation.HORIZONTAL;

						switch (orientation) {
							case HORIZONTAL:
								int velocityX = chartView.width;
								if (chartView.contentWidth > chartView.width)
								{	
									// The velocity is the total displacement, capped from above by
									// the view width: deltaX 900 on a 720-wide view gives 720.
									chartView.flingVelocityX = deltaX;
									if (chartView.flingVelocityX > velocityX)
										chartView.flingVelocityX = velocityX;
									chartView.lastScrollTime = System.currentTimeMillis();
									needRefresh = true;
								}
								break;
							case VERTICAL:
								int velocityY = chartView.height;
								if (chartView.contentHeight > chartView.height) {
									chartView.flingVelocityY = deltaY;
									if (chartView.flingVelocityY > velocityY)
										chartView.flingVelocityY = velocityY;
									chartView.lastScrollTime = System.currentTimeMillis();
									needRefresh = true;
								}
								break;
						}
					}
					// Flinging is switched back on after every stroke, even when no velocity was
					// set.
					chartView.flingEnabled = true;
					chartView.pages.clearSelection();
				}

				needRefresh = true;
				result.cancelled = true;
			} else if (msg.equalsIgnoreCase(TouchEvent.UP.toString())) {
				synchronized(chartView.lock) {
					chartView.flingEnabled = true;
					chartView.pages.clearSelection();

					// clampScroll runs before the pages receive the release, and exMessageHandler,
					// when set, gets code 13 with the view's screen rect.
					if (chartView.clampScroll()) {
					}
					 
					if (chartView.exMessageHandler != null)
						chartView.exMessageHandler.enqueue(13, chartView.screenRect, 0);

					int consumed = chartView.pages.dispatchTouch(TouchEvent.UP, detector);
					// A release redraws only when the pages consumed it.
					needRefresh = consumed > 0 ? true : needRefresh;
				}
				result.cancelled = true;
			}

			if (needRefresh)
				chartView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		result.complete = true;
		return result;
	}
}
