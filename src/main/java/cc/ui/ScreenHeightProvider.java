/*
 * A size provider that measures against the FormManager's screen height and uses the normal text
 * size, truncated to int, as its unit. Named, remaining and wrap-content sizes all report zero.
 */
package cc.ui;

import common.ui.TextSize;
import common.ui.UiStyle;
import common.ui.view.SizeProvider;

class ScreenHeightProvider implements SizeProvider {
    final FormManager screen;

    ScreenHeightProvider(FormManager screen) {
        this.screen = screen;
    }

    @Override
    public int getNamedSize(String name) {
        return 0;
    }

    @Override
    public int getParentSize() {
        // Read on every call, so later changes to screenHeight are picked up.
        return screen.screenHeight;
    }

    @Override
    public int getUnitSize() {
        return (int) UiStyle.textSizeFor(TextSize.NORMAL);
    }

    @Override
    public int getRemainingSpace() {
        return 0;
    }

    @Override
    public int getWrapContentSize() {
        return 0;
    }
}
