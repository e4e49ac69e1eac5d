package cc.ui;

import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.SizeProvider;

/**
 * 垂直方向的尺寸适配器：把 {@link FormLayout} 的垂直尺寸信息以 {@link SizeProvider} 接口提供出去。
 */
class VerticalMetrics implements SizeProvider{
	/** 宿主 {@link FormLayout} 表单布局实例，作为尺寸数据的来源。 */
	final FormLayout owner;

	/**
	 * 创建垂直方向的尺寸适配器并绑定到指定的表单布局实例。
	 *
	 * @param l 宿主表单布局实例。
	 */
	VerticalMetrics(FormLayout l){
		this.owner = l;
	}

	/**
	 * 获取父容器的可用高度：布局最大高度减去垂直内边距。
	 *
	 * @return 可用高度（像素）。
	 */
	@Override
	public int getParentSize(){
		// If the padding exceeds maxHeight, this returns a negative value.
		return owner.maxHeight - owner.padding.getVertical();
	}

	/**
	 * 按名称查找子元素并返回其高度。
	 *
	 * @param name 子元素名称。
	 * @return 该子元素的高度；未找到时返回 0。
	 */
	@Override
	public int getNamedSize(String name){
		// An unknown name yields 0, so a size that refers to a missing element collapses instead
		// of failing.
		FormElement box = owner.findBox(name);
		return box != null ? box.bounds.height() : 0;
	}

	/**
	 * 获取剩余可用高度。
	 *
	 * @return 剩余可用高度（像素）。
	 */
	@Override
	public int getRemainingSpace(){
		return owner.freeHeight;
	}

	/**
	 * 获取内容高度，供 wrap_content 计算使用。
	 *
	 * @return 内容高度（像素）。
	 */
	@Override
	public int getWrapContentSize(){
		return owner.lineHeight;
	}

	/**
	 * 获取单元尺寸，即正常文字大小对应的像素值。
	 *
	 * @return 基准尺寸（像素）。
	 */
	@Override
	public int getUnitSize(){
		// Matches the horizontal unit, so one unit is the same length on both axes.
		return (int)UiStyle.textSizeFor(TextSize.NORMAL);
	}
}
