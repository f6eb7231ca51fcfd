package com.velbevik.model;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.constants.ComparisonResult;
import com.velbevik.constants.DayPart;
import com.velbevik.enums.PeriodType;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.OpeningHoursFormatter;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.web.WebViewHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A place on the map with lazily built display texts. Subtitle, price text and opening text are
 * each computed on first use and kept in fields for later calls.
 */
public class PointOfInterest extends org.mapsforge.geo.GeoCoordinate {
	private final HashMap<Date, Boolean> availabilityCache = new HashMap<Date, Boolean>();
	/**
	 * Holds isOpenAt results, keyed by the date's epoch milliseconds plus the day part id. For
	 * example, 86400000 with day part 2 gives "86400000_2".
	 */
	private final HashMap<String, Boolean> availabilityCache2 = new HashMap<String, Boolean>();
	public int mtripId;
	public String code;
	public String title;
	public String name;
	public String address;
	public String subjectType;
	public boolean selected;
	/**
	 * Holds the price text built by getPriceText. Null means it has not been built yet.
	 */
	private String city;
	public String municipality;
	public String address2;
	/**
	 * Null means not built yet. An empty string is also stored after a failure, so the failure is
	 * not retried.
	 */
	private String openingTextCache;
	/**
	 * Subtitle cache used by getSubtitle. It stays null when address, address2 and municipality
	 * are all blank.
	 */
	private String pendingName;
	private ArrayList<OperationHour> operationHours;
	private ArrayList<PriceCategory> alerts;
	private HashMap<String, ArrayList<String>> attributes;
	public String localId2;
	public int poiId;
	public int shareId;

