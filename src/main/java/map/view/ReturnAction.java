/*
 * Action named by an item's return attribute. NULL is the fallback for a missing or unrecognized
 * value.
 */
package map.view;

public enum ReturnAction
{
    NULL,
    FINISH,
    CALLBACK
}
