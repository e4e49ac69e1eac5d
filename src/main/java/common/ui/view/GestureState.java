/*
 * Stages a touch gesture can be in, from idle to stroking.
 */
package common.ui.view;

public enum GestureState
{
  NOTHING, 
  PRESSED, 
  MOVING, 
  STROKING;
}
