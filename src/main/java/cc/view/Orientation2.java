/*
 * Names the dominant direction, horizontal or vertical, of a chart drag or stroke.
 */
package cc.view;

// 手势方向
enum Orientation2
{
    HORIZONTAL,
    VERTICAL
}
