/*
 * Package-private enum with three visibility values: Hide, Show and FingerPOI.
 */
package map.view;

// ---------------------------------------------------------------------------
enum PoiVisibility {
	Hide, Show, FingerPOI
}
