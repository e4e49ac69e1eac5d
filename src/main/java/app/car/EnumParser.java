/*
 * Maps text to ViewAngle, PartType and Color constants by comparing it case-insensitively with
 * each constant name; for example, "stereo" gives STEREO. Null or unmatched text gives UNKNOWN,
 * and the text is not trimmed, so " red" also gives UNKNOWN.
 */
package app.car;

public class EnumParser
{
	public static ViewAngle parseViewAngle(final String text)
	{
		ViewAngle angle = ViewAngle.UNKNOWN ;
		if(text != null)
		{
			ViewAngle[] list = ViewAngle.values() ;
			for(ViewAngle e : list)
			{
				if(text.equalsIgnoreCase(e.name()))
				{
					angle = e ;
					break ;
				}
			}
		}
		return angle ;
	}

	public static PartType parsePartType(final String text)
	{
		PartType type = PartType.UNKNOWN ;
		if(text != null)
		{
			PartType[] list = PartType.values() ;
			for(PartType e : list)
			{
				if(text.equalsIgnoreCase(e.name()))
				{
					type = e ;
					break ;
				}
			}
		}
		return type ;
	}

	public static Color parseColor(final String text)
	{
		Color color = Color.UNKNOWN ;
		if(text != null)
		{
			Color[] list = Color.values() ;
			for(Color e : list)
			{
				if(text.equalsIgnoreCase(e.name()))
				{
					color = e ;
					break ;
				}
			}
		}
		return color ;
	}
};
