package com.solsazo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps a Date together with the Calendar it was computed from. Every mutator writes both fields,
 * so getters that read the calendar and comparisons that read the date stay in agreement.
 */
public class DateTime {
	private Date date;
    private Calendar calendar = Calendar.getInstance();
    
    public Date getDate() {
		return this.date;
	}

	public enum DateTimeFormatType {
		LongDate,
		ShortDate,
		LongDateTime,
		StandardDate,
		MonthDate,
		MonthDayDate,
		LongDateNoYear,
		LongDateTimeWithT,
		DateTimeWithSlash,
		DateTimeFolderName
	};

	/**
	 * Uses the calendar's current instant, so the result includes the present time of day down to
	 * the millisecond.
	 */
	public DateTime() {
		this.date = calendar.getTime();
	}

	public DateTime(Date date) {
		// Clearing before setTime is redundant for the result, because setTime overwrites every
		// field.
		calendar.clear();
		calendar.setTime(date);
		this.date = date;
	}

	/**
	 * Constructs date using year, month, and day
	 * @param year
	 * @param month January = 0, February = 1, so on... December = 11
	 * @param day
	 */
	public DateTime(int year, int month, int day) {
		// Clearing first zeroes the hour, minute, second and millisecond, so the result is
		// midnight of the given day in the default time zone.
		calendar.clear();
	    calendar.set(Calendar.YEAR, year);
	    // An out-of-range month or day rolls over under the default lenient calendar, e.g. month
	    // 12 becomes January of the next year.
	    calendar.set(Calendar.MONTH, month);
	    calendar.set(Calendar.DAY_OF_MONTH, day);
	    this.date = calendar.getTime();
	}

	/**
	 * Constructs time using hour and minute
	 * @param hour 0 - 23
	 * @param minute 0 - 59
	 */
	public DateTime(int hour, int minute) {
		// With every other field cleared, the date part is the calendar epoch day, 1 January 1970
		// in the default time zone.
		calendar.clear();
	    calendar.set(Calendar.HOUR_OF_DAY, hour);
	    calendar.set(Calendar.MINUTE, minute);
	    this.date = calendar.getTime();
	}
	
	/**
	 * Constructs date using year, month, day, hour, minute and second.
	 * @param year
	 * @param month January = 0, February = 1, so on... December = 11
	 * @param day
	 * @param hours 0 - 23
	 * @param minutes 0 - 59
	 * @param seconds 0 - 59
	 */
	public DateTime(int year, int month, int day, int hours, int minutes, int seconds) {
		calendar.clear();
	    calendar.set(Calendar.YEAR, year);
	    calendar.set(Calendar.MONTH, month);
	    calendar.set(Calendar.DAY_OF_MONTH, day);
	    calendar.set(Calendar.HOUR_OF_DAY, hours);
	    calendar.set(Calendar.MINUTE, minutes);
	    calendar.set(Calendar.SECOND, seconds);
	    this.date = calendar.getTime();
	}
	
	/**
	 * Constructs date using timeInMillis.
	 * @param timeInMillis
	 */
	public DateTime(long timeInMillis) {
		// The calendar is not cleared here because setTimeInMillis replaces all fields.
		this.calendar.setTimeInMillis(timeInMillis);
		this.date = calendar.getTime();
	}

	/**
	 * Returns today's date
	 * @return
	 */
	public static DateTime today() {
		Calendar cal = Calendar.getInstance();
	    // HOUR, HOUR_OF_DAY and AM_PM are all cleared, because any one left set would still set
	    // the hour when the calendar recomputes, e.g. AM_PM gives 12:00 after noon.
	    cal.clear(Calendar.HOUR);
	    cal.clear(Calendar.HOUR_OF_DAY);
	    cal.clear(Calendar.AM_PM);
	    cal.clear(Calendar.MINUTE);
	    cal.clear(Calendar.SECOND);
	    cal.clear(Calendar.MILLISECOND);
		return new DateTime(cal.getTime());
	}
	
	/**
	 * Returns tomorrow's date
	 * @return
	 */
	public static DateTime tomorrow() {
		DateTime today = today();
		today.addDays(1);
		return today;
	}

	/**
	 * Returns yesterday's date
	 * @return
	 */
	public static DateTime yesterday() {
		DateTime today = today();
		today.addDays(-1);
		return today;
	}

