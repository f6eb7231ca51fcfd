/*
 * Static query helpers over the guide's SQLite tables. They turn subjects, home-screen items,
 * places (ZPOI), articles and sort keys into lists, cursors and filter settings, and nearly every
 * query is limited to the guide row whose zisselected is 1. Many queries repeat the same
 * language-resolution join, so translated names come from ZTRANSLATION with the untranslated
 * column as fallback. buildScreenItemCursor is the central path: it runs one large screen-item
 * query, then sends each row through a chain of URL, ancillary, article-category and type checks
 * into a MatrixCursor, calling the private lookups further down. Failures are reported through
 * AndroidUtils.reportException and turned into an empty list, null, -1 or false rather than
 * thrown. Cursors opened inside a method are closed in finally, but cursors that a method returns
 * belong to the caller.
 */
package com.velbevik.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.net.ImageUrls;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.TripQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.HexCharConverter;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.adapter.ListEntry;

import java.util.ArrayList;

/**
 * Subject entry that adds a favourite flag to the fields it inherits (title, color, sortOrder,
 * symbol, id). Every other member is a static helper that reads or writes the database for the
 * selected guide.
 */
public final class GuideSubject extends SubjectItem
{
	/**
	 * Set only by loadAccommodations, from that query's has_fav column.
	 */
	public boolean hasFavorite = false;


	/**
	 * Lists the subjects attached to period types flagged zisaccommodation in the selected guide's
	 * period configuration, sorted by translated name. If the query fails part way, the rows read
	 * so far are still returned, so callers can get a partial or empty list but never null.
	 */
	public static ArrayList<GuideSubject> loadAccommodations(Database db)
	{
		ArrayList<GuideSubject> items = new ArrayList<>();

		Cursor c = null;
		try
		{
			// The LANGUAGEDEFAULT and LANGUAGE joins pick the reading language. The user-marked
			// language is used when its code is in the guide's language configuration. Otherwise
			// the guide's default language is used, and if the guide has none, the default of the
			// first guide of type 'app'. coalesceTwo then falls back to ZSUBJECT.zname when no
			// translation row matches.
			c = db.rawQuery(

					"SELECT " + TripQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
					+ " as zsubject_zname  , ZSUBJECT.ZCOLOR , ZSUBJECT.ZSYMBOL , ZSUBJECT.ZIDMTRIP  , ( SELECT ZPOI.z_pk FROM zguide  left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1) as has_fav  from ZGUIDE  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPECONF=zguide.ZPERIODTYPECONF  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip= ZPERIODTYPECONFITEM.zperiodtype  LEFT JOIN ZPERIODTYPESUBJECT ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype  LEFT JOIN zsubject ON zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
					+ " WHERE  zguide.zisselected=1    AND zperiodtype.zisaccommodation=1  order by  zsubject_zname asc ", null );

			// rawQuery may give null, so the null test guards the first moveToNext as well as the
			// loop.
			while(c!=null && c.moveToNext())
			{
				GuideSubject item = new GuideSubject();

				item.title = c.getString(0);
				// parseColorSafe is used because ZCOLOR comes straight from the database and may
				// be blank or malformed.
				item.color = AndroidUtils.parseColorSafe(c.getString(1));
				// Every subject builder here sets sortOrder to -1.
				item.sortOrder = -1;
				item.symbol = c.getString(2);

				item.id = c.getInt(3);

				// The has_fav subquery is not tied to the current subject, so it gives the same
				// value on every row: true when any active, visible favourite place exists in a
				// city of the selected guide.
				item.hasFavorite = c.getInt(4)> 0;

				items.add(item);
			}
		}
		catch (Throwable e)
		{
			// Passing false to reportException keeps the exception from propagating, and the
			// method falls through to return what it has collected.
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(c);
		}
		return items;
	}

	/**
	 * Returns true when the selected guide's screen configuration holds at least one active
	 * subject whose type is not 'event'. Returns false when it holds none or the query fails.
	 */
	public static Boolean hasSubjects(Database db)
	{
		Cursor cr = null;
		try
		{
			// zguide is joined on zisselected alone, not on a key, so the WHERE clause is what
			// ties the screen item to that guide's ZSCREENITEMCONF. LIMIT 1 keeps this an
			// existence check.
			String queryGuidesSubjects=" SELECT ZGUIDESCREENITEM.zidmtrip FROM ZGUIDESCREENITEM " +
					" LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject " +
                    " left join zguide on zguide.zisselected=1 " +
					" WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF " +
					" AND (ZSubject.ztype != 'event' ) " +
					" AND zsubject.zisactive=1 " +
					" LIMIT 1 " ;

			cr = db.rawQuery( queryGuidesSubjects, null );

			if( cr!=null && cr.moveToFirst() )
			{
				// The first matching screen item's zidmtrip must be positive, so an item stored
				// with id 0 counts as absent.
				return cr.getInt(0) > 0;
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cr);
		}
		return false;
	}

