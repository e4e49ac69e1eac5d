/*
 * Gives elements sizes along the x axis of their page: area width minus horizontal padding, a
 * named element's width or 0, space right of the last placed element, its width, and normal text
 * size.
 */
package common.ui.view;

import common.ui.TextSize;
import common.ui.UiStyle;

class HorizontalMetrics implements SizeProvider {
	final Page owner;

	HorizontalMetrics(final Page page) {
		owner= page;
	}

	@Override
	public int getParentSize() {
		return owner.width - owner.padding.getHorizontal();
	}

	@Override
	public int getNamedSize(final String neighbor) {
		final ViewElement item= owner.findElement(neighbor);
		return item != null ? (int)item.bounds.width() : 0;
	}

	@Override
	public int getRemainingSpace() {
		return owner.rightMargin;
	}

	@Override
	public int getWrapContentSize() {
		return owner.lastWidth;
	}

	@Override
	public int getUnitSize() {
		return (int)UiStyle.textSizeFor(TextSize.NORMAL);
	}
	
}
