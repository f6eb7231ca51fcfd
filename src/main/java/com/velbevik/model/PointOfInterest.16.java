package com.velbevik.model;

import com.velbevik.constants.ComparisonResult;
import com.velbevik.enums.PeriodType;
import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Point Of Interest
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {
	private final HashMap<Date, Boolean> availabilityCache = new HashMap<Date, Boolean>();
	private ArrayList<OperationHour> operationHours;
	public boolean selected;
	public String title;
	public int poiId;
	public int mtripId;

	public final boolean isAvailableOn(Date day, Database db) {
		boolean result;
		if (availabilityCache.containsKey(day)) {
			return availabilityCache.get(day);
		}
		boolean somedayAvailable = !loadTrips(db, day, day).isEmpty();
		// if nothing is found, then check operation hours
		if (!somedayAvailable) {
			// A POI with no trips on this day is available only when it has no opening-hour
			// records at all.
			somedayAvailable = OperationHour.hasOpenHours(db, mtripId) ? false : true;
			// put result to availability cache
			availabilityCache.put(day, somedayAvailable);
			return somedayAvailable;
		}
		// check operations
		result = false;
		// The calendar is reused for the entries' dates below, so the target day's fields are read
		// into locals first.
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		int day_ = cal.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int month = cal.get(Calendar.MONTH);
		Iterator<OperationHour> operationHoursIterator = operationHours.iterator();
		boolean hasRestrictions = false;
		while (operationHoursIterator.hasNext()) {
			OperationHour operationHour = operationHoursIterator.next();
			boolean checkDay = false;
			if (operationHour.rangeType == PeriodType.ON_DATE) {
				if (operationHour.onDate == null)
					continue;
				cal.setTime(operationHour.onDate);
				int day2 = cal.get(Calendar.DAY_OF_MONTH);
				int month2 = cal.get(Calendar.MONTH);
				// The year is ignored, so an ON_DATE entry recurs on the same day and month every
				// year.
				if (day_ == day2 && month == month2) {
					// A state 0 entry with any non-zero hour or minute limits the hours but does
					// not close the day.
					if (operationHour.state == 0) {
						// closed for the whole day only when no hours are given
						if (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0
								&& operationHour.startMinute == 0) {
							// false stored in cache, could be used next time
							availabilityCache.put(day, false);
							return false;
						}
					} else if (operationHour.state == 1) {
						availabilityCache.put(day, true);
						return true;
					}
				}
				if (operationHour.state == 1) {
					hasRestrictions = true;
				}
				continue;
			} else if (operationHour.rangeType == PeriodType.ALL_YEAR) {
				boolean b = false;
				// there is 1 as SUNDAY
				switch (dayOfWeek) {
				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
				case 1:
					b = operationHour.sunday == 1;
					break;
				case 2:
					b = operationHour.monday == 1;
					break;
				case 3:
					b = operationHour.tuesday == 1;
					break;
				case 4:
					b = operationHour.wednesday == 1;
					break;
				case 5:
					b = operationHour.thursday == 1;
					break;
				case 6:
					b = operationHour.friday == 1;
					break;
				case 7:
					b = operationHour.saturday == 1;
					break;
				}
				if (b) {
					if (operationHour.state == 1) {
						result = true;
					} else if (operationHour.state == 0) {
						if (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0
								&& operationHour.startMinute == 0) {
							availabilityCache.put(day, false);
							return false;
						}
					}
				}
				if (operationHour.state == 1) {
					hasRestrictions = true;
				}
				continue;
			} else if (operationHour.rangeType == PeriodType.FOR_PERIOD) {
				checkDay = true;
			}
			if (checkDay) {
				// check the period
				// trying to check the day of week
				boolean correctDayOfWeek = false;
				switch (dayOfWeek) {
				case 1:
					correctDayOfWeek = operationHour.sunday == 1;
					break;
				case 2:
					correctDayOfWeek = operationHour.monday == 1;
					break;
				case 3:
					correctDayOfWeek = operationHour.tuesday == 1;
					break;
				case 4:
					correctDayOfWeek = operationHour.wednesday == 1;
					break;
				case 5:
					correctDayOfWeek = operationHour.thursday == 1;
					break;
				case 6:
					correctDayOfWeek = operationHour.friday == 1;
					break;
				case 7:
					correctDayOfWeek = operationHour.saturday == 1;
					break;
				}
				// trying to check the correct period (month and day)
				boolean correctPeriod = false;
				// check month and day, if available
				if (operationHour.startDate != null && operationHour.endDate != null) {
					cal.setTime(operationHour.startDate);
					int monthStart = cal.get(Calendar.MONTH);
					int dayStart = cal.get(Calendar.DAY_OF_MONTH);
					cal.setTime(operationHour.endDate);
					int monthEnd = cal.get(Calendar.MONTH);
					int dayEnd = cal.get(Calendar.DAY_OF_MONTH);
					if (operationHour.endDate.compareTo(operationHour.startDate) != ComparisonResult.NSOrderedAscending
							.value) {
						// Dates are compared by month and day only. For example, with June 1 to
						// August 31, July 15 gives month 6, which lies between 5 and 7 (months are
						// 0-based).
						correctPeriod |= (month > monthStart || (month == monthStart && day_ >= dayStart))
								&& (month < monthEnd || (month == monthEnd && day_ <= dayEnd));
						if (!correctPeriod) {
							// If month and day do not match, this falls back to full dates, which
							// excludes both end dates.
							correctPeriod = day.after(operationHour.startDate) && day.before(operationHour.endDate);
						}
					} else {
						// season interval over year
						correctPeriod |= (month < monthStart || (month == monthStart && day_ <= dayStart))
								|| (month > monthEnd || (month == monthEnd && day_ >= dayEnd));
					}
				} else if (operationHour.startDate == null) {
					// if only one date defined..
					if (operationHour.endDate != null) {
						cal.setTime(operationHour.endDate);
						int monthEnd = cal.get(Calendar.MONTH);
						int dayEnd = cal.get(Calendar.DAY_OF_MONTH);
						// With only an end date, the period runs from the start of the year to
						// that date.
						correctPeriod = month < monthEnd || (month == monthEnd && day_ <= dayEnd);
					} else {
						// no dates at all means the whole year
						correctPeriod = true;
					}
				} else {
					cal.setTime(operationHour.startDate);
					int monthStart = cal.get(Calendar.MONTH);
					int dayStart = cal.get(Calendar.DAY_OF_MONTH);
					// With only a start date, the period runs from that date to the end of the
					// year.
					correctPeriod = month > monthStart || (month == monthStart && day_ >= dayStart);
				}
				// both the day of week and the period fit
				if (correctDayOfWeek && correctPeriod) {
					if (operationHour.state == 1) {
						result = true;
					} else if (operationHour.state == 0) {
						// closed for the whole day only when no hours are given
						if (operationHour.endHour == 0 && operationHour.startHour == 0 && operationHour.endMinute == 0
								&& operationHour.startMinute == 0) {
							// store it for later quick calls to these methods
							availabilityCache.put(day, false);
							return false;
						}
					}
				}
				if (operationHour.state == 1) {
					hasRestrictions = true;
				}
			}
		}
		// A day counts as open only if an entry with state 1 matched it, unless no entry has state
		// 1, in which case the day is open by default.
		if (!hasRestrictions) {
			availabilityCache.put(day, true);
			result = true;
		} else {
			availabilityCache.put(day, result);
		}
		return result;
	}

	/**
	 * @param day1 first day of the range
	 * @param day2 last day of the range
	 * 
	 * @return <b>true</b> if point available for traveling in this range
	 */
	public final boolean isAvailableInRange(Date day1, Date day2, Database db) {
		if (day1 == null) {
			return true;
		}
		try {
			// The cache is keyed by day1 alone and shared with isAvailableOn, so an earlier
			// single-day answer is returned for any range starting on that day.
			if (availabilityCache.containsKey(day1)) {
				return availabilityCache.get(day1);
			}
			boolean somedayAvailable = loadTrips(db, day1, day2).isEmpty() ? true : false;
			if (somedayAvailable) {
				boolean o = OperationHour.hasOpenHours(db, mtripId);
				if (o) {
					somedayAvailable = false;
				}
				availabilityCache.put(day1, somedayAvailable);
				return somedayAvailable;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(day1);
			// The weekday of day1 is used for every slot in the range.
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// array of booleans for keeping result of the each day for the
			// given interval
			boolean[] daysDistance = new boolean[(int) Math.ceil(AppUtils.daysBetweenExact(day1.getTime(),
					day2.getTime()))];
			Iterator<OperationHour> operationHoursIterator = operationHours.iterator();
			while (operationHoursIterator.hasNext()) {
				OperationHour operationHour = operationHoursIterator.next();
				if (operationHour.rangeType == PeriodType.ALL_YEAR) {
					for (int i = 0; i < daysDistance.length; i++) {
						switch (dayOfWeek) {
						case 1:
							// Slots are OR-ed, so once a slot is true, later entries never clear
							// it. ALL_YEAR entries here ignore state.
							daysDistance[i] = daysDistance[i] ? true : operationHour.sunday == 1;
							break;
						case 2:
							daysDistance[i] = daysDistance[i] ? true : operationHour.monday == 1;
							break;
						case 3:
							daysDistance[i] = daysDistance[i] ? true : operationHour.tuesday == 1;
							break;
						case 4:
							daysDistance[i] = daysDistance[i] ? true : operationHour.wednesday == 1;
							break;
						case 5:
							daysDistance[i] = daysDistance[i] ? true : operationHour.thursday == 1;
							break;
						case 6:
							daysDistance[i] = daysDistance[i] ? true : operationHour.friday == 1;
							break;
						case 7:
							daysDistance[i] = daysDistance[i] ? true : operationHour.saturday == 1;
							break;
						}
					}
				} else if (operationHour.rangeType == PeriodType.FOR_PERIOD) {
					// calculate for period range distance
					Date period1 = day1;
					Date period2 = day2;
					if (day1.compareTo(operationHour.startDate) == ComparisonResult.NSOrderedAscending.value) {
						period1 = AppUtils.floorToDay(operationHour.startDate);
					}
					if (day2.compareTo(operationHour.endDate) == ComparisonResult.NSOrderedDescending.value) {
						period2 = AppUtils.ceilToDay(operationHour.endDate);
					}
					// The entry's dates are clipped to the range. indexStart skips slots before
					// the entry starts, and indexFinish trims slots after it ends.
					int indexStart = (int) Math.ceil(AppUtils.daysBetweenExact(day1.getTime(), period1.getTime()));
					int indexFinish = (int) Math.ceil(AppUtils.daysBetweenExact(period2.getTime(), day2.getTime()));
					// The guards keep i inside the array and skip entries whose clipped period
					// falls outside the range.
					for (int i = indexStart; i >= 0 && indexFinish >= 0 && i < daysDistance.length - indexFinish
							&& daysDistance.length - indexFinish > 0; i++) {
						boolean opened = operationHour.state == 1;
						switch (dayOfWeek) {
						case 1:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.sunday == 1;
							break;
						case 2:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.monday == 1;
							break;
						case 3:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.tuesday == 1;
							break;
						case 4:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.wednesday == 1;
							break;
						case 5:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.thursday == 1;
							break;
						case 6:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.friday == 1;
							break;
						case 7:
							daysDistance[i] = daysDistance[i] ? true : opened && operationHour.saturday == 1;
							break;
						}
					}
				} else if (operationHour.rangeType == PeriodType.ON_DATE) {
					// The cast truncates here, whereas the other offsets are rounded up.
					int index = (int) AppUtils.daysBetweenExact(day1.getTime(), operationHour.onDate.getTime());
					if (index < 0 || index >= daysDistance.length) {
						continue;
					}
					// An ON_DATE entry overwrites its slot, so a state 0 entry can close a day
					// that an earlier entry opened.
					daysDistance[index] = operationHour.state == 1;
				}
			}
			int length = daysDistance.length;
			for (int i = 0; i < length; i++) {
				if (daysDistance[i]) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		// Any exception is reported and the range is treated as available.
		return true;
	}

}
