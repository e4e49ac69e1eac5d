/*
 * Plain holder pairing an ActionItem called changeType with a Rect of bounds.
 */
package map.view;

import android.graphics.Rect;

import common.apkinfo.ActionItem;

// ---------------------------------------------------------------------------
public class RectChange {
	public ActionItem changeType;
	public Rect bounds;
}
