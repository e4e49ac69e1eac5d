/*
 * The direction in which onLayoutViews animates the scroll offset: back a page, forward a page, or
 * easing back to zero.
 */
package cc.screensaver;

enum ScrollDirection {
	Current,
	ToUp,
	ToDown
}
