/*
 * Part categories read from template files, matched case-insensitively by EnumParser.
 */
package app.car;

public enum PartType
{
    UNKNOWN,
    BODY,
    PAN,
    INSIDE, FACE,
    TAIL,
    DOOR, DOORL, DOORR, DOORLOPEN, DOORROPEN,
    WHEEL, WHEELFL, WHEELFR, WHEELBL, WHEELBR
};
