package common.ui;

/**
 * 
 * Skin text size
 * 
 */
public enum TextSize
{
	/**
	 * Maximum text size
	 */
	MAX,

	/**
	 * Huge text size
	 */
	HUGE,

	/**
	 * Big text size
	 */
	BIG,

	/**
	 * Normal text size
	 */
	NORMAL,

	/**
	 * Medium text size
	 */
	MEDIUM,

	/**
	 * Small text size
	 */
	SMALL,

	/**
	 * Minimum text size
	 */
	MIN
}
