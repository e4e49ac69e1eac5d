/*
 * Four visibility states; MapBubble.animate moves Hide into Hiding and Visible into BeingVisible,
 * then back on arrival.
 */
package map.view;

public enum VisibilityState {
   Hiding,
   Hide,
   Visible,
   BeingVisible;
}
