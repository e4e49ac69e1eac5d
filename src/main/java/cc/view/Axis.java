/*
 * Names the two axes, horizontal and vertical, along which a flow drag or stroke is judged.
 */
package cc.view;

// 轴向
enum Axis
{
    HORIZONTAL,
    VERTICAL
}
