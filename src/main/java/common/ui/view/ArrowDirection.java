/*
 * Sides an arrow can point toward; NON means no arrow.
 */
package common.ui.view;

public enum ArrowDirection {
    NON, TOLEFT, TOTOP, TORIGHT, TOBOTTOM
}
