/*
 * Holds one view angle's part entries for a CarTemplate; the constructor copies the given list,
 * and null means empty.
 */
package app.car;

import java.util.ArrayList;

public class AngleParts
{
	final CarTemplate owner ;

	public ViewAngle view = ViewAngle.UNKNOWN ;
	public ArrayList parts = new ArrayList(10) ;
	public boolean loaded = false ;

	public AngleParts(CarTemplate owner, ViewAngle view, ArrayList parts)
	{
		this.owner = owner ;
		this.view = view ;
		this.parts.clear() ;
		if(parts != null)
		{
			for(Object o : parts)
			{
				this.parts.add(o) ;
			}
		}
	}
};
