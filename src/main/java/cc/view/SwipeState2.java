package cc.view;

/**
 * 当前的滑动状态.
 */
enum SwipeState2
{
	/**
	 * Swipe state at the ends of the page list.
	 */
	Nothing,  // 正常状态.
	LeftActionReady, // 向左(快到头了)
	RightActionReady;  // 向右(快到头)
}
