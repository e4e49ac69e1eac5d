package cc.ui;

import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.SizeProvider;

/**
 * 水平方向的尺寸适配器：把 {@link FormLayout} 的水平尺寸信息以 {@link SizeProvider} 接口提供出去。
 */
class HorizontalMetrics implements SizeProvider{
	/** 宿主表单布局实例，作为尺寸数据的来源。 */
	final FormLayout owner;

	/**
	 * 创建水平方向的尺寸适配器并绑定到指定的表单布局实例。
	 *
	 * @param l 宿主表单布局实例。
	 */
	HorizontalMetrics(FormLayout l){
		this.owner = l;
	}

	/**
	 * 获取父容器的可用宽度：布局最大宽度减去水平内边距。
	 *
	 * @return 可用宽度（像素）。
	 */
	@Override
	public int getParentSize(){
		// If the padding exceeds maxWidth, this returns a negative value.
		return owner.maxWidth - owner.padding.getHorizontal();
	}

	/**
	 * 按名称查找子元素并返回其宽度。
	 *
	 * @param name 子元素名称。
	 * @return 该子元素的宽度；未找到时返回 0。
	 */
	@Override
	public int getNamedSize(String name){
		// An unknown name yields 0, so a size that refers to a missing element collapses instead
		// of failing.
		FormElement box = owner.findBox(name);
		return box != null ? box.bounds.width() : 0;
	}

	/**
	 * 获取剩余可用宽度。
	 *
	 * @return 剩余可用宽度（像素）。
	 */
	@Override
	public int getRemainingSpace(){
		return owner.freeWidth;
	}

	/**
	 * 获取内容宽度，供 wrap_content 计算使用。
	 *
	 * @return 内容宽度（像素）。
	 */
	@Override
	public int getWrapContentSize(){
		return owner.lineWidth;
	}

	/**
	 * 获取单元尺寸，即正常文字大小对应的像素值。
	 *
	 * @return 基准尺寸（像素）。
	 */
	@Override
	public int getUnitSize(){
		// Truncates the text size to whole pixels. For example, 18.7 becomes 18.
		return (int)UiStyle.textSizeFor(TextSize.NORMAL);
	}
}