	/**
	 * Returns DateTime using today's date and time.
	 * @return
	 */
	public static DateTime now() {
		Calendar cal = Calendar.getInstance();
		return new DateTime(cal.getTime());
	}
	

	/**
	 * Returns DateTime for first day of given month
	 * @return
	 */
	public static DateTime getFirstDayOfMonth(int year, int month) {
		// Hour, minute and second are not cleared, so the result keeps the current time of day on
		// the first day of the month.
		Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month);
	    cal.set(Calendar.DAY_OF_MONTH, 1);
		return new DateTime(cal.getTime());
	}

	/**
	 * Returns DateTime for last day of given month
	 * @return
	 */
	public static DateTime getLastDayOfMonth(int year, int month) {
		DateTime firstDayOfMonth = getFirstDayOfMonth(year, month);
		// Adds length minus one days, e.g. for a 30-day month it adds 29 days to day 1, landing on
		// day 30.
		firstDayOfMonth.addDays(firstDayOfMonth.getDaysInMonth() - 1);
		return firstDayOfMonth;
	}

	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public int getMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getDayOfWeek() {
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	public int getDaysInMonth() {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public int getHourOfDay() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return calendar.get(Calendar.MINUTE);
	}

	public int getSecond() {
		return calendar.get(Calendar.SECOND);
	}

	/**
	 * Every relative change goes through this method so that the stored date is recomputed from
	 * the calendar.
	 */
	private void add(int field, int amount) {
	    calendar.add(field, amount);
	    this.date = calendar.getTime();
	}

	public void addDays(int days) {
		add(Calendar.DAY_OF_MONTH, days);
	}

	/**
	 * WEEK_OF_MONTH under add moves the date by whole weeks, so the argument counts weeks.
	 */
	public void addWeeks(int weeks) {
		add(Calendar.WEEK_OF_MONTH, weeks);
	}

	public void addMonths(int months) {
		add(Calendar.MONTH, months);
	}

	public void addYears(int years) {
		add(Calendar.YEAR, years);
	}

	public void addHours(int hours) {
		add(Calendar.HOUR_OF_DAY, hours);
	}

	public void addMinutes(int minutes) {
		add(Calendar.MINUTE, minutes);
	}

	public void addSeconds(int seconds) {
		add(Calendar.SECOND, seconds);
	}

	/**
	 * Returns whether
	 * - this datetime is before the given datetime.
	 * @param time DateTime object
	 * @param compareDateOnly compare date only, i.e. ignores the time.
	 * @return
	 */
	public boolean before(DateTime time, boolean compareDateOnly) {
		boolean isBefore = false;
		if (compareDateOnly) {
			// Comparison goes era, then year, then day of year; the time of day is never consulted
			// in this branch.
			if(calendar.get(Calendar.ERA) == time.calendar.get(Calendar.ERA)){
				if (calendar.get(Calendar.YEAR) == time.calendar.get(Calendar.YEAR)) {
					isBefore = (calendar.get(Calendar.DAY_OF_YEAR) < time.calendar.get(Calendar.DAY_OF_YEAR));
				} else {
					isBefore = (calendar.get(Calendar.YEAR) < time.calendar.get(Calendar.YEAR));
				}
			}else{
				isBefore = (calendar.get(Calendar.ERA) < time.calendar.get(Calendar.ERA));
			}
		} else {
			// Compares exact instants down to the millisecond.
			isBefore = date.before(time.date);
		}

		return isBefore;
	}

	/**
	 * Returns whether this datetime is after the given datetime.
	 * @param time DateTime object
	 * @param compareDateOnly compare date only, i.e. ignores the time.
	 * @return
	 */
	public boolean after(DateTime time, boolean compareDateOnly) {
		boolean isAfter = false;
		if (compareDateOnly) {
			// Mirrors before(): era, then year, then day of year.
			if(calendar.get(Calendar.ERA) == time.calendar.get(Calendar.ERA)){
				if (calendar.get(Calendar.YEAR) == time.calendar.get(Calendar.YEAR)) {
					isAfter = (calendar.get(Calendar.DAY_OF_YEAR) > time.calendar.get(Calendar.DAY_OF_YEAR));
				} else {
					isAfter = (calendar.get(Calendar.YEAR) > time.calendar.get(Calendar.YEAR));
				}
			}else{
				isAfter = (calendar.get(Calendar.ERA) > time.calendar.get(Calendar.ERA));
			}
		} else {
			isAfter = date.after(time.date);
		}

		return isAfter;
	}

	/**
	 * Returns DateTime object whose date part is obtained from
	 * the given string
     * The string has to be in the same format as the default locale
     * @param formatType possible values below
     * 		DateTimeFormatType.LongDateTime
     * 		DateTimeFormatType.ShortDate 
     *      DateTimeFormatType.LongDateTimeWithT
     *      DateTimeFormatType.DateTimeWithSlash
	 * @param str
	 * @return
	 */
	public static DateTime parse(DateTimeFormatType formatType, String str) {
		return parse(formatType, str, Locale.getDefault(), true);
	}

	/**
	 * Returns DateTime object whose date part is obtained from
	 * the given string
     * The string has to be in the same format as the argument locale
     * @param formatType possible values below
     * 		DateTimeFormatType.LongDateTime
     * 		DateTimeFormatType.ShortDate 
     *      DateTimeFormatType.LongDateTimeWithT
     *      DateTimeFormatType.DateTimeWithSlash
	 * @param str
	 * @param locale optional
	 * @return
	 */
	public static DateTime parse(DateTimeFormatType formatType, String str,
			Locale locale) {
		return parse(formatType, str, locale, false);
	}

	private static DateTime parse(DateTimeFormatType formatType, String str,
			Locale locale, boolean useSystemDefaultSettings) {
		// Returns null for a null string, and also when parsing fails; the ParseException is only
		// printed.
		if (str != null) {
			String format = DateTime.dateFormatString; // default
			switch (formatType) {
				case ShortDate:
					format = DateTime.shortDateFormatString;
					break;
				case LongDateTime:
					// The 24-hour pattern is used only by the overload that relies on system
					// defaults; an explicit locale always gets the 12-hour pattern.
					if(useSystemDefaultSettings && ListApplication.is24HourFormat){
						format = DateTime.datetimeFormatString24;
					}else{
						format = DateTime.datetimeFormatString;
					}
					break;
				case LongDateTimeWithT:
					format = DateTime.datetimeFormatStringWithT;
					break;
				case DateTimeWithSlash:
					format = DateTime.datetimeFormatStringWithSlash;
					break;
				// MonthDate and other unlisted types parse with the default long date pattern.
				default:
					break;
			}
	
	        try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
				Date date = dateFormat.parse(str);
				return new DateTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Returns DateTime object whose time part is obtained from
	 * the given string in the system locale
	 * The string has to be in the same format as the system default locale
	 * @param str
	 * @return
	 */
	public static DateTime parseTime(String str) {
		return parseTime(str, Locale.getDefault(), true);
	}
	
	/**
	 * Returns DateTime object whose time part is obtained from
	 * the given string
	 * The string has to be in the same format as the given locale
	 * @param str
	 * @param locale whatever locale for parsing
	 * @return
	 */
	public static DateTime parseTime(String str, Locale locale) {
		return parseTime(str, locale, false);
	}

	public static DateTime parseTime(String str, Locale locale, boolean useSystemDefaultSettings) {
		if (str != null) {
			String format;
			// The 24-hour flag applies only when system defaults are used, the same rule as in
			// parse().
			if(useSystemDefaultSettings && ListApplication.is24HourFormat){
				format = DateTime.twentyFourtimeFormatString;
			}else{
				format = DateTime.timeFormatString;
			}

	        try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
				Date date = dateFormat.parse(str);
				// The date part is taken from the pattern's defaults, which is the epoch day,
				// because the pattern has no date fields.
				return new DateTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns the date of the given datetime in system locale
	 * @param formatType Possible values below
	 * 		DateTimeFormatType.LongDate,
	 * 		DateTimeFormatType.ShortDate, 
	 * 		DateTimeFormatType.LongDateTime,
	 * 		DateTimeFormatType.MonthDate,
	 * 		DateTimeFormatType.MonthDayDate,
	 * 		DateTimeFormatType.LongDateNoYear,
	 * 		DateTimeFormatType.DateTimeFolderName
	 * @param value DateTime object
	 * @return
	 */
	public static String format(DateTimeFormatType formatType, DateTime value) {
		return format(formatType, value, Locale.getDefault(), true);
	}
	
	/**
	 * Returns the date of the given datetime
	 * @param formatType Possible values below
	 * 		DateTimeFormatType.LongDate,
	 * 		DateTimeFormatType.ShortDate, 
	 * 		DateTimeFormatType.LongDateTime,
	 * 		DateTimeFormatType.MonthDate,
	 * 		DateTimeFormatType.MonthDayDate,
	 * 		DateTimeFormatType.LongDateNoYear,
	 * 		DateTimeFormatType.DateTimeFolderName
	 * @param value DateTime object
	 * @param locale for formatting
	 * @return
	 */
	public static String format(DateTimeFormatType formatType, DateTime value,
			Locale locale) {
		return format(formatType, value, locale, false);
	}

	private static String format(DateTimeFormatType formatType, DateTime value,
			Locale locale, boolean useSystemDefaultSettings) {
		// A null value formats to an empty string rather than throwing.
		if (value != null) {
			String format = DateTime.dateFormatString; // Mon, Aug 20, 2012 by default
			switch (formatType) {
				case ShortDate:
					format = DateTime.shortDateFormatString;	// Aug 20, 2012
					break;
				case LongDateTime:
					if(useSystemDefaultSettings && ListApplication.is24HourFormat){
						format = DateTime.datetimeFormatString24;	// Mon, Aug 20, 2012 13:01
					}else {
						format = DateTime.datetimeFormatString;    // Mon, Aug 20, 2012 1:01 PM
					}
					break;
				case MonthDate:
					format = DateTime.dateMonthFormatString;    // August 2012
					break;
				case MonthDayDate:
					format = DateTime.dateMonthDayFormatString; // Aug 20 
					break;
				case LongDateNoYear:
					format = DateTime.dateFormatNoYearString;	// Mon, Aug 20
					break;
				case DateTimeFolderName:
					format = DateTime.datetimeFormatStringForBackupFolderName;	// 2013-04-18-19-58-22
					break;
				default:
					break;
			}
	
			SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
			return dateFormat.format(value.getDate());
		} else {
			return "";
		}
	}
	
	/**
	 * Returns the time of the given datetime in system locale
	 * @param removeZeroMinutes Removes the 00 minute for time, e.g. 3:00 pm to 3pm
	 * @param value DateTime object
	 * @return
	 */
	public static String formatTime(boolean removeZeroMinutes, DateTime value) {
		return formatTime(removeZeroMinutes, value, Locale.getDefault(), true);
	}

	/**
	 * Returns the time of the given datetime in the given locale
	 * @param removeZeroMinutes Removes the 00 minute for time, e.g. 3:00 pm to 3pm
	 * @param value DateTime object
	 * @param locale whatever locale for formatting
	 * @return
	 */
	public static String formatTime(boolean removeZeroMinutes, DateTime value, Locale locale) {
			return formatTime(removeZeroMinutes, value, locale, false);
	}

	private static String formatTime(boolean removeZeroMinutes, DateTime value, Locale locale,
			boolean useSystemDefaultSettings) {
		if (value != null) {
			String format;
			if(useSystemDefaultSettings && ListApplication.is24HourFormat){
				format = DateTime.twentyFourtimeFormatString;	// 13:01
			}else {
				format = DateTime.timeFormatString;	// 1:01pm
			}

			SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
			String formattedTime = sdf.format(value.getDate());

			// Lower-casing and minute trimming only apply to the system 12-hour format
			if(useSystemDefaultSettings && !ListApplication.is24HourFormat){
				formattedTime = formattedTime.toLowerCase();

				if(removeZeroMinutes){
					// Removes every ":00", e.g. "3:00pm" becomes "3pm".
					formattedTime = formattedTime.replace(":00", "");
				}
			}

			return formattedTime;
		} else {
			return "";
		}
	}

	/**
	 * Sets the time part of the datetime
	 * @param hourOfDay 0 - 23
	 * @param minute 0 - 59
	 */
	public void setTime(int hourOfDay, int minute) {
		// Seconds and milliseconds are kept unchanged.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	    this.date = calendar.getTime();
	}

	/**
	 * Returns whether current date is same as given date.
	 * @param time DateTime object
	 * @param compareDateOnly Ignores the time part
	 * @return
	 */
	public boolean isSame(DateTime time, boolean compareDateOnly){
		if (compareDateOnly) {
			return (calendar.get(Calendar.ERA) == time.calendar.get(Calendar.ERA)
					&& calendar.get(Calendar.YEAR) == time.calendar.get(Calendar.YEAR)
					&& calendar.get(Calendar.DAY_OF_YEAR) == time.calendar.get(Calendar.DAY_OF_YEAR));
		}
		else{
			// Equal instants only; this is neither before nor after.
			return !date.after(time.date) && !date.before(time.date);
		}
	}
	
	/**
	 * Returns the number of days between the given date and this date.
	 * @param time Date to check against
	 * @return
	 */
	public int daysAfter(DateTime time){
		// Temporarily advances the argument one day at a time until it is no longer before this
		// date, then restores it. The cost is linear in the gap, and the result is 0 when this
		// date is not after the argument.
		int diffDays = 0;
		while(this.after(time, true)){
			time.addDays(1);
			diffDays++;
		}

		time.addDays(diffDays * -1);
		return diffDays;
	}

	/**
	 * Returns the number of weeks between the given date and this date.
	 * @param time Date to check against
	 * @return
	 */
	public int weeksAfter(DateTime time){
		int diffWeeks = 0;
		while(this.after(time, true)){
			time.addWeeks(1);
			diffWeeks++;
		}

		// Restores the argument to its original date after counting. A partial week counts as a
		// whole week, because the loop overshoots.
		time.addWeeks(diffWeeks * -1);
		return diffWeeks;
	}

	/**
	 * Returns the number of months between the given date and this date.
	 * @param time Date to check against
	 * @return
	 */
	public int monthsAfter(DateTime time){
		int diffMonths = 0;
		// Gives month index differences, e.g. Mar 2013 versus Nov 2012 gives 12 + (2 - 10) = 4. It
		// returns 0 when this year is earlier, and a same-year result can be negative.
		if(this.getYear() == time.getYear()){
			diffMonths = this.getMonth() - time.getMonth();
		}
		else if(this.getYear() > time.getYear()){
			diffMonths = (this.getYear() - time.getYear()) * 12 + (this.getMonth() - time.getMonth());
		}

		return diffMonths;
	}
	
	/**
	 * Returns true if given date is in the long format
	 * @param strDate
	 * @return
	 */
	public static boolean isLongDate(String strDate){
		// The check is by length only; 17 is the only rule applied.
		return strDate.length() == 17;
	}
	
	/**
	 * Returns a numeric id built from the date and time fields.
	 * @param getSecond whether the seconds are included
	 * @return
	 */
	public int getDateTimeId(boolean getSecond){
		// Year, month and day are summed rather than positioned by place value, so different dates
		// can produce the same id.
		return getYear() + getMonth() + getDayOfMonth() +
				(getHourOfDay() * 10000) + (getMinute() * 100) +
				(getSecond ? getSecond() : 0);
	}
	
	private static final String dateFormatString = "EEE, MMM dd, yyyy";
	private static final String shortDateFormatString = "MMM dd, yyyy";
	/**
	 * "h" with "aa" gives a 12-hour clock; "H" in the 24-hour pattern runs 0 to 23, so midnight
	 * shows as 0.
	 */
	private static final String datetimeFormatString = "EEE, MMM dd, yyyy h:mm aa";
	private static final String datetimeFormatString24 = "EEE, MMM dd, yyyy H:mm";
	private static final String dateMonthFormatString = "MMMM yyyy";
	private static final String dateMonthDayFormatString = "MMM dd";
	private static final String dateFormatNoYearString = "EEE, MMM dd";
	private static final String timeFormatString = "h:mmaa";
	private static final String twentyFourtimeFormatString = "HH:mm";
	/**
	 * "h" with "aa" gives a 12-hour clock with its AM/PM marker, and the minutes are not padded.
	 */
	private static final String datetimeFormatStringWithSlash = "M/d/yyyy h:m:ss aa";
	private static final String datetimeFormatStringWithT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String datetimeFormatStringForBackupFolderName = "yyyy-MM-dd-HH-mm-ss";
}
