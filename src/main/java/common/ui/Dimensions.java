/*
 * Mutable holder for a width, height and spacing, each starting at zero.
 */
package common.ui;

public class Dimensions {
    public int width=0,height=0,spacing=0;
}
