package cc.view;

/**
 * 推挤的方向. 当前在 当前页 和 上一页 或者 下一页中间.
 */
enum SlideDirection
{
	/**
	 * Which page the view is moving toward.
	 */
	Current,   // 当前页.
	ToLeft,  // 切到上一页.
	ToRight;  // 切到下一页.
}
