/*
 * Colours a template or part can take; UNKNOWN marks unmatched names.
 */
package app.car;

public enum Color
{
    UNKNOWN,
    YELLOW,
    GOLD,
    WHITE,
    BLACK,
    RED,
    BLUE,
    GREEN
};
