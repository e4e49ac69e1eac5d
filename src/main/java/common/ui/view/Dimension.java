/*
 * Parses a size written as text into a unit, an optional reference name and a number, then turns
 * it into pixels through a SizeProvider. resolve stores its result, so getResolved and getValue
 * can return it later; setResolved overwrites that result directly. Text that cannot be parsed
 * leaves the unit NULL, which resolves to Integer.MAX_VALUE.
 */
package common.ui.view;

import common.apkinfo.TextUtils;

public class Dimension
{
  protected DimensionUnit unit = DimensionUnit.NULL;
  protected String reference = null;
  protected double value = 0.0D;
  protected float resolved = 0.0F;

  public Dimension()
  {
  }

  public Dimension(String text)
  {
    String[] parts = TextUtils.splitByString(text, ",");
    // One part is a bare value or unit. Two parts are a unit, optionally followed by :reference,
    // and then a number, as in "percent:header,50". Any other count keeps the defaults.
    if ((parts != null) && (parts.length > 0))
      switch (parts.length) {
      case 1:
	  try {
	      this.value = Double.valueOf(parts[0]).doubleValue();
	      this.unit = DimensionUnit.PIXEL;
	  }  catch (Exception notNumber) {
	      try {
		  String str = parts[0].trim();
		  if (str.endsWith("%")) {
		      this.value = Double.valueOf(str.substring(0, str.length() - 1)).doubleValue();
		      this.unit = DimensionUnit.PERCENT;
		      this.reference = null;
		  } else {
		      int i = str.indexOf(':');
		      if (i >= 0) {
			  String unitName = str.substring(0, i);
			  this.reference = str.substring(i + 1);
			  this.unit = parseUnit(unitName);
		      } else {
			  this.unit = parseUnit(str);
		      }
		      // only units that need no value are accepted without one
		      switch (this.unit) {
		      case WRAP_CONTENT:
		      case REMAIN:
			  break;
		      default:
			  this.unit = DimensionUnit.NULL;
			  break;
		      }
		  }
	      } catch (Exception err) {
		  this.unit = DimensionUnit.NULL;
	      }
	  }
	  return;
      case 2:
	  try
	    {
	      String[] unitParts = TextUtils.splitByString(parts[0], ":");
	      // Both "unit,2" and "unit:name,2" are read here; with three or more colon parts the unit
	      // stays NULL but the value is still parsed.
	      if (unitParts != null)
		      switch (unitParts.length) {
		      case 1:
			  this.unit = parseUnit(unitParts[0]);
			  break;
		      case 2:
			  this.unit = parseUnit(unitParts[0]);
			  this.reference = unitParts[1];
			  break;
		      default:
		      }
	      this.value = Double.valueOf(parts[1]).doubleValue();
	    }
      catch (Exception err) {
	  // A non-numeric value resets the unit to NULL, even if a reference was already stored.
	  this.unit = DimensionUnit.NULL;
      }
      }
  }

  /**
   * Matches enum names case-insensitively; a null or unknown name gives NULL.
   */
  public static DimensionUnit parseUnit(String name)
  {
    if (name != null) {
	DimensionUnit[] units = DimensionUnit.values();
	int i = units.length;
	for (int j = 0; ; j++) {
	    if (j >= i)
		return DimensionUnit.NULL;
	    DimensionUnit candidate = units[j];
	    if (name.equalsIgnoreCase(candidate.name()))
		return candidate;
	}
    }
    return DimensionUnit.NULL;
  }

  public int resolve(SizeProvider provider)
  {
    // Integer.MAX_VALUE remains for a NULL unit, for a null provider with any unit but PIXEL, or
    // when an exception is caught.
    int i = 2147483647;
    try {
	switch (this.unit) {
	case PIXEL:
	    i = (int)this.value;
	    break;
	case UNIT:
	    if (provider != null) {
		float unitSize = provider.getUnitSize();
		i = (int)(unitSize * this.value);
	    }
	    break;
	case WRAP_CONTENT:
	    if (provider != null) {
		i = provider.getWrapContentSize();
		break;
	    }
	    break;
	case PERCENT:
	    if (provider != null) {
		if (this.reference == null) {
		    float parentSize = provider.getParentSize();
		    // Example: a parent size of 480 at 25 percent gives 120; fractions are truncated.
		    i = (int)(parentSize * this.value / 100.0D);
		} else {
		    float namedSize = provider.getNamedSize(this.reference);
		    i = (int)(namedSize * this.value / 100.0D);
		}
	    }
	    break;
	case REMAIN:
	    if (provider != null) {
		i = provider.getRemainingSpace();
		// Example: remaining space 300, value -10 and a reference sized 50 give 300 - 10 - 50 =
		// 240.
		i = (int)this.value + i;
		if (this.reference != null)
		    i -= provider.getNamedSize(this.reference);
	    }
	    break;
	}	
    }  catch (Exception err) {
	    err.printStackTrace();
	}
    this.resolved = i;
    return i;
}

  public DimensionUnit getUnit()
  {
    return this.unit;
  }

  public void setResolved(int size)
  {
    this.resolved = size;
  }

  public boolean isRelative()
  {
    return (this.unit == DimensionUnit.PERCENT) || (this.unit == DimensionUnit.REMAIN) || (this.unit == DimensionUnit.WRAP_CONTENT);
  }
  public int getResolved() {
      return (int)this.resolved;
  }
  /** The size that the last resolve() gave: what draw() uses of what updateBounds() resolved. */
  public int getValue() {
      return (int)this.resolved;
  }
}
