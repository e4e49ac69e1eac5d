/*
 * Maps integer map coordinates to a screen Point; Marker.fromXml uses it to place markers.
 */
package map.view;

import android.graphics.Point;

public interface Projection {
    Point toScreen(int x, int y);
}
