/*
 * One part of an angle: its category and x, y, z values.
 */
package app.car;

public class PartEntry
{
	final CarTemplate owner ;
	public int x, y, z ;
	public PartType category = PartType.UNKNOWN ;

	public PartEntry(CarTemplate owner)
	{
		this.owner = owner ;
	}
};
