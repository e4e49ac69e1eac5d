/*
 * Holds uniform and per-axis scale factors plus a shrink factor; only scale is exposed.
 */
package common.ui;

public class ScaleFactors {
    protected float scale = 1.0f;

    protected float scaleX = 1.0f;

    protected float scaleY = 1.0f;

    protected float shrinkFactor = 0.1f;

    public ScaleFactors() {}

    public float getScale() {
        return this.scale;
    }
}
