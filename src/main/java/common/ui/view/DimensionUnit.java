/*
 * Units a Dimension can hold; NULL marks unparsed text and resolves to Integer.MAX_VALUE.
 */
package common.ui.view;

public enum DimensionUnit
{
  NULL, 
  PIXEL, 
  UNIT, 
  WRAP_CONTENT, 
  PERCENT, 
  REMAIN;
}
