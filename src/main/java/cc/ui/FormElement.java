/*
 * Holds one element of a form: its position, size specs, layout mode, style and visibility.
 * measure turns the width and height specs into a rect at (x, y). FormLayout then shifts that rect
 * through paddingLeft and paddingTop, which act as the element's placement offset inside the form
 * rather than as inner spacing. The size providers are null until FormLayout.layout assigns the
 * form's metrics ahead of its first measure pass.
 */
package cc.ui;

import common.apkinfo.NamedValue;
import common.ui.Background;
import common.ui.Border;
import common.ui.Margin;
import common.ui.view.Dimension;
import common.ui.view.DimensionUnit;
import common.ui.view.LayoutPosition;
import common.ui.view.SizeProvider;

public class FormElement {
    public String type;
    public String name;
    public int x;
    public int y;
    /**
     * Owning form, fixed at construction.
     */
    final FormLayout form;
    public Dimension widthSpec;
    public Dimension heightSpec;
    public int contentWidth;
    public int contentHeight;
    /**
     * Chooses the placement rule that FormLayout.layout applies: flow in rows, relative to a named
     * anchor, aligned within an area, or absolute.
     */
    public LayoutPosition layoutMode;
    /**
     * For anchored layout modes this is the name of the anchor element, looked up through
     * FormLayout.findBox.
     */
    public String format;
    public boolean visible;
    /**
     * The element's own rect, starting at x and y; the placed rect is this one offset by
     * paddingLeft and paddingTop.
     */
    public android.graphics.Rect bounds;
    public int paddingLeft, paddingTop;
    public SizeProvider widthProvider;
    public SizeProvider heightProvider;
    public int zIndex;
    public Background font;
    public Border shape;
    public Margin padding;
    public int bkColor;
    protected NamedValue[] actions;

    public FormElement(FormLayout form) {
        this.form = form;
        x = 0;
        y = 0;
        // Both sizes default to "100%", so an element with no explicit size resolves against the
        // providers that FormLayout assigns.
        widthSpec = new Dimension("100%");
        heightSpec = new Dimension("100%");
        // -1 marks the content size as not yet measured.
        contentWidth = -1;
        contentHeight = -1;
        layoutMode = LayoutPosition.FLOW;
        format = null;
        visible = true;
        bounds = new android.graphics.Rect();
        paddingLeft = 0;
        paddingTop = 0;
        widthProvider = null;
        heightProvider = null;
        zIndex = 0;
        font = null;
        shape = null;
        padding = null;
        bkColor = android.graphics.Color.BLACK;
        actions = null;
    }

    /**
     * Sets bounds from x and y and the resolved width and height; a null spec gives size 0. The
     * arguments are not used here, and the result is always true.
     */
    public boolean measure(int paddingLeft, int paddingTop, android.graphics.Paint textPaint) {
        bounds.left = this.x;
        bounds.top = this.y;

        int width;
        int height;

        if (this.widthSpec != null) {
            // A wrap-content size already resolved (zero or more) is reused rather than worked out
            // again.
            if (this.widthSpec.getUnit() == DimensionUnit.WRAP_CONTENT && this.widthSpec.getResolved() >= 0) {
                width = this.widthSpec.getResolved();
            } else {
                // Every other case is resolved through the provider; while it is still null, the
                // result depends on how Dimension.resolve handles a null provider.
                width = this.widthSpec.resolve(this.widthProvider);
            }
        } else {
            width = 0;
        }

        if (this.heightSpec != null) {
            if (this.heightSpec.getUnit() == DimensionUnit.WRAP_CONTENT && this.heightSpec.getResolved() >= 0) {
                height = this.heightSpec.getResolved();
            } else {
                height = this.heightSpec.resolve(this.heightProvider);
            }
        } else {
            height = 0;
        }

        // Only right and bottom depend on the measured size; left and top always come from x and
        // y.
        this.bounds.right = this.bounds.left + width;
        this.bounds.bottom = this.bounds.top + height;

        return true;
    }

    public boolean matchesType(String type) {
        // Case-insensitive; null on either side never matches.
        return this.type != null && type != null && this.type.equalsIgnoreCase(type);
    }

    /**
     * Case-insensitive like matchesType; FormLayout.findBox and findHolder use it to look up
     * elements named in anchors and "view::" ids.
     */
    public boolean matchesName(String name) {
        return this.name != null && name != null && this.name.equalsIgnoreCase(name);
    }

}
