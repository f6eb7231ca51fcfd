/*
 * Models a point of interest's operation-hour rules and decides whether that point is open at a
 * given moment. loadHours reads the point's rows from the ZOPERATIONHOURS table in one SQL query,
 * maps each row to an instance, and returns them ordered all_year first, then for_period, then the
 * rest. isOpenAt walks that list, and the first open or closed rule whose date, weekday and time
 * window contain the moment decides the answer. hasOpenHours only asks whether an open row exists.
 * The instance methods classify one rule's state and time fields, and compareTo sorts rules with
 * open ones first and free-text ones last.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.velbevik.constants.ComparisonResult;
import com.velbevik.enums.PeriodType;
import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * any other type.
 */
public final class OperationHour implements Comparable {
    /**
     * Codes held in state. loadHours maps the column text 'open' to 1, 'free_text' to 2 and any
     * other text to 0.
     */
    private static final int STATE_CLOSE = 0;
    private static final int STATE_FREE_TEXT = 2;
    private static final int STATE_OPEN = 1;

    /**
     * Null when the row's range type column is null. isOpenAt skips any record whose type is not
     * ON_DATE, ALL_YEAR or FOR_PERIOD.
     */
    public PeriodType rangeType;
    /**
     * Translated name. The query fills it only for rows whose state is 'free_text' and leaves it
     * empty otherwise.
     */
    public String freeText;
    /**
     * Bounds of a FOR_PERIOD rule. isOpenAt compares them as full dates and also by month and day
     * alone, so a period can repeat each year. Either bound may be null to leave that side open.
     */
    public Date startDate;
    public Date endDate;
    /**
     * Day of an ON_DATE rule. isOpenAt matches only its day of month and its month, not its year.
     */
    public Date onDate;

    /** State: 0 closed, 1 open, 2 free text, -1 not set. */
    public int state = -1;
    /**
     * Weekday flags read from columns 1 to 7. isOpenAt counts a day as covered only when its flag
     * equals 1 (STATE_OPEN).
     */
    public int monday;
    public int tuesday;
    public int wednesday;
    public int thursday;
    public int friday;
    public int saturday;
    public int sunday;

    /** Service start hour. If hour = 1, minute = 30 ---> 1:30 ... */
    public int startHour = -1;

    /** Service start minute. If hour = 1, minute = 30 ---> 1:30 ... */
    public int startMinute;

    /** Service end hour. If hour = 1, minute = 30 ---> 1:30 ... */
    public int endHour = -1;

    /** Service end minute. If hour = 1, minute = 30 ---> 1:30 ... */
    public int endMinute;

    /** Unique identifier usage for database record reference. */
    public int mtripId;

