/*
 * Builds display text with colour markup for an OperationHour, showing which weekdays, hours and
 * dates it covers, for both open and closed entries. formatOpeningHours copies the seven weekday
 * flags into an array and chooses a layout from isOpen() and the ALL_YEAR, ON_DATE or FOR_PERIOD
 * range type. buildDayRanges groups the flags into runs and lone days. appendDayList writes the
 * lone days, formatDayRanges writes the runs, formatTimeRange adds the hours and formatPeriodDates
 * adds the date span. Both public format methods store their language argument in a shared static
 * field that formatTimeRange reads, so a direct formatTimeRange call uses the language from the
 * most recent format call, or "en" if none was made.
 */
package com.velbevik.tools;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.enums.PeriodType;
import com.velbevik.model.OperationHour;
import com.velbevik.view.web.WebViewHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public final class OpeningHoursFormatter {
	/**
	 * String resource ids ordered Monday to Sunday, matching the days array. buildDayRanges stores
	 * these ids rather than indexes, so later code compares against R.string constants.
	 */
	final static int[] dayNames = {R.string.Mon, R.string.Tue, R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat, R.string.Sun};

	/**
	 * Read only by formatTimeRange, where "no" (any case) turns off the start-at-midnight wording.
	 */
	private static String language = "en";

	public static String formatOpeningHours(final Context ctx, final OperationHour opHour, String language) {
		OpeningHoursFormatter.language = language;
		// Only a flag equal to 1 counts as open in buildDayRanges; any other value counts as
		// closed.
		final int[] days = new int[7];
		days[0] = opHour.monday;
		days[1] = opHour.tuesday;
		days[2] = opHour.wednesday;
		days[3] = opHour.thursday;
		days[4] = opHour.friday;
		days[5] = opHour.saturday;
		days[6] = opHour.sunday;
		StringBuilder sb = new StringBuilder();
		DateFormat dateFormat = AndroidUtils.getMediumDateNoYearFormat(ctx);
		final PeriodType type = opHour.rangeType;
		final boolean opened = opHour.isOpen();
		if (opened) {
			if (type == PeriodType.ALL_YEAR) {
				final int opens = opHour.sumDays();
				// When sumDays reports 7, the full-week phrase replaces the day and range text.
				if (opens == 7) {
					sb.append(" ").append(formatEveryDay(ctx, opHour));
					return sb.toString();
				}
				// Lone days go into sb first, so any range text comes after them.
				DayRanges ranges = buildDayRanges(days);
				final boolean needsComma = appendDayList(ctx, ranges, sb);
				// With no runs, the hours follow the lone days directly; blank hours fall back to
				// a coloured "Open".
				if (ranges.ranges.isEmpty()) {
					if (needsComma) sb.append(" ");
					String s = formatTimeRange(ctx, opHour);
					if (AppUtils.isBlank(s)) {
						sb.append(colorize(ctx.getString(R.string.Open), ctx));
					}
					else {
						sb.append(s);
					}
				}
				else {
					// The comma separates the lone days from the run text that follows.
					if (needsComma) sb.append(", ");
					sb.append(formatDayRanges(ctx, ranges));
					sb.append(" ").append(colorize(formatTimeRange(ctx, opHour), ctx));
				}
				return sb.toString();
			}
			else if (type == PeriodType.ON_DATE) {
				// A filled builder means hours exist, so they follow the date after a colon;
				// otherwise the date is followed by "Open".
				sb.append(formatTimeRange(ctx, opHour));
				if (sb.length() > 0) {
					return dateFormat.format(opHour.onDate) + ": " + sb.toString();
				}
				else {
					return dateFormat.format(opHour.onDate) + " " + colorize(ctx.getString(R.string.Open), ctx);
				}
			}
			else if (type == PeriodType.FOR_PERIOD) {
				// needsBr is false, so the period ends with a plain ":" and the day text stays on
				// the same line.
				sb.append(formatPeriodDates(ctx, opHour, false));
				int opens = opHour.sumDays();
				if (opens == 7) {
					sb.append(colorize(" " + formatEveryDay(ctx, opHour), ctx));
					return sb.toString();
				}
				else {
					DayRanges ranges = buildDayRanges(days);
					final boolean needsComma = appendDayList(ctx, ranges, sb);
					// Written whenever lone days were added, before the run text is checked for
					// blankness.
					if (needsComma) sb.append(", ");
					String s = formatDayRanges(ctx, ranges);
					if (!AppUtils.isBlank(s)) {
						sb.append(" ").append(colorize(s, ctx)).append(" ");
					}
					sb.append(formatTimeRange(ctx, opHour));
					return sb.toString();
				}
			}
		}
		else {
			if (type == PeriodType.ALL_YEAR) {
				// Closed all-year layout: run text first, then hours and a newline, then lone
				// days.
				DayRanges ranges = buildDayRanges(days);
				String s = formatDayRanges(ctx, ranges);
				if (!AppUtils.isBlank(s)) {
					sb.append(colorize(s, ctx)).append(" ");
				}
				s = formatTimeRange(ctx, opHour);
				if (!AppUtils.isBlank(s)) {
					sb.append(s).append("\n");
				}
				appendDayList(ctx, ranges, sb);
				// Trimming treats pieces that are only spaces or a newline as empty, which leaves
				// a bare "Closed".
				if (sb.toString().trim().length() > 0) {
					return ctx.getString(R.string.Closed) + ": " + colorize(sb.toString(), ctx);
				}
				else {
					return ctx.getString(R.string.Closed);
				}
			}
			else if (type == PeriodType.ON_DATE) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(opHour.onDate);
				String s = formatTimeRange(ctx, opHour);
				if (AppUtils.isBlank(s)) {
					return dateFormat.format(opHour.onDate) + ": " + colorize(ctx.getString(R.string.Closed), ctx);
				}
				else {
					return dateFormat.format(opHour.onDate) + ": " + colorize(ctx.getString(R.string.Closed), ctx) + " " + s;
				}
			}
			else if (type == PeriodType.FOR_PERIOD) {
				final int opens = opHour.sumDays();
				// sumDays of 0 means no weekday is flagged, so the whole period is shown as
				// closed.
				if (opens == 0) { // closed always
					return sb.append(formatPeriodDates(ctx, opHour, opened)).append(WebViewHelper.bold(ctx.getString(R.string.Closed))).append(" ").append(formatTimeRange(ctx, opHour)).toString();
				}
				DayRanges ranges = buildDayRanges(days);
				// opened is false in this branch, so a line break after the period is used only
				// when there is more than one run.
				String s = formatPeriodDates(ctx, opHour, ranges.ranges.size() > 1 || opened);
				if (!AppUtils.isBlank(s)) {
					sb.append(s).append(" ");
				}
				appendDayList(ctx, ranges, sb);
				// Each run is written as "Closed <first>–<last>" on its own line; a
				// Monday-to-Sunday run is written as just "Closed".
				Iterator<int[]> iterator = ranges.ranges.iterator();
				while (iterator.hasNext()) {
					final int[] range = iterator.next();
					final int start = range[0];
					final String ds = ctx.getString(start);
					final int end = range[1];
					final String de = ctx.getString(end);
					if (start == R.string.Mon && end == R.string.Sun) {
						sb.append(colorize(ctx.getString(R.string.Closed), ctx));
					}
					else {
						sb.append(colorize(ctx.getString(R.string.Closed) + " " + ctx.getString(R.string.STRING_TIRET_STRING, ds, de), ctx));
						sb.append("\n");
					}
				}
				return sb.append(" ").append(formatTimeRange(ctx, opHour)).toString();
			}
		}
		// Reached when rangeType matches none of the three handled types.
		return sb.toString();
	}

	/**
	 * Returns text only for FOR_PERIOD entries that have both dates, formatted as long dates in
	 * the current app locale; otherwise returns "".
	 */
	public static String formatValidPeriod(final Context context, final OperationHour opHour, String language) {
		OpeningHoursFormatter.language = language;
		if (opHour.rangeType == PeriodType.FOR_PERIOD) {
			final Date start = opHour.startDate;
			final Date end = opHour.endDate;
			if (start != null && end != null) {
				final DateFormat f = DateFormat.getDateInstance(DateFormat.LONG, AppPreferences.getCurrentLocale(context));
				return context.getString(R.string.Valid_from_STRING_to_STRING, f.format(start), f.format(end));
			}
		}
		return "";
	}

	// Appends the single open days; returns true if any were appended.
	private static boolean appendDayList(Context ctx, DayRanges ranges, StringBuilder sb) {
		final ArrayList<Integer> singleDays = ranges.singleDays;
		boolean needsComma = false;
		for (final int ds : singleDays) {
			final String name = ctx.getString(ds);
			sb.append(name).append(", ");
			if (!needsComma) {
				needsComma = true;
			}
		}
		// Strips the trailing ", " left by the loop, for example "Sat, Sun, " becomes "Sat, Sun".
		// Only a comma followed by one more character is removed.
		final int l = sb.length();
		if (l > 1) {
			final int n = l - 2;
			if (sb.charAt(n) == ',') {
				sb.deleteCharAt(l - 1);
				sb.deleteCharAt(n);
			}
		}
		return needsComma;
	}

	/**
	 * Branches are checked in order: end at midnight, start at midnight (skipped for "no"), start
	 * only, end only, then both times. In the first four branches a minute of -1 prints as 0 when
	 * the hour is above 0. In the last branch any negative minute prints as 0, so 9:-1 to 17:30
	 * gives 9:00 to 17:30. Non-blank results are coloured.
	 */
	public static String formatTimeRange(final Context ctx, final OperationHour opHour) {
		// TIME RANGE
		String timeRange;
		if (opHour.hasTimeRange()) {
			if (opHour.endsAtMidnight()) {
				timeRange = ctx.getString(R.string.from_STRING_to_STRING, ctx.getString(R.string.towDigitPattern, opHour.startHour) + ":" + ctx.getString(R.string.towDigitPattern, opHour.startHour > 0 && opHour.startMinute == -1 ? 0 : opHour.startMinute), ctx.getString(R.string.midnight));
			}
			else if (opHour.startsAtMidnight() && !language.equalsIgnoreCase("no")) {
				timeRange = ctx.getString(R.string.from_STRING_to_STRING, ctx.getString(R.string.midnight), ctx.getString(R.string.towDigitPattern, opHour.startHour) + ":" + ctx.getString(R.string.towDigitPattern, opHour.startHour > 0 && opHour.startMinute == -1 ? 0 : opHour.startMinute));
			}
			else if (opHour.hasOnlyStart()) {
				// Noon is written as 12 with a minute of 0 or -1.
				if (opHour.startHour == 12 && (opHour.startMinute == 0 || opHour.startMinute == -1)) {
					timeRange = ctx.getString(R.string.from__STRING_, ctx.getString(R.string.noon));
				}
				else {
					timeRange = ctx.getString(R.string.from__STRING_, ctx.getString(R.string.towDigitPattern, opHour.startHour) + ":" + ctx.getString(R.string.towDigitPattern, opHour.startHour > 0 && opHour.startMinute == -1 ? 0 : opHour.startMinute));
				}
			}
			else if (opHour.hasOnlyEnd()) {
				timeRange = ctx.getString(R.string.until__STRING_, ctx.getString(R.string.towDigitPattern, opHour.endHour) + ":" + ctx.getString(R.string.towDigitPattern, opHour.endHour > 0 && opHour.endMinute == -1 ? 0 : opHour.endMinute));
			}
			else {
				timeRange = ctx.getString(R.string.from_STRING_to_STRING, ctx.getString(R.string.towDigitPattern, opHour.startHour) + ":" + ctx.getString(R.string.towDigitPattern, opHour.startMinute > 0 ? opHour.startMinute : 0), ctx.getString(R.string.towDigitPattern, opHour.endHour) + ":" + ctx.getString(R.string.towDigitPattern, opHour.endMinute > 0 ? opHour.endMinute : 0));
			}
		}
		else {
			return "";
		}
		if (AppUtils.isBlank(timeRange)) {
			return timeRange;
		}
		else {
			return colorize(timeRange, ctx);
		}
	}

	public static String colorize(String s, Context ctx) {
		// Masking drops the alpha byte before formatting, so 0xFF1A2B3C becomes "#1A2B3C".
		final String color = String.format("#%06X", 0xFFFFFF & AndroidUtils.getColorCompat(ctx, R.color.TGMainColor));
		return WebViewHelper.colorText(s, color);
	}

	/**
	 * Both dates give " start to end:", and ":<br>" is used instead when needsBr is set. A single
	 * date gives " from …" or " until …" with no colon. No dates gives "". Non-empty results start
	 * with a space so they can be joined to earlier text.
	 */
	private static String formatPeriodDates(Context context, OperationHour opHour, boolean needsBr) {
		Date start = opHour.startDate;
		Date end = opHour.endDate;
		if (start != null && end != null) {
			final DateFormat dateFormat = AndroidUtils.getMediumDateNoYearFormat(context);
			String s = context.getString(R.string.STRING_to_STRING, dateFormat.format(start), dateFormat.format(end));
			if (needsBr)
				s += ":<br>";
			else
				s += ":";
			return " " + s;
		}
		else {
			if (start != null) {
				return " " + context.getString(R.string.from__STRING_, AndroidUtils.getMediumDateNoYearFormat(context).format(start));
			}
			else if (end != null) {
				return " " + context.getString(R.string.until__STRING_, AndroidUtils.getMediumDateNoYearFormat(context).format(end));
			}
			else {
				return "";
			}
		}
	}


	private static String formatDayRanges(Context ctx, DayRanges ranges) {
		final StringBuilder sb = new StringBuilder();
		// A Mon–Sun, Mon–Fri or Sat–Sun run appends its phrase and ends the loop, so later runs
		// are not written. Other runs are written as "A–B," joined by spaces, so runs Mon–Tue and
		// Thu–Fri give "Mon–Tue, Thu–Fri" once the final comma is cut.
		for (int k = 0, count = ranges.ranges.size(); k < count; k++) {
			final int[] range = ranges.ranges.get(k);
			if (range[0] == R.string.Mon && range[1] == R.string.Sun) {
				sb.append(ctx.getString(R.string.every_day));
				break;
			}
			else if (range[0] == R.string.Mon && range[1] == R.string.Fri) {
				sb.append(ctx.getString(R.string.weekdays));
				break;
			}
			else if (range[0] == R.string.Sat && range[1] == R.string.Sun) {
				sb.append(ctx.getString(R.string.on_weekends));
				break;
			}
			else {
				if (k > 0) sb.append(" ");
				final String ds = ctx.getString(range[0]);
				final String de = ctx.getString(range[1]);
				sb.append(ctx.getString(R.string.STRING_TIRET_STRING, ds, de)).append(",");
			}
		}
		final int l = sb.length();
		if (l > 0) {
			if (sb.charAt(l - 1) == ',') {
				sb.deleteCharAt(l - 1);
			}
		}
		return sb.toString();
	}

	private static String formatEveryDay(Context ctx, OperationHour opHour) {
		// Returns plain "Open" only when both hours are -1, or when all hours and minutes are 0;
		// any other value gets "every day" plus the time range.
		if ((opHour.endHour == -1 || opHour.startHour == -1)) {
			if (opHour.endHour == -1 && opHour.startHour == opHour.endHour) {
				return ctx.getString(R.string.Open);
			}
		}
		else if (opHour.endHour == 0 && opHour.startHour == 0 && opHour.endMinute == 0 && opHour.startMinute == 0) {
			return ctx.getString(R.string.Open);
		}
		return ctx.getString(R.string.every_day) + " " + formatTimeRange(ctx, opHour);
	}

	/**
	 * Output of buildDayRanges: ranges holds {firstDayId, lastDayId} pairs and singleDays holds
	 * lone day ids, both taken from dayNames.
	 */
	static final class DayRanges {

		final ArrayList<int[]> ranges = new ArrayList<>();

		final ArrayList<Integer> singleDays = new ArrayList<>();

		public DayRanges() {}
	}

	// Groups consecutive open days into ranges; an isolated open day is kept as a single day.
	private static DayRanges buildDayRanges(int[] days) {
		final DayRanges result = new DayRanges();
		// start and end hold day resource ids, and -1 means unset. A closed day flushes a pending
		// start as a run if end is set, or as a lone day if not.
		int start = -1;
		int end = -1;
		for (int i = 0; i < 7; i++) {
			if (days[i] == 1) {
				if (start == -1) {
					final int displayName = dayNames[i];
					// Sunday has no later closed day to flush it, so the last index is flushed
					// here. For flags 1,1,0,1,0,0,1 the result is run Mon–Tue and lone days Thu
					// and Sun; with Sat and Sun open the Sunday branch below adds run Sat–Sun.
					if (i == 6) {
						if (displayName != start && end != start) {
							result.ranges.add(new int[]{displayName, end});
						}
						else if (displayName != start) {
							result.singleDays.add(displayName);
						}
					}
					start = displayName;
				}
				else {
					end = dayNames[i];
					if (i == 6) {
						if (start != -1 && end != -1) {
							result.ranges.add(new int[]{start, end});
						}
						else if (start != -1) {
							result.singleDays.add(start);
						}
					}
				}
			}
			else {
				if (start != -1 && end != -1) {
					result.ranges.add(new int[]{start, end});
					start = end = -1;
				}
				else if (start != -1) {
					result.singleDays.add(start);
					start = end = -1;
				}
			}
		}
		return result;
	}
}
