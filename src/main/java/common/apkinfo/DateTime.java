/*
 * Holds a wall-clock date and time as six int fields in the default time zone, with month kept
 * 1-based, and converts them to and from Calendar, epoch milliseconds and text. The constructors
 * and setFromCalendar fill the fields from a Calendar, parse and parseParts run a character state
 * machine over a string, and the format methods build unpadded strings from the fields. Parsing
 * writes the date fields and the time fields separately, so a failed parse can still leave part of
 * the object changed.
 */
package common.apkinfo;

import java.util.Calendar;

public class DateTime {
    public int year;
    /**
     * Runs 1 to 12, unlike Calendar.MONTH which counts from 0; setFromCalendar adds 1 and toMillis
     * subtracts it again.
     */
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    public DateTime() {
        setFromCalendar(Calendar.getInstance());
    }

    public DateTime(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        setFromCalendar(cal);
    }

    /**
     * Unlike fromString, a failed parse keeps the object with whatever parseParts wrote and 0 in
     * the other fields, and a non-numeric piece throws NumberFormatException out of this
     * constructor.
     */
    public DateTime(String str) {
        parse(str);
    }

    public static DateTime now() {
        return new DateTime();
    }

    /**
     * Starts from the current time, but returns null whenever parseParts reports false or throws,
     * so the current-time values are not returned on failure.
     */
    public static DateTime fromString(String str) {
        try {
            DateTime dt = new DateTime();
            if (dt.parse(str)) {
                return dt;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setFromCalendar(Calendar cal) {
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
    }

    public long toMillis() {

        Calendar cal = Calendar.getInstance();
        // set() does not touch the millisecond field, so the result carries the milliseconds of
        // the moment getInstance ran; month goes back to Calendar's 0-based form.
        cal.set(year, month - 1, day, hour, minute, second);

        return cal.getTimeInMillis();
    }

    /**
     * Ignores the time fields; a null argument gives false.
     */
    public boolean sameDate(DateTime dt) {
        return dt != null && year == dt.year &&
                month == dt.month && day == dt.day;
    }

    public boolean parse(String str) {
        return parseParts(str, '-', ':');
    }

    public String formatDateWith(char sep) {
        // The leading empty string makes this string concatenation; without it year + sep would
        // add the char's code to the int. Fields are not zero-padded, so month 3 and day 5 give
        // year-3-5.
        return "" + year + sep + month + sep + day;
    }

    public String formatDateHourMinute() {
        return formatDateIso() + ' ' + formatHourMinute(':');
    }

    public String formatDateIso() {
        return formatDateWith('-');
    }


    public String formatTimeWith(char sep) {
        // Also unpadded: hour 9, minute 5, second 0 with ':' give 9:5:0.
        return "" + hour + sep + minute + sep + second;
    }

    public String formatTimeOnly() {
        return formatTimeWith(':');
    }

    public String formatDateTime() {
        return formatDateIso() + ' ' + formatTimeOnly();
    }


    public String formatHourMinute(char sep) {
        return "" + hour + sep + minute;
    }

    /**
     * Picks a period label by hour bucket: 0-5, 6-11, 12, 13-18, and everything else (19-23). In
     * full mode the hour follows the label, lowered by 12 for the last two buckets, then ':' and
     * the minute padded to two digits, so 15:07 gives the 13-18 label followed by 3:07; simple
     * mode returns the label alone.
     */
    public String formatPeriod(boolean simpleMode) {

        StringBuilder text = new StringBuilder();

        if (hour >= 0 && hour <= 5) {
            text.append("凌晨");
            if (!simpleMode) {
                text.append(hour);
            }
        } else if (hour >= 6 && hour <= 11) {
            text.append("上午");
            if (!simpleMode) {
                text.append(hour);
            }
        } else if (hour == 12 && hour <= 14) {
            text.append("中午");
            if (!simpleMode) {
                text.append(hour);
            }
        } else if (hour >= 13 && hour <= 18) {
            text.append("下午");
            if (!simpleMode) {
                text.append(hour - 12);
            }
        } else {
            text.append("晚上");
            if (!simpleMode) {
                text.append(hour - 12);
            }
        }


        if (!simpleMode) {
            text.append(':').append(String.format("%02d", minute));
        }

        return text.toString();
    }


    /**
     * Returns true only when both a date and a time come out: year-month-day hour:minute[:second],
     * or a bare day offset from today followed by a time. A time alone or a date alone still
     * writes its own fields but returns false. Each field is read from start up to its separator,
     * or through the last character when the string ends inside it.
     */
    public boolean parseParts(String src, char sepDate, char sepTime) {
        boolean result = true;
        if (src == null) {
            result = false;
        } else {
            src = src.trim();
            int length = src.length();

            // Length is checked after trimming; anything under three characters fails without
            // touching the fields.
            if (length < 3) {
                result = false;
            } else {

                // -1 marks a field not yet read so it fails the range checks below; second starts
                // at 0 because it is optional.
                int tyear = -1;
                int tmonth = -1;
                int tday = -1;
                int thour = -1;
                int tminute = -1;
                int tsecond = 0;

                char[] chars = src.toCharArray();

                DateParseState state = DateParseState.NULL;

                int start = 0;
                for (int i = 0; i < length; ++i) {
                    char c = chars[i];

                    switch (state) {
                        // The first token decides the form: a date separator makes it the year, a
                        // time separator makes it the hour and leaves the date unset, and a space
                        // or the end of the string makes it a day offset.
                        case NULL:
                            if (c == sepDate) {
                                String strYear = String.copyValueOf(chars, start, i - start);
                                tyear = Integer.valueOf(strYear);

                                start = i + 1;
                                state = DateParseState.MONTH;
                            } else if (c == sepTime) {

                                String strHour = String.copyValueOf(chars, start, i - start);
                                thour = Integer.valueOf(strHour);

                                start = i + 1;
                                state = DateParseState.MINUTE;
                            } else if (c == ' ' || i == length - 1) {
                                // a bare number is an offset in days from today ("plus"/"minus" allowed)
                                String timeOffset = String.copyValueOf(chars, start, c == ' ' ? i - start : i - start + 1).
                                        toLowerCase().replace("minus", "-").replace("plus", "");
                                // Example: "minus2 8:15" turns into "-2", giving the date two days
                                // before today, after which HOUR reads 8 and MINUTE reads 15. The
                                // token stops before a space but includes the final character when
                                // it ends the string.
                                int days = Integer.valueOf(timeOffset);
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.DAY_OF_MONTH, days);
                                tyear = cal.get(Calendar.YEAR);
                                tmonth = cal.get(Calendar.MONTH) + 1;
                                tday = cal.get(Calendar.DAY_OF_MONTH);

                                start = i + 1;
                                state = DateParseState.HOUR;
                            }
                            break;
                        case MONTH:
                            if (c == sepDate) {

                                String strMonth = String.copyValueOf(chars, start, i - start);
                                tmonth = Integer.valueOf(strMonth);

                                start = i + 1;
                                state = DateParseState.DAY;
                            } else if (c == sepTime) {
                                // A time separator before the day means the date is incomplete, so
                                // the parse fails at once with no fields changed.
                                return false;
                            }
                            break;
                        case DAY:
                            if (c == ' ' || i == length - 1) {
                                String strDay = String.copyValueOf(chars, start, c == ' ' ? i - start : i - start + 1);
                                tday = Integer.valueOf(strDay);

                                start = i + 1;
                                // A space hands over to the time; reaching the end stops with the
                                // time still unset, so a date alone returns false.
                                state = c == ' ' ? DateParseState.HOUR : DateParseState.END;
                            } else if (c == sepTime) {
                                return false;
                            }
                            break;
                        case HOUR:
                            if (c == sepTime) {

                                String strHour = String.copyValueOf(chars, start, i - start);
                                thour = Integer.valueOf(strHour);

                                start = i + 1;
                                state = DateParseState.MINUTE;
                            } else if (c == sepDate) {
                                return false;
                            } else if (c == ' ' || i == length - 1) {
                                // a bare number here is an offset in seconds from now
                                String timeOffset = String.copyValueOf(chars, start, c == ' ' ? i - start : i - start + 1).
                                        toLowerCase().replace("minus", "-").replace("plus", "");
                                // Example: "+1 90" gives tomorrow's date and the clock time ninety
                                // seconds from now; only the clock fields are taken here, so the
                                // date stays as the day offset set it even if the seconds cross
                                // midnight.
                                int seconds = Integer.valueOf(timeOffset);
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.SECOND, seconds);
                                thour = cal.get(Calendar.HOUR_OF_DAY);
                                tminute = cal.get(Calendar.MINUTE);
                                tsecond = cal.get(Calendar.SECOND);

                                state = DateParseState.END;
                            }
                            break;
                        case MINUTE:
                            if (c == sepTime || i == length - 1) {
                                String strMinute = String.copyValueOf(chars, start, c == sepTime ? i - start : i - start + 1);
                                tminute = Integer.valueOf(strMinute);

                                start = i + 1;

                                // A time separator leads on to seconds; the end of the string
                                // finishes with second left at 0.
                                state = c == sepTime ? DateParseState.SECOND : DateParseState.END;
                            } else if (c == sepDate) {
                                return false;
                            }
                            break;
                        case SECOND:
                            // Seconds are read only when the string ends; another separator here
                            // fails the parse.
                            if (i == length - 1) {

                                String strSecond = String.copyValueOf(chars, start, i - start + 1);
                                tsecond = Integer.valueOf(strSecond);

                                start = i + 1;
                                state = DateParseState.END;
                            } else if (c == sepTime || c == sepDate) {
                                return false;
                            }
                            break;
                    }

                    // Stopping at END ignores whatever follows a finished field, such as text
                    // after a seconds offset.
                    if (state == DateParseState.END) {
                        break;
                    }
                }

                boolean dateValid = false;
                // Day is only checked against 1-31, not the month's length; the date is written
                // even if the time check below fails.
                if (tyear >= 1900 && tyear <= 2100 && tmonth >= 1 && tmonth <= 12 && tday >= 1 && tday <= 31) {
                    this.year = tyear;
                    this.month = tmonth;
                    this.day = tday;
                    dateValid = true;
                }

                boolean timeValid = false;
                // Seconds are not range-checked; the time is written even if the date check
                // failed.
                if (thour >= 0 && thour <= 23 && tminute >= 0 && tminute <= 59) {
                    this.hour = thour;
                    this.minute = tminute;
                    this.second = tsecond;
                    timeValid = true;
                }

                result = dateValid && timeValid;
            }
        }

        return result;
    }
}
