/*
 * Holds one GPS fix together with its converted map position, accuracy and time.
 */
package map.view;

/**
 * A GPS fix (longitude, latitude) with the map position the service converted it to (mapX, mapY),
 * its accuracy in metres and its time. MapView stores it in lt_lcd.dt.
 */
public class SavedPosition {
    public double longitude = 0;
    public double latitude = 0;
    public double mapX = 0;
    public double mapY = 0;
    public float accuracy = -1;
    public long time = 0;

    /**
     * True once both the fix and its converted map position are set.
     */
    public boolean isValid() {
        // A zero in any of the four coordinates counts as unset; accuracy and time are not
        // checked.
        return longitude != 0 && latitude != 0 && mapX != 0 && mapY != 0;
    }
}
