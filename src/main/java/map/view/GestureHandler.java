/*
 * Routes touch gestures from a TouchDetector on the map view. Tabs found by viewContainer take
 * drags and strokes to scroll the content, taps the map widget does not complete are hit-tested
 * against the view container, and other events go to the map widget. Shared MapView state such as
 * pendingState, scrolling and selection is changed under mapView.lock2. pendingState is set on
 * DOWN and cleared on UP, so MOVE and STROKE act differently depending on where the gesture
 * started. A retry flag on the result makes the map view redraw.
 */
package map.view;

import android.graphics.Point;
import android.graphics.Rect;

import cc.sync.AppClient;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.apkinfo.ActionItem;
import common.ui.view.TouchDetector;
import common.ui.view.TouchEvent;

class GestureHandler implements RequestSender {
	final MapView mapView;
	
	GestureHandler(MapView mapView){
		this.mapView = mapView;
	}
	
	@Override
	public Result send(String route, int widgetId, long widgetRef, Object sender, long param, Object data) {
		Result result = new Result();
		boolean refresh = false;
		
		try {
		    // The sender must be a TouchDetector; any other type throws ClassCastException, which
		    // the catch below prints.
		    TouchDetector detector = (TouchDetector)sender;
		    
		    if (route.equalsIgnoreCase(TouchEvent.CLICK.toString())) {
		        result = mapView.mapWidget.handleTouch(TouchEvent.CLICK, detector);
		        
		        // The container is tried only when the map widget did not complete the tap and
		        // checkBounds returns false for the point.
		        if ((result == null || !result.complete) && !mapView.checkBounds(detector.getLastX(), detector.getLastY())) {
		            int pointX = detector.getLastX();
		            int pointY = detector.getLastY();
		            Rect rect = new Rect();
		            ActionItem item = null;
		            
		            synchronized(mapView.lock2){
		                // Hit-testing and clearing the selection happen in one locked step, so no
		                // other holder of lock2 sees the container between the two calls.
		                item = mapView.viewContainer.hitTest(TouchEvent.CLICK, pointX, pointY, null, rect);
		                mapView.viewContainer.clearSelection();
		            }
                    
                    if (item != null){
                        mapView.postSimpleMessage(10004, item, 0);
                        
                        // The hit rectangle and point are view-local; adding screenRect's origin
                        // stores them in screen coordinates. For example, point (10, 20) with
                        // screenRect at (100, 50) is stored as (110, 70).
                        rect.left += mapView.screenRect.left;
                        rect.top += mapView.screenRect.top;
                        rect.right += mapView.screenRect.left;
                        rect.bottom += mapView.screenRect.top;
            		    
                        pointX += mapView.screenRect.left;
                        pointY += mapView.screenRect.top;
                        
                        AppClient.appStore.put("TouchedRect", rect);
                        AppClient.appStore.put("TouchedPoint", new Point(pointX, pointY));
                        
                        mapView.playSoundEffect(0);
                    }
                    else{
                        //贴图
                        OverlayStyle overlay = mapView.mapWidget.getStartPin();
                        if (overlay != null && overlay.enabled){
                            boolean cancel = false;
                            
                            Point point = mapView.mapWidget.screenToMap(pointX, pointY);
                            // The pin's action is posted only if the tap moved the pin. Tapping
                            // its current map position posts nothing but still asks for a redraw.
                            cancel = overlay.position.x != point.x || overlay.position.y != point.y;
                            
                            overlay.position.x = point.x;
                            overlay.position.y = point.y;
                            
                            if (cancel){
                                if (overlay.action != null){
                                    mapView.postSimpleMessage(10004, overlay.action, 0);
                                }
                            }
                            
                            result.retry = true;
                        }
                        
                        //事件
                        ActionItem spaceAction = null;
                        
                        // With a double-click action set, a single click only starts timing. A
                        // second click 51 to 599 ms later fires the action and resets the timer:
                        // 300 ms apart fires, while 700 ms apart restarts timing from the second
                        // click. The plain click action is used only when no double-click action
                        // exists.
                        if (mapView.doubleClickSpaceAction != null) {
                            if (mapView.lastEventTime == 0) {
                                mapView.lastEventTime = System.currentTimeMillis();
                            }
                            else {
                                long elapsed = System.currentTimeMillis() - mapView.lastEventTime;
                                
                                if (elapsed > 50 && elapsed < 600) {
                                    spaceAction = mapView.doubleClickSpaceAction;
                                    mapView.lastEventTime = 0;
                                }
                                else {
                                    mapView.lastEventTime = System.currentTimeMillis();
                                }
                            }
                        }
                        else {
                            spaceAction = mapView.clickSpaceAction;
                        }
                        
                        if (spaceAction != null) {
                            mapView.postSimpleMessage(10004, spaceAction, 0);
                            
                            mapView.playSoundEffect(0);
                        }
                    }
                    
                    // A tap that reached the container is reported as handled whether or not
                    // anything was hit.
                    result.complete = true;
		        }
		    }
		    else if (route.equalsIgnoreCase(TouchEvent.DOWN.toString())) {
		    	int pointX = detector.getLastX();
		    	int pointY = detector.getLastY();
		    	
		    	result.complete = false;
		    	
		    	synchronized(mapView.lock2){
		    		// A tab under the finger claims the gesture: the map widget does not see this
		    		// DOWN, and later MOVE and STROKE events scroll the content instead.
		    		mapView.pendingState = mapView.viewContainer.findTabAt(pointX, pointY);
		    		result.complete = mapView.pendingState != null;
		    		result.retry = result.complete;
		    	}
		    	
		    	if (!result.complete){
		    		result = mapView.mapWidget.handleTouch(TouchEvent.DOWN, detector);
		    	}
		    }
		    else if (route.equalsIgnoreCase(TouchEvent.LONGPRESSED.toString())) {
		        result = mapView.mapWidget.handleTouch(TouchEvent.LONGPRESSED, detector);
		    }
		    else if (route.equalsIgnoreCase(TouchEvent.MOVE.toString()) || route.equalsIgnoreCase(TouchEvent.DOUBLE_MOVE.toString())) {
		    	int moveX = detector.getLastX() - detector.getPrevX();
		    	int moveY = detector.getLastY() - detector.getPrevY();
		    	
		    	result.complete = false;
		    	
		    	synchronized(mapView.lock2){
		    		mapView.viewContainer.clearSelection();
		    		
		    		if (mapView.pendingState != null){
		    			// Scrolling applies only when the content is taller than the view and the
		    			// motion is mostly vertical. The move is consumed either way, so the map
		    			// does not pan while a tab is held.
		    			if(mapView.height < mapView.contentHeight && Math.abs(moveY) > Math.abs(moveX)){
		    				mapView.scrollY += moveY;
		    				result.retry = true;
		    			}
		    			result.complete = true;
		    		}
		    	}
		    	
		    	if (!result.complete){
		    		TouchEvent action = route.equalsIgnoreCase(TouchEvent.MOVE.toString()) ?
		    							TouchEvent.MOVE : TouchEvent.DOUBLE_MOVE;
		    		result = mapView.mapWidget.handleTouch(action, detector);
		    	}
		    }
		    else if (route.equalsIgnoreCase(TouchEvent.STROKE.toString())) {
		    	int moveX = detector.getLastX() - detector.getPrevX();
		    	int moveY = detector.getLastY() - detector.getPrevY();
		    	
		    	synchronized(mapView.lock2){
		    		mapView.viewContainer.clearSelection();
			    	if (mapView.pendingState != null && mapView.contentHeight > mapView.height && Math.abs(moveY) > Math.abs(moveX)){
			    		// Records the stroke's last step and its time on the map view; refresh
			    		// then invalidates the view after the lock is released.
			    		mapView.offsetY = moveY;
			    		mapView.lastTime = System.currentTimeMillis();
			    		
			    		refresh = true;
			    	}
		    	}
		    	
		    	if (mapView.eventListener != null){
		    		long stroke = detector.getStrokeDuration();
		    		int strokeX = Math.abs(detector.getLastX() - detector.getDownX());
		    		int strokeY = Math.abs(detector.getLastY() - detector.getDownY());
		    		
		    		// A quick, mostly horizontal stroke goes to the external listener. For
		    		// example, dx 120 and dy 40 within half the stroke timeout qualifies, since
		    		// 120 >= 80. Slower or steeper strokes are fed to the map widget as a MOVE.
		    		if (stroke <= TouchDetector.strokeTimeout/2 && strokeX >= 2*strokeY){
		    			result = mapView.eventListener.send(route, widgetId, widgetRef, sender, 0, data);
		    		}
		    		else{
		    			result = mapView.mapWidget.handleTouch(TouchEvent.MOVE, detector);
		    		}
		    	}
		    	else{
		    		result = mapView.mapWidget.handleTouch(TouchEvent.STROKE, detector);
		    	}
		    }
		    else if (route.equalsIgnoreCase(TouchEvent.ZOOM.toString())) {
		    	synchronized(mapView.lock2){
		    		mapView.viewContainer.clearSelection();
		    	}
		    	
		        result = mapView.mapWidget.handleTouch(TouchEvent.ZOOM, detector);
		    }
		    else if (route.equalsIgnoreCase(TouchEvent.UP.toString())) {
		    	synchronized(mapView.lock2){
		    		mapView.viewContainer.clearSelection();
		    		mapView.pendingState = null;
		    		// Ending the gesture releases the tab and lets clampOffset bring the scroll
		    		// offset back within range. The widget's UP result then replaces this result.
		    		mapView.clampOffset();
		    		result.retry = true;
		    	}
		        
		        result = mapView.mapWidget.handleTouch(TouchEvent.UP, detector);
		    }
		    
		    if (refresh){
		    	mapView.invalidate();
		    }
		    
		    if (result != null && result.retry){
		    	mapView.invalidate();
		    }
		} 
		catch (Exception e){
			e.printStackTrace();
		}
		
		result.cancelled = true;
		return result;
	}
}
