/*
 * Supplies the reference sizes that Dimension.resolve needs for units other than PIXEL.
 */
package common.ui.view;

public abstract interface SizeProvider
{
  public abstract int getParentSize();

  public abstract int getNamedSize(String name);

  public abstract int getRemainingSpace();

  public abstract int getWrapContentSize();

  public abstract int getUnitSize();
}
