/*
 * Kinds of form event; Control.getEventHandler finds a form's handler by kind.
 */
package cc.ui;

public enum EventType {
    Null,
    OnLoaded,
    OnScreenChanged,
    OnGotFocus,
    OnLostFocus,
    onUnloaded,
    OnTimer
}
