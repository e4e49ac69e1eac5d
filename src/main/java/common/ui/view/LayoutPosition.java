/*
 * Layout placement options: ABSOLUTE, FLOW with horizontal or vertical alignments, and named
 * anchor positions that combine a horizontal and a vertical alignment.
 */
package common.ui.view;

public enum LayoutPosition
{
  ABSOLUTE, 

  FLOW, FLOW_LEFT, 
  FLOW_CENTER, FLOW_RIGHT, 
  FLOW_TOP, FLOW_MIDDLE, 
  FLOW_BOTTOM, 

  LEFT_TOP, CENTER_TOP, RIGHT_TOP, 
  TO_LEFT_TOP, 
  TO_LEFT_MIDDLE, 
  TO_LEFT_BOTTOM, 
  TO_RIGHT_TOP, 
  TO_RIGHT_MIDDLE, 
  TO_RIGHT_BOTTOM, 
  ABOVE_LEFT, 
  ABOVE_CENTER, 
  ABOVE_RIGHT, 
  BELOW_LEFT, 
  BELOW_CENTER, 
  BELOW_RIGHT, 
  LEFT_MIDDLE, 
  CENTER_MIDDLE, 
  RIGHT_MIDDLE, 
  LEFT_BOTTOM, 
  CENTER_BOTTOM, 
  RIGHT_BOTTOM;
}
