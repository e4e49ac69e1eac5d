package common.ui;

/**
 * Integer pair for offsets and sizes
 */
public class IntOffset {
    /** Horizontal value in pixels */
    public int offsetX = 0;

    /** Vertical value in pixels */
    public int offsetY = 0;

    /**
     * Both values start at zero.
     */
    public IntOffset() {}
    
    /**
     * No range check; negative values are stored as given.
     */
    public IntOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
}
