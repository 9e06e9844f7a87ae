package com.ixrovik.presencepro.util;

import com.ixrovik.presencepro.PPApp;
import com.ixrovik.protectedpro.R;

import java.text.DecimalFormat;

/**
 * Schedule strings follow the buildCron layout: seconds, minutes, hours, day of month, month, day
 * of week, year.
 */
public class ScheduleFormatter {

	private static DecimalFormat twoDigits = new DecimalFormat("00"); 

	/**
	 * Creates a readable description for the provided cron-formatted schedule string.
	 */
	public static String describeSchedule(String schedule) {

		String[] arguments = schedule.split(" ");

		int hoursInt = Integer.valueOf(arguments[2]);

		// Hour 12 stays 12 and 13 becomes 1; am/pm is taken from the raw hour.
		if (hoursInt != 12) {
			hoursInt = (hoursInt % 12 == 0) ? 12 : hoursInt % 12;
		}

		// Minutes are padded to two digits, so 5 becomes "05".
		String minutes = String.valueOf(twoDigits.format(Integer.valueOf(arguments[1])));

		String amPm = (Integer.valueOf(arguments[2]) < 12) 
				? PPApp.appContext.getString(R.string.am)
				: PPApp.appContext.getString(R.string.pm);

		String time = hoursInt + ":" + minutes;

		// determine the repeat status
		String dayOfWeek = arguments[5];
		String days = "";

		if (dayOfWeek.equals("*")) {

			days = PPApp.appContext.getString(R.string.rule_schedule_everyday_repeats);
		}
		else if (dayOfWeek.contains(",")) {

			days = PPApp.appContext.getString(R.string.on) + " ";

			String[] daysArr = dayOfWeek.split(",");

			for (int i = 0; i < daysArr.length; i++) {
				if (i == daysArr.length - 1) {
					days += dayName(daysArr[i]);
				} 
				else {
					days += dayName(daysArr[i]) + " & ";
				}
			}
		}
		else {
			days = PPApp.appContext.getString(R.string.on) + " "
					+ dayName(dayOfWeek);
		}

		return PPApp.appContext.getString(R.string.schedule_str, time, amPm, days);
	}

	/**
	 * Creates a readable description for the provided cron-formatted schedule string,
	 * considering only the time portion of the provided string.
	 */
	public static String describeTime(String schedule) {

		String[] arguments = schedule.split(" ");

		int hoursInt = Integer.valueOf(arguments[2]);

		if (hoursInt != 12) {
			hoursInt = (hoursInt % 12 == 0) ? 12 : hoursInt % 12;
		}

		String minutes = String.valueOf(twoDigits.format(Integer.valueOf(arguments[1])));

		String amPm = (Integer.valueOf(arguments[2]) < 12)
				? PPApp.appContext.getString(R.string.am)
				: PPApp.appContext.getString(R.string.pm);

		String time = hoursInt + ":" + minutes;

		return PPApp.appContext.getString(R.string.schedule_time_day_apm, time, amPm);
	}

	/**
	 * daysFlag is a seven-bit mask where bit 0 is Sunday. Example: "3" gives Sun & Mon, and "127"
	 * (all seven bits) gives the everyday text. A null flag returns "".
	 */
	public static String describeWeekdays(String daysFlag) {

		if (daysFlag == null) {
			return "";
		}

		String days = "";

		if (daysFlag.equals("127")) {
			days = PPApp.appContext.getString(R.string.rule_schedule_everyday_repeats);
		}
		else {

			int[] d = toBitArray(Integer.valueOf(daysFlag));

			int count = 0;

			for (int i = 0; i < d.length; i++) {
				if (d[i] == 1) {
					if (i > 0 && count > 0) {
						days += " & ";
					}

					count++;
					days += dayName(String.valueOf(i + 1));
				}
			}
		}

		return days;
	}

	/**
	 * Converts a time value to a readable string in
	 * the form {hh}:{mm} {am/pm}
	 * 
	 * @param time - the time value in seconds
	 */
	public static String formatTime(int time) {

		long longTime = (long) time;

		int hours = (int) (longTime / 3600);
		int minutes = (int) ((longTime - (hours * 3600)) / 60);

		String amPm = (hours < 12) ? PPApp.appContext.getString(R.string.am) : PPApp.appContext.getString(R.string.pm);
		hours = hours > 12 ? hours - 12 : hours;

		String clock = twoDigits.format(hours) + ":" + twoDigits.format(minutes);

		return PPApp.appContext.getString(R.string.schedule_time_day_apm, clock, amPm);
	}

	/**
	 * convert the scheduled time values into seconds.
	 *
	 * @param values - an array containing [SECONDS] [MINUTES] [HOURS]
	 */
	public static String toSeconds(long[] values) {
		// Example: [5, 30, 1] gives 5 + 1800 + 3600 = "5405".
		return String.valueOf(values[0] + (60 * values[1]) + (3600 * values[2]));
	}

	
	/**
	 * build a cron-formatted string based upon an array
	 * of values that represent a selected time and day.
	 *
	 * @param values - an array containing [HOURS] [MINUTES] [DAYS OF WEEK]
	 */
	public static String buildCron(String[] values) {

		// seconds
		String cron = "0";

		// minutes
		cron = cron + " " + values[1];

		// hours
		cron = cron + " " + values[0];

		// dom (day of month)
		cron = cron + " " + "?";

		// month (* = every month)
		cron = cron + " " + "*";

		// dow (day of week)
		cron = cron + " " + values[2];

		// year (* == any year)
		cron = cron + " " + "*";

		return cron;
	}

	/**
	 * value must fit in seven bits, since an eighth bit would index past the array. Index i holds
	 * bit i, least significant first.
	 */
	private static int[] toBitArray(int value) {

		int[] bits = new int[7];
		int i = 0;

		while (value != 0) {
			bits[i++] = value & 1;
			value >>>= 1;
		}

		return bits;
	}

	/**
	 * "1" is Sunday through "7" Saturday; any other text returns null.
	 */
	private static String dayName(String dayOfWeek) {

		if (dayOfWeek.equals("1")) {
			return PPApp.appContext.getString(R.string.sun);
		} 
		else if (dayOfWeek.equals("2")) {
			return PPApp.appContext.getString(R.string.mon);
		} 
		else if (dayOfWeek.equals("3")) {
			return PPApp.appContext.getString(R.string.tue);
		} 
		else if (dayOfWeek.equals("4")) {
			return PPApp.appContext.getString(R.string.wed);
		} 
		else if (dayOfWeek.equals("5")) {
			return PPApp.appContext.getString(R.string.thu);
		} 
		else if (dayOfWeek.equals("6")) {
			return PPApp.appContext.getString(R.string.fri);
		}
		else if (dayOfWeek.equals("7")) {
			return PPApp.appContext.getString(R.string.sat);
		}

		return null;
	}
}