	/**
	 * Tells whether the place is open during the given part of the given day.
	 * Results are cached per day and day part.
	 */
	public final boolean isOpenAt(Date date, Database database, DayPart dayPart) {
		// A missing date or day part counts as open, and this answer is not cached.
		if (dayPart == null || date == null) {
			return true;
		}
		// Dates with the same epoch milliseconds share a cache key. A date on the same day at a
		// different time gets its own key.
		String cacheKey = date.getTime() + "_" + dayPart.id;
			boolean hasCache = availabilityCache2.containsKey(cacheKey);
			if (hasCache) {
				return availabilityCache2.get(cacheKey);
			}
		// When loadTrips finds nothing for this day, the place counts as open only if
		// OperationHour.hasOpenHours reports none for mtripId.
		boolean isEmpty = loadTrips(database, date, date).isEmpty();
		if (isEmpty) {
			boolean result = !OperationHour.hasOpenHours(database, mtripId);
			availabilityCache2.put(date.getTime() + "_" + dayPart.id, result);
			return result;
		}
		// Only day of month, month and weekday are compared, never the year. An ON_DATE entry
		// therefore applies on that date every year.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int month = calendar.get(Calendar.MONTH);
		boolean specificOpenSet = false;
		// Entries are checked in list order and the first one that decides wins. getOpeningText
		// sorts this list in place, so calling it can change which entry decides.
		for (OperationHour oh : operationHours) {
			boolean result;
			if (oh.periodType == PeriodType.ON_DATE) {
				calendar.setTime(oh.onDate);
				int oDate = calendar.get(Calendar.DAY_OF_MONTH);
				int oMonth = calendar.get(Calendar.MONTH);
				if (oh.openState == 1) {
					specificOpenSet = true;  // once an opening entry exists, a day that no entry covers counts as closed
				}

				if (dayOfMonth == oDate && month == oMonth && dayOfMonth == oDate && month == oMonth) {
					// A negative hour means that end of the entry is unset. Both ends unset, or
					// both at 0:00, makes the entry apply to the whole day.
					if (oh.endHour < 0 && oh.beginHour < 0 || oh.endHour == 0 && oh.beginHour == 0 && oh.endMinute == 0 && oh.beginMinute == 0) {   // this means close! / open! / no schedule
						if (oh.openState == 0) {    // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour < 0 && oh.beginHour >= 0) {   // endTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						// All comparisons are in minutes of the day, and day parts are whole
						// hours. For example, 13:30 is 810 and a 12–18 day part spans 720..1080.
						if (oh.openState == 0 && (oh.beginHour * 60 + oh.beginMinute) <= dayPart.startHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1 && (oh.beginHour * 60 + oh.beginMinute) <= dayPart.endHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.beginHour < 0) { // beginTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.openState == 0 && (oh.endHour * 60 + oh.endMinute) >= dayPart.endHour * 60) {   // close
							result = false;
							return result;
						} else if (oh.openState == 1 && (oh.endHour * 60 + oh.endMinute) >= dayPart.startHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.beginHour >= 0) {
						// Both ends are set, so the entry is compared by overlap with the day
						// part.
						int ohStart = oh.beginHour * 60 + oh.beginMinute;
						int ohEnd = oh.endHour * 60 + oh.endMinute;
						if (oh.openState == 0) {   // close
							if (ohStart <= dayPart.startHour * 60 && ohEnd >= dayPart.endHour * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= (dayPart.endHour - dayPart.startHour - 1) * 60;
								if (areIntersecting) {
									result = false;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
							continue;
						} else if (oh.openState == 1 && ohStart <= dayPart.endHour * 60 && ohEnd >= dayPart.startHour * 60) {    // open
							// The entry is trimmed to one hour beyond each end of the day part,
							// and at least 60 minutes must remain. With day part 9–12 and entry
							// 8:00–9:30, it is trimmed to 480..570, giving 90 minutes, so the
							// place counts as open.
							if (ohStart <= (dayPart.startHour - 1) * 60) {
								ohStart = (dayPart.startHour - 1) * 60;
							}
							if (ohEnd >= (dayPart.endHour + 1) * 60) {
								ohEnd = (dayPart.endHour + 1) * 60;
							}
							boolean areIntersecting = ohEnd - ohStart >= 1 * 60;
							if (areIntersecting) {
								result = true;
								availabilityCache2.put(cacheKey, result);
								return result;
							}
						}
						continue;
					}
				}
				continue;
			}
			// Applies on the weekdays whose flag is 1, limited by an optional start and/or end
			// date. Those dates are compared by month and day only.
			if (oh.periodType == PeriodType.FOR_PERIOD) {
				if (oh.openState == 1) {
					specificOpenSet = true;
				}
				boolean dayCorresponds = false;
				switch (dayOfWeek) {
					case Calendar.MONDAY:
						dayCorresponds = oh.monday == 1;
						break;
					case Calendar.TUESDAY:
						dayCorresponds = oh.tuesday == 1;
						break;
					case Calendar.WEDNESDAY:
						dayCorresponds = oh.wednesday == 1;
						break;
					case Calendar.THURSDAY:
						dayCorresponds = oh.thursday == 1;
						break;
					case Calendar.FRIDAY:
						dayCorresponds = oh.friday == 1;
						break;
					case Calendar.SATURDAY:
						dayCorresponds = oh.saturday == 1;
						break;
					case Calendar.SUNDAY:
						dayCorresponds = oh.sunday == 1;
						break;
				}
				boolean adequateTime = true;
				if (oh.periodStart != null && oh.periodEnd != null) {
					calendar.setTime(oh.periodStart);
					int startDate = calendar.get(Calendar.DAY_OF_MONTH);
					int startMonth = calendar.get(Calendar.MONTH);
					calendar.setTime(oh.periodEnd);
					int endDate = calendar.get(Calendar.DAY_OF_MONTH);
					int endMonth = calendar.get(Calendar.MONTH);
					if (oh.periodEnd.compareTo(oh.periodStart) != ComparisonResult.NSOrderedAscending.value) {    // end goes after the start
						adequateTime = ((month > startMonth) || (month == startMonth && dayOfMonth >= startDate)) && ((month < endMonth)
								|| (month == endMonth && dayOfMonth <= endDate));
						if (!adequateTime) {
							// When the month/day test fails, a full Date comparison including the
							// year is tried. It excludes both end instants.
							adequateTime = date.after(oh.periodStart) && date.before(oh.periodEnd);
						}
					} else {    // start goes after the end
						adequateTime = (month < startMonth) || (month == startMonth && dayOfMonth <= startDate) || (month > endMonth)
								|| (month == endMonth && dayOfMonth >= endDate);
					}
				} else if (oh.periodStart == null) {
					if (oh.periodEnd != null) {
						calendar.setTime(oh.periodEnd);
						int endDate = calendar.get(Calendar.DAY_OF_MONTH);
						int endMonth = calendar.get(Calendar.MONTH);
						adequateTime = month < endMonth || month == endMonth && dayOfMonth <= endDate;
					}
				} else {
					calendar.setTime(oh.periodStart);
					int startDate = calendar.get(Calendar.DAY_OF_MONTH);
					int startMonth = calendar.get(Calendar.MONTH);
					adequateTime = month > startMonth || month == startMonth && dayOfMonth >= startDate;
				}
				if (dayCorresponds && adequateTime) {
					if (oh.endHour < 0 && oh.beginHour < 0 || oh.endHour == 0 && oh.beginHour == 0 && oh.endMinute == 0 && oh.beginMinute == 0) {   // this means close! / open! / no schedule
						if (oh.openState == 0) {    // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour < 0 && oh.beginHour >= 0) {   // endTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.openState == 0 && (oh.beginHour * 60 + oh.beginMinute) <= dayPart.startHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1 && (oh.beginHour * 60 + oh.beginMinute) <= dayPart.endHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.beginHour < 0) { // beginTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.openState == 0 && (oh.endHour * 60 + oh.endMinute) >= dayPart.endHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1 && (oh.endHour * 60 + oh.endMinute) >= dayPart.startHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.beginHour >= 0) {
						int ohStart = oh.beginHour * 60 + oh.beginMinute;
						int ohEnd = oh.endHour * 60 + oh.endMinute;
						if (oh.openState == 0) {   // close
							if (ohStart <= dayPart.startHour * 60 && ohEnd >= 12 * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= (dayPart.endHour - dayPart.startHour + 1) * 60;
								if (areIntersecting) {
									result = false;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
						} else if (oh.openState == 1 && ohStart <= dayPart.endHour * 60 && ohEnd >= dayPart.startHour * 60) {    // open
							if (ohStart <= (dayPart.startHour - 1) * 60) {
								ohStart = (dayPart.startHour - 1) * 60;
							}
							if (ohEnd >= (dayPart.endHour + 1) * 60) {
								ohEnd = (dayPart.endHour + 1) * 60;
							}
							boolean areIntersecting = ohEnd - ohStart >= 1 * 60;
							if (areIntersecting) {
								result = true;
								availabilityCache2.put(cacheKey, result);
								return result;
							}
						}
					}
				}
				continue;
			}
			// Applies on the flagged weekdays all year, with no date range.
			if (oh.periodType == PeriodType.ALL_YEAR) {
				boolean dayCorresponds = false;
				switch (dayOfWeek) {
					case Calendar.MONDAY:
						dayCorresponds = oh.monday == 1;
						break;
					case Calendar.TUESDAY:
						dayCorresponds = oh.tuesday == 1;
						break;
					case Calendar.WEDNESDAY:
						dayCorresponds = oh.wednesday == 1;
						break;
					case Calendar.THURSDAY:
						dayCorresponds = oh.thursday == 1;
						break;
					case Calendar.FRIDAY:
						dayCorresponds = oh.friday == 1;
						break;
					case Calendar.SATURDAY:
						dayCorresponds = oh.saturday == 1;
						break;
					case Calendar.SUNDAY:
						dayCorresponds = oh.sunday == 1;
						break;
				}
				if (oh.openState == 1) {
					specificOpenSet = true;
				}
				if (dayCorresponds) {
					if (oh.endHour < 0 && oh.beginHour < 0 || oh.endHour == 0 && oh.beginHour == 0 && oh.endMinute == 0 && oh.beginMinute == 0) {   // this means close! / open! / no schedule
						if (oh.openState == 0) {    // close
							result = false;
							return result;
						} else if (oh.openState == 1) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour < 0 && oh.beginHour >= 0) {   // endTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.openState == 0 && (oh.beginHour * 60 + oh.beginMinute) <= dayPart.startHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1 && (oh.beginHour * 60 + oh.beginMinute) <= dayPart.endHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.beginHour < 0) { // beginTime not set: compare with our 'enclosed' dayPart: we check it 'enclosed'
						if (oh.openState == 0 && (oh.endHour * 60 + oh.endMinute) >= dayPart.endHour * 60) {   // close
							result = false;
							availabilityCache2.put(cacheKey, result);
							return result;
						} else if (oh.openState == 1 && (oh.endHour * 60 + oh.endMinute) >= dayPart.startHour * 60) {    // open
							result = true;
							availabilityCache2.put(cacheKey, result);
							return result;
						}
						continue;
					}
					if (oh.endHour >= 0 && oh.beginHour >= 0) {
						int ohStart = oh.beginHour * 60 + oh.beginMinute;
						int ohEnd = oh.endHour * 60 + oh.endMinute;
						if (oh.openState == 0) {   // close
							if (ohStart <= dayPart.startHour * 60 && ohEnd >= dayPart.endHour * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= (dayPart.endHour - dayPart.startHour + 1) * 60;
								if (areIntersecting) {
									result = false;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
						} else if (oh.openState == 1) {    // open
							if (ohStart <= dayPart.endHour * 60 && ohEnd >= dayPart.endHour * 60) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									ohStart = (dayPart.startHour - 1) * 60;
								}
								if (ohEnd >= (dayPart.endHour + 1) * 60) {
									ohEnd = (dayPart.endHour + 1) * 60;
								}
								boolean areIntersecting = ohEnd - ohStart >= 1 * 60;
								if (areIntersecting) {
									result = true;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							} else if (ohStart > ohEnd) {
								if (ohStart <= (dayPart.startHour - 1) * 60) {
									result = true;
									availabilityCache2.put(cacheKey, result);
									return result;
								}
							}
						}
					}
				}
			}
		}

		// Nothing matched. If any opening entry exists, unlisted days are closed. If there are
		// only closing entries, or none, the place counts as open.
		boolean result = !specificOpenSet;
		availabilityCache2.put(cacheKey, result);
		return result;
	}

	@Override
	public boolean equals(Object poiArg) {
		if (!(poiArg instanceof PointOfInterest)) {
			return false;
		}
		PointOfInterest poi = (PointOfInterest) poiArg;
		// Ids of 0 or less are treated as unset. Two places are equal when any one set id matches,
		// or localId2 matches ignoring case.
		if (poiId > 0 && poiId == poi.poiId || mtripId > 0 && mtripId == poi.mtripId ||
				shareId > 0 && shareId == poi.shareId || !AppUtils.isBlank(localId2) &&
				localId2.equalsIgnoreCase(poi.localId2)) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	public final void clearDateCache() {
		availabilityCache.clear();
	}

	public final String getSubtitle() {
		try {
			if (pendingName != null) {
				return pendingName;
			}
			// Despite the names, adrEmpty and municipalityEmpty are true when the field has text.
			boolean adrEmpty = !AppUtils.isBlank(address);
			boolean municipalityEmpty = !AppUtils.isBlank(municipality);
			String address2 = AppUtils.isBlank(this.address2 ) ? "" : AppUtils.emptyIfNull(this.address2);
			if (!AppUtils.isBlank(address2)) {
				if (adrEmpty && municipalityEmpty) {
					pendingName = address2 + "<br>" + address + " - " + municipality;
				} else if (adrEmpty) {
					pendingName = address2 + "<br>" + address;
				} else if (municipalityEmpty) {
					pendingName = address2 + ", " + municipality;
				} else {
					pendingName = address2;
				}
			} else {
				if (adrEmpty && municipalityEmpty) {
					// For example, address "1 Main St" and municipality "Westtown" give "1 Main St
					// - Westtown".
					pendingName = address + " - " + municipality;
				} else if (adrEmpty) {
					pendingName = address;
				} else if (municipalityEmpty) {
					pendingName = municipality;
				}
			}
		} catch (Exception e) {
			// An empty string is cached on failure, so the failure is not retried.
			pendingName = "";
			AndroidUtils.reportException(e, false);
		}
		return pendingName;
	}

	/**
	 * Returns the cached text directly when database or context is null, which may be null. If
	 * there are no price categories, null is returned and the work is redone on the next call.
	 */
	public final String getPriceText(Database database, Context context) {
		String priceFmt;
		if (database == null || context == null) {
			return city;
		}
		try {
			if (city != null) {
			return city;
		}
			// Categories are loaded only while the list is empty.
			if (database != null && alerts.isEmpty()) {
				alerts = PriceCategory.getPriceCategories(database, mtripId);
			}
			Currency2 currentCurrency = Currency2.findByCurrentId(database);
			for (PriceCategory pc : alerts) {
				if (city == null) {
					city = "";
				}
				// A negative price shows the name alone, with no separator or line break after it.
				// A price of 0 shows "Free", and a positive price is converted to the current
				// currency.
				if (pc.getPrice() < 0) {
					city += pc.getName();
				} else if (pc.getPrice() == 0) {
					city += pc.getName();
					priceFmt = context.getString(R.string.Free);
					city += ": " + OpeningHoursFormatter.colorize(priceFmt, context);
					city += "<br>";
				} else {
					city += pc.getName();
					city += ": " + TripUtils.formatPriceWithConversion(pc.getPrice(), currentCurrency, context, database);
					city += "<br>";
				}
			}
		} catch (Exception e) {
			city = "";
			AndroidUtils.reportException(e, false);
		}
		return city;
	}

	/**
	 * Formats the highest price among this place's categories.
	 */
	public final CharSequence describe(Database database) {
		CharSequence cs = TripUtils.formatPrice(PriceCategory.getMaxPrice(database, mtripId), database);
		return cs;
	}

	public final String getOpeningText(Database database, Context context) {
		loadTrips(database, null, null);
		if (database == null || context == null || operationHours == null) {
			return "";
		}
		boolean opHoursEmpty = operationHours.isEmpty();
		if (opHoursEmpty) {
			return "";
		}
		try {
			if (openingTextCache != null) {
			return openingTextCache;
		}
			StringBuilder sb = new StringBuilder();
			// Sorts in place. This changes the entry order isOpenAt walks.
			Collections.sort(operationHours);
			String fixedDate = "";
			String onDateStr = "";
			String onPeriodStr = "";
			DateFormat dateFormat = AndroidUtils.getShortDateFormat(database.context);
			String locale = AppPreferences.getLocale(context).getLanguage();
			for (int i = 0; operationHours != null && i < operationHours.size(); i++) {
				OperationHour operationHour = operationHours.get(i);
				boolean isOpen = operationHour.isOpen();
				if (isOpen) {
					// Coupon entries are appended without a line break.
					if ("coupon".equalsIgnoreCase(subjectType)) {
						sb.append(OpeningHoursFormatter.describeCoupon(context, operationHour, locale));
					} else {
					    sb.append(OpeningHoursFormatter.describe(context, operationHour, locale) + "<br>");
					}
					continue;
				}
				if (operationHour.isTextOnly()) {
					if (!AppUtils.isBlank(operationHour.text)) {
						sb.append(operationHour.text);
						sb.append("<br>");
					}
				} else if (!isOpen && operationHour.periodType == PeriodType.FOR_PERIOD) {
					sb.append(OpeningHoursFormatter.describe(context, operationHour, locale));
					sb.append("<br>");
				} else if (!isOpen && operationHour.periodType == PeriodType.ON_DATE) {
					Calendar c = Calendar.getInstance();
					c.setTime(operationHour.onDate);
					// dates without hours are listed together as closed days
					if (AppUtils.isBlank(OpeningHoursFormatter.getHoursText(database.context, operationHour))) {
						onDateStr += dateFormat.format(operationHour.onDate);
						onDateStr += ", ";
					} else {
						onPeriodStr += OpeningHoursFormatter.describe(context, operationHour, locale);
						onPeriodStr += ", ";
					}
				} else if (!isOpen && operationHour.periodType == PeriodType.ALL_YEAR) {
					fixedDate += OpeningHoursFormatter.describe(context, operationHour, locale);
				}
			}
			String newS = sb.toString();
			int idx = newS.lastIndexOf("<br>");
			if (idx != -1 && idx == newS.length() - 1) {
				sb = new StringBuilder(sb.substring(0, idx));
			}
			if (fixedDate.length() > 0) {
				if (sb.length() > 0) {
					sb.append(fixedDate);
					sb.append("<br>");
				} else {
					sb.append(fixedDate);
					sb.append("<br>");
				}
			}
			// Drops the trailing ", ".
			if (onDateStr.length() > 2) {
				onDateStr = onDateStr.substring(0, onDateStr.length() - 2);
			}
			if (onDateStr.length() > 0) {
				sb.append(onDateStr);
				sb.append(": ");
				sb.append(OpeningHoursFormatter.colorize(database.context.getString(R.string.Closed), database.context));
			}
			if (onPeriodStr.length() > 2) {
				onPeriodStr = onPeriodStr.substring(0, onPeriodStr.length() - 2);
			}
			if (onPeriodStr.length() > 0) {
				sb.append(onPeriodStr);
			}
			// Built once. Later calls return this text even if operationHours changes.
			openingTextCache = sb.toString();
		} catch (Exception e) {
			openingTextCache = "";
			AndroidUtils.reportException(e, opHoursEmpty);
		}
		return openingTextCache;
	}

	public final String getDetailsHtml(TripDao tripDao) {
		if (tripDao == null) {
			return "";
		}
		// Attributes are fetched only while the map is empty.
		if (attributes.isEmpty()) {
			attributes = tripDao.getAttributes(mtripId);
		}
		if (attributes == null || attributes.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// HashMap iteration gives no fixed order, so attribute blocks may appear in any order. The
		// first block starts with "<br>" and later ones with "<br><br>".
		for (Map.Entry<String, ArrayList<String>> entry : attributes.entrySet()) {
			String key = entry.getKey();
			ArrayList<String> values = entry.getValue();
			StringBuilder valuesSb = new StringBuilder();
			// Blank values are skipped. For example, ["Thai", "", "Fusion"] becomes "Thai,
			// Fusion".
			for (String value : values) {
				if (!AppUtils.isBlank(value)) {
					valuesSb.append(value);
					valuesSb.append(", ");
				}
			}
			String valuesStr = valuesSb.toString();
			sb.append(i > 0 ? "<br>" : "");
			sb.append("<br>");
			// The key is shown bold in the mainColor color.
			sb.append(WebViewHelper.bold(WebViewHelper.colorText(key,
					AndroidUtils.toHexColor(AndroidUtils.getColorCompat(tripDao.context, R.color.mainColor)))));
			sb.append("<br>");
			// drop the trailing ", " separator
			sb.append(valuesStr.length() >= 2 ? valuesStr.substring(0, valuesStr.length() - 2) : valuesStr);
			i++;
		}
		return sb.toString();
	}
}
