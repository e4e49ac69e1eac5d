/*
 * Turns gesture messages into actions on a ChartTabView. Taps and long presses hit-test items of
 * the selected tab. Vertical drags shift that tab's pages, and horizontal drags build up
 * scrollOffset. Past a sixth of the view width, that offset aims at the adjacent tab, or at either
 * end arms an edge action with a vibration. The scroll offset, direction, pending action and
 * flinging flag are shared with the view and changed under tabView.lock. DOWN disarms, MOVE arms,
 * and UP reads, resets and clamps.
 */
package cc.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.SoundEffectConstants;

import cc.sync.AppClient;

import common.apkinfo.ActionItem;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.view.Page;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

class TabTouchHandler implements RequestSender {

	final ChartTabView tabView;

	TabTouchHandler(ChartTabView container) {
		tabView = container;
	}

	@Override
	public Result send(String msg, int state, long reqTime, Object parameter,
						long priority, Object ext) {

		Result result = new Result();
		try {
			boolean needRefresh = false;
			TouchDetector detector = (TouchDetector) parameter;
			// scrolling is cleared on every event; only a horizontal STROKE or an UP with a
			// nonzero offset sets it again, and it forces the final invalidate.
			tabView.scrolling = false;
			// The horizontal distance that triggers a tab change or an edge action; a
			// 720-pixel-wide view gives 120.
			int scrollThreshold = tabView.width / 6;

			if (msg.equalsIgnoreCase(TouchEvent.CLICK.toString())) {
				ActionItem clickItem = null;
				int x = detector.getLastX();
				int y = detector.getLastY();
				Rect rc = new Rect();
				synchronized(tabView.lock) {
					int consumed = tabView.tabModel.dispatchTouch(TouchEvent.CLICK,
							detector);
					needRefresh = consumed > 0;
					if (consumed < 2) {
						String[] tabs = tabView.tabModel.getNames();
						// tabName is null when there are no names or selectedIndex is past the
						// end, and hitTest then receives null.
						String tabName = tabs != null && tabView.selectedIndex < tabs.length ?
							tabs[tabView.selectedIndex] : null;
						clickItem = tabView.tabModel.hitTest(TouchEvent.CLICK, x, y, tabName, rc);
					}
					tabView.tabModel.clearSelection();
				}
				// rc and the touch point shift by screenRect's origin into screen coordinates
				// before they are stored in AppClient.appStore.
				if (clickItem != null) {
					tabView.postSimpleMessage(
							10004, clickItem, 0);
					rc.left += tabView.screenRect.left;
					rc.top += tabView.screenRect.top;
					rc.right += tabView.screenRect.left;
					rc.bottom += tabView.screenRect.top;

					int tempX = x + tabView.screenRect.left;
					int tempY = y + tabView.screenRect.top;

					AppClient.appStore.put("TouchedRect", rc);
					AppClient.appStore.put("TouchedPoint", new Point(tempX, tempY));
					tabView.playSoundEffect(SoundEffectConstants.CLICK);
				} else {
					synchronized (tabView.lock) {
						if (tabView.clickSpaceAction != null) {
							tabView.postSimpleMessage(10004,
								tabView.clickSpaceAction, 0);
							tabView.playSoundEffect(SoundEffectConstants.CLICK);
						}
					}
				}
				// Unlike in SelectionTouchHandler, a tap is marked cancelled even when nothing was
				// hit.
				result.cancelled = true;
			} else if (msg.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString())) {
				ActionItem longPressedItem = null;
				int x = detector.getLastX();
				int y = detector.getLastY();
				Rect rc = new Rect();

				synchronized (tabView.lock) {
					int consumed = tabView.tabModel.dispatchTouch(
						TouchEvent.LONGPRESSED, detector);
					 if (consumed < 2) {
					    String[] tabs = tabView.tabModel.getNames();
					    String tabName = tabs != null && tabView.selectedIndex < tabs.length ?
					 		tabs[tabView.selectedIndex] : null;
						longPressedItem = tabView.tabModel.hitTest(TouchEvent.LONGPRESSED, x, y, tabName, rc);
					}
					tabView.tabModel.clearSelection();
				}

				// A hit posts the item and then message 10007 with a fixed argument, and message
				// 10001 follows whether or not anything was hit.
				if (longPressedItem != null) {
					rc.left += tabView.screenRect.left;
					rc.top += tabView.screenRect.top;
					rc.right += tabView.screenRect.left;
					rc.bottom += tabView.screenRect.top;

					int tempX = x + tabView.screenRect.left;
					int tempY = y + tabView.screenRect.top;

					AppClient.appStore.put("TouchedRect", rc);
					AppClient.appStore.put("TouchedPoint", new Point(tempX, tempY));
					tabView.postSimpleMessage(10004,
						longPressedItem, 0);
					tabView.postSimpleMessage(10007,
						"0,100,0", 0);
					result.cancelled = true;
				}

				tabView.postSimpleMessage(10001, null, 0);	
			} else if (msg.equalsIgnoreCase(TouchEvent.DOWN.toString())) {
				synchronized (tabView.lock) {
					int x = detector.getLastX();
					int y = detector.getLastY();
					tabView.tabModel.findTabAt(x, y);
					// DOWN stops any fling and disarms a pending edge action, then redraws
					// directly.
					tabView.flinging = false;
					tabView.pendingAction = SwipeState.Nothing;
					tabView.tabModel.dispatchTouch(TouchEvent.DOWN,
							detector);
				}
				result.cancelled = true;
				tabView.invalidate();
			} else if (msg.equalsIgnoreCase(TouchEvent.MOVE.toString())) {
				int deltaX = detector.getLastX() - detector.getPrevX();
				int deltaY = detector.getLastY() - detector.getPrevY();

				synchronized(tabView.lock) {
					int consumed = tabView.tabModel.dispatchTouch(TouchEvent.MOVE,
							detector);
					needRefresh = consumed > 0;
					if (consumed < 2) {
						int itemCount;
						String[] tabs = tabView.tabModel.getNames();
						itemCount = tabs == null ? 0 : tabs.length;
						String tabName = tabs != null && tabView.selectedIndex < tabs.length ?
							tabs[tabView.selectedIndex] : null;
						int tabHeight = tabView.getTabHeight(tabName);

						// Vertical wins only when strictly larger; a tie takes the horizontal
						// branch.
						if (Math.abs(deltaY) > Math.abs(deltaX)) {
							// Pages move only when the tab's content height exceeds height minus
							// tabHeight plus 3, and each page's anchorY then shifts by the step's
							// deltaY.
							if (tabHeight > tabView.height - tabView.tabHeight + 3) {
								Page[] pages = tabView.tabModel.findItemsByName(tabName);
								if (pages != null && pages.length > 0) {
									for (Page page : pages) {
										page.setAnchorY(page.getAnchorY() + deltaY);
									}
								}
							}
						} else {
							// Horizontal steps build up in scrollOffset, and the direction resets
							// to Current on each step until the threshold is crossed.
							tabView.scrollOffset += deltaX;
							tabView.scrollDirection = ScrollDirection.Current;

							if (Math.abs(tabView.scrollOffset) >= scrollThreshold) {
								// A negative offset, from a leftward drag, aims at the next tab;
								// on the last tab the offset is pinned at -scrollThreshold and the
								// right edge action is armed.
								if (tabView.scrollOffset < 0) {
									if (tabView.selectedIndex < itemCount - 1) {
										tabView.scrollDirection = ScrollDirection.ToRight;
										tabView.pendingAction = SwipeState.Nothing;
									} else {
										tabView.scrollOffset = -scrollThreshold;
										// Checking the armed state makes the vibration fire once
										// per arming, not on every MOVE: a 0 ms delay, a 100 ms
										// pulse, and -1 for no repeat.
										if (tabView.pendingAction != SwipeState.RightActionReady) {
											tabView.pendingAction = SwipeState.RightActionReady;
											Vibrator vibrator = (Vibrator) tabView.getContext()
												.getSystemService(Context.VIBRATOR_SERVICE);
											vibrator.vibrate(new long[] {0, 100}, -1);
										}
									}
								} else {
									// A positive offset mirrors this: it aims at the previous tab,
									// or on the first tab it is pinned at +scrollThreshold and
									// arms the left action.
									if (tabView.selectedIndex > 0) {
										tabView.scrollDirection = ScrollDirection.ToLeft;
										tabView.pendingAction = SwipeState.Nothing;
									} else {
										tabView.scrollOffset = scrollThreshold;
										if (tabView.pendingAction != SwipeState.LeftActionReady) {
											tabView.pendingAction = SwipeState.LeftActionReady;
											Vibrator vibrator = (Vibrator) tabView.getContext()
												.getSystemService(Context.VIBRATOR_SERVICE);
											vibrator.vibrate(new long[] {0, 100}, -1);
										}
									}
								}
							} else {
								// Dropping back under the threshold disarms the action: pinned at
								// -120, a +20 step gives -100, which is below 120.
								tabView.pendingAction = SwipeState.Nothing;
							}

							tabView.fadeStartTime = System.currentTimeMillis();
						}

						tabView.flinging = false;
						// cancelled is set only when the pages left the move unhandled; the view
						// redraws either way.
						result.cancelled = true;
					}
					tabView.tabModel.clearSelection();
				}
				tabView.invalidate();
			} else if (msg.equalsIgnoreCase(TouchEvent.STROKE.toString())) {
				synchronized (tabView.lock) {
					int consumed = tabView.tabModel.dispatchTouch(TouchEvent.STROKE, detector);
					needRefresh = consumed > 0;
					if (consumed < 2) {
						int itemCount;
						String[] tabs = tabView.tabModel.getNames();
						itemCount = tabs == null ? 0 : tabs.length;
						String tabName = tabs != null && tabView.selectedIndex < tabs.length ?
							tabs[tabView.selectedIndex] : null;
						tabView.getTabHeight(tabName);
						
						// STROKE uses the total displacement since DOWN.
						int deltaX = detector.getLastX()
								- detector.getDownX();
						int deltaY = detector.getLastY()
								- detector.getDownY();

						Orientation orientation = Math.abs(deltaX) < Math.abs(deltaY) ?
								Orientation.VERTICAL : Orientation.HORIZONTAL;

							if (orientation == Orientation.HORIZONTAL) {
								if (deltaX < 0) {
									if (tabView.selectedIndex < itemCount - 1) {
										tabView.scrollDirection = ScrollDirection.ToRight;

										// With no drag offset yet, half the threshold is seeded so
										// a quick swipe still leaves a nonzero offset, for example
										// -60 for a threshold of 120.
										if (tabView.scrollOffset == 0)
											tabView.scrollOffset = -scrollThreshold / 2;
									} else {
										// At the end tab the stroke goes to actionListener, and
										// its Result replaces the local one, which then gets
										// cancelled and complete set.
										if (tabView.actionListener != null)
											result = tabView.actionListener.send(msg, state, reqTime, parameter, 0, ext);
									}
								} else {
									if (tabView.selectedIndex > 0) {
										tabView.scrollDirection = ScrollDirection.ToLeft;

										if (tabView.scrollOffset == 0)
											tabView.scrollOffset = scrollThreshold / 2;
									} else {
										if (tabView.actionListener != null)
											result = tabView.actionListener.send(msg, state, reqTime, parameter, 0, ext);
									}
								}

							// These four assignments run only for horizontal strokes; a vertical
							// stroke changes no scroll state.
							tabView.fadeStartTime = System.currentTimeMillis();
							tabView.flinging = true;
							tabView.pendingAction = SwipeState.Nothing;
							tabView.scrolling = true;
							}
					}
					tabView.tabModel.clearSelection();
					// clampScrollOffset runs after every stroke, whichever branch was taken.
					tabView.clampScrollOffset();
				}
				result.cancelled = true;
				tabView.invalidate();
			} else if (msg.equalsIgnoreCase(TouchEvent.UP.toString())) {
				SwipeState action = SwipeState.Nothing;	
				synchronized(tabView.lock) {
					int consumed = tabView.tabModel.dispatchTouch(TouchEvent.UP, detector);
					needRefresh = consumed > 0;
					tabView.flinging = true;
					// The armed edge action is copied and then reset under the lock.
					action = tabView.pendingAction;
					tabView.pendingAction = SwipeState.Nothing;
					// scrolling reflects the offset before clampScrollOffset runs, so a release
					// away from rest keeps the final redraw.
					tabView.scrolling = tabView.scrollOffset != 0;
					tabView.clampScrollOffset();
					tabView.tabModel.clearSelection();
					// When set, exMessageHandler is told of the release with code 13 and the
					// view's screen rect.
					if (tabView.exMessageHandler != null)
						tabView.exMessageHandler.enqueue(13, tabView.screenRect, 0);
				}
				switch (action) {
					case LeftActionReady:

					case RightActionReady:

				}
				result.cancelled = true;
				tabView.invalidate();
			}

			if (needRefresh || tabView.scrolling)
				tabView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

		result.complete = true;
		return result;
	}
}
