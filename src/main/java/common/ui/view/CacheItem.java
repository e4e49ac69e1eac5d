/*
 * Describes one cached image: its name, optional size variants, cache policy, where its bitmap
 * currently lives and its pixel dimensions. ImageCache stores these entries and hands out copies
 * made by the copy constructor, so a caller's edits to a returned item do not reach the stored
 * one. buildKey derives a lookup name by appending the size variant that suits the current screen.
 */
package common.ui.view;

import common.ui.UiStyle;

public class CacheItem
{
  protected String name = null;
  protected String source = null;
  protected CachePolicy policy = CachePolicy.AUTO;
  protected CacheLevel level = CacheLevel.NULL;
  /**
   * Width and height stay -1 until set; CachedBitmap.fitToSize treats any value at or below zero
   * as unknown and does nothing.
   */
  protected int width = -1;
  protected int height = -1;
  protected int density = 0;
  protected int flags = 0;
  protected String suffix = "";
  /**
   * Size variants that buildKey walks from the first, treating each neighbouring pair as a range,
   * so they are read as ascending; null when none are given.
   */
  protected int[] sizes = null;

  protected int useCount = 0;
  protected int loadOrder = 0;

  public CacheItem()
  {
  }

  public CacheItem(CacheItem other)
  {
    copyFrom(other);
  }

  public CacheItem(String name, int width, int height, int density, CachePolicy policy)
  {
    this.name = name;
    this.width = width;
    this.height = height;
    this.density = density;
    this.policy = policy;
  }

  /**
   * Matches enum names case-insensitively, so "ever" gives EVER; a null or unknown name falls back
   * to AUTO.
   */
  public static CachePolicy parsePolicy(String name)
  {
    if (name != null) {
	CachePolicy[] policies = CachePolicy.values();
	int i = policies.length;
	for (int j = 0;; j++) {
	    if (j >= i)
		return CachePolicy.AUTO;
	    CachePolicy candidate = policies[j];
	    if (name.equalsIgnoreCase(candidate.name()))
		return candidate;
	}
    }
    return CachePolicy.AUTO;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  /**
   * Copies every field except source and flags; sizes goes through setSizes, so the two items
   * never share one array.
   */
  public void copyFrom(CacheItem other)
  {
    this.name = other.name;
    this.policy = other.policy;
    this.width = other.width;
    this.height = other.height;
    this.density = other.density;
    this.suffix = other.suffix;
    this.useCount = other.useCount;
    this.loadOrder = other.loadOrder;
    this.level = other.level;
    setSizes(other.sizes);
  }

  /**
   * Stores a private copy; a null or empty array leaves sizes null, which buildKey reads as no
   * variants.
   */
  public void setSizes(int[] values)
  {
    this.sizes = null;
    if ((values != null) && (values.length > 0)) {
	int i = values.length;	
	this.sizes = new int[i];
	for (int j = 0; j < i; j++)
	    this.sizes[j] = values[j];
    }
  }

  public boolean hasName()
  {
    return (this.name != null) && (this.name.length() > 0);
  }

  /**
   * Case-insensitive and false if either name is null; ImageCache uses it to find entries and to
   * refuse duplicate names.
   */
  public boolean matchesName(String otherName)
  {
    return (this.name != null) && (otherName != null) && (this.name.equalsIgnoreCase(otherName));
  }

  public String getName()
  {
    return this.name;
  }

  public void setSuffix(String suffix)
  {
    this.suffix = suffix;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public int getWidth()
  {
    return this.width;
  }

  public void setDensity(int density)
  {
    this.density = density;
  }

  public int getHeight()
  {
    return this.height;
  }

  // Appends the size variant that fits the smaller screen dimension to the name.
  public String buildKey()
  {
    String key;
    // A nameless item has no key.
    if (this.name == null) {
	key = null;
    } else {
	key = this.name;
	if ((this.sizes != null) && (this.sizes.length > 0)) {
	    String sizeSuffix = null;
	    // A single variant is used whatever the screen size.
	    if (this.sizes.length == 1) {
		sizeSuffix = String.format("_%d", new Object[] { Integer.valueOf(this.sizes[0]) });
	    } else {
		// Example with sizes {320, 480, 720} and a smaller screen side of 600: at k = 1, 600 is
		// not below 320 or 480; at k = 2, 600 is below 720, so the key ends in _480.
		int i = Math.min(UiStyle.screenWidth, UiStyle.screenHeight);
		int j = this.sizes.length;
		for (int k = 1;; k++) {
		    if (k >= j) {
			// Reached only when the smaller screen side is below sizes[0], for example 300 with
			// the sizes above, so the smallest variant is taken.
			if (sizeSuffix == null) {
			    sizeSuffix = String.format("_%d", new Object[] { Integer.valueOf(this.sizes[0]) });
			}
			break;
		    }
		    if (i < this.sizes[(k - 1)]) {
			continue;
		    }
		    if (i < this.sizes[k]) {
			sizeSuffix = String.format("_%d", new Object[] { Integer.valueOf(this.sizes[(k - 1)]) });
			break;
		    }
		    // The screen side is at or above the last value: with 800 and the sizes above, k
		    // reaches 2 and the key ends in _720.
		    if (k == j - 1) {
			sizeSuffix = String.format("_%d", new Object[] { Integer.valueOf(this.sizes[k]) });
			break;
		    }
		}
	    }
	    if ((sizeSuffix != null) && (sizeSuffix.length() > 0)) {
		key = key + sizeSuffix;
	    }
	}
    }
    return key;
  }
}
