package cc.view;

/**
 * Pull state used by the pull-to-load gesture; only NOTHING and DRAG_TOP are set in the handlers.
 */
enum DragState
{
    NOTHING,           // 无操作
    DRAG_TOP,          // 向下拖
    DRAG_BOTTOM,       // 向上拖
}
