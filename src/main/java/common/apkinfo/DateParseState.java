/*
 * Ordered scanner states for the parts of a date, from NULL to END.
 */
package common.apkinfo;

/**
 * States of the DateTime.parseParts scanner; YEAR is never entered because NULL reads the year
 * directly.
 */
enum DateParseState {
	NULL,
	YEAR,
	MONTH,
	DAY,
	HOUR,
	MINUTE,
	SECOND,
	END
}
