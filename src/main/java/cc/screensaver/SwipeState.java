/*
 * The view's swipe states; a DOWN event resets the state to Nothing.
 */
package cc.screensaver;

enum SwipeState {
	Nothing,
	LeftActionReady,
	RightActionReady
}
