/*
 * Gives size calculations the view's height as the parent size and the normal text size as the
 * unit. Remaining, wrap-content and named sizes are always 0.
 */
package common.ui.view;

import common.ui.TextSize;
import common.ui.UiStyle;

/**
 * 负责提供ViewBase的高度相关信息
 */
class ViewHeightProvider implements SizeProvider {

	final ViewBase view;

	ViewHeightProvider(ViewBase view) {
		this.view = view;
	}

	@Override
	public int getParentSize() {
		return view.height;
	}

	@Override
	public int getRemainingSpace() {
		return 0;
	}

	@Override
	public int getWrapContentSize() {
		return 0;
	}

	@Override
	public int getUnitSize() {
		return (int) UiStyle.textSizeFor(TextSize.NORMAL);
	}

	@Override
	public int getNamedSize(String name) {
		return 0;
	}

}
