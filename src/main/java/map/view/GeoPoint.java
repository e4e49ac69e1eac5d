/*
 * Mutable latitude, longitude and radius, tied to the MapWidget passed in; all three start at
 * zero.
 */
package map.view;

public class GeoPoint {
   final MapWidget owner;
   public double latitude;
   public double longitude;
   public double radius;

   public GeoPoint(MapWidget view) {
      this.owner = view;
      this.latitude = 0.0D;
      this.longitude = 0.0D;
      this.radius = 0.0D;
   }
}
