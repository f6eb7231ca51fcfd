/*
 * Binds one rule of a poi's opening hours to the twenty parameters of ZOPERATIONHOURS. Start and
 * end times are separate hour and minute ints, with one flag per week day plus a hidden flag. The
 * dates, range type, state and text are the strings read from JSON. The poi id comes from
 * "attraction" unless setIndex replaces it.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

/** Opening hours of a poi: a time range on some week days, over a date range or on one date. */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class OperationHour extends SqlRecord {
	@JsonProperty("id")
	public int id;
	@JsonProperty("attraction")
	public int poi;
	@JsonProperty("start_time_hour")
	public int startHour;
	@JsonProperty("start_time_min")
	public int startMinute;
	@JsonProperty("end_time_hour")
	public int endHour;
	@JsonProperty("end_time_min")
	public int endMinute;
	@JsonProperty("monday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean monday;
	@JsonProperty("tuesday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean tuesday;
	@JsonProperty("wednesday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean wednesday;
	@JsonProperty("thursday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean thursday;
	@JsonProperty("friday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean friday;
	@JsonProperty("saturday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean saturday;
	@JsonProperty("sunday")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean sunday;
	@JsonProperty("hidden")
	@JsonDeserialize(using = NumericBooleanDeserializer.class)
	public boolean hidden;
	@JsonProperty("start_date")
	public String startDate;
	@JsonProperty("end_date")
	public String endDate;
	@JsonProperty("on_date")
	public String onDate;
	@JsonProperty("range_type")
	public String rangeType;
	@JsonProperty("state")
	public String state;
	@JsonProperty("text")
	public String text;

	@Override
	public void setIndex(int index) {
		poi = index;
	}

	@Override
	public void bind(StatementBinder binder, int index, BindContext context) throws Exception {
		binder.bindInt(1, id);
		binder.bindInt(2, poi);
		// Times are stored split, not combined. For example, 9:30 to 17:00 binds 9, 30, 17 and 0
		// into ZSTARTTIMEHOUR, ZSTARTTIMEMIN, ZENDTIMEHOUR and ZENDTIMEMIN.
		binder.bindInt(3, startHour);
		binder.bindInt(4, startMinute);
		binder.bindInt(5, endHour);
		binder.bindInt(6, endMinute);
		// Each flag binds as 1 or 0. A Monday-to-Friday rule stores 1 in the first five day
		// columns and 0 for Saturday and Sunday.
		binder.bindInt(7, monday ? 1 : 0);
		binder.bindInt(8, tuesday ? 1 : 0);
		binder.bindInt(9, wednesday ? 1 : 0);
		binder.bindInt(10, thursday ? 1 : 0);
		binder.bindInt(11, friday ? 1 : 0);
		binder.bindInt(12, saturday ? 1 : 0);
		binder.bindInt(13, sunday ? 1 : 0);
		binder.bindInt(14, hidden ? 1 : 0);
		// Dates are not parsed here. Whatever text the JSON holds, or null when the key is absent,
		// is bound as is.
		binder.bindString(15, startDate);
		binder.bindString(16, endDate);
		binder.bindString(17, onDate);
		binder.bindString(18, rangeType);
		binder.bindString(19, state);
		binder.bindString(20, text);
	}

	@Override
	public String insertSql() {
		// The twenty columns are listed in the same order as the binds above, so a new column
		// needs a matching bind with the next number.
		return "insert or replace into ZOPERATIONHOURS (ZIDMTRIP, ZPOI, ZSTARTTIMEHOUR, ZSTARTTIMEMIN, ZENDTIMEHOUR, ZENDTIMEMIN, ZMONDAY, ZTUESDAY, ZWEDNESDAY, ZTHURSDAY, ZFRIDAY, ZSATURDAY, ZSUNDAY, ZHIDDEN, ZSTARTDATE, ZENDDATE, ZONDATE, ZRANGETYPE, ZSTATE, ZTEXT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
}
