/*
 * Part type, colour and selected flag owned by a CarPlayModule; the constructor sets all three,
 * replacing the YELLOW default.
 */
package app.car;

public class PartSpec
{
	final CarPlayModule owner ;

	public PartType partType = PartType.UNKNOWN ;
	public Color color = Color.YELLOW ;
	public boolean selected = false ;

	public PartSpec(CarPlayModule owner, PartType partType, Color color, boolean selected)
	{
		this.owner = owner ;
		this.partType = partType ;
		this.color = color ;
		this.selected = selected ;
	}
};
