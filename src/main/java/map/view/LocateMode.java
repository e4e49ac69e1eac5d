/*
 * Lists four named positioning modes, with no data or behaviour of their own.
 */
package map.view;

public enum LocateMode {
   COARSE,
   FINE,
   NAVIGATION,
   CUSTOM;
}
