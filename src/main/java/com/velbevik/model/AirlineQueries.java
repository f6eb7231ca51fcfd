/*
 * Builds SQL over the local airline tables. One method runs a ranked search of ZAIRLINECOMPANIES
 * for picking an airline. The others insert and delete, per voyage, the ZAIRLINECOMPANY rows that
 * hold airline JSON for a destination and language. The search hands its cursor to the caller, who
 * must close it, and returns null when the query fails. Each method catches and reports its
 * exceptions.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

public final class AirlineQueries
{

	/**
	 * A blank search lists the airlines flagged recent, sorted by name. Otherwise three ranked
	 * groups are merged, using SQLite's case-insensitive ASCII LIKE: group 1 is IATA codes
	 * starting with the text, group 2 is names starting with it, and group 3 is names containing
	 * it later. For "ai", "Qatar Airways" lands in group 3, and "Air X" lands in group 2 if its
	 * code does not start with AI.
	 */
	public static Cursor searchAirlines(TripDao objVoyageDao, String strSearch)
	{
		Cursor objReturn = null;
		try
		{
			if (AppUtils.isBlank(strSearch))
			{
				StringBuilder strQuery = new StringBuilder();
				strQuery.append("SELECT ZAIRLINECOMPANIES.zidmtrip as _id ");
				strQuery.append(" , ZAIRLINECOMPANIES.ZIATA as IATA ");
				strQuery.append(" , ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME ");
				strQuery.append(" , ZAIRLINECOMPANIES.ZICAO ");
				strQuery.append(" FROM ZAIRLINECOMPANIES");
				strQuery.append("  WHERE ZAIRLINECOMPANIES.ZRECENT = 1 ");
				strQuery.append(" order by  ");
				strQuery.append("ZAIRLINECOMPANIES");
				strQuery.append(".");
				strQuery.append("zairline_name");
				strQuery.append(" asc");
				objReturn = objVoyageDao.rawQuery(strQuery.toString(), null);
			}
			else
			{
				// escape quotes so the search text stays inside the SQL literals
				strSearch = String.valueOf(strSearch).replace("'", "''");

				StringBuilder strFirstQuery = new StringBuilder();
				strFirstQuery.append("SELECT  ZAIRLINECOMPANIES.zidmtrip as _id");
				strFirstQuery.append(", ZAIRLINECOMPANIES.ZIATA as IATA ");
				strFirstQuery.append(", ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME");
				strFirstQuery.append(", ");
				strFirstQuery.append("ZAIRLINECOMPANIES");
				strFirstQuery.append(".");
				strFirstQuery.append("ZICAO");
				strFirstQuery.append(" , 1 as filter ");// beginning with
														// strSearch
				strFirstQuery.append(" FROM ZAIRLINECOMPANIES");
				strFirstQuery.append("  WHERE ZAIRLINECOMPANIES.ZIATA like '" + strSearch
						+ "%' ");
				strFirstQuery.append(" order by  ");
				strFirstQuery.append("ZAIRLINECOMPANIES");
				strFirstQuery.append(".");
				strFirstQuery.append("ZIATA");
				strFirstQuery.append(" asc");

				StringBuilder strSecondQuery = new StringBuilder();
				strSecondQuery.append("SELECT  ZAIRLINECOMPANIES.zidmtrip as _id");
				strSecondQuery.append(", ZAIRLINECOMPANIES.ZIATA as IATA");
				strSecondQuery.append(", ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME");
				strSecondQuery.append(", ");
				strSecondQuery.append("ZAIRLINECOMPANIES");
				strSecondQuery.append(".");
				strSecondQuery.append("ZICAO");
				strSecondQuery.append(", 2 as filter ");// name beginning with strSearch
				strSecondQuery.append(" FROM ZAIRLINECOMPANIES");
				strSecondQuery.append("  WHERE ZAIRLINECOMPANIES.ZIATA not like '"
						+ strSearch + "%' ");
				strSecondQuery.append(" AND ZAIRLINECOMPANIES.zairline_name like '" + strSearch + "%' ");
				
				// Because '_' needs one character before the text, this excludes names in which
				// the text also occurs after the first position.
				strSecondQuery.append(" AND ZAIRLINECOMPANIES.zairline_name"
						+ " not like " + "'%_"
						+ strSearch + "%' ");
				
				strSecondQuery.append(" order by  ");
				strSecondQuery.append("ZAIRLINECOMPANIES");
				strSecondQuery.append(".");
				strSecondQuery.append("zairline_name");
				strSecondQuery.append(" asc");

				StringBuilder strLastQuery = new StringBuilder();
				strLastQuery.append("SELECT  ZAIRLINECOMPANIES.zidmtrip as _id");
				strLastQuery.append(", ZAIRLINECOMPANIES.ZIATA as IATA ");
				strLastQuery.append(", ZAIRLINECOMPANIES.ZAIRLINE_NAME as AIRLINE_NAME ");
				strLastQuery.append(", ZAIRLINECOMPANIES.ZICAO");
				strLastQuery.append(", 3 as filter");
				strLastQuery.append(" FROM ZAIRLINECOMPANIES");
				strLastQuery.append("  WHERE ZAIRLINECOMPANIES.ZIATA not like '" + strSearch
						+ "%' ");
				// Names starting with the text are excluded here so groups 2 and 3 never overlap;
				// the IATA conditions already keep group 1 apart.
				strLastQuery.append(" AND ZAIRLINECOMPANIES.zairline_name like '%" + strSearch + "%' ");
				strLastQuery.append(" AND ZAIRLINECOMPANIES.zairline_name not like '" + strSearch
						+ "%' ");
				
				strLastQuery.append(" order by  ");
				strLastQuery.append("ZAIRLINECOMPANIES");
				strLastQuery.append(".");
				strLastQuery.append("zairline_name");
				strLastQuery.append(" asc");

				StringBuilder strQuery = new StringBuilder();
				strQuery.append("SELECT * FROM ( ");
				strQuery.append(" SELECT * FROM ( " + strFirstQuery.toString() + " ) ");
				// Rows of different groups differ in the filter column, so UNION never merges rows
				// across groups.
				strQuery.append(" union ");
				strQuery.append(" SELECT * FROM ( " + strSecondQuery.toString()
						+ " ) ");
				strQuery.append(" union ");
				strQuery.append(" SELECT * FROM ( " + strLastQuery.toString()
						+ ")");
				strQuery.append(")");
				// This outer ORDER BY fixes the final order: first by group, then by IATA code in
				// group 1 and by name in groups 2 and 3. The ORDER BY inside each subquery does
				// not decide the result.
				strQuery.append("  order by ");
				strQuery.append(" filter, CASE WHEN filter=1 THEN ");
				strQuery.append("IATA");
				strQuery.append(" else ");
				strQuery.append("AIRLINE_NAME");
				strQuery.append(" end ");
				objReturn = objVoyageDao.rawQuery(strQuery.toString(), null);
			}
		}
		catch (Throwable ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return objReturn;
	}

	/**
	 * Stores the airline JSON text in ZURL of a new ZAIRLINECOMPANY row for one destination and
	 * language. Returns true only when the insert yields a row id above 0, and false on any
	 * exception.
	 */
	public static boolean insertAirline(TripDao objVoyageDao, String strAirlinesJSON,
			int intDestinationId, String strLanguage)
	{
		boolean blnTemp = false;
		ContentValues objValues = new ContentValues();
		try
		{
			try
			{
				objValues.put("ZDESTINATIONS", intDestinationId);
				objValues.put("zlanguage", strLanguage);
				objValues.put("ZURL", strAirlinesJSON);
				long lng = objVoyageDao.insert("ZAIRLINECOMPANY", objValues);

				if (lng > 0)
				{
					blnTemp = true;
				}
			}
			catch (Throwable ex)
			{
				AndroidUtils.reportException(ex, false);
			}
		}
		finally
		{
			// Runs whether the insert succeeded or threw, so the values are always emptied before
			// returning.
			objValues.clear();
		}

		return blnTemp;
	}

	/**
	 * Removes the ZAIRLINECOMPANY rows whose ZDESTINATIONS equals a zdestinations z_pk of the
	 * voyage, passing the voyage id as a bound argument. The result is always true; failures are
	 * only reported.
	 */
	public static boolean deleteAirlinesForVoyage(Database objConnection, int intVoyageId)
	{
		try
		{
			String strTemp = "ZDESTINATIONS in"
					+ " (select z_pk from "
					+ "zdestinations where "
					+ "zvoyageid"
					+ "= ? "
					+ ") ";
			objConnection.delete("ZAIRLINECOMPANY", strTemp,
					new String[] { String.valueOf(intVoyageId) });
		}
		catch (Throwable ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return true;
	}
}
