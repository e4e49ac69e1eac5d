/*
 * Stages of CarTemplate.load: READY reads global attributes, ANGLE_PART reads angle sections.
 */
package app.car;

public enum ParseState
{
    READY, GLOBAL, ANGLE_PART
};
