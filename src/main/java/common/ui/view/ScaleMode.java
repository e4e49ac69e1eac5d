/*
 * Lists five scale mode constants; the enum itself carries no behaviour.
 */
package common.ui.view;

public enum ScaleMode
{
	ALIGN,
	POINT,
	STRETCH,
	BOX,
	TILE
}
