/*
 * Armed state of an edge swipe past the first or last tab.
 */
package cc.view;

enum SwipeState {
	Nothing,
	LeftActionReady,
	RightActionReady
}
