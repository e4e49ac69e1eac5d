/*
 * Touch event names; LongPressDetector sends LONGPRESSED to listeners as a string.
 */
package common.ui.view;

public enum TouchEvent
{
  NULL, 
  DOWN, 
  UP, 
  OUTSIDE_UP, 
  MOVE, 
  DOUBLE_MOVE, 
  CLICK, 
  STROKE, 
  ZOOM, 
  LONGPRESSED, 
  KEYBOARD;
}