    /**
     * Returns whether point poiId counts as open at forCurrentTime, using that day's rules from
     * loadHours. With no rules, or when fragment.isDisabled() is true, the answer is true.
     * Otherwise rules are tried in list order, and the first one whose date or weekday and time
     * window contain the moment returns false if closed or true if open; free-text rules decide
     * nothing. If no rule decides, the result is false when at least one open rule was seen and
     * true when none was.
     */
    public static boolean isOpenAt(Date forCurrentTime, TripDao db, final int poiId, final BaseMtripFragment fragment) {
        final Date date = forCurrentTime;
        // Passing the same date as both bounds limits the query to rows that bear on that single
        // day, plus all_year rows.
        ArrayList<OperationHour> openHours = loadHours(db, poiId, date, date);
        // An empty list returns true here; otherwise result stays false until the check after the
        // loop.
        boolean result = openHours.isEmpty();
        if (result)
            return result;
        // The calendar is reused below for rule dates, so the current day, weekday, month and
        // minute are captured first.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(forCurrentTime);
        final int currDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar months are zero-based, so January is 0.
        final int month = calendar.get(Calendar.MONTH);
        // minutes since midnight
        final int currTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        // Set when an open rule of a handled type is seen. It decides the fallback after the loop.
        boolean dateMatched = false;

        for (OperationHour hour : openHours) {
            // Checked before each record, so a disabled fragment ends the walk with true.
            if (fragment.isDisabled())
                return true;
            // On-date rules compare day and month only, so a rule dated 25 December of any year
            // matches every 25 December.
            if (hour.rangeType == PeriodType.ON_DATE) {
                calendar.setTime(hour.onDate);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                final int m = calendar.get(Calendar.MONTH);

                if ((currDay == day) && (month == m)) {
                    // Window cases shared by all three rule types. No times, or 00:00–00:00, means
                    // the whole day; only a start means from the start to the end of the day; only
                    // an end means from midnight to the end; both set means start to end
                    // inclusive.
                    if (((hour.endHour < 0) && (hour.startHour < 0)) || ((hour.endHour == 0) && (hour.startHour == 0) && (hour.endMinute == 0) && (hour.startMinute == 0))) {
                        if (hour.state == STATE_CLOSE)
                            return false;
                        if (hour.state == STATE_OPEN)
                            return true;
                    } else if ((hour.endHour < 0) && (hour.startHour >= 0)) {
                        // Start only: for example, a start of 09:30 (570) matches 875 but not 500.
                        if ((hour.startHour * 60 + hour.startMinute) <= currTime) {
                            if (hour.state == STATE_CLOSE)
                                return false;
                            if (hour.state == STATE_OPEN)
                                return true;
                        }

                    } else if ((hour.endHour >= 0) && (hour.startHour < 0)) {
                        // End only: a moment at or before the end time falls inside the window.
                        if ((hour.endHour * 60 + hour.endMinute) >= currTime) {
                            if (hour.state == STATE_CLOSE)
                                return false;
                            if (hour.state == STATE_OPEN)
                                return true;
                        }
                    } else if ((hour.endHour >= 0) && (hour.startHour >= 0)) {
                        // Only hours are compared here. A start hour after the end hour means the
                        // window crosses midnight.
                        if (hour.startHour <= hour.endHour) {
                            if ((((hour.startHour * 60 + hour.startMinute) <= currTime) && (currTime <= (hour.endHour * 60 + hour.endMinute)))) {
                                if (hour.state == STATE_CLOSE)
                                    return false;
                                if (hour.state == STATE_OPEN)
                                    return true;
                            }
                        } else {
                            // Wrapping window: 22:00–02:00 accepts currTime >= 1320 or <= 120, so
                            // 23:10 (1390) and 01:00 (60) match while 12:00 (720) does not.
                            if ((((hour.startHour * 60 + hour.startMinute) <= currTime) || (currTime <= (hour.endHour * 60 + hour.endMinute)))) {
                                if (hour.state == STATE_CLOSE)
                                    return false;

                                if (hour.state == STATE_OPEN)
                                    return true;
                            }
                        }
                    }
                }

                // Runs for every on-date rule that did not return, whether or not its day matched.
                if (hour.state == STATE_OPEN)
                    dateMatched = true;

            } else if (hour.rangeType == PeriodType.ALL_YEAR) {
                boolean match = false;
                // match becomes true only when the rule's flag for today's weekday is 1.
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        if (hour.monday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.TUESDAY:
                        if (hour.tuesday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.WEDNESDAY:
                        if (hour.wednesday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.THURSDAY:
                        if (hour.thursday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.FRIDAY:
                        if (hour.friday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.SATURDAY:
                        if (hour.saturday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.SUNDAY:
                        if (hour.sunday == STATE_OPEN)
                            match = true;
                        break;
                }

                // Recorded before the weekday test, so an open all-year rule counts even on days
                // it does not cover.
                if (hour.state == STATE_OPEN) {
                    dateMatched = true;
                }

                if (!match)
                    continue;

                // Same window cases as for on-date rules. A closed rule returns false only when
                // the moment falls inside its window.
                if (((hour.endHour < 0) && (hour.startHour < 0)) || ((hour.endHour == 0) && (hour.startHour == 0) && (hour.endMinute == 0) && (hour.startMinute == 0))) {
                    if (hour.state == STATE_CLOSE)
                        return false;

                    if (hour.state == STATE_OPEN)
                        return true;
                } else if ((hour.endHour < 0) && (hour.startHour >= 0)) {
                    if ((hour.startHour * 60 + hour.startMinute) <= currTime) {
                        if (hour.state == STATE_CLOSE)
                            return false;

                        if (hour.state == STATE_OPEN)
                            return true;
                    }
                } else if ((hour.endHour >= 0) && (hour.startHour < 0)) {
                    if ((hour.endHour * 60 + hour.endMinute) >= currTime) {
                        if (hour.state == STATE_CLOSE)
                            return false;

                        if (hour.state == STATE_OPEN)
                            return true;
                    }
                } else if ((hour.endHour >= 0) && (hour.startHour >= 0)) {
                    if (hour.startHour <= hour.endHour) {
                        if ((((hour.startHour * 60 + hour.startMinute) <= currTime) && (currTime <= (hour.endHour * 60 + hour.endMinute)))) {
                            if (hour.state == STATE_CLOSE)
                                return false;

                            if (hour.state == STATE_OPEN)
                                return true;
                        }
                    } else {
                        if ((((hour.startHour * 60 + hour.startMinute) <= currTime) || (currTime <= (hour.endHour * 60 + hour.endMinute)))) {
                            if (hour.state == STATE_CLOSE)
                                return false;

                            if (hour.state == STATE_OPEN)
                                return true;
                        }
                    }
                }
            } else if (hour.rangeType == PeriodType.FOR_PERIOD) {
                // As with all-year rules, an open period rule counts here before its weekday and
                // date range are tested.
                if (hour.state == STATE_OPEN) {
                    dateMatched = true;
                }

                boolean match = false;
                switch (dayOfWeek) {
                    case Calendar.MONDAY:
                        if (hour.monday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.TUESDAY:
                        if (hour.tuesday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.WEDNESDAY:
                        if (hour.wednesday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.THURSDAY:
                        if (hour.thursday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.FRIDAY:
                        if (hour.friday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.SATURDAY:
                        if (hour.saturday == STATE_OPEN)
                            match = true;
                        break;
                    case Calendar.SUNDAY:
                        if (hour.sunday == STATE_OPEN)
                            match = true;
                        break;
                }

                boolean isInRange = false;

                // With both bounds set, the moment is first compared as a full date. If that
                // fails, the range is tested by month and day.
                if (hour.startDate != null && hour.endDate != null) {
                    calendar.setTime(hour.startDate);
                    final int dayOfStart = calendar.get(Calendar.DAY_OF_MONTH);
                    final int monthOfStart = calendar.get(Calendar.MONTH);
                    calendar.setTime(hour.endDate);
                    final int dayOfEnd = calendar.get(Calendar.DAY_OF_MONTH);
                    final int monthOfEnd = calendar.get(Calendar.MONTH);

                    if (date.compareTo(hour.startDate) != ComparisonResult.NSOrderedAscending.value && date.compareTo(hour.endDate) != ComparisonResult.NSOrderedDescending.value) {
                        isInRange = true;
                    } else if (hour.endDate.compareTo(hour.startDate) != ComparisonResult.NSOrderedAscending.value) {
                        if ((month > monthOfStart) || ((month == monthOfStart) && (currDay >= dayOfStart))) {
                            if ((month < monthOfEnd) || ((month == monthOfEnd) && (currDay <= dayOfEnd))) {
                                isInRange = true;
                            }
                        }
                        if (!isInRange) {
                            if (date.after(hour.startDate) && date.before(hour.endDate))
                                isInRange = true;
                        }
                    } else {
                        if ((month < monthOfStart) || ((month == monthOfStart) && (currDay <= dayOfStart))
                                || (month > monthOfEnd) || ((month == monthOfEnd) && (currDay >= dayOfEnd))) {
                            isInRange = true;
                        }
                    }
                } else if (hour.startDate == null && hour.endDate != null) {
                    calendar.setTime(hour.endDate);
                    final int dayOfEnd = calendar.get(Calendar.DAY_OF_MONTH);
                    final int monthOfEnd = calendar.get(Calendar.MONTH);
                    if ((month < monthOfEnd) || ((month == monthOfEnd) && (currDay <= dayOfEnd))) {
                        isInRange = true;
                    }
                } else if (hour.startDate != null && hour.endDate == null) {
                    calendar.setTime(hour.startDate);
                    final int dayOfStart = calendar.get(Calendar.DAY_OF_MONTH);
                    final int monthOfStart = calendar.get(Calendar.MONTH);

                    if ((month > monthOfStart) || ((month == monthOfStart) && (currDay >= dayOfStart))) {
                        isInRange = true;
                    }
                } else {
                    // With no bounds, the period covers every date.
                    isInRange = true;
                }

                // Both the weekday flag and the date range must pass before the time window is
                // tested.
                if (!match || !isInRange)
                    continue;

                // Same window cases and outcomes as for on-date and all-year rules.
                if (((hour.endHour < 0) && (hour.startHour < 0)) || ((hour.endHour == 0) && (hour.startHour == 0) && (hour.endMinute == 0) && (hour.startMinute == 0))) {
                    if (hour.state == STATE_CLOSE)
                        return false;

                    if (hour.state == STATE_OPEN)
                        return true;
                } else if ((hour.endHour < 0) && (hour.startHour >= 0)) {
                    if ((hour.startHour * 60 + hour.startMinute) <= currTime) {
                        if (hour.state == STATE_CLOSE)
                            return false;

                        if (hour.state == STATE_OPEN)
                            return true;
                    }
                } else if ((hour.endHour >= 0) && (hour.startHour < 0)) {
                    if ((hour.endHour * 60 + hour.endMinute) >= currTime) {
                        if (hour.state == STATE_CLOSE)
                            return false;

                        if (hour.state == STATE_OPEN)
                            return true;
                    }
                } else if ((hour.endHour >= 0) && (hour.startHour >= 0)) {
                    if (hour.startHour <= hour.endHour) {
                        if ((((hour.startHour * 60 + hour.startMinute) <= currTime) && (currTime <= (hour.endHour * 60 + hour.endMinute)))) {
                            if (hour.state == STATE_CLOSE)
                                return false;

                            if (hour.state == STATE_OPEN)
                                return true;
                        }
                    } else {
                        if ((((hour.startHour * 60 + hour.startMinute) <= currTime) || (currTime <= (hour.endHour * 60 + hour.endMinute)))) {
                            if (hour.state == STATE_CLOSE)
                                return false;

                            if (hour.state == STATE_OPEN)
                                return true;
                        }
                    }
                }
            }
        }

        // Reached only when no rule decided, and result is still false here. So this returns true
        // unless some open rule was seen. For example, a point whose only rule is a closed
        // all-year rule for Sundays, checked on a Monday, has no open rule and reports true.
        if (!dateMatched)
            result = true;

        return result;
    }

    /**
     * Returns the point's rules, or an empty list when poiId <= 0. When both dates are given, a
     * row is kept if it is all_year, if its period overlaps the day-bounded range, if its zidmtrip
     * is null or empty, or if its on-date lies in the range. If either date is null, no date
     * filter applies. Any failure is reported and the rows read so far are returned, and the
     * cursor is closed in every case.
     */
    public static ArrayList<OperationHour> loadHours(Database db, int poiId, Date startDateP, Date endDateP) {
        ArrayList<OperationHour> hoursList = new ArrayList<OperationHour>();
        if (poiId <= 0) {
            return hoursList;
        }
        Cursor cursor = null;
        try {
            String conditionStr = "";
            if (startDateP != null && endDateP != null) {
                // The bounds from AppUtils.floorToDay and ceilToDay are inlined into the query as
                // Date.getTime numbers.
                long startDate = AppUtils.floorToDay(startDateP).getTime();
                long endDate = AppUtils.ceilToDay(endDateP).getTime();

                conditionStr =
                        " AND ( (ZOPERATIONHOURS.zrangetype = 'all_year' ) OR " +
                                "((ZOPERATIONHOURS.zstartDate <= " + endDate + " AND " +
                                "ZOPERATIONHOURS.zendDate >= " + startDate + ")) OR " +
                                "ifnull( ZOPERATIONHOURS.zidmtrip , '') = '' OR " +
                                "(ZOPERATIONHOURS.zondate between " + startDate + " AND " + endDate + ")) ";
            }
            // The joins choose one language for the free-text translation: the language flagged
            // ZUSERLANGUAGE = 1 when its code belongs to the selected guide's language
            // configuration, otherwise that configuration's default language, or the default of an
            // 'app' guide's configuration when none is linked. The ORDER BY puts all_year rows
            // first (0), for_period rows next (1) and every other type last (2), the order
            // isOpenAt walks. Columns 0 to 16 are read by position below, so the SELECT list and
            // the getters must change together.
            final String SQL_QUERY =
                    "SELECT ZOPERATIONHOURS.zidmtrip , ZOPERATIONHOURS.ZMONDAY , ZOPERATIONHOURS.ZTUESDAY , ZOPERATIONHOURS.ZWEDNESDAY , " +
                            "ZOPERATIONHOURS.ZTHURSDAY , ZOPERATIONHOURS.ZFRIDAY , ZOPERATIONHOURS.ZSATURDAY , ZOPERATIONHOURS.ZSUNDAY , " +
                            "ZOPERATIONHOURS.ZSTARTTIMEHOUR , ZOPERATIONHOURS.ZSTARTTIMEMIN , ZOPERATIONHOURS.ZENDTIMEHOUR , ZOPERATIONHOURS.ZENDTIMEMIN , " +
                            "ZOPERATIONHOURS.ZSTATE , ZOPERATIONHOURS.ZRANGETYPE , ZOPERATIONHOURS.zondate , ZOPERATIONHOURS.ZENDDATE , ZOPERATIONHOURS.ZSTARTDATE , " +
                            "CASE WHEN ZOPERATIONHOURS.zstate='free_text' THEN OperationHourTRANSLATION.zname ELSE '' END AS H_FREE_TEXT " +
                            " FROM ZOPERATIONHOURS " +
                            " left join zguide on zguide.zisselected=1 " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                            " and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " from ZLANGUAGECONFITEM " +
                            " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                            " from zguide " +
                            " where  zguide.zguidetype = 'app' " +
                            " limit 1 " +
                            " ) " +
                            " limit 1 ) " +
                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
                            " ul.ZUSERLANGUAGE = 1 " +
                            " AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                            " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                            " ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1 " +
                            " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " left join ZTRANSLATION OperationHourTRANSLATION on OperationHourTRANSLATION.ZMODELTYPE='operation_hour' and OperationHourTRANSLATION.zlanguage=LANGUAGE.ZCODE and ZOPERATIONHOURS.zidmtrip=OperationHourTRANSLATION.ZMODELID " +
                            " WHERE  ZPOI= " + poiId + conditionStr +
                            " order by CASE WHEN zrangetype = 'for_period' THEN 1 ELSE CASE WHEN zrangetype='all_year' THEN 0 ELSE 2 END END ";

            // No bound arguments are passed; poiId and the dates are already part of the query
            // text.
            cursor = db.rawQuery(SQL_QUERY, null);

            // A null cursor is handled as having no rows.
            while (cursor != null && cursor.moveToNext()) {
                OperationHour hours = new OperationHour();
                hours.mtripId = cursor.getInt(0);
                hours.monday = cursor.getInt(1);
                hours.tuesday = cursor.getInt(2);
                hours.wednesday = cursor.getInt(3);
                hours.thursday = cursor.getInt(4);
                hours.friday = cursor.getInt(5);
                hours.saturday = cursor.getInt(6);
                hours.sunday = cursor.getInt(7);
                hours.startHour = Database.getInt(cursor, 8);
                hours.startMinute = Database.getInt(cursor, 9);
                hours.endHour = Database.getInt(cursor, 10);
                hours.endMinute = Database.getInt(cursor, 11);
                String stateStr = cursor.getString(12);
                // Any state text other than 'open' or 'free_text', compared case-insensitively,
                // becomes closed.
                int state = STATE_CLOSE;
                if (stateStr.equalsIgnoreCase("open")) {
                    state = STATE_OPEN;
                } else if (stateStr.equalsIgnoreCase("free_text")) {
                    state = STATE_FREE_TEXT;
                }
                hours.state = state;
                // The free-text column is looked up by its alias, not by position.
                hours.freeText = cursor.getString(cursor.getColumnIndex("H_FREE_TEXT"));
                String rangeType = cursor.getString(13);
                // A null range type leaves rangeType null, and isOpenAt then skips the row.
                if (rangeType != null) {
                    hours.rangeType = PeriodType.fromValue(rangeType);
                }
                // Each date is assigned only when AppUtils.millisToDate returns non-null, so
                // otherwise the field stays null.
                Date onDate = AppUtils.millisToDate(cursor.getLong(14));
                if (onDate != null) {
                    hours.onDate = onDate;
                }
                Date endDate = AppUtils.millisToDate(cursor.getLong(15));
                if (endDate != null) {
                    hours.endDate = endDate;
                }
                Date startDate = AppUtils.millisToDate(cursor.getLong(16));
                if (startDate != null) {
                    hours.startDate = startDate;
                }
                hoursList.add(hours);
            }
        } catch (Throwable e) {
            // Catches any Throwable, including one thrown part-way through the rows, so callers
            // get a possibly partial list instead of an exception.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        return hoursList;
    }

    /**
     * Returns true when the point has a row in state 'open' whose zidmtrip is positive, reading
     * only the first row. A poiId <= 0, no matching row, or any failure gives false. The language
     * joins match those in loadHours, but no column from them is selected.
     */
    public static boolean hasOpenHours(Database db, int poiId) {
        if (poiId <= 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            final String SQL_QUERY =
                    "SELECT  ZOPERATIONHOURS.zidmtrip " +
                            " FROM  ZOPERATIONHOURS " +
                            " left join zguide on zguide.zisselected=1 " +
                            " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
                            " and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
                            " select ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " from ZLANGUAGECONFITEM " +
                            " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                            " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
                            " from zguide " +
                            " where  zguide.zguidetype = 'app' " +
                            " limit 1 " +
                            " ) " +
                            " limit 1 ) " +
                            " left join ZLANGUAGE LANGUAGE on case when " +
                            " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
                            " ul.ZUSERLANGUAGE = 1 " +
                            " AND ul. zcode == ( " +
                            " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
                            " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                            " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
                            " ) ==1 " +
                            " then LANGUAGE.ZUSERLANGUAGE =1 " +
                            " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                            " left join ZTRANSLATION OperationHourTRANSLATION on OperationHourTRANSLATION.ZMODELTYPE='operation_hour' and OperationHourTRANSLATION.zlanguage=LANGUAGE.ZCODE and ZOPERATIONHOURS.zidmtrip=OperationHourTRANSLATION.ZMODELID " +
                            " WHERE  ZPOI= " + poiId + " AND ZOPERATIONHOURS.zstate = 'open'  limit 1 ";

            cursor = db.rawQuery(SQL_QUERY, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
            return false;
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
    }

    public final boolean isOpen() {
        return state == STATE_OPEN;
    }

    public final boolean isFreeText() {
        return state == STATE_FREE_TEXT;
    }

    /** Number of weekdays flagged for this operation hour. */
    public final int sumDays() {
        // The result is a day count only while each flag is 0 or 1. compareTo uses it so that
        // rules covering fewer days sort first.
        return monday + tuesday + wednesday + thursday + friday + saturday + sunday;
    }

    @Override
    public final int compareTo(Object another) {
        OperationHour openHour = (OperationHour) another;
        if (openHour == null)
            return -1;
        if (openHour.isFreeText() && !isFreeText())
            return -1;
        else if (!openHour.isFreeText() && isFreeText())
            return 1;
        if (openHour.isOpen() && isOpen() || !openHour.isOpen() && !isOpen()) {
            if (startDate != null) {
                if (openHour.endDate == null)
                    return 1;
                return startDate.compareTo(openHour.endDate);
            } else if (onDate != null) {
                if (openHour.onDate == null)
                    return 1;
                return onDate.compareTo(openHour.onDate);
            } else if (openHour.endDate != null)
                return -1;  // place items without dates before for_period items
            if (openHour.onDate != null)
                return -1;  // place items without dates before on_date items
            if (this.sumDays() != openHour.sumDays()) {
                return this.sumDays() > openHour.sumDays() ? 1 : -1;
            }
        } else if (openHour.isOpen()) { // if only open hour is open, place it first
            return 1;
        } else if (isOpen()) {
            return -1;
        }
        return 0;
    }

    /**
     * Returns whether operation hour includes a time range.
     *
     * @return true if it includes a time range, false otherwise
     */
    public final boolean hasTimeRange() {
        // True when any of the four time fields holds a value other than 0 or -1. For example,
        // 00:00–00:00 or no times gives false, while an end of 17:00 alone gives true.
        return (endHour != 0 && endHour != -1) || (endMinute != 0 && endMinute != -1) || (startHour != 0 && startHour != -1) || (startMinute != 0 && startMinute != -1);
    }

    /**
     * Returns whether operation hour has a set start time and ends at midnight (end 00:00).
     *
     * @return true if it has a set start and ends at midnight, false otherwise
     */
    public final boolean endsAtMidnight() {
        // Example: 18:00–00:00 gives true, while 00:00–00:00 and a start of -1:-1 with an end of
        // 00:00 give false.
        return ((endHour == 0 && endMinute == 0) &&
                (startHour != -1 && startMinute != -1)) &&
                (startHour != 0 || startMinute != 0);
    }

    /**
     * Returns whether operation hour starts at midnight (start 00:00) and has a set end time.
     *
     * @return true if it starts at midnight and has a set end, false otherwise
     */
    public final boolean startsAtMidnight() {
        // Example: 00:00–06:30 gives true, while a start of 00:00 with an end of -1:-1 gives
        // false.
        return ((startHour == 0 && startMinute == 0) && (endHour != -1 && endMinute != -1)) &&
                (endHour != 0 || endMinute != 0);
    }

    /**
     * Returns whether operation hour includes a time (hour:minute) start information.
     *
     * @return true if it includes a time (hour:minute), false otherwise
     */
    public final boolean hasOnlyStart() {
        // True for a start such as 09:00 when endHour and endMinute are both -1. A default
        // instance, whose endMinute is 0, gives false.
        return ((startHour > 0 || startMinute > 0) && (startHour != -1 || startMinute != startHour))
                && (endHour == -1 && endMinute == endHour);
    }

    /**
     * Returns whether operation hour includes a time (hour:minute) end information.
     *
     * @return true if it includes a time (hour:minute), false otherwise
     */
    public final boolean hasOnlyEnd() {
        // Requires startHour and startMinute both -1, endHour other than -1, and a positive end
        // hour or minute. For example, an end of 17:30 with a start of -1:-1 gives true.
        return ((endHour > 0 || endMinute > 0) && (endHour != -1 || endHour != endHour)) && (startHour == -1 && startMinute == startHour);
    }
}
