/*
 * States of the dialog's test run. toggleLocating switches between Ready and Locating.
 */
package map.view;

public enum LocatingState
{
    Ready,
    Locating,
    Done
}
