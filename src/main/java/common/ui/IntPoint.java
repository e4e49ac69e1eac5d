package common.ui;

/**
 * Integer version of position point
 */
public class IntPoint {
    /** X position in pixels */
    public int pointX = 0;

    /** Y position in pixels */
    public int pointY = 0;

    /**
     * Both coordinates start at zero.
     */
    public IntPoint() {}
    
    /**
     * Values are stored unchanged.
     */
    public IntPoint(int x, int y) {
        this.pointX = x;
        this.pointY = y;
    }
}
