/*
 * Gives elements sizes along the y axis of their page: area height minus vertical padding, a named
 * element's height or 0, space below the last placed element, its height, and normal text size.
 */
package common.ui.view;

import common.ui.TextSize;
import common.ui.UiStyle;

class VerticalMetrics implements SizeProvider {
	final Page owner;

	VerticalMetrics(final Page page) {
		owner= page;
	}

	@Override
	public int getParentSize() {
		return owner.height - owner.padding.getVertical();
	}

	@Override
	public int getNamedSize(final String neighbor) {
		final ViewElement item= owner.findElement(neighbor);
		return item != null ? (int)item.bounds.height() : 0;
	}

	@Override
	public int getRemainingSpace() {
		return owner.bottomMargin;
	}

	@Override
	public int getWrapContentSize() {
		return owner.lastHeight;
	}

	@Override
	public int getUnitSize() {
		return (int)UiStyle.textSizeFor(TextSize.NORMAL);
	}
	
}
