/*
 * Gets and sets values by property name; setProperty reports success.
 */
package common.ui.view;

public abstract interface PropertyHolder
{
  public abstract Object getProperty(String name);

  public abstract boolean setProperty(String name, Object value);
}
