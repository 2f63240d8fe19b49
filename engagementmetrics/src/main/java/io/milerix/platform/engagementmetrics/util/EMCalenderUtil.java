/*
 * Converts between epoch timestamps, date strings and reporting periods (day, week, month,
 * quarter, and "all", which is bucketed by year) for the engagement-metrics code. Incoming numbers
 * are read as milliseconds when they have 13 digits and as seconds otherwise, and most results are
 * formatted with the shared df pattern. dateList splits a date span into per-period {fromDate,
 * endDate} objects, using getStartDateForGivenDate and getEndDateForGivenDate to align both ends
 * to period boundaries. Static state (df, cal, fromDate) is touched only inside static
 * synchronized methods, so those calls serialize on the class lock. Parse failures are logged and
 * rethrown as EMCalendarException, and timeline configuration JSON is filtered and read here too.
 */
package io.milerix.platform.engagementmetrics.util;

import io.milerix.platform.engagementmetrics.exception.EMCalendarException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMCalenderUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(EMCalenderUtil.class);

	/**
	 * Shared formatter used by every static synchronized method here, because SimpleDateFormat is
	 * not thread-safe; the trailing Z is a literal, so output is the JVM default time zone's
	 * wall-clock time, not converted to UTC.
	 */
	static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Scratch calendar reassigned at the start of getFromDate, getDateFormat and getToDate; no
	 * value is carried from one call to the next.
	 */
	static Calendar cal;
	static String fromDate;

	/**
	 * Returns the start of a window ending at the given timestamp, counting the current period as
	 * one of the duration periods; a null value, duration or timestamp throws NullPointerException
	 * on unboxing or toLowerCase.
	 */
	public static synchronized String getFromDate(String value, Integer duration, Long timestamp) {

		cal = Calendar.getInstance();

		// Thirteen digits means milliseconds; shorter values, including 0 and negatives, are
		// scaled from seconds, so 0 gives the epoch instant; longer values leave the calendar at
		// the current time.
		if (timestamp != 0 && String.valueOf(timestamp).length() == 13) {
			Date date = new Date(timestamp);
			cal.setTime(date);
		} else if (String.valueOf(timestamp).length() < 13) {
			Date date = new Date(timestamp * 1000L);
			cal.setTime(date);
		}

		// An unmatched value returns null.
		switch (value.toLowerCase()) {

		case "all":
			// The window reaches back to the epoch whatever the timestamp or duration.
			cal.setTimeInMillis(0);
			fromDate = df.format(cal.getTime());
			return fromDate;

		case "month":
			duration = (int) ((duration > 1) ? (duration - 1) : 0);
			cal.add(Calendar.MONTH, -duration);
			cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			// Only hour, minute and second are cleared, so the .SSS part keeps the milliseconds of
			// the input time.
			fromDate = df.format(cal.getTime());
			return fromDate;

		case "week":
			int dayVal = cal.get(Calendar.DAY_OF_WEEK);
			// On a Sunday the duration is not reduced. The week is taken to start on Sunday, so
			// moving to Monday gives the following Monday, and the extra week lands on the Monday
			// just past.
			if (dayVal != Calendar.SUNDAY) {
				duration = (int) ((duration > 1) ? (duration - 1) : 0);
			}
			cal.add(Calendar.WEEK_OF_YEAR, -duration);
			// Moves to the Monday of the current Sunday-to-Saturday week, whatever the locale.
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			fromDate = df.format(cal.getTime());
			return fromDate;

		case "day":
			// Example: duration 3 on 2024-05-17 gives 2024-05-15 00:00:00, so the window covers
			// three calendar days including today.
			duration = (int) ((duration > 1) ? (duration - 1) : 0);
			cal.add(Calendar.DATE, -duration);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			fromDate = df.format(cal.getTime());
			return fromDate;

		}
		return null;
	}

	/**
	 * Builds one JSON object per period between fromDate and endDate, each with yyyy-MM-dd
	 * fromDate and endDate keys, the first and last periods clipped to the requested span; an
	 * unrecognised intervalType yields an empty array.
	 */
	public static synchronized JsonArray dateList(String intervalType, String fromDate, String endDate) {

		JsonArray dateList = new JsonArray();
		try {
			Calendar fromDateVal = Calendar.getInstance();
			// SimpleDateFormat.parse(String) reads only the leading yyyy-MM-dd and ignores any
			// time suffix, so both bounds sit at local midnight and serve as clipping limits.
			fromDateVal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(fromDate));
			Calendar endDateVal = Calendar.getInstance();
			endDateVal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(endDate));
			// For "day" this alias is advanced directly, which also moves fromDateVal; every other
			// case reassigns dateTemp before its loop.
			Calendar dateTemp = fromDateVal;
			switch (intervalType.toLowerCase()) {

			case "all":
				// fromDate must match a format getDateFormat recognises, and endDate must match
				// the millisecond pattern passed to getEndDateForGivenDate, or the
				// EMCalendarException from those helpers is rewrapped below.
				String epochStartDateStr = getStartDateForGivenDate(intervalType, fromDate,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar epochStartDate = Calendar.getInstance();
				epochStartDate.setTime(getStringToDate(epochStartDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				String epochEndDateStr = getEndDateForGivenDate(intervalType, endDate, "",
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar epochEndDate = Calendar.getInstance();
				epochEndDate.setTime(getStringToDate(epochEndDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				dateTemp = epochStartDate;
				// Example: 2022-06-15 to 2024-02-10 gives [2022-06-15..2022-12-31],
				// [2023-01-01..2023-12-31], [2024-01-01..2024-02-10].
				while (dateTemp.before(epochEndDate)) {
					Calendar newEpochEndDate = Calendar.getInstance();
					int year = dateTemp.get(Calendar.YEAR);
					// Month index 11 is December, so this is the last day of dateTemp's year,
					// carrying the current time of day.
					newEpochEndDate.set(year, 11, 31);
					JsonObject dateEpochMap = new JsonObject();
					if (dateTemp.before(fromDateVal)) {
						dateEpochMap.put("fromDate", df.format(fromDateVal.getTime()).substring(0, 10));
					} else {
						dateEpochMap.put("fromDate", df.format(dateTemp.getTime()).substring(0, 10));
					}
					if (newEpochEndDate.after(endDateVal)) {
						dateEpochMap.put("endDate", df.format(endDateVal.getTime()).substring(0, 10));
					} else {
						dateEpochMap.put("endDate", df.format(newEpochEndDate.getTime()).substring(0, 10));
					}
					dateList.add(dateEpochMap);
					dateTemp.add(Calendar.YEAR, 1);
				}
				break;

			case "quarter":
				String quarterlyStartDateStr = getStartDateForGivenDate(intervalType, fromDate,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar quarterlyStartDate = Calendar.getInstance();
				quarterlyStartDate.setTime(getStringToDate(quarterlyStartDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				String quarterlyEndDateStr = getEndDateForGivenDate(intervalType, endDate, "",
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar quarterlyEndDate = Calendar.getInstance();
				quarterlyEndDate.setTime(getStringToDate(quarterlyEndDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				dateTemp = quarterlyStartDate;
				while (dateTemp.before(quarterlyEndDate)) {
					Calendar newQuarterlyEndDate = Calendar.getInstance();
					// Copies dateTemp's date, adds three months, then sets day 0, which rolls back
					// to the last day of the previous month, i.e. the quarter's end: 2023-04-01
					// becomes 2023-07-01, then 2023-06-30.
					newQuarterlyEndDate.set(dateTemp.get(Calendar.YEAR), dateTemp.get(Calendar.MONTH),
							dateTemp.get(Calendar.DATE));
					newQuarterlyEndDate.add(Calendar.MONTH, 3);
					newQuarterlyEndDate.set(Calendar.DATE, 0);
					JsonObject dateEpochMap = new JsonObject();
					if (dateTemp.before(fromDateVal)) {
						dateEpochMap.put("fromDate", df.format(fromDateVal.getTime()).substring(0, 10));
					} else {
						dateEpochMap.put("fromDate", df.format(dateTemp.getTime()).substring(0, 10));
					}
					if (newQuarterlyEndDate.after(endDateVal)) {
						dateEpochMap.put("endDate", df.format(endDateVal.getTime()).substring(0, 10));
					} else {
						dateEpochMap.put("endDate", df.format(newQuarterlyEndDate.getTime()).substring(0, 10));
					}
					dateList.add(dateEpochMap);
					dateTemp.add(Calendar.MONTH, 3);
				}
				break;

			case "month":

				String monthStartDateStr = getStartDateForGivenDate(intervalType, fromDate,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar monthStartDate = Calendar.getInstance();
				monthStartDate.setTime(getStringToDate(monthStartDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				String monthEndDateStr = getEndDateForGivenDate(intervalType, endDate, "",
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar monthEndDate = Calendar.getInstance();
				monthEndDate.setTime(getStringToDate(monthEndDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				dateTemp = monthStartDate;
				while (dateTemp.before(monthEndDate)) {
					// The month end is derived by round-tripping the bucket start through the
					// millisecond pattern and getEndDateForGivenDate's "month" case.
					String dateTempStr = df.format(dateTemp.getTime());
					String newMonthEndDateStr = getEndDateForGivenDate(intervalType, dateTempStr, "",
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					Calendar newMonthEndDate = Calendar.getInstance();
					newMonthEndDate.setTime(getStringToDate(newMonthEndDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
					JsonObject dateMonthMap = new JsonObject();
					if (dateTemp.before(fromDateVal)) {
						dateMonthMap.put("fromDate", df.format(fromDateVal.getTime()).substring(0, 10));
					} else {
						dateMonthMap.put("fromDate", df.format(dateTemp.getTime()).substring(0, 10));
					}
					if (newMonthEndDate.after(endDateVal)) {
						dateMonthMap.put("endDate", df.format(endDateVal.getTime()).substring(0, 10));
					} else {
						dateMonthMap.put("endDate", df.format(newMonthEndDate.getTime()).substring(0, 10));
					}
					dateList.add(dateMonthMap);
					// Jumping to the month's last day and adding one day lands on the 1st of the
					// next month, whatever the month's length.
					dateTemp.set(Calendar.DAY_OF_MONTH, dateTemp.getActualMaximum(Calendar.DAY_OF_MONTH));
					dateTemp.add(Calendar.DATE, 1);
				}
				break;

			case "week":
				String weekStartDateStr = getStartDateForGivenDate(intervalType, fromDate,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar weekStartDate = Calendar.getInstance();
				weekStartDate.setTime(getStringToDate(weekStartDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

				String weekEndDateStr = getEndDateForGivenDate(intervalType, endDate, "",
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				Calendar weekEndDate = Calendar.getInstance();
				weekEndDate.setTime(getStringToDate(weekEndDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				dateTemp = weekStartDate;
				while (dateTemp.before(weekEndDate)) {
					// getEndDateForGivenDate's "week" case moves forward to the Sunday on or after
					// dateTemp, closing a Monday-to-Sunday bucket.
					String dateTempStr = df.format(dateTemp.getTime());
					String newWeekEndDateStr = getEndDateForGivenDate(intervalType, dateTempStr, "",
							"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					Calendar newWeekEndDate = Calendar.getInstance();
					newWeekEndDate.setTime(getStringToDate(newWeekEndDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
					JsonObject dateWeekMap = new JsonObject();
					if (dateTemp.before(fromDateVal)) {
						dateWeekMap.put("fromDate", df.format(fromDateVal.getTime()).substring(0, 10));
					} else {
						dateWeekMap.put("fromDate", df.format(dateTemp.getTime()).substring(0, 10));
					}
					if (newWeekEndDate.after(endDateVal)) {
						dateWeekMap.put("endDate", df.format(endDateVal.getTime()).substring(0, 10));
					} else {
						dateWeekMap.put("endDate", df.format(newWeekEndDate.getTime()).substring(0, 10));
					}
					dateList.add(dateWeekMap);
					// The loop always advances at least one day before looking for DAY_OF_WEEK 2
					// (Monday), so it cannot stay on the current Monday.
					dateTemp.add(Calendar.DATE, 1);
					while (dateTemp.get(Calendar.DAY_OF_WEEK) != 2) {
						dateTemp.add(Calendar.DATE, 1);
					}
				}
				break;

			case "day":
				// Both bounds are at midnight, so the loop stops just before endDateVal; the line
				// below appends the end day once, giving a single entry when fromDate equals
				// endDate or lies after it.
				while (dateTemp.before(endDateVal)) {
					JsonObject dateDayMap = new JsonObject();
					dateDayMap.put("fromDate", df.format(dateTemp.getTime()).substring(0, 10));
					dateDayMap.put("endDate", df.format(dateTemp.getTime()).substring(0, 10));
					dateList.add(dateDayMap);
					dateTemp.add(Calendar.DATE, 1);
				}
				dateList.add(new JsonObject().put("fromDate", df.format(endDateVal.getTime()).substring(0, 10))
						.put("endDate", df.format(endDateVal.getTime()).substring(0, 10)));
				break;
			}

			return dateList;
		} catch (Exception e) {

			LOGGER.error("Failed in parsing the given Date : ", e);
			// Any failure, including an EMCalendarException from the helper calls, is wrapped
			// again with its message.
			throw new EMCalendarException(e.getMessage(), e);
		}
	}

	/**
	 * Tries four patterns in a fixed order and returns the first that parses; since parsing is
	 * lenient and ignores trailing text, the order decides which pattern a string is reported as.
	 */
	public static synchronized String getDateFormat(String dateStr) {
		try {
			cal = Calendar.getInstance();
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(dateStr));
			return "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		} catch (ParseException e) {
			try {
				cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SSS'Z'").parse(dateStr));
				return "yyyy-MM-dd'T'HH:mm:SSS'Z'";
			} catch (ParseException e1) {
				try {
					cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SS'Z'").parse(dateStr));
					return "yyyy-MM-dd'T'HH:mm:SS'Z'";
				} catch (ParseException e2) {
					try {
						cal.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(dateStr));
						return "yyyy-MM-dd'T'HH:mm:ss'Z'";
					} catch (ParseException e3) {
						LOGGER.error(e3.getMessage());
						throw new EMCalendarException(
								"Found unknown date format. Mismatch with the exising date format!!!", e);
					}
				}
			}
		}
	}

	/**
	 * Returns 23:59:59 of the day holding the timestamp, read as seconds when shorter than 13
	 * digits; a timestamp of 0 instead returns the current time unchanged.
	 */
	public static synchronized String getToDate(Long timestamp) {

		cal = Calendar.getInstance();

		if (timestamp != 0) {
			if (String.valueOf(timestamp).length() < 13) {
				timestamp = timestamp * 1000L;
			}
			Date date = new Date(timestamp);
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
		}

		String endDate = df.format(cal.getTime());

		return endDate;
	}

	/**
	 * Parses with the caller's pattern and wraps any failure, including a null or invalid pattern,
	 * in EMCalendarException.
	 */
	public static Date getStringToDate(String dateVal, String dateFormat) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat(dateFormat).parse(dateVal));
		} catch (Exception e) {
			LOGGER.error("Failed in parsing the given Date ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}
		return cal.getTime();
	}

	/**
	 * Converts a date string to epoch seconds; a null string returns null, and only ParseException
	 * is wrapped.
	 */
	public static Integer getEpochTimestamp(String timestamp, String dateFormat) {

		if (timestamp == null) {
			return null;
		}

		long epoch = 0;

		try {

			SimpleDateFormat sdf = null;
			Date dt = null;
			switch (dateFormat) {

			case "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'":
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dt = sdf.parse(timestamp);
				break;

			case "yyyy-MM-dd'T'HH:mm:ss'Z'":
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dt = sdf.parse(timestamp);
				break;

			case "yyyy-MM-dd'T'HH:mm:SSS'Z'":
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SSS'Z'");
				dt = sdf.parse(timestamp);
				break;

			case "yyyy-MM-dd'T'HH:mm:SS'Z'":
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:SS'Z'");
				dt = sdf.parse(timestamp);
				break;

			case "yyyy-MM-dd":
				sdf = new SimpleDateFormat("yyyy-MM-dd");
				dt = sdf.parse(timestamp);
				break;

			default:
				// Any pattern not listed above falls back to the millisecond pattern rather than
				// being used as given.
				sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dt = sdf.parse(timestamp);
				break;
			}

			// Milliseconds are divided down to whole seconds, and the result is narrowed to int on
			// return.
			epoch = dt.getTime() / 1000L;
		} catch (ParseException e) {
			LOGGER.error("Failed in parsing the given Date ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}

		return (int) epoch;
	}

	/**
	 * Normalises a timestamp string to seconds: null, empty or "0" becomes the current time, and
	 * 13 digits are divided by 1000, e.g. "1700000000123" gives 1700000000; other lengths are
	 * returned as parsed, and non-numeric text is wrapped in EMCalendarException.
	 */
	public static Long getTimestampInSeconds(String timestampStr) {

		try {

			Long timestamp;
			if (null != timestampStr && !timestampStr.isEmpty()) {
				timestamp = Long.parseLong(timestampStr);
			} else {
				timestamp = new Date().getTime();
			}
			if (timestamp == 0) {
				timestamp = new Date().getTime();
			}
			if (timestamp != 0 && String.valueOf(timestamp).length() == 13) {
				timestamp = timestamp / 1000L;
			}
			return timestamp;
		} catch (Exception e) {
			LOGGER.error("Failed in parsing the given Date ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}
	}

	/**
	 * Aligns dateVal to the start of its period and formats it with dateFormat; the time of day
	 * from dateVal is kept, "day" returns dateVal itself unformatted, and an unknown interval
	 * returns null.
	 */
	public static String getStartDateForGivenDate(String intervalType, String dateVal, String dateFormat) {

		Calendar cal = Calendar.getInstance();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			String fromDate = "";
			// The input pattern is detected with getDateFormat, so dateVal must be in one of its
			// four forms even when only the date part is used.
			cal.setTime(new SimpleDateFormat(getDateFormat(dateVal)).parse(dateVal));
			int dateYear = cal.get(Calendar.YEAR);
			int dateMonth = cal.get(Calendar.MONTH);

			switch (intervalType.toLowerCase()) {

			case "all":
				cal.set(dateYear, 0, 1);
				fromDate = sdf.format(cal.getTime());
				return fromDate;

			case "quarter":
				// Integer division picks the quarter's first month: May is month 4, 4 / 3 * 3 = 3,
				// so April 1.
				int monthVal = (dateMonth / 3) * 3;
				cal.set(dateYear, monthVal, 1);
				fromDate = sdf.format(cal.getTime());
				return fromDate;

			case "month":
				cal.set(Calendar.DATE, 1);
				fromDate = sdf.format(cal.getTime());
				return fromDate;

			case "week":
				// DAY_OF_WEEK 2 is Monday; this walks back at most six days.
				while (cal.get(Calendar.DAY_OF_WEEK) != 2) {
					cal.add(Calendar.DATE, -1);
				}
				fromDate = sdf.format(cal.getTime());
				return fromDate;

			case "day":
				return dateVal;

			}
		} catch (Exception e) {
			LOGGER.error("Failed in parsing the given Date : ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Aligns dateVal, which must match dateFormat, to the end of its period; when endDate is
	 * non-empty the result is capped at endDate, whose format is detected with getDateFormat; a
	 * null endDate is wrapped in EMCalendarException.
	 */
	public static String getEndDateForGivenDate(String intervalType, String dateVal, String endDate,
			String dateFormat) {

		Calendar calendar = Calendar.getInstance();

		// Today's fields are captured before the calendar is overwritten with dateVal, for the
		// quarter clamp below.
		int presentYear = calendar.get(Calendar.YEAR);
		int presentMonth = calendar.get(Calendar.MONTH);
		int presentDay = calendar.get(Calendar.DATE);
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			String toDate = "";
			calendar.setTime(new SimpleDateFormat(dateFormat).parse(dateVal));
			int dateYear = calendar.get(Calendar.YEAR);
			int dateMonth = calendar.get(Calendar.MONTH);
			int dateDay = calendar.get(Calendar.DATE);

			switch (intervalType.toLowerCase()) {

			case "all":
				calendar.set(dateYear, 11, 31);
				break;

			case "quarter":
				// For a date in the current year and quarter, not after today by month or day, the
				// end is pulled in to today's date instead of the quarter end.
				if (dateYear == presentYear && dateMonth <= presentMonth && dateDay <= presentDay
						&& dateMonth > (presentMonth / 3) * 3) {
					calendar.set(presentYear, presentMonth, presentDay);
				} else {
					// Day 0 of the month after the quarter is the quarter's last day: May (4)
					// gives month 6, and set(year, 6, 0) gives June 30; December gives month 12,
					// which rolls to December 31.
					int monthVal = ((dateMonth / 3) + 1) * 3;
					calendar.set(dateYear, monthVal, 0);
				}
				break;

			case "month":
				calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
				break;

			case "week":
				// DAY_OF_WEEK 1 is Sunday, so the week ends on the Sunday on or after dateVal.
				while (calendar.get(Calendar.DAY_OF_WEEK) != 1) {
					calendar.add(Calendar.DATE, 1);
				}
				break;

			default:
				// "day" and unknown intervals keep dateVal's own instant, reparsed with its
				// detected format.
				calendar.setTime(new SimpleDateFormat(getDateFormat(dateVal)).parse(dateVal));
			}

			if (!endDate.isEmpty()) {
				Calendar toDateVal = Calendar.getInstance();
				toDateVal.setTime(new SimpleDateFormat(getDateFormat(endDate)).parse(endDate));
				if (calendar.after(toDateVal)) {
					toDate = sdf.format(toDateVal.getTime());
				} else {
					toDate = sdf.format(calendar.getTime());
				}
			} else {
				toDate = sdf.format(calendar.getTime());
			}

			return toDate;
		} catch (Exception e) {
			LOGGER.error("Failed in parsing the given Date ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}
	}

	/**
	 * Gives midnight, in the default time zone, of the local day that contains the epoch instant,
	 * so the date shown depends on the zone offset.
	 */
	public static synchronized String getDateOfEpoch() {

		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		String epochDate = df.format(cal.getTime());

		return epochDate;

	}

	/**
	 * Returns the current time in seconds whenever the millisecond count has 13 digits, not in
	 * milliseconds.
	 */
	public static Long getPresentTimeInMS() {

		Calendar cal = Calendar.getInstance();

		long timeInMs = 0;

		timeInMs = cal.getTimeInMillis();

		if (timeInMs != 0 && String.valueOf(timeInMs).length() == 13) {
			timeInMs = timeInMs / 1000L;
		}

		return timeInMs;
	}

	/**
	 * Parses dateVal with the given pattern and returns epoch seconds; a parse failure throws
	 * instead of returning the preset current time.
	 */
	public static Long dateToTimeStamp(String dateVal, String dateFormat) {
		Calendar cal = Calendar.getInstance();

		Long timeStamp = cal.getTimeInMillis() / 1000L;

		try {

			cal.setTime(new SimpleDateFormat(dateFormat).parse(dateVal));

			timeStamp = cal.getTimeInMillis() / 1000L;

			LOGGER.info("Converted Date to Timestamp : " + timeStamp);
		} catch (Exception e) {
			LOGGER.error("Failed in parsing the given Date ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}
		return timeStamp;

	}

	/**
	 * The month is zero-based as in Calendar, out-of-range values roll over leniently, and the
	 * time of day comes from the current clock.
	 */
	public static synchronized String getDateFromValue(int year, int month, int day) {

		Calendar cal = Calendar.getInstance();

		cal.set(year, month, day);

		String givenDate = df.format(cal.getTime());

		return givenDate;

	}

	/**
	 * Sets the calendar to the epoch and reads it back, so the result is 0.
	 */
	public static Long getEpochTimeInMS() {

		Calendar cal = Calendar.getInstance();

		long timeInMs = 0;

		cal.setTimeInMillis(0);

		timeInMs = cal.getTimeInMillis();

		return timeInMs;
	}

	/**
	 * Chooses a bucket size from the age of the earliest date: up to 365 days gives month, up to 4
	 * × 365 days gives quarter, and anything older gives all; e.g. a date 200 days old yields
	 * month.
	 */
	public static String getIntervalDifference(String minDateString) {

		String allIntervalType = EMIntervalType.all.toString();
		// Only the first ten characters are parsed; a shorter string throws
		// StringIndexOutOfBoundsException here, before the try block.
		Date date = getStringToDate(minDateString.substring(0, 10), "yyyy-MM-dd");

		try {
			Calendar calender = Calendar.getInstance();
			calender.setTime(date);

			Long startTimeStamp = calender.getTimeInMillis();
			Long endTimeStamp = Calendar.getInstance().getTimeInMillis();
			Long difference = endTimeStamp - startTimeStamp;

			// 31536000000 is 365 × 86400000 ms, and 126144000000 is four times that; leap days are
			// not counted.
			if (difference <= 31536000000L) { // One year in milliseconds
				allIntervalType = EMIntervalType.month.toString();
			} else if (difference <= 126144000000L && difference > 31536000000L) { // 4 years in milliseconds
				allIntervalType = EMIntervalType.quarter.toString();
			} else {
				allIntervalType = EMIntervalType.all.toString();
			}
		} catch (Exception e) {
			LOGGER.error("Failed in parsing the given Date: ", e);
			throw new EMCalendarException(e.getMessage(), e);
		}

		return allIntervalType;
	}

	/**
	 * Parses a JSON array string and keeps only the objects that carry face_value, interval_type
	 * and duration, in their original order; malformed JSON or a non-object element is wrapped in
	 * EMCalendarException.
	 */
	public static JsonArray getAllTimeline(String timelineObjStr) {

		JsonArray timelineArr = new JsonArray();
		try {

			JsonArray tempArr = new JsonArray(timelineObjStr);
			JsonObject tempObj = new JsonObject();
			for (int index = 0; index < tempArr.size(); index++) {
				tempObj = tempArr.getJsonObject(index);
				if (tempObj.containsKey("face_value") && tempObj.containsKey("interval_type")
						&& tempObj.containsKey("duration")) {
					timelineArr.add(tempObj);
				}
			}
			return timelineArr;

		} catch (Exception e) {
			LOGGER.error("Invalid timeline input from config - " + e);
			throw new EMCalendarException(e.getMessage(), e);
		}

	}

	/**
	 * Returns the face_value of each entry that passes getAllTimeline's filter, in array order.
	 */
	public static List<String> getAllTimelineFaceValue(String timelineObjStr) {

		LOGGER.info("Fetching timeline value " + timelineObjStr);
		List<String> faceValueList = new ArrayList<>();
		JsonArray timelineArr = getAllTimeline(timelineObjStr);
		for (int index = 0; index < timelineArr.size(); index++) {
			faceValueList.add(timelineArr.getJsonObject(index).getString("face_value"));
		}
		return faceValueList;
	}
}
