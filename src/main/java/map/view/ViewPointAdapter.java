/*
 * Projects map coordinates to screen points by passing each call to the view's toPoint.
 */
package map.view;

import android.graphics.Point;

class ViewPointAdapter implements Projection {
	final MapView view;
	
	ViewPointAdapter(MapView view) {
		this.view = view;
	}
	
	@Override
	public Point toScreen(int mapX, int mapY) {
		return view.toPoint(mapX, mapY);
	}
}
