package map.view;

// ---------------------------------------------------------------------------
public enum OverlayType {
	/**
	 * Kinds of drawing a scene's <drawings> section can hold.
	 */
	TEXT, DOT, LINE, POLYGON, ICON
}
