/*
 * Dominant axis of a touch movement, used to choose what scrolls.
 */
package cc.view;

enum Orientation {
	HORIZONTAL,
	VERTICAL
}