	/**
	 * Builds the home screen rows. Columns: position, label, background color, id,
	 * icon color, symbol, type, linked id, subject name.
	 */
	public static MatrixCursor buildScreenItemCursor(Database db)
	{
		// Every addRow below must pass exactly nine values in this column order. The _id value is
		// always mc.getCount() at insert time, so rows are numbered 0, 1, 2 in the order they pass
		// the filters, not by their database position.
		MatrixCursor mc = new MatrixCursor(new String[]{"_id", "SUBJECT_1", "subject_bkg_1", "SUBJECT_ID_MTRIP_1", "SUBJECT_ICON_COLOR1", "SUBJECT_SYMBOLE", "SUBJECT_TYPE", "ARTICLE_CATGORY_MTRIP", "SUBJECT_331"});

		Cursor cr = null;

		try
		{
			// SQL expression for the IS_VALID_SUBJECT_TYPE column. It applies only when the screen
			// item's ancillary URL is the subjects-by-type link, and it is -2 for every other
			// item. substr is 1-based, so substr(zurl, 23) starts right after the 22-character
			// prefix and yields the type name. The UNION returns a subject of that type that has
			// an active visible place, or that has an article with either a place in the city or
			// non-empty description HTML.
			String isValidSubjectType = "case when  zguidescreenitem.zancillary>0 and zancillary.zurl like 'mtrip://subjects?type=%' then (SELECT ZSubject.zidmtrip    FROM zsubject                        LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        zpoi ON zpoi.zcity = city.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage = LANGUAGE.ZCODE AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID  WHERE zsubject.zisactive = 1 AND         zsubject.ztype =  substr(zancillary.zurl,  23) AND           zpoi.zsubject = zsubject.zidmtrip AND         ZPOI.ZISACTIVE = 1 AND         ifnull(zpoi.ZHIDDEN, 0) != 1 UNION SELECT ZSubject.zidmtrip     FROM zsubject                LEFT JOIN        ZCITY CITY ON zguide.zidmtrip = CITY.zguide        LEFT JOIN        ZARTICLE ON zarticle.zguide = zguide.zidmtrip          LEFT JOIN        ZTRANSLATION SUBJECTTRANSLATION ON SUBJECTTRANSLATION.ZMODELTYPE = 'subject' AND                                            SUBJECTTRANSLATION.zlanguage = LANGUAGE.ZCODE AND                                            zsubject.zidmtrip = SUBJECTTRANSLATION.ZMODELID        LEFT JOIN        ZDESCRIPTION ON zdescription.zarticle = zarticle.zidmtrip AND                         zdescription.zlanguage = LANGUAGE.ZCODE  WHERE zsubject.zisactive = 1 AND         zsubject.ztype = substr(zancillary.zurl,  23"
					+ ") AND               ZARTICLE.zsubject = zsubject.zidmtrip AND         ( (              SELECT ZPOI.z_pk                FROM ZPOI               WHERE ZPOI.zsubject =   ZSubject.zidmtrip AND                      zpoi.zcity = city.zidmtrip AND                      ZPOI.ZISACTIVE = 1 AND                      ifnull(zpoi.ZHIDDEN, 0) != 1               LIMIT 1          ) >        0 OR           (              SELECT zdescription.ZTEXTHTML                FROM zarticle               WHERE zguide.zidmtrip = zarticle.zguide AND                      zarticle.zsubject =   ZSubject.zidmtrip AND                      ifnull(zdescription.ZTEXTHTML, '') != ''               LIMIT 1          ) !=       '')  limit 1 )  else -2 end";

            // The loaded user's rank feeds the agency-name subquery below, and only a positive
            // value changes that subquery.
            int userId = AppPreferences.getInstance(db.context).loadUser(db.context).rank;

			// HAS_SUBJECT is set only for the add-a-place ancillary and is NULL for other items.
			// It holds the id of an active subject outside the excluded types, and the add-a-place
			// branch checks it. The three nested CASE columns take colour, symbol, type and
			// translated name from whichever of subject, article category or ancillary the screen
			// item points to, checked in that order.
			String queryGuidesSubjects = " SELECT  CASE WHEN   zguidescreenitem.zancillary > 0  AND ZANCILLARY.ZURL='mtrip://specific/add_place' THEN (  SELECT zsubject.zidmtrip  FROM ZGUIDESCREENITEM  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip = zguidescreenitem.zsubject  LEFT JOIN ZCITY CITY ON zguide.zidmtrip = CITY.zguide  WHERE  zsubject.zisactive = 1  AND ( ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' ) LIMIT 1  )  END AS HAS_SUBJECT, ZSubject.zidmtrip  AS  ZSUBJECT_ZIDMTRIP, CASE WHEN zguidescreenitem.ZSUBJECT>0  THEN zsubject.zcolor  ELSE CASE WHEN zguidescreenitem.zarticlecategory>0  THEN ZARTICLECATEGORY.zcolor  ELSE CASE WHEN zguidescreenitem.zancillary>0  THEN zancillary.zcolor END  END  END AS ZA_MAINCOLOR"
					+ ", CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.zsymbol ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN ZARTICLECATEGORY.zsymbol ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN zancillary.zsymbol END END END AS ZSYMBOL, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN ZSubject.ZTYPE ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN 'Article' ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN 'Ancillary' END  END  END AS ZTYPE, CASE WHEN zguidescreenitem.ZSUBJECT>0 THEN "
					+ TripQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname")
					+ " ELSE CASE WHEN zguidescreenitem.zarticlecategory>0 THEN "
					+ TripQueries.coalesceTwo("ARTICLECATEGORYTRANSLATION.ZNAME", "ZARTICLECATEGORY.zname")
					+ " ELSE CASE WHEN zguidescreenitem.zancillary>0 THEN "
					+ TripQueries.coalesceTwo("ANCILLARYTRANSLATION.ZNAME", "ZANCILLARY.zname")
					+ " END  END  END AS ZSUBJECT_TRANSLATION,ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC,ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY,ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY, CASE WHEN ZGUIDESCREENITEM.ZANCILLARY>0 THEN ZANCILLARY.ZURL  ELSE '' END AS ZGUIDESCREENITEM_URL , (select ZPOI.z_pk FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour' AND zsubject.zisactive=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) AS zhastour , ZSUBJECT.ZNAME AS ZNAME, ( select ZGROUPINFO.ZNAME from zgroupinfo  where  (zgroupinfo.zgroupid>0 and zgroupinfo.zgroupid=(select zvoyage.ZGROUPID from zvoyage where zismain=1 limit 1))";

            // With a positive rank, a group-info row owned by that user also qualifies. Ordering
            // by zuser descending then puts a user-owned row ahead of one found only through the
            // main voyage's group id.
            String agency_name = userId > 0 ? " or zgroupinfo.zuser=" + userId : "";

			// Screen items are kept when their subject has an active visible place in scope, or
			// they carry a specific value, an article category present in the guide's category
			// config, or an active ancillary. Scope is decided in this order: main city areas
			// first when the guide has a city-area filter, otherwise the main city when it has a
			// city filter, otherwise any city of the guide. Advertising subjects are dropped, and
			// so are subjects whose own ancillary is inactive. Rows come out by screen position.
			queryGuidesSubjects = queryGuidesSubjects + agency_name
					+ " order by zgroupinfo.zuser desc limit 1 ) as ZG_AGENCY_NAME, (" + isValidSubjectType
					+ ") as IS_VALID_SUBJECT_TYPE FROM ZGUIDESCREENITEM  LEFT JOIN ZGUIDE ON ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZSUBJECT ON zsubject.zidmtrip=zguidescreenitem.zsubject  LEFT JOIN ZTRANSLATION ARTICLECATEGORYTRANSLATION ON ARTICLECATEGORYTRANSLATION.ZMODELTYPE='article_category'  AND ARTICLECATEGORYTRANSLATION.zlanguage=LANGUAGE.ZCODE  AND ZGUIDESCREENITEM.zarticlecategory=ARTICLECATEGORYTRANSLATION.ZMODELID "
					+ SqlFragments.subjectTranslationJoin("ZSubject.zidmtrip")
					+ " LEFT JOIN ZTRANSLATION ANCILLARYTRANSLATION ON ANCILLARYTRANSLATION.ZMODELTYPE='ancillary'  AND ANCILLARYTRANSLATION.zlanguage=LANGUAGE.ZCODE AND ZGUIDESCREENITEM.ZANCILLARY=ANCILLARYTRANSLATION.ZMODELID  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=zguidescreenitem.zarticlecategory  LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.zidmtrip  LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip "
					+ SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
					+ " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  WHERE  ZGUIDE.ZISSELECTED=1 AND (ZSubject.ztype != 'advertising' OR zsubject.ztype is null) AND (ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0  OR zsubject.zancillary is null OR zsubject.zancillary<1)   AND (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (select ZPOI.z_pk FROM zpoi LEFT JOIN zregiontype countryregiontype ON countryregiontype.zsku ='city' LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip    AND   countryregiontype.zidmtrip = cityguide.zregiontype  LEFT JOIN ZCITY CITYAREA ON  CITYAREA.zparentregion=CITYGUIDE.zidmtrip    WHERE CITYAREA.zidmtrip = zpoi.zcityarea  AND ZPOI.zcity = CITYGUIDE.zidmtrip    AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND (CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0 ELSE CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (  SELECT ZPOI.z_pk   FROM zpoi  LEFT JOIN ZCITY USERCITY ON USERCITY.zismain = 1  WHERE  USERCITY.zidmtrip>0  AND ZPOI.zisactive = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  AND  ((  ZPOI.zsubject = zsubject.zidmtrip  AND zsubject.zisactive = 1  AND (ZPOI.zcity = USERCITY.zidmtrip   OR ZPOI.ZCITY < 1 OR ZPOI.ZCITY IS NULL ) ) )  LIMIT 1  )>0 ELSE (select z_pk FROM zpoi  LEFT JOIN ZCITY CITYGUIDE ON CITYGUIDE.zguide = zguide.zidmtrip  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 LIMIT 1 ) >0 END  END )  OR ifnull( ZGUIDESCREENITEM_ZSPECIFIC , '') != '' OR ZGUIDESCREENITEM_ZARTICLECATEGORY>0 and (select  ZARTICLECATEGORYCONFITEM.zidmtrip from ZARTICLECATEGORYCONFITEM where ZARTICLECATEGORYCONF =zguide.ZARTICLECATEGORYCONF and ZARTICLECATEGORYCONFITEM.ZARTICLECATEGORY = ZGUIDESCREENITEM.ZARTICLECATEGORY)>0 OR (ZGUIDESCREENITEM_ZANCILLARY>0 AND ZANCILLARY.zisactive=1 ) )  ORDER BY  zGUIDESCREENITEM.ZPOSITION asc ";

			cr = db.rawQuery( queryGuidesSubjects, null );

			int color;

			// Fallback foreground used whenever a row's background colour is 0, so the label stays
			// readable on a transparent background.
			final int textColor = AndroidUtils.getColorCompat( db.context, R.color.guideTextColor );

			// Read once before the loop. It controls only whether the premium-upgrade row is
			// added.
			final boolean showPremium = AppSettings.isCategoryPoiTranslated( db.context );

			// A cursor with no rows leaves mc empty but not null. null is returned only from the
			// outer catch.
			if( cr != null && cr.getCount() > 0 )
			{
				while( cr.moveToNext() )
				{
					// Errors in one row are reported and that row is dropped, while the loop
					// continues with the next screen item.
					try
					{
						String colorstr = cr.getString( cr.getColumnIndex( "ZA_MAINCOLOR" ) );

						// A blank colour gives Color.TRANSPARENT, which is 0. A value without the
						// hash is prefixed first, so "1a7fc2" is parsed as "#1a7fc2". The result
						// drives the color == 0 foreground choice used by most rows below.
						if( AppUtils.isBlank( colorstr ) )
						{
							color = Color.TRANSPARENT;
						}
						else
						{
							color = Color.parseColor( colorstr.startsWith( "#" ) ? colorstr : "#" + colorstr );
						}

						String symb = cr.getString( cr.getColumnIndex( "ZSYMBOL" ) );

						int subjectId = cr.getInt( cr.getColumnIndex( "ZSUBJECT_ZIDMTRIP" ) );

						String type = cr.getString( cr.getColumnIndex("ZTYPE"));

						String specific = cr.getString( cr.getColumnIndex("ZGUIDESCREENITEM_ZSPECIFIC") );

						int articleCategoryId= cr.getInt( cr.getColumnIndex("ZGUIDESCREENITEM_ZARTICLECATEGORY") );

						int ancillaryId = cr.getInt( cr.getColumnIndex( "ZGUIDESCREENITEM_ZANCILLARY" ) );

						String url = cr.getString(cr.getColumnIndex("ZGUIDESCREENITEM_URL"));

						String type_translation = cr.getString(cr.getColumnIndex("ZSUBJECT_TRANSLATION") );

						// A non-blank ancillary URL decides the row on its own. Every path in this
						// block ends at the continue below, so these items never reach the
						// article-category or subject branches.
						if( !AppUtils.isBlank(url) )
						{
							// Blank when the group-info subquery finds nothing. It is used to fill
							// a name placeholder and to hide the other-destinations row.
							String agencyName = AppUtils.emptyIfNull(cr.getString(cr.getColumnIndex( "ZG_AGENCY_NAME" )));

							// The article-category prefix must be tested before the shorter
							// article prefix, because the article test would also match it.
							if( url.startsWith( "mtrip://article_category" ) )
							{
								// The prefix is 24 characters, so substring(25) also skips one
								// separator character: a URL ending in the prefix followed by
								// "/12" yields "12".
								String categoryId = url.substring(25);

								if( !AppUtils.isBlank(categoryId))
								{
									// A non-numeric id throws NumberFormatException here. The
									// per-row catch reports it and the item is dropped.
									final int categId = Integer.valueOf( categoryId );

									// The loaded category is only tested for null. Its fields are
									// not used for the row, which takes name, colour and symbol
									// from the ancillary instead.
									Article2 category = loadArticleCategory(categId, db);

									if(category!=null)
									{
										// countArticles returns an article id or -1, not a count.
										// The second call is a fallback check that the category
										// has articles through Article2.
										int articlesCount = countArticles( categId , db );

										if(articlesCount>0||Article2.getArticlesInCategory(db,String.valueOf(categId),true,false).size()>0)
										{
											AncillaryInfo ancillary = AncillaryInfo.loadAncillaryInfo( ancillaryId, db );

											// An ancillary without a colour gets the guide text
											// colour as foreground, and one with a colour gets -1.
											int foreground = ancillary.color ==0?AndroidUtils.getColorCompat( db.context, R.color.guideTextColor):-1;

											mc.addRow( new Object[]{ mc.getCount(),
													ancillary!= null?ancillary.name:"",
													ancillary.color,
													ancillaryId,
													foreground,
													ancillary.symbol,
													"ancillary_article_category",
													categId,
													"" } );
										}
									}
								}
							}
							else
							if( url.startsWith( "mtrip://article" ) )
							{
								// The article prefix is 15 characters, so substring(16) skips one
								// separator character before the article id.
								String articleId = url.substring(16);

								if( !AppUtils.isBlank(articleId) )
								{
									ArticleDescription article = ArticleDescription.loadArticle( db, Integer.valueOf(articleId) );

									if(article!=null)
									{
										// The row is added only when the article has HTML text or
										// a super article. The super-article case gets the list
										// type, so it opens as a list rather than a single
										// article.
										if( !AppUtils.isBlank(article.textHtml) || article.hasSuperArticle )
										{
											int foreground = color == 0 ? textColor : -1;

											mc.addRow( new Object[]{ mc.getCount(),
													type_translation,
													color,
													ancillaryId,
													foreground,
													symb,
													article.hasSuperArticle ? "ancillary_article_list" : "ancillary_article",
													article.articleId,
													"" } );
										}
									}
								}
							}
							else
							if( url.startsWith( "mtrip://specific/top_tours" ) )
                            {
                                // zhastour holds the pk of an active visible place whose subject
                                // is an active tour in the selected guide. The top-tours row
                                // appears only when such a place exists.
                                if( cr.getInt( cr.getColumnIndex( "zhastour" ) )> 0 )
                                {
                                    mc.addRow( new Object[]{ mc.getCount(), -1, 0, 6423532, -1, "", "tour_activities", -1, "" } );
                                }
							}
							else
							if( url.startsWith( "mtrip://market_place_article_buenos_aires" ) )
							{
								// Rows without a colour get the guide text colour as foreground,
								// and coloured rows get -1, the same rule as the other ancillary
								// rows.
								int foreground = color == 0 ? textColor : -1;

								mc.addRow( new Object[]{ mc.getCount(),
										type_translation.replace("---agency_name---",agencyName),
										color,
										900012,
										foreground,
										symb,
										"ZANCILLARY",
										ancillaryId,
										"" } );
							}
							else
							if( url.startsWith( "mtrip://specific/weather_forecast" ) )
							{
								// Unlike the other rows, the label column here holds a string
								// resource id, an int, rather than text, so the reader must
								// resolve it.
								mc.addRow( new Object[]{ mc.getCount(), R.string.Weather_forecast_for_STRING, 0, 900013, -1, "", "weather", -1, "" } );
							}
							else
							if( url.startsWith( "mtrip://specific/update_content" ) )
							{
							    // The label is computed now from TripUtils, so the row shows the
							    // update text current at the time the cursor is built.
							    mc.addRow( new Object[]{ mc.getCount(),
							            TripUtils.getLastUpdateText(db),
							            0,
							            900014,
							            color == 0 ? textColor : -1,
							            symb,
							            "update",
							            -1,
							            "" } );
							}
							else
							if( url.startsWith( "mtrip://specific/add_place" ) && cr.getInt( cr.getColumnIndex("HAS_SUBJECT")) > 0 )
							{
                                mc.addRow( new Object[]{ mc.getCount(), type_translation, 0, 900006, textColor, symb, "none", -1, "" } );
							}
							else
							if( url.startsWith( "mtrip://specific/more_guides" ) )
							{
                                // Inside the while loop, this continue skips the
                                // other-destinations row whenever an agency name is present.
                                if( !AppUtils.isBlank(agencyName) )
                                continue;

                                mc.addRow( new Object[]{ mc.getCount(),
                                        db.context.getString( R.string.Other_destinations ),
                                        AppUtils.isBlank( colorstr ) ? Color.TRANSPARENT : Color.parseColor( colorstr ),
                                        900007,
                                        color == 0 ? textColor : color,
                                        symb,
                                        type,
                                        -1,
                                        "" } );
							}
							else
							if( url.startsWith( "mtrip://specific/currency_converter" ) )
							{
								// Both currencies come from Currency2 lookups. The converter row
								// is added only when both exist and the selected one differs from
								// the main one.
								Currency2 mainCurrency = Currency2.findByCurrentId( db );

								Currency2 selectedCurrency = Currency2.getSelected(db);

								if(mainCurrency != null && (selectedCurrency != null && !selectedCurrency.equals( mainCurrency ) ))
								{
									mc.addRow( new Object[]{ mc.getCount(),
											db.context.getString(R.string.Currency_Converter),
											0,
											-5,
											AndroidUtils.getColorCompat(db.context, R.color.darkGreyColor),
											" \ue600 ".trim(),
											"converter",
											-1,
											"" } );
								}
							}
							else
                            {
                                // Catch-all for the remaining ancillary URLs. Tag,
                                // subjects-by-type, web and the two other schemes only set exists,
                                // and the shared row is added below. The two tracker and scanner
                                // branches add their own row and leave exists false, so they are
                                // not added twice.
                                boolean exists = false;

                                if( url.startsWith( "mtrip://tag/" ) )
                                {
                                    // The tag prefix is exactly 12 characters, so substring(12)
                                    // starts at the tag id with no separator to skip.
                                    String tagId = url.substring(12);

                                    // The tag counts as existing only if some active visible place
                                    // in the guide's city carries it. A non-numeric id throws and
                                    // drops the row through the per-row catch.
                                    int subjectIdT = findSubjectForTag( Integer.valueOf( tagId ), db );

                                    exists = subjectIdT > 0;
                                }
                                else
                                if( url.startsWith( "mtrip://subjects?type=" ))
                                {
                                    // IS_VALID_SUBJECT_TYPE is a subject id when one qualifies,
                                    // NULL when none does, and -2 for other URLs. Only a positive
                                    // value enables the row.
                                    exists = cr.getInt( cr.getColumnIndex("IS_VALID_SUBJECT_TYPE")) > 0;
                                } else
                                if( url.startsWith( "mtrip://poi_tracker" ) )
                                {
                                    // geofence ancillary
                                    mc.addRow( new Object[]{ mc.getCount(),
                                            type_translation,
                                            color,
                                            900011,
                                            color == 0 ? textColor : -1,
                                            symb,
                                            "GEOFENCE",
                                            ancillaryId,
                                            "" } );
                                } else
                                if( url.startsWith( "mtrip://specific/qr_code_scanner" ) )
                                {
                                    // qr code ancillary
                                    mc.addRow( new Object[]{ mc.getCount(),
                                            type_translation,
                                            color,
                                            900018,
                                            color == 0 ? textColor : -1,
                                            symb,
                                            "QR_CODE_SCANNER",
                                            ancillaryId,
                                            "" } );
                                }
                                else
                                if( url.startsWith( "http" ) ||
                                    url.startsWith( "mtrip://suggested_itineraries" ) ||
                                    url.startsWith( "luxeguides://" ) )
                                {
                                    // Web links and the two listed schemes need no database check
                                    // and are always shown.
                                    exists = true;
                                }

								if(exists)
								{
									// Same shape as the agency-name row above, including the
									// placeholder replacement.
									mc.addRow( new Object[]{ mc.getCount(),
											type_translation.replace("---agency_name---",agencyName),
											color,
											900012,
											color == 0 ? textColor : -1,
											symb,
											"ZANCILLARY",
											ancillaryId,
											"" } );
								}
							}

							// Ends every URL item here, including those that added no row.
							continue;
						}

						// An ancillary item without a URL has nothing to open, so no row is added
						// for it.
						if( ancillaryId > 0 )
						{
							continue;
						}

						// Article-category items are shown only when the category has at least one
						// article by either check. Otherwise no row is added, since the continue
						// below runs in both cases.
						if( articleCategoryId> 0 )
						{
							if( countArticles(articleCategoryId , db)>0 ||
	                                Article2.getArticlesInCategory(db,String.valueOf(articleCategoryId),true,false).size()>0)
							{
								// When the category has no symbol, three fixed glyphs are assigned
								// to the category ids 1, 20, 4 and 24. Any other id keeps its
								// blank symbol and still gets a row.
								boolean noIcon = AppUtils.isBlank(symb);

								if(noIcon)
								{
									if( articleCategoryId == 1 )
										symb = "r";
									else
									if( articleCategoryId == 20 )
										symb = "\u00e4";
									else
									if( articleCategoryId == 4 ||
											articleCategoryId == 24 )
										symb = "u";
								}
								else
								if( color == 0 )
								{
									// A category with its own symbol but no colour gets the
									// text-colour foreground.
									mc.addRow( new Object[]{ mc.getCount(), type_translation, color, 900012, textColor, symb, "none", articleCategoryId, "" } );

									continue;
								}
								else
								{
									// A category with its own symbol and a colour gets -1 as
									// foreground.
									mc.addRow( new Object[]{ mc.getCount(), type_translation, color, 900012, -1, symb, "none", articleCategoryId, "" } );

									continue;
								}

								// Reached only when the symbol was blank, so these rows carry
								// 900003 in the id column instead of 900012 and keep the
								// text-colour rule.
								mc.addRow( new Object[]{ mc.getCount(),
										type_translation,
										color,
										900003,
										color ==0?textColor:-1,
										symb,
										"none",
										articleCategoryId,
										"" } );
							}
							continue;
						}

						// Coupon subjects are hidden unless hasSubjectPois finds places for them.
						// When it does, they fall through to the generic row below.
						if( "coupon".equalsIgnoreCase(type))
						{
							if( !hasSubjectPois(subjectId, db) )
	                        {
	                            continue;
	                        }
						}
						else
						if( "upgrade".equalsIgnoreCase(specific))
						{
							if(showPremium)
							{
								mc.addRow( new Object[]{ mc.getCount(),
										db.context.getString(R.string.Premium_Guide),
										AndroidUtils.getColorCompat(db.context, R.color.upgradeColor),
										900009,
										Color.WHITE,
										"8",
										"none",
										-1,
										"" } );
							}
							continue;
						}

						// Generic subject row. The background is transparent when the subject id
						// is 900003 or the stored colour is blank, a blank symbol is replaced by
						// the default symbol, and the last column carries the untranslated ZNAME.
						mc.addRow( new Object[]{ mc.getCount(),
								type_translation,
								subjectId == 900003 || AppUtils.isBlank(colorstr) ? Color.TRANSPARENT : color,
								subjectId,
								AppUtils.isBlank("#ffffff") || subjectId == 900003 ? textColor : Color.parseColor("#ffffff"),
								AppUtils.isBlank( symb ) ? CommonStrings.DEFAULT_SYMBOL : symb,
								type,
								-1,
								cr.getString( cr.getColumnIndex("ZNAME") ) } );
					}
					catch (Exception e)
					{
						// Covers parse and lookup failures of a single row. The cursor position is
						// not affected, so the next moveToNext continues normally.
						AndroidUtils.reportException( e, false);
					}
				}
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
			// A failure outside the per-row handling discards the partly filled cursor and returns
			// null, so callers must handle null as well as an empty cursor.
			return null;
		}
		finally
		{
			AndroidUtils.closeCursor(cr);
		}

		return mc;
	}

	/**
	 * Loads one article category's translated name, colour and symbol into an Article2, or returns
	 * null when the id matches nothing or the query fails. Article2 fields are reused: label holds
	 * the symbol and index holds the colour.
	 */
	private static Article2 loadArticleCategory(int articleCategoryId, Database db)
	{
		Cursor cr = null;

		try
		{
			cr = db.rawQuery(

			" SELECT "+TripQueries.coalesceTwo("ARTICLECATEGORYTRANSLATION.zname","ZARTICLECATEGORY.zname")+
					",ZARTICLECATEGORY.zcolor,ZARTICLECATEGORY.zsymbol FROM ZARTICLECATEGORY  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+SqlFragments.articleCategoryTranslationJoin("zarticlecategory.zidmtrip")+" WHERE ZARTICLECATEGORY.zidmtrip="+articleCategoryId,null);
			// Only the first row is read, even if the language joins produce more.
			if(cr!=null && cr.moveToFirst())
			{
				String color = cr.getString(1);

				Article2 load = new Article2();

				String symbol = cr.getString(2);

				// The symbol column is blank-checked as text but converted as an int by
				// HexCharConverter. A blank symbol gives an empty label.
				load.label = AppUtils.isBlank(symbol) ? "":HexCharConverter.hexToChar(cr.getInt(2));

				// The hash is always prefixed, and a blank colour gives 0. For example "ff8800"
				// becomes "#ff8800".
				load.index = AppUtils.isBlank(color) ? 0:Color.parseColor("#"+color);

				load.articleId = articleCategoryId;

				load.title = cr.getString(0);

				return load;
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cr);
		}

		return null;
	}

	/**
	 * Despite its name, returns the zidmtrip of the first qualifying article in the category, or
	 * -1. Callers only test whether the result is greater than 0.
	 */
	private static int countArticles(int articleCategoryId, Database db)
	{
		int result = -1;

		// Ids of 0 or below return -1 without touching the database.
		if(articleCategoryId<=0)
		{
			return result;
		}

		Cursor cr = null;

		try
		{
			// An article qualifies when it is in the category, lies in the selected guide's city
			// of region type 'city', and is either top-level or has a parent article without a
			// city. LIMIT 1 makes this an existence check.
			cr = db.rawQuery("SELECT ARTICLE.zidmtrip "+

							"FROM ZARTICLE ARTICLE "+

							"LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLE.ZSUPERARTICLE = ARTICLEPARENT.zidmtrip "+

							"WHERE  ( ARTICLE.ZARTICLECATEGORY = "+articleCategoryId+" "+

							"AND ARTICLE.ZCITY = "+

							"(select zcity.zidmtrip FROM zguide "+
							"LEFT JOIN zregiontype ON zregiontype.zsku='city' "+
							"LEFT JOIN zcity ON zcity.zguide=zguide.zidmtrip AND zregiontype.zidmtrip=zcity.zregiontype "+
							" WHERE zisselected=1 LIMIT 1) "+

							"AND       "+

							"(ARTICLE.ZSUPERARTICLE IS NULL OR          "+

							"ARTICLEPARENT.ZCITY IS NULL OR ARTICLEPARENT.ZCITY<1)) LIMIT 1", null);

			if(cr!=null && cr.moveToFirst())
			{
				result = cr.getInt(0);
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cr);
		}

		return result;
	}

	/**
	 * Returns the subject of the first active visible place tagged with tagId in the selected
	 * guide's cities, or -1 when none is found or the query fails.
	 */
	public static int findSubjectForTag(int tagId, Database db)
	{
		Cursor cr = null;

		try
		{
			// A tag can point to a place either by zidmtrip or by share id, so both joins are
			// made. The CASE prefers the zidmtrip place's subject when it is positive and
			// otherwise uses the share place's subject.
			String queryGuidesSubjects=" SELECT CASE WHEN POIMTRIP.zsubject>0 THEN POIMTRIP.zsubject ELSE POISHARE.zsubject END" +
					" FROM ZMODELTRAVELTAG " +

                    " left join zguide on zguide.zisselected=1 " +
					" left join zcity city on city.zguide=zguide.zidmtrip " +

					" left join zpoi POIMTRIP on ZMODELTRAVELTAG.zmodelid=POIMTRIP.zidmtrip" +
					" and ZMODELTRAVELTAG.zmodeltype='poi' " +

					" left join zpoi POISHARE on ZMODELTRAVELTAG.ZMODELIDSHARE=POISHARE.zidshare" +
					" and ZMODELTRAVELTAG.zmodeltype='poi' " +

					" WHERE "+
					" ZMODELTRAVELTAG.ztag="+tagId+
					"  and zmodeltraveltag.zdestinationid= "+AppSettings.getLegacyCategoryId(db.context)+" AND (POISHARE.zisactive=1 OR POIMTRIP.zisactive=1) AND (POISHARE.ZHIDDEN!=1 OR POIMTRIP.ZHIDDEN!=1) "+
					" AND ( city.zidmtrip=POIMTRIP.zcity OR city.zidmtrip=POISHARE.zcity )  LIMIT 1";

			cr = db.rawQuery( queryGuidesSubjects, null );
			if( cr!=null && cr.moveToFirst() )
			{
				return cr.getInt(0);
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cr);
		}
		return -1;
	}

	/**
	 * True when TripClauses.queryPois returns a cursor with at least one row for the subject. The
	 * cursor is used only for its count and is closed here.
	 */
	private static boolean hasSubjectPois(int subjectId, Database db)
	{
		boolean result = false;

		Cursor cursor = null;
		try
		{
			cursor = TripClauses.queryPois(subjectId, true, db);

			if(cursor != null && cursor.getCount()>0 )
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Builds a SubjectItem for one subject id with the translated name, or returns null when the
	 * subject is not found or the query fails. Five reserved ids get fixed resource titles instead
	 * of the database name.
	 */
	public static SubjectItem loadSubjectItem(int subjectId,  Database db)
	{
		Cursor cursor = null;
		try
		{
			// The join text passed after the table name adds the subject config, guide, language
			// and translation joins. The selection limits the result to the requested zidmtrip.
			cursor = db.query( "ZSubject", " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
					, TripQueries.subjectColumnsTranslated, "ZSubject.Zidmtrip = " + subjectId, null, null );

			if( cursor != null && cursor.moveToFirst() )
			{
				SubjectItem item = new SubjectItem();

				String colorstr = cursor.getString( cursor.getColumnIndex( "ZA_MAINCOLOR" ) );

				String docs = cursor.getString( cursor.getColumnIndex( "ZSYMBOL" ) );

				// A blank symbol falls back to the shared default symbol, the same fallback the
				// screen rows use.
				item.symbol = AppUtils.isBlank(docs)? CommonStrings.DEFAULT_SYMBOL:docs;

				// The stored colour is passed to Color.parseColor as it is, and a blank value
				// gives TRANSPARENT.
				item.color = AppUtils.isBlank( colorstr ) ? Color.TRANSPARENT : Color.parseColor( colorstr );

				item.sortOrder= -1;
				item.id = subjectId;

				// The reserved ids are matched on the requested subjectId, not on the row, but a
				// matching database row is still required to reach this switch.
				switch( subjectId )
				{
					case 900000://accommodations
						item.title= db.context.getString( R.string.Accommodation );
						break;

					case 900006:
						item.title = db.context.getString(R.string.Add_a_place);
						break;

					case 900007:
						item.title= db.context.getString( R.string.Other_destinations );
						break;

					case 900008:
						item.title = db.context.getString(R.string.Book_your_hotel);
						break;

					case 900009:
						item.title = db.context.getString( R.string.Premium_Guide );
						break;

					default:
						item.title= cursor.getString( cursor.getColumnIndex( "ZSUBJECT_TRANSLATION" ) );
						break;
				}

				return item;
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cursor);
		}

		return null;
	}

	/**
	 * Wraps every subject returned by PoiQueries.querySubjectsOnMap in a ListEntry carrying its
	 * show-on-map flag. The list is never null.
	 */
	public static ArrayList<ListEntry> getSubjectMapItems(Database db)
	{
		ArrayList<ListEntry> items = new ArrayList<>();

		Cursor cr = null;

		try
		{
			cr = PoiQueries.querySubjectsOnMap( db );

			while( cr!=null && cr.moveToNext() )
			{
				try
				{
					String colorstr = cr.getString(cr.getColumnIndex("ZA_MAINCOLOR"));

					String symbol = cr.getString(cr.getColumnIndex("ZSYMBOL"));

					SubjectItem item = new SubjectItem();

					item.symbol= AppUtils.isBlank( symbol ) ? CommonStrings.DEFAULT_SYMBOL : symbol;

					item.title = cr.getString(cr.getColumnIndex("ZSUBJECT_TRANSLATION"));

					item.id = cr.getInt(cr.getColumnIndex("ZSUBJECT_ZIDMTRIP"));

					// A colour that fails to parse is reported, and the item is still added with
					// its colour left unchanged.
					try
					{
						item.color = Color.parseColor(colorstr);
					}
					catch (Exception e)
					{
						AndroidUtils.reportException(e, false);
					}

					item.sortOrder=-1;

					// Only the exact value 1 counts as shown, so NULL and 0 both give false.
					boolean showonmap = cr.getInt(cr.getColumnIndex("ZSHOW_ON_MAP"))== 1;

					items.add(new ListEntry(showonmap, item));
				}
				catch (Exception ex)
				{
					AndroidUtils.reportException(ex, false);
				}
			}
		}
		catch (Exception ex)
		{
			AndroidUtils.reportException(ex, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cr);
		}

		return items;
	}

	/**
	 * Returns a cursor of screen-config subjects that have at least one active visible place
	 * inside a box around coor. The caller owns it and must close it. Returns null when no box can
	 * be built or the query fails.
	 */
	public static Cursor getPoiSubjectsInBounds(Database db, org.mapsforge.geo.GeoCoordinate coor)
	{
		try
		{
			// The box size follows the zoom level saved in SettingsManager.
			BoundingBox bb = MapUtils.boundingBoxAround( coor, SettingsManager.fromContext( db.context ).zoomLevel );

			if( bb == null )
			{
				return null;
			}

			// Inclusive range test. Both latitude and longitude must lie within the box bounds.
			String inArea = " (ZPOI.ZLATITUDE BETWEEN " + bb.minLatitude
					+ " AND " + bb.maxLatitude
					+ " AND ZPOI.zlongitude BETWEEN " + bb.minLongitude
					+ " AND " + bb.maxLongitude + ")";

			// Correlated existence test: for each subject, LIMIT 1 stops at the first place found
			// inside the box.
			String whereInSubject = " (select z_pk FROM ZPOI WHERE  ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject.zisactive=1 AND ( "
					+ inArea + " ) LIMIT 1 ) >0 ";

			// ZCATEGORY_COUNT counts distinct categories over all of the subject's active visible
			// places, not only those inside the box. Rows are ordered by the subject config
			// position.
			return db.rawQuery( " SELECT " + TripQueries.joinColumns( TripQueries.subjectColumnsTranslated )
					+ ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1) AS ZCATEGORY_COUNT FROM ZGUIDESCREENITEM  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip") + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
					+ " WHERE  ZGUIDESCREENITEM.ZSCREENITEMCONF= zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND "
					+ whereInSubject + " order by ZSUBJECTCONFITEM.ZPOSITION asc", null );
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Like getPoiSubjectsInBounds, but it starts from all subjects in the guide's subject config,
	 * counts only places in the guide's cities, and excludes the place whose z_pk is poiId so a
	 * place does not list itself as nearby.
	 */
	public static Cursor getNearbySubjects(Database db, Context context, org.mapsforge.geo.GeoCoordinate coor, int poiId )
	{
		try
		{
			// Settings are read from the passed context here, not from db.context.
			BoundingBox bb = MapUtils.boundingBoxAround( coor, SettingsManager.fromContext( context ).zoomLevel );

			if( bb == null )
				return null;

			String inArea = " (ZPOI.ZLATITUDE BETWEEN " + bb.minLatitude
					+ " AND " + bb.maxLatitude
					+ " AND ZPOI.zlongitude BETWEEN " + bb.minLongitude
					+ " AND " + bb.maxLongitude + ")";

			// poiId is compared against z_pk, so callers must pass the row key, not zidmtrip.
			String whereInSubject = " (select z_pk FROM ZPOI WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.z_pk!=" + poiId
					+ " AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 AND zsubject=zsubject.zidmtrip AND zsubject.zisactive=1 AND ( "
					+ inArea + " ) LIMIT 1 ) >0 ";

			return db.rawQuery( " SELECT " + TripQueries.joinColumns( TripQueries.subjectColumnsTranslated )
					+ ",  (select count( distinct zcategory.zidmtrip) FROM ZPOI LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.zsubject= zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ) AS ZCATEGORY_COUNT FROM ZSubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip") + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
					+ " WHERE  ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  AND zsubject.zisactive=1 AND (zsubject.ztype != 'advertising' AND zsubject.ztype != 'free_text' ) AND "
					+ whereInSubject + " group by ZSubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc", null );
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Returns the discovery screen items for subjects of type general, tour or accommodation. A
	 * caller-owned cursor is returned, or null on failure.
	 */
	public static Cursor getDiscoveryItems(Database db)
	{
		try
		{
			return db.query("ZGUIDESCREENITEM",
				" left join zguide on zguide.zisselected=1  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
				+SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")

				+" LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP "

			+" left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip ",

	         	TripQueries.concatColumns( TripQueries.subjectColumnsTranslated
							,"ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC"
							,"ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY"
							,"ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY"
		                    ,"ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER" ),

			  "ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND (ZSubject.ztype = 'general' OR ZSubject.ztype = 'tour' OR ZSubject.ztype = 'accommodation' ) AND (  zguidescreenitem.zspecific not null OR ZGUIDESCREENITEM.zarticlecategory>0 OR ( ZGUIDESCREENITEM.ZANCILLARY>0 AND zancillary.zisactive=1 ) OR (  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZGEOFENCE_POSITION>0 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END)  ) )"
			  ,null," ZGUIDESCREENITEM.ZPOSITION asc " );
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}

		return null;
	}

	/**
	 * Returns screen-config subjects except events, accommodation and practical information, whose
	 * own ancillary is active or absent. A caller-owned cursor is returned, or null on failure.
	 */
	public static Cursor getAncillarySubjects(Database db)
	{
		try
		{
			return db.query("ZGUIDESCREENITEM",

					" left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZANCILLARY ANCILLARYSUBJECT ON ZSUBJECT.ZANCILLARY=ANCILLARYSUBJECT.zidmtrip "
							+SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
							+SqlFragments.subjectConfItemJoin("zsubject.zidmtrip"),

					TripQueries.concatColumns( TripQueries.subjectColumnsTranslated, "ZSUBJECT.ZAGEOFENCEACTIVE AS ZAGEOFENCEACTIVE" ),

					"ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.ztype not in ('event','accommodation','practical_info')  AND zsubject.zisactive=1  AND ( ANCILLARYSUBJECT.zisactive=1 AND zsubject.zancillary>0 OR zsubject.zancillary is null OR zsubject.zancillary<1) ",
					null,
					"ZSUBJECTCONFITEM.ZPOSITION IS NULL, ZSUBJECTCONFITEM.ZPOSITION asc , ZSubject.ZNAME asc " );
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}

		return null;
	}

	/**
	 * Returns the active subjects of one type that have content in the selected guide. A
	 * caller-owned cursor is returned, or null on failure.
	 */
	public static Cursor getSubjectsByType(Database db, String type)
	{
		try
		{
			// The first half of the UNION finds subjects with an active visible place. The second
			// finds subjects with an article that has either such a place in the city or non-empty
			// description HTML. type fills both ? markers, which is why the argument array repeats
			// it.
			return db.rawQuery(" SELECT "+TripQueries.joinColumns( TripQueries.subjectColumnsWithIdmtrip )
					+" ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
					+ " WHERE  zsubject.zisactive=1  AND zsubject.ztype=?  AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  UNION  SELECT "
					+ TripQueries.joinColumns( TripQueries.subjectColumnsWithIdmtrip )
					+ " ,ZSUBJECTCONFITEM.ZPOSITION AS ZPOSITION FROM zsubject left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZARTICLE on zarticle.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
					+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip") + SqlFragments.descriptionJoin()
					+ " WHERE  zsubject.zisactive=1  AND zsubject.ztype=? AND zguide.zisselected=1  AND ZARTICLE.zsubject=zsubject.zidmtrip  and ((SELECT ZPOI.z_pk FROM ZPOI WHERE ZPOI.zsubject= ZSUBJECT_ZIDMTRIP AND zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1)>0 or ( SELECT zdescription.ZTEXTHTML FROM zarticle  WHERE zguide.zidmtrip=zarticle.zguide AND zarticle.zsubject=ZSUBJECT_ZIDMTRIP AND ifnull( zdescription.ZTEXTHTML , '') != '' LIMIT 1 ) != '' )  GROUP BY zsubject.zidmtrip order by ZSUBJECTCONFITEM.ZPOSITION asc ",
					new String[]{ String.valueOf(type), String.valueOf(type) } );
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Returns the active subjects whose entry in the selected guide's subject config is flagged to
	 * show on the map, with id, translated name, colour and symbol. A caller-owned cursor is
	 * returned, or null on failure.
	 */
	public static Cursor getSubjectsOnMap(Database db)
	{
		try
		{
			String columns[] = { "ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP"
								,TripQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME", "zsubject.zname")+" AS ZSUBJECT_TRANSLATION"
								,"ZSubject.ZCOLOR AS ZA_MAINCOLOR"
								,"ZSubject.ZSYMBOL AS ZSYMBOL"
								,"ZSUBJECTCONFITEM.ZSHOW_ON_MAP AS ZSHOW_ON_MAP" };

			return db.query( "ZSubject", " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
							+ SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
							+ SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
							, columns, "zsubject.zisactive=1 and ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ZSUBJECTCONFITEM.ZSHOW_ON_MAP=1 ", null, null );
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Stores the show-on-map flag for one subject in the selected guide's subject config. Returns
	 * true only when at least one row was updated. A negative id returns false without a query,
	 * and id 0 still runs the update.
	 */
	public static boolean setShowOnMap(Database db, int subjectId, boolean show)
	{
		boolean result=false;

		if( subjectId < 0 ) return false;

		try
		{
			ContentValues values = new ContentValues();
			// Stored as the text "1" or "0". getSubjectsOnMap and getSubjectMapItems compare the
			// column with the integer 1.
			values.put("ZSHOW_ON_MAP", show ? "1" : "0");
			// The subquery picks the subject config of the first selected guide, so the flag
			// changes for that guide only.
			int code = db.update("ZSUBJECTCONFITEM", "ZSUBJECT=" + subjectId
					+ " AND zsubjectconf=(select zsubjectconf from zguide WHERE  zisselected=1 limit 1) ", values );

			if(code>0)
			{
				result=true;
			}
		}
		catch (Throwable th)
		{
			AndroidUtils.reportException(th, false);
		}
		return result;
	}


	/**
	 * Builds the fixed menu entries: on my way, favourites and near my accommodation. It then
	 * appends the subjects of the main trip's current period through addTripSubjects, and returns
	 * them in a list that is never null.
	 */
	public static ArrayList<ListEntry> getMenuItems(Database db)
	{
		ArrayList<ListEntry> items = new ArrayList<>();

		db.getClass().getName();

		new Diagnostics();

		Cursor cr = null;

		try
		{
			// the three %s placeholders take the position comparison (">" or "<") against the current period
			String querySortKeys = " SELECT ZPOI.z_pk FROM ZPOI LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.zsubject=ZPOI.zsubject LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype INNER JOIN (  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
					+ ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidmtrip=ZVISIT.zpoi  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition UNION  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
					+ ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidshare=ZVISIT.zpoiidshare  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition  UNION  SELECT (ZPOI.zlatitude- 0.005) AS latmin ,(ZPOI.zlatitude+0.005) AS latmax,(ZPOI.zlongitude- 0.005"
					+ ") AS lonmin ,(ZPOI.zlongitude+0.005) AS lonmax FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.zidmtrip LEFT JOIN ZPOI ON ZPOI.zidlocal=ZVISIT.zpoiidlocal  WHERE  zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND ZPOI.zisactive=1  AND zvisit.ztrip=ztrip.z_pk  AND zpoi.zcity=CITY.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND zperiodtype.ZISACCOMMODATION!=1 AND ZPERIODTYPECONFITEM.zposition %s ZPERIODTYPECONFITEM_MT.zposition ) WHERE  ZPOI.zisactive=1 AND zpoi.zcity=city.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0)  AND (  ZPOI.ZLATITUDE BETWEEN latmin AND latmax  AND ZPOI.zlongitude BETWEEN lonmin AND lonmax )";

			// Every one of the three placeholders gets the same operator, so all branches compare
			// visit period positions in the same direction: later than the current period here,
			// earlier in hasInZone.
			String hasInArea = String.format( querySortKeys, ">", ">", ">" );

			String hasInZone = String.format( querySortKeys, "<", "<", "<" );

			// The query returns one row per city of region type 'city' in the selected guide. The
			// main trip is joined with template trips excluded, and a NULL zistemplate also counts
			// as non-template.
			cr = db.rawQuery(

					" SELECT ( SELECT ZPOI.z_pk FROM ZPOI  WHERE  zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 LIMIT 1 ) AS FAV_COUNT, ("
							+ hasInArea + " LIMIT 1 ) AS TOP_POI_PK , (" + hasInZone
							+ " LIMIT 1 ) AS BOTTOM_POI_PK , ( SELECT zvisit.z_pk FROM zvisit  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  WHERE  zvisit.ztrip=ztrip.z_pk  AND zperiodtype.ZISACCOMMODATION=1  AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER  AND (ZPOI.zlatitude !=0.0 OR ZPOI.zlongitude !=0.0) ORDER BY zvisit.zdaynumber ) AS HAS_STARTING_POINT from zguide left join ztrip on ztrip.zismain=1 AND (ztrip.zistemplate!=1 or ifnull(ztrip.zistemplate,'')='')  LEFT JOIN ZPERIODTYPECONFITEM ZPERIODTYPECONFITEM_MT ON ZPERIODTYPECONFITEM_MT.ZPERIODTYPE=ZTRIP.ZCURRENTPERIOD AND zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM_MT.ZPERIODTYPECONF  left join zregiontype CITYREGIONTYPE on CITYREGIONTYPE.zsku='city' left join zcity city on city.zguide=zguide.zidmtrip where  zguide.zisselected=1  AND CITY.ZREGIONTYPE = CITYREGIONTYPE.ZIDMTRIP ",
							null );

			if( cr != null && cr.moveToFirst() )
			{
				String label = db.context.getString(R.string.on_my_way);

				// On my way is enabled only when today's visits have places near them both before
				// and after the current period.
				boolean hasTransport =
						cr.getInt( cr.getColumnIndex( "TOP_POI_PK" ) ) > 0 &&
								cr.getInt( cr.getColumnIndex( "BOTTOM_POI_PK" ) ) > 0;

				items.add( new ListEntry( "5", label, 12111111, hasTransport ) );

				label = db.context.getString(R.string.Favorites);

				// FAV_COUNT holds the pk of one favourite place, not a count. Any positive value
				// enables the entry.
				boolean hasFavorite=cr.getInt(cr.getColumnIndex("FAV_COUNT")) > 0;

				items.add( new ListEntry( "9", label, 12111113, hasFavorite ) );

				SubjectItem subjectItem = new SubjectItem();

				subjectItem.color=AndroidUtils.parseColorSafe("#ffffff");

				// sortOrder carries a parsed colour value here, unlike the -1 used for subject
				// rows.
				subjectItem.sortOrder=AndroidUtils.parseColorSafe("#454545");

				subjectItem.symbol = "J";

				subjectItem.id = 904320;

				subjectItem.title = db.context.getString( R.string.near_my_accommodation );

				// The accommodation entry is enabled only when darkModeEnabled is set and today
				// has an accommodation visit whose place has non-zero coordinates.
				boolean hasPermission =
						SettingsManager.fromContext( db.context ).darkModeEnabled &&
						 cr.getInt( cr.getColumnIndex( "HAS_STARTING_POINT" ) ) > 0;

				items.add( new ListEntry( hasPermission, subjectItem, false ) );
			}

			// Runs even when the fixed query returned no row, but is skipped when that query
			// throws, because it sits inside the same try.
			addTripSubjects( db, items );
		}
        catch (Exception e)
        {
            AndroidUtils.reportException( e, false );
        }
        finally
		{
			AndroidUtils.closeCursor( cr );
		}

		return items;
	}


	/**
	 * Appends, each enabled, the subjects linked to the main trip's current period type that have
	 * an active visible place in the selected guide's cities. They come in subject config order.
	 */
	private static void addTripSubjects( Database db, ArrayList<ListEntry> list )
	{
		db.getClass().getName();

		new Diagnostics();

		Cursor cr = null;

		try
		{
			cr = db.rawQuery( " SELECT zsubject.zidmtrip,ZSUBJECTCONFITEM.zposition  ,( "
									+ TripQueries.coalesceTwo("SUBJECTTRANSLATION.ZNAME","ZSUBJECT.zname")
									+ " ) AS ZSUBJECT_TRANSLATION  ,zsubject.zcolor AS ZA_MAINCOLOR ,ZSUBJECT.ZSYMBOL AS ZSYMBOL ,ZSUBJECT.zidmtrip AS ZSUBJECT_ZIDMTRIP FROM zguide  LEFT JOIN ztrip on ztrip.zismain=1  LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  LEFT JOIN zsubject ON zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZSUBJECT=zsubject.zidmtrip  LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZPERIODTYPESUBJECT.ZPERIODTYpe  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
									+ SqlFragments.subjectTranslationJoin("ZSubject.zidmtrip")
									+ " WHERE  ZGUIDE.ZISSELECTED=1  AND ZPERIODTYPE.zidmtrip=ztrip.zcurrentperiod  AND ( select zpoi.z_pk  FROM zpoi  LEFT JOIN zcity ON zcity.zidmtrip=zpoi.zcity  WHERE  zsubject.zisactive=1 AND zcity.zguide=zguide.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  order by  ZSUBJECTCONFITEM.zposition asc ", null );

			// Equivalent to while moveToNext: the break ends the loop at the last row, and a null
			// cursor skips it.
			while(cr!=null)
			{
				if( cr.moveToNext() )
				{
					String colorstr = cr.getString(cr.getColumnIndex("ZA_MAINCOLOR"));

					SubjectItem item = new SubjectItem();

					item.color = AndroidUtils.parseColorSafe(colorstr);

					item.sortOrder=-1;

					item.symbol = cr.getString( cr.getColumnIndex( "ZSYMBOL" ) );

					item.id = cr.getInt( cr.getColumnIndex( "ZSUBJECT_ZIDMTRIP" ) );

					item.title =  cr.getString( cr.getColumnIndex( "ZSUBJECT_TRANSLATION" ) );

					list.add( new ListEntry( true, item ) );
				}
				else
				{
					break;
				}
			}

		}
        catch (Throwable e)
        {
            AndroidUtils.reportException( e, false );
        }
        finally
        {
            AndroidUtils.closeCursor( cr );
        }
	}


	/**
	 * Returns the subjects that have an active visible place in the guide's scope city, or in any
	 * of its cities when it has no city filter. autoMapMode 1 queries subjects directly in config
	 * order. Modes 2 and 3 go through the screen items with their own type exclusion lists and
	 * keep screen order. A caller-owned cursor is returned, or null on failure.
	 */
	public static Cursor getSubjectScreenItems(Database db, int autoMapMode)
	{
		try
		{
			if(autoMapMode == 1)
			{
				return db.query( "ZSubject"
						, " left join zguide on zguide.zisselected=1 "+
				          " left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip "+
						  " and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end "+

							SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
				, new String[]{ "ZSubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
								 "ZSubject.ZCOLOR as ZA_MAINCOLOR",
							     "ZSubject.ZSYMBOL as ZSYMBOL",
							     "ZSubject.ZTYPE as ZTYPE"}
							, "zsubject.zisactive=1 and (ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'free_text' )"+
					  " AND "+
					  " ( select z_pk  FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) >0"
					, null, " ZSUBJECTCONFITEM.ZPOSITION asc " );
			}
			else
			{
				String excludethatcategories;

				if(autoMapMode==2)
				{
					// Mode 2 also excludes coupon, activity, tour and practical information
					// subjects. Mode 3 excludes only advertising, coupon and free text.
					excludethatcategories = "( ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'activity' AND ZSubject.ztype != 'tour' AND ZSubject.ztype != 'practical_info' AND ZSubject.ztype != 'free_text' )";
				}
				else
				if( autoMapMode==3 )
				{
					excludethatcategories = "(ZSubject.ztype != 'advertising' AND ZSubject.ztype != 'coupon' AND ZSubject.ztype != 'free_text' )";
				}
				else
				{
					excludethatcategories = null;
				}

				String joinquery=" left join zguide on zguide.zisselected=1  left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip  and case when zguide.ZHASCITYFILTER=1 then CITYGUIDE.zismain=1 else 1==1 end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject AND zsubject.zisactive=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
						   + SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")
						   + " LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP ";

				// Keeps only config items of the selected guide's subject config, so each subject
				// gets its own position.
				joinquery+= SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")+ " AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF ";

				return db.query( "ZGUIDESCREENITEM"

						, joinquery
						, TripQueries.concatColumns( TripQueries.subjectColumnsTranslated
						                 ,"ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC"
                                         ,"ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY"
                                         ,"ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY")
						, " ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND " + excludethatcategories
							+ " AND  ( select z_pk  FROM ZPOI  WHERE ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.zisactive=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1) >0"
						, null, " ZGUIDESCREENITEM.ZPOSITION asc ");
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * True when getFavoriteSubjects, limited to two rows, returns more than one row. It only asks
	 * whether at least two screen subjects hold favourites.
	 */
	public static boolean hasMultipleItems( Database db )
	{
		boolean result=false;
		Cursor cursor = null;
		try
		{
			cursor = GuideSubject.getFavoriteSubjects(db,true);

			if(cursor!=null && cursor.getCount()>1)
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Returns screen subjects with at least one active visible favourite place, in scope by the
	 * same area, city or whole-guide filter order as the home screen. A caller-owned cursor is
	 * returned, or null on failure.
	 */
	public static Cursor getFavoriteSubjects(Database db, boolean hasMoreItems)
	{
		try
		{
			// The query call below passes a null order, so the tail is appended to the selection.
			// With hasMoreItems it ends in "limit 2", which is enough for hasMultipleItems.
			// Otherwise it ends in an order by screen position.
			String departuresWhereClause =
					"ZGUIDESCREENITEM.ZSCREENITEMCONF=zguide.ZSCREENITEMCONF AND zsubject.zisactive=1 AND  ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZPOI.zcityarea WHERE  CITYAREA.zparentregion=CITYGUIDE.zidmtrip  AND zsubject.zisactive=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (  CITYAREA.zismain=1 OR ZPOI.ZCITYAREA<1 OR ZPOI.ZCITYAREA is null) LIMIT 1  )>0  ELSE  CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN  (select ZPOI.z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND (CITYGUIDE.zismain=1 OR ZPOI.ZCITY<1 OR ZPOI.ZCITY is null) LIMIT 1 )>0  ELSE  (select z_pk FROM ZPOI WHERE  ZPOI.zcity=CITYGUIDE.zidmtrip  AND ZPOI.zsubject=zsubject.zidmtrip AND ZPOI.ZFAVORITE=1 AND ZPOI.zisactive=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  LIMIT 1 ) >0  END  END) "
					+ (hasMoreItems ? " limit 2 " : " order by ZGUIDESCREENITEM.ZPOSITION asc ");


			return db.query("ZGUIDESCREENITEM"
				," left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zsubject ON zsubject.zidmtrip=ZGUIDESCREENITEM.zsubject LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip "
				+SqlFragments.subjectTranslationJoin("zsubject.zidmtrip")

				+" LEFT JOIN ZANCILLARY ON ZGUIDESCREENITEM.ZANCILLARY=ZANCILLARY.ZIDMTRIP "

				+" left join ZCITY CITYGUIDE on CITYGUIDE.zguide=zguide.zidmtrip "

				,TripQueries.concatColumns( TripQueries.subjectColumnsTranslated
								,"ZGUIDESCREENITEM.ZSPECIFIC AS ZGUIDESCREENITEM_ZSPECIFIC"
					            ,"ZGUIDESCREENITEM.ZARTICLECATEGORY AS ZGUIDESCREENITEM_ZARTICLECATEGORY"
					            ,"ZGUIDESCREENITEM.ZANCILLARY AS ZGUIDESCREENITEM_ZANCILLARY"
								,"ZSUBJECT.ZISSELECTEDBYUSER AS ZIS_SELECTED_BY_USER" )
				, departuresWhereClause,
				null,
				null);
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Returns the sort key name for a subject, or "popularityRank" when nothing is found or the
	 * query fails.
	 */
	public static String getSortKey(Database db, int subjectId)
	{
		String result="popularityRank";
		Cursor cursor=null;

		try
		{
			// The subject's own default sort-key config item is used when present. When its id is
			// below 1 or empty, the guide's default item is used instead.
			String query = " SELECT distinct zsortkey.zsortkey FROM ZSORTKEYCONFITEM " +
					" LEFT JOIN zguide ON zguide.zisselected=1 " +
					" LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT " +
					"ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 " +
					" LEFT JOIN zsubject ON zsubject.zidmtrip="+subjectId+
					" LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 "+

					" LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
					"THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY " +

					"ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END ";

			cursor = db.rawQuery(query, null);

			if( cursor!= null && cursor.moveToFirst() )
			{
				// A matching row with a NULL sort key replaces the default with null.
				result = cursor.getString(0);
			}
		}
		catch (Throwable e)  {AndroidUtils.reportException( e, false );}
		finally { AndroidUtils.closeCursor( cursor );   }
		return result;
	}

	/**
	 * Returns the sort keys offered for a subject with translated names, ascending flags and a
	 * has_cityarea marker. The caller owns the cursor. An empty result is closed here and null is
	 * returned, so callers never receive an empty cursor.
	 */
	public static Cursor getSortKeyCursor( Database db, int subjectId)
	{
		try
		{
			Cursor cursor;

			if(subjectId==900001)
			{
				// The reserved id 900001 uses the guide's sort-key config. Its has_cityarea looks
				// only at favourite places assigned to a city area, and the city-area name key is
				// offered only when such a place exists.
				String query= " SELECT zsortkey.zidmtrip, "+
						TripQueries.coalesceTwo("SORTKEYTRANSLATION.zname","zsortkey.zname")+
						"ZCATEGORY_ZNAME,zsortkey.zsortkey  ,  (            SELECT zpoi.z_pk              FROM zpoi         LEFT JOIN        zcity city ON city.zguide = zguide.zidmtrip                    LEFT JOIN                   zregiontype CITYAREAregiontype ON CITYAREAregiontype.zsku = 'city_area'                   LEFT JOIN                   ZCITY CITYAREA ON CITYAREA.zidmtrip = zpoi.zcityarea AND                                      CITYAREA.ZREGIONTYPE = CITYAREAregiontype.ZIDMTRIP             WHERE city.zidmtrip = zpoi.zcity AND                    zpoi.zfavorite=1 AND                    zpoi.zcityarea > 0 AND                    CITYAREA.zidmtrip > 0             LIMIT 1        )        AS has_cityarea  ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND   from zguide LEFT JOIN        ZSORTKEYCONFITEM ON  ZSORTKEYCONFITEM.ZSORTKEYCONF = zguide.ZSORTKEYCONF     LEFT JOIN        zsortkey ON zsortkey.zidmtrip = ZSORTKEYCONFITEM.zsortkey  LEFT JOIN        ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF AND                             ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE = 1        LEFT JOIN        ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE        LEFT JOIN        ZLANGUAGE LANGUAGE ON CASE WHEN (                                            SELECT ZUSERLANGUAGE                                              FROM zlanguage                                             WHERE ZUSERLANGUAGE = 1                                             LIMIT 1                                        )  ==                               1 THEN LANGUAGE.ZUSERLANGUAGE = 1 ELSE LANGUAGE.zidmtrip = LANGUAGEDEFAULT.ZIDMTRIP END   LEFT JOIN        ZTRANSLATION SORTKEYTRANSLATION ON SORTKEYTRANSLATION.ZMODELTYPE = 'sort_key' AND                                            ZSORTKEY.zidmtrip = SORTKEYTRANSLATION.ZMODELID AND                                            SORTKEYTRANSLATION.zlanguage = LANGUAGE.ZCODE  where zguide.zisselected = 1  AND  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 else 1==1 END  order by ZCATEGORY_ZNAME";

				cursor = db.rawQuery( query, null );
			}
			else
			{
				String joins = SqlFragments.cityAreaJoin("zpoi.zcityarea");

				String query = " SELECT zsortkey.zidmtrip, "+
						TripQueries.coalesceTwo("SORTKEYTRANSLATION.zname","zsortkey.zname")+
						"ZCATEGORY_ZNAME,zsortkey.zsortkey , (select zpoi.z_pk FROM zpoi" + joins +
						" WHERE  city.zidmtrip=zpoi.zcity AND zpoi.ZSUBJECT=ZSUBJECT.zidmtrip AND zpoi.zcityarea>0 AND CITYAREA.zidmtrip >0 LIMIT 1 ) AS has_cityarea ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1  LEFT JOIN zcity city ON city.zguide = zguide.zidmtrip and   case when zguide.ZHASCITYFILTER=1 then city.zismain=1 else  1==1 end  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

				// The subject's own sort-key config is used when it is set and at least 1.
				// Otherwise the guide's config is used.
				query+=" LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END ";

				query +=" LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey "+

						" left join ZTRANSLATION SORTKEYTRANSLATION on " +
						"SORTKEYTRANSLATION.ZMODELTYPE='sort_key' " +
						" and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID " +
						" and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE "+

						" WHERE  CASE WHEN zsortkey.zsortkey='cityArea.name' THEN has_cityarea>0 AND ZGUIDE.ZHASCITYAREAFILTER !=1 "+
						" AND ZSUBJECT.zidmtrip= ? ELSE ZSUBJECT.zidmtrip= ? END"+

						"  order by ZCATEGORY_ZNAME";

				cursor = db.rawQuery(
						query , new String[]{String.valueOf(subjectId), String.valueOf(subjectId)} );
			}

			if( cursor!=null && cursor.getCount()>0 )
			{
				return cursor;
			}
			AndroidUtils.closeCursor(cursor);
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * Same shape as getSortKeyCursor, but for all active subjects of one type in the selected
	 * guide's config. There is no city-area filtering, and null is returned for an empty or failed
	 * result.
	 */
	public static Cursor getSortKeysForType(Database db, String subjectType)
	{
		try
		{
			Cursor cursor = db.rawQuery( " SELECT zsortkey.zidmtrip, "
							+ TripQueries.coalesceTwo( "SORTKEYTRANSLATION.zname", "zsortkey.zname" )
							+ "ZCATEGORY_ZNAME,zsortkey.zsortkey ,ZSORTKEYCONFITEM.ZASCEND as ZSORTKEYCONFITEM_ZASCEND  FROM zsubject  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

							+ SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")

							+ " LEFT JOIN ZSORTKEYCONFITEM on CASE WHEN ZSUBJECT.ZSORTKEYCONF <1 OR ifnull( ZSUBJECT.ZSORTKEYCONF , '') = '' THEN ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF ELSE ZSUBJECT.ZSORTKEYCONF=ZSORTKEYCONFITEM.ZSORTKEYCONF END "

							+" LEFT JOIN zsortkey ON zsortkey.zidmtrip=ZSORTKEYCONFITEM.zsortkey "

							+" left join ZTRANSLATION SORTKEYTRANSLATION on SORTKEYTRANSLATION.ZMODELTYPE='sort_key'  and ZSORTKEY.zidmtrip=SORTKEYTRANSLATION.ZMODELID  and SORTKEYTRANSLATION.zlanguage=LANGUAGE.ZCODE "
							+" WHERE  zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf AND zsubject.zisactive=1  AND ZSUBJECT.ztype= ?"+

							" order by ZCATEGORY_ZNAME", new String[]{subjectType} );

			if( cursor!=null && cursor.getCount()>0 )
			{
				return cursor;
			}

			AndroidUtils.closeCursor(cursor);
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		return null;
	}

	/**
	 * True when the subject has at least one active visible place in a city of the selected guide.
	 * moveToFirst alone answers this, because LIMIT 1 returns at most one row.
	 */
	public static boolean hasPoiForSubject(Database db, int subjectId)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(" SELECT ZPOI.z_pk" +
					" FROM zsubject" +
					" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip " +

					" WHERE zguide.zisselected=1" +
					" AND zsubject.zidmtrip="+subjectId+
					" AND zpoi.zsubject=zsubject.zidmtrip"+
					" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1"+
					" LIMIT 1", null);

			if( cursor!=null )
			{
				boolean result =cursor.moveToFirst();

				return result;
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException(e, false);
		}
		finally
		{
			AndroidUtils.closeCursor(cursor);
		}
		return false;
	}

	/**
	 * Returns the zidmtrip of the first active subject of the given type in the selected guide's
	 * subject config, or -1 when there is none or the query fails.
	 */
	public static int findSubjectIdByType(Database db, String type)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(" SELECT zsubject.zidmtrip " +
							" FROM zsubject " +
							" LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip" +
							" LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
							" WHERE  zguide.zisselected=1 "+
							" AND zsubject.zisactive=1" +
							" AND zsubject.ztype=?", new String[]{ String.valueOf(type) });

			if( cursor!=null && cursor.moveToFirst() )
			{
				return cursor.getInt(0);
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException( e, false );
		}
		finally
		{
			AndroidUtils.closeCursor( cursor );
		}
		return -1;
	}

	/**
	 * Finds the most popular active visible tour place related to a place of this subject in the
	 * same city, with a picture, and tagged with the tag picked by the ancillary subquery. Returns
	 * null for ids of 0 or below, when no place matches, or on failure.
	 */
	public static Object[] getSubjectPictureRow(Database db, int subjectId)
	{
		Object[] result = null;
		Cursor cursor = null;

		if( subjectId <= 0 )
		{
			return null;
		}

		try
		{
			// The CASE subquery maps fixed ancillary ids to fixed tag ids. The first active one
			// found is the tag the place must carry, through either its zidmtrip tags or its
			// share-id tags.
			String queryGuide = " SELECT ZPOI.z_pk  ,ZPOI.zidmtrip  ,PICTUREMTRIP.zimagefilename  ,PICTURELOCAL.zimagefilename  , PICTURESHARE.zimagefilename  FROM zsubject "

					+ SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")

					+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join ZPOI on zpoi.zcity= city.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "

					+ SqlFragments.modelTagPoiMtripJoin("zpoi.zidmtrip") + SqlFragments.modelTagPoiShareJoin("zpoi.zidshare")

					+ " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  WHERE  zguide.zisselected=1  AND zsubject.ztype='tour'  AND zsubject.zisactive=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zisactive=1 AND ( ifnull(PICTUREMTRIP.zimagefilename,'')!=''  OR ifnull(PICTURELOCAL.zimagefilename,'')!=''  OR ifnull(PICTURESHARE.zimagefilename,'')!='')  AND ZPOIRELATION.ztopoi not null AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject= "
					+ subjectId
					+ " AND TOPOIRELATION.ZISACTIVE=1 AND TOPOIRELATION.ZHIDDEN!=1 ) AND (modeltagpoimtrip.ztag = ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR modeltagpoishare.ztag = ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ) order by  ZPOI.zpopularityrank desc LIMIT 1 ";

			cursor = db.rawQuery( queryGuide, null );

			if( cursor != null && cursor.moveToFirst() )
			{
				String imgAttr = cursor.getString(2);

				String localimgAttr = cursor.getString(3);

                String shareimgAttr = cursor.getString(4);

                result = new Object[ 3 ];
                // The place pk is positive for any found row, so [0] is true whenever a row
                // exists.
                result[ 0 ] = cursor.getInt( 0 )> 0;
				// Priority: zidmtrip picture, then share picture, then local picture. For example,
				// a blank first name and a share name "b.jpg" give "b.jpg", and if both are blank
				// the local name is used even when it is blank.
				result[ 1 ] = AppUtils.isBlank( imgAttr )? (AppUtils.isBlank( shareimgAttr ) ?localimgAttr:shareimgAttr) :imgAttr;
                result[ 2 ] = cursor.getInt( 1 );
			}
		}
		catch (Throwable e)
		{
			AndroidUtils.reportException( e, false );
		}
		finally
		{
			AndroidUtils.closeCursor( cursor );
		}
		return result;
	}

	/**
	 * Builds the filter settings for a subject and caches them per subject in SettingsManager, so
	 * later calls return the cached object without a query. Ids of 0 or below get a fresh default
	 * object that is not cached.
	 */
	public static FilterCriteria loadSubjectConfig( Database db, int subjectId )
	{
		db.getClass().getName();

		new Diagnostics();

		FilterCriteria item = new FilterCriteria();

		if( subjectId <= 0 )
		{
			return item;
		}

		FilterCriteria found = SettingsManager.fromContext( db.context ).getMapItem( subjectId );

		if( found != null )
		{
			return found;
		}

		Cursor cursor = null;

		try
		{
		    // The reserved id 900001 gets fixed flags without a query: sort keys and pictures on.
		    if( subjectId == 900001 )
            {
                item.subjectId = subjectId;

                item.hasSortKeys=true;

                item.showPicture=true;
            }
            else
            {
                // ZCATEGORY_COUNT counts distinct categories among the subject's active visible
                // places in the guide's cities. ZCATEGORY_TAG adds the distinct tags found by
                // place id to those found by share id. ZSORT_COUNT is the subject's own number of
                // sort keys, or the guide's when the subject has none.
                String query = " SELECT  ZSubject.zidmtrip AS ZSUBJECT_ZIDMTRIP ,zsubject.zcolor AS ZA_MAINCOLOR,  ZSubject.ZSYMBOL AS ZSYMBOL,  ZSubject.ZTYPE AS ZTYPE,  ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING, (select count( distinct zcategory.zidmtrip) FROM ZPOI  LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=zpoi.ZCATEGORY  WHERE  city.zidmtrip=zpoi.zcity  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.zsubject=ZSUBJECT.zidmtrip)  AS ZCATEGORY_COUNT , (select count(distinct modeltagparent.ztag)+count(distinct modeltagparentbyidshare.ztag) FROM ZPOI  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag modeltagparent ON modeltagparent.zmodelid=zpoi.zidmtrip  AND modeltagparent.zmodeltype='poi'  LEFT JOIN zmodeltag modeltagparentbyidshare ON modeltagparentbyidshare.ZMODELIDSHARE=zpoi.zidshare  AND modeltagparentbyidshare.zmodeltype='poi'  WHERE  city.zidmtrip=zpoi.zcity  AND zpoi.zsubject=ZSUBJECT.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  ) AS ZCATEGORY_TAG , "
                        + TripQueries.coalesceTwo( "SUBJECTTRANSLATION.ZNAME", "ZSUBJECT.zname" )
                        + " AS ZSUBJECT_TRANSLATION , zsubject.zcolor AS ZA_MAINCOLOR , (  SELECT CASE WHEN SORTKEYCOUNT>0 THEN SORTKEYCOUNT ELSE (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT  FROM zguide  left join ZSORTKEYCONFITEM ON ZSORTKEYCONFITEM.ZSORTKEYCONF=zguide.ZSORTKEYCONF  WHERE zguide.zisselected=1  ) END FROM (  SELECT count(ZSORTKEYCONFITEM.ZSORTKEY) AS SORTKEYCOUNT FROM ZSORTKEYCONFITEM  WHERE ZSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF ) ) AS ZSORT_COUNT , ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE,zdescription.z_pk AS ZDESCRIPTION_PK FROM zsubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.subjectTranslationJoin("ZSUBJECT.ZIDMTRIP")
                        + SqlFragments.subjectConfItemJoin("zsubject.zidmtrip")
                        + " left join zarticle on zarticle.zsubject=ZSUBJECT.ZIDMTRIP AND zarticle.zcity=city.zidmtrip  left join ZDESCRIPTION on zdescription.zarticle=zarticle.zidmtrip  AND zdescription.zlanguage=LANGUAGE.ZCODE AND ifnull(zdescription.ZTEXTHTML, '') != ''  WHERE ZSUBJECT.zidmtrip="
                        + subjectId;

                cursor = db.rawQuery( query, null );

                if( cursor != null && cursor.moveToFirst() )
                {
                    item.subjectId = cursor.getInt( cursor.getColumnIndex( "ZSUBJECT_ZIDMTRIP" ) );

                    item.categoryCount = cursor.getInt( cursor.getColumnIndex( "ZCATEGORY_COUNT" ) );

                    item.categoryTag = cursor.getInt( cursor.getColumnIndex( "ZCATEGORY_TAG" ) );

                    item.type = cursor.getString( cursor.getColumnIndex( "ZTYPE" ) );

                    item.showPicture = cursor.getInt( cursor.getColumnIndex( "ZSHOW_PICTURE" ) ) == 1;

                    int count = cursor.getInt( cursor.getColumnIndex( "ZSORT_COUNT" ) );

                    // More than one sort key enables sorting, and otherwise hasCustomSort decides.
                    // For example, a subject without keys in a guide with 3 keys gets ZSORT_COUNT
                    // 3, so sorting is enabled.
                    boolean result = (count > 1);

                    if( !result )
                    {
                        result = item.hasCustomSort();
                    }

                    item.hasSortKeys = result;

                    item.showRating = cursor.getInt( cursor.getColumnIndex( "ZSHOW_RATING" ) ) == 1;

                    item.translatedName = cursor.getString( cursor.getColumnIndex( "ZSUBJECT_TRANSLATION" ) );

                    String symInd = cursor.getString( cursor.getColumnIndex( "ZSYMBOL" ) );

                    item.symbol = symInd;

                    String symcol = cursor.getString( cursor.getColumnIndex( "ZA_MAINCOLOR" ) );

                    item.color = AndroidUtils.parseColorSafe( symcol );

                    // ZDESCRIPTION_PK comes from a join that requires non-empty HTML in the chosen
                    // language, so any positive pk means an overview exists.
                    item.hasOverview = cursor.getInt( cursor.getColumnIndex( "ZDESCRIPTION_PK" ) ) > 0;

                    item.showFilter = !item.isEmpty();
                }
            }
		}
		catch( Throwable e )
		{
			AndroidUtils.reportException( e, false );
		}
		finally
		{
			AndroidUtils.closeCursor( cursor );
		}

		// Runs after every path, so an item that was not found or failed to load is also passed to
		// putMapItem with its default fields. The method returns whatever putMapItem returns.
		return SettingsManager.fromContext( db.context ).putMapItem( item );
	}

	/**
	 * The pass-tour banner of a subject's list: [0] whether an active tour place relates to a place
	 * of the subject in the same city, [1] that tour's picture url, [2] its picture id.
	 */
	public static Object[] getTourBanner( Database db, int subjectId )
	{
		Cursor cursor = null;
		try
		{
			// The subject and relation joins are inner joins, so no row comes back unless an
			// active tour place relates to an active place of this subject in the same city. The
			// picture join is LEFT, so a tour without a picture still counts.
			cursor = db.rawQuery( "SELECT zpicture.zidmtrip, zpicture.zimagefilename FROM zpoi TOUR"
					+ " JOIN zsubject ON zsubject.zidmtrip=TOUR.zsubject AND zsubject.ztype='tour' AND zsubject.zisactive=1"
					+ " JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=TOUR.zidmtrip"
					+ " JOIN zpoi TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi AND TOPOIRELATION.zcity=TOUR.zcity"
					+ " LEFT JOIN zpicture ON zpicture.zidmtrip=TOUR.zpicture"
					+ " WHERE TOUR.ZISACTIVE=1 AND ifnull(TOUR.ZHIDDEN,0)!=1 AND TOPOIRELATION.zsubject=? AND TOPOIRELATION.ZISACTIVE=1 LIMIT 1",
					new String[] { String.valueOf( subjectId ) } );
			if( cursor != null && cursor.moveToFirst() )
			{
				// A NULL filename gives a null url in [1]. Otherwise ImageUrls builds the url from
				// the picture id and filename.
				return new Object[] { Boolean.TRUE, cursor.isNull( 1 ) ? null : ImageUrls.buildImageUrl( cursor.getInt( 0 ), cursor.getString( 1 ) ), cursor.getInt( 0 ) };
			}
		}
		catch( Throwable e )
		{
			AndroidUtils.reportException( e, false );
		}
		finally
		{
			AndroidUtils.closeCursor( cursor );
		}
		// The same three-slot shape is returned when nothing matches or the query fails, so
		// callers can always read all three slots.
		return new Object[] { Boolean.FALSE, null, 0 };
	}
}
