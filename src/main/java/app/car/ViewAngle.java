/*
 * View angles named by section headers; UNKNOWN when a name doesn't match.
 */
package app.car;

public enum ViewAngle
{
    UNKNOWN,
    FRONT, BACK, SIDE, TOP,
    STEREO
};
