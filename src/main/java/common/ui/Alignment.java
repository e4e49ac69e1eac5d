/*
 * Lists horizontal and vertical alignment values, plus a NOT_CARE value.
 */
package common.ui;

public enum Alignment {
    NOT_CARE,
    LEFT,CENTER,RIGHT,TOP,MIDDLE,BOTTOM;
}
