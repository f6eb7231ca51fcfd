/*
 * Builds a share title and an HTML description for the trip marked main. The query groups its
 * destinations by guide name, and the outer group_concat folds them into one comma-joined name
 * list, plus a voyage JSON and dates taken from one grouped row. The description sentence depends
 * on which dates are set. It then gets the JSON's public_url as a bold link, and a footer with the
 * sender group's name and website. Errors are reported, and whatever text was built by then is
 * returned.
 */
package com.velbevik.model;

import android.content.Context;
import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.web.WebViewHelper;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class TripSummary {
	
	public String tripTitle;
	public String tripDescription;
	
	public static TripSummary buildSummary(Database db) {
		TripSummary summary = new TripSummary();
		try {
			
			summary.tripDescription = "";
			Context context = db.context;

			// The outer aggregate has no GROUP BY, so it yields exactly one row even when no
			// voyage is main, and then the name column is null.
			Cursor cursor = db.rawQuery(
					" SELECT group_concat(ZDESTINATIONS_zguidename,',')" +
							" ,ZVOYAGE_zjson,ZVOYAGE_ZSTARTDATE ," +
							"ZVOYAGE_ZENDDATE " +
							"   from ( SELECT  ZDESTINATIONS.zguidename as ZDESTINATIONS_zguidename  " +
							" ,ZVOYAGE.zjson as ZVOYAGE_zjson " +
							" ,ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE " +
							",ZVOYAGE.ZENDDATE  as ZVOYAGE_ZENDDATE  FROM ZDESTINATIONS " +
							"  LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip " +
							"  WHERE  zvoyage.zismain=1   " +
							" group by ZDESTINATIONS.zguidename " +
							"  order by ZVOYAGE.ZSTARTDATE desc " +
							" ) ", (String[]) null);

			// With a single row the loop body runs once. The title is set only when at least one
			// destination name exists.
			while(cursor != null && cursor.moveToNext()) {
					String guideName  = cursor.getString(0);
					boolean hasGuide  = !AppUtils.isBlank(guideName);
					if(hasGuide) {
						summary.tripTitle = context.getString(R.string.My_trip_to_STRING,guideName);
						context.getString(R.string.My_trip_to_STRING);
						long startTS = cursor.getLong(2);
						long endTS = cursor.getLong(3);
						String stratDateStr ;
						String endDateStr ;
						// Both dates set: equal values give the "on" sentence with one date, and
						// different values give "from … to".
						if (startTS > 1 && (endTS > 1)) {
							DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM );
							if (startTS == endTS) {
								// Stamps are passed through localToUtc before being formatted in
								// MEDIUM style for the default locale.
								stratDateStr = df.format(new Date(AppUtils.localToUtc(startTS)));
								summary.tripDescription += context.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING,
										guideName, stratDateStr);
							} else {
								stratDateStr = df.format(new Date(AppUtils.localToUtc(startTS)));
								endDateStr = df.format(new Date(AppUtils.localToUtc(endTS)));
								summary.tripDescription += context.getString(R.string.I_ll_be_visiting__1_STRING_from__2_STRING_to__3_STRING,
										guideName, stratDateStr, endDateStr);
							}
						} else  {
							// Only a start date uses the "on" sentence. No date, or only an end
							// date, gives the plain visiting sentence.
							if (startTS > 1) {
								DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
								stratDateStr = df.format(new Date(AppUtils.localToUtc(startTS)));
								summary.tripDescription += context.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING,
										guideName, stratDateStr);
							} else {
								summary.tripDescription += context.getString(R.string.I_ll_be_visiting_STRING,
										guideName);
							}
						}
				}
				// The JSON is read even without a guide name. A parse failure jumps to the catch,
				// which also skips the footer below.
				String jsonStr = cursor.getString(1);
				if(!AppUtils.isBlank(jsonStr)) {
					String url = AppUtils.emptyIfNull(new JSONObject(jsonStr).optString("public_url"));
					if(!AppUtils.isBlank(url)) {
						summary.tripDescription += "<br><br>" + WebViewHelper.bold(context.getString(R.string.Check_out_my_trip_details_at_tow_points__STRING, WebViewHelper.link(url)));
					}
				}


				// The line break comes before the footer, and is added whether or not a group
				// exists.
				summary.tripDescription += "<br><br>";

				// A null GroupInfo leaves the description ending in the line breaks. Name and
				// website are each added only when not blank.
				GroupInfo groupInfo = GroupInfo.load(db);
				if(groupInfo != null) {
					if(!AppUtils.isBlank(groupInfo.name)) {
						summary.tripDescription += context.getString(R.string.Sent_via_STRING, groupInfo.name) + "<br>";
					}
					if(!AppUtils.isBlank(groupInfo.website)) {
						summary.tripDescription += WebViewHelper.link(groupInfo.website);
					}
				}
			}
			
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return summary;
	}

}
