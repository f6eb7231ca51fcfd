/*
 * Recomputes which subjects, ancillaries, article categories and points of interest of a guide are
 * active, and lists a guide's subject ids. refreshGuideActivation runs five transactions in a
 * fixed order: clear flags, set them again from the main voyage's active items, switch off
 * subjects whose ancillary stayed off, copy affiliate ids, then hide or show POIs. Each step reads
 * the flags written by the steps before it. The guide is chosen by SKU, which every SQL string
 * here embeds through skuLiteral. getSubjectIds reads the same flags and active items without
 * changing them.
 */
package com.velbevik.model;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.velbevik.dao.Database;
import com.velbevik.dao.entity.ActiveItem;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;

import java.util.ArrayList;

public final class GuideActivationHelper
{

	/**
	 * Returns true once all steps have run. A failure inside the POI step is reported and still
	 * ends with true, while a failure in an earlier step is reported and returns false.
	 */
	public static boolean refreshGuideActivation(String strSKU, Database objDatabase)
	{
		boolean blnTemp = false;
		new Diagnostics('\0');
		try
		{
			objDatabase.beginTransaction();
			BoundingBox.markMainCity(strSKU,"city_area", objDatabase);
			BoundingBox.markMainCity(strSKU,"city", objDatabase);		
			// deactivate the active subjects of the guide with this sku (only while a main voyage exists)
			objDatabase.execSQL("update zsubject set zisactive=0"
		 + " where zisactive=1 "
				+ " and zsubject.zidmtrip in (select distinct ZSUBJECTCONFITEM.zsubject"
				+ " from zguide "
				+ " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
				+ " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
				+ " where ifnull((select zidmtrip from zvoyage where zismain=1),-1) > 0 "
				+ " and  ZGUIDE.zsku=" + skuLiteral(strSKU) + " "
				+ " )");
			// Unlike the subject reset, ancillaries and article categories are cleared everywhere,
			// not only for this guide. The next transaction must therefore restore the flags of
			// every main-voyage item.
			objDatabase.execSQL("update zAncillary set zisactive=0 where zisactive=1 ");
			//disable article categories as well
			objDatabase.execSQL("update ZArticleCategory set ZISACTIVE=0 where ZISACTIVE=1 ");
			
			// Each step commits on its own, so a failure in a later step leaves the earlier steps
			// committed.
			objDatabase.setTransactionSuccessful();
			objDatabase.endTransaction();
			
			// activate ancillaries, subjects and article categories that are active items of the main voyage
			objDatabase.beginTransaction();
			// An item is switched on only if its ZACTIVEITEM row is active, has the matching type
			// and belongs to the first voyage flagged main. With no main voyage the IN list is
			// empty and nothing is reactivated.
			objDatabase.execSQL(" update ZANCILLARY set ZISACTIVE=1 " 
					+ "WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP " 
					+ "FROM ZACTIVEITEM " 
					+ "WHERE ZVOYAGEID IN ( " 
					+ "select zvoyage.zidmtrip " 
					+ "FROM zvoyage " 
					+ "WHERE zvoyage.zismain=1 " 
					+ "LIMIT 1) AND ZISACTIVE=1 " 
					+ "AND ZACTIVEITEMTYPE='" + ActiveItem.typeAncillary + "' )");
			objDatabase.execSQL(" update ZSUBJECT set ZISACTIVE=1 " 
					+ "WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP " 
					+ "FROM ZACTIVEITEM " 
					+ "WHERE ZVOYAGEID IN ( " 
					+ "select zvoyage.zidmtrip " 
					+ "FROM zvoyage " 
					+ "WHERE zvoyage.zismain=1 " 
					+ "LIMIT 1) AND ZISACTIVE=1 " 
					+ "AND ZACTIVEITEMTYPE='" + ActiveItem.typeSubject + "')");
			
			objDatabase.execSQL("update ZArticleCategory set ZISACTIVE=1 " 
					+ "WHERE ZIDMTRIP IN (" 
					+ "select ZACTIVEITEM.ZIDMTRIP " 
					+ "FROM ZACTIVEITEM " 
					+ "WHERE ZVOYAGEID IN (" 
					+ "select zvoyage.zidmtrip " 
					+ "FROM zvoyage " 
					+ "WHERE zvoyage.zismain=1 " 
					+ "LIMIT 1) AND ZISACTIVE=1 " 
					+ "AND ZACTIVEITEMTYPE='" + ActiveItem.typeArticleCategory + "')");
			
			objDatabase.setTransactionSuccessful();
			objDatabase.endTransaction();
			
			// deactivate the subjects of the guide whose ancillary is not active
			objDatabase.beginTransaction();

			// Depends on the ancillary flags just written. A guide subject pointing to ancillary 5
			// is switched off unless ancillary 5 was reactivated above. Subjects with ZANCILLARY 0
			// or less are untouched.
			objDatabase
					.execSQL("update ZSUBJECT set ZISACTIVE=0 "
							+ "WHERE ZISACTIVE=1 "
							+ "and ZANCILLARY>0 "
							+ " AND ZANCILLARY NOT IN ( "
							+ "SELECT ZIDMTRIP "
							+ "FROM ZANCILLARY "
							+ "where ZISACTIVE=1"
							+ ") and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject"
							+ " from zguide "
							+ " left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  "
							+ " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
							+ " where ZGUIDE.zsku=" + skuLiteral(strSKU) + " " 
							+ " )");

			objDatabase.setTransactionSuccessful();
			objDatabase.endTransaction();

			// copy affiliate id and sub id of the active ancillaries of the main voyage
			objDatabase.beginTransaction();
			// Every ancillary row is updated. A scalar subquery yields NULL when the main voyage
			// has no matching active item, so ancillaries outside that voyage end up with NULL
			// affiliate ids.
			objDatabase.execSQL("update zancillary set ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem "
					+ "where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) "
					+ "and zactiveitemtype='" + ActiveItem.typeAncillary + "' "
					+ "and zancillary.zidmtrip=zactiveitem.zidmtrip ), "
					+ "ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem "
					+ "where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) "
					+ "and zactiveitemtype='" + ActiveItem.typeAncillary + "' "
					+ "and zancillary.zidmtrip=zactiveitem.zidmtrip  )");
			objDatabase.setTransactionSuccessful();
			objDatabase.endTransaction();

			/* activate/deactivate poi (since they are coupled only to subject and are in active voyage) */
			{
				// update poi visibility
				// poi is visible only if the ancillary of its source type is active
				final int isActive = 1;
				Cursor objArticles = null;
				try
				{
					// The transaction is committed in finally even when a query fails, so POI
					// updates made before the failure are kept.
					objDatabase.beginTransaction();
					// Lists, with its active flag, each ancillary that has a positive source type
					// in the guide's source configuration. An ancillary matched by several
					// configuration items can appear more than once and is then processed again.
					StringBuilder sbSql = new StringBuilder();
					sbSql.append(" SELECT ");
					sbSql.append(" zancillary.zisactive ");
					sbSql.append(", zancillary.zidmtrip ");
					sbSql.append("FROM zancillary ");
					sbSql.append(" LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zancillary.zsourcetype");
					sbSql.append(" LEFT JOIN ZGUIDE ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF " );
					sbSql.append("WHERE  zguide.zsku=" + skuLiteral(strSKU));
					sbSql.append(" AND zancillary.zsourcetype>0 ");
					objArticles = objDatabase.rawQuery(sbSql.toString(), null);
					while(objArticles != null && objArticles.moveToNext())
					{
						boolean isValid = false;
						if(objArticles.getInt(0) == isActive )
						{
							isValid=true;
						}
	
						// For the current ancillary, this targets POIs in the guide's cities whose
						// subject is active and whose source type maps to this ancillary.
						StringBuilder sbSqlPOI = new StringBuilder();
						sbSqlPOI.append("update ZPOI set zhidden=");
						sbSqlPOI.append(isValid ==true ? String.valueOf( 0): String.valueOf( 1));
						sbSqlPOI.append(" WHERE ZPOI.z_pk in ( ");
						sbSqlPOI.append("SELECT distinct ZPOI.z_pk");
						sbSqlPOI.append(" FROM zguide ");
						sbSqlPOI.append("left join zcity city on city.zguide=zguide.zidmtrip ");
						sbSqlPOI.append(" left join zpoi on zpoi.zcity=city.zidmtrip ");
						sbSqlPOI.append(" left join zsubject on zsubject.zidmtrip=zpoi.zsubject ");
						sbSqlPOI.append(" LEFT JOIN zsource ON (");
						sbSqlPOI.append("ZSOURCE.ZMODELTYPE='poi'  AND ");
						sbSqlPOI.append("ZSOURCE.ZMODELID=ZPOI.zidmtrip) ");
						sbSqlPOI.append(" LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype");
						sbSqlPOI.append(" LEFT JOIN zancillary ON zancillary.zidmtrip=zsourcetype.zancillary");
						sbSqlPOI.append(" LEFT JOIN ZSOURCECONFITEM ON ZSOURCECONFITEM.zsourcetype=zsourcetype.zidmtrip ");
						sbSqlPOI.append(" WHERE ");
						sbSqlPOI.append(" zguide.zsku=" + skuLiteral(strSKU) );
						sbSqlPOI.append(" AND zsubject.zisactive=1 ");
						sbSqlPOI.append(" AND ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF ");
						sbSqlPOI.append(" AND zancillary.zidmtrip="+ objArticles.getInt(1));
						sbSqlPOI.append(" AND  ");
						// An active ancillary shows POIs that are hidden (1). An inactive one
						// hides POIs whose flag is 0, null or empty: ancillary 5 with zisactive 0
						// sets zhidden=1 where zhidden was 0 or null. Rows already in the target
						// state are skipped.
						sbSqlPOI.append("( ZPOI.zhidden=" + (isValid == false ? "0 OR ifnull( ZPOI.zhidden , '') = '' " : "1"));
						sbSqlPOI.append( "))");
						objDatabase.execSQL(sbSqlPOI.toString());
					}
				}
				catch(Exception ex)
				{
					AndroidUtils.reportException(ex, false);
				}
				finally
				{
					AndroidUtils.closeCursor(objArticles);
					objDatabase.setTransactionSuccessful();
					objDatabase.endTransaction();
				}
				
			}
		
			blnTemp = true;
		} catch (Throwable ex)
		{
			AndroidUtils.reportException(ex, false);
		}

		return blnTemp;
	}

	/**
	 * With bAllSubjects true, returns every active subject in the guide's subject configuration.
	 * Otherwise returns the union of two queries, at most one of which yields rows, depending on
	 * whether a main voyage exists. The list is empty, not null, when a query fails.
	 */
	public static ArrayList<Integer> getSubjectIds(Database objDatabase, String strSKU, boolean bAllSubjects)
	{
		ArrayList<Integer> lstSubjects = new ArrayList<Integer>();
		Cursor mCursor=null;	
		
		try {
			if(bAllSubjects)//get all active subjects ids of the guide
			{
				mCursor = objDatabase.rawQuery(" select distinct ZSUBJECTCONFITEM.zsubject " +
						" from zguide "+
						" left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "+
						" left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "+
						" where ZGUIDE.zsku="+skuLiteral(strSKU)+
						" and zsubject.zisactive=1 ", null);
			}
			else //get only the subjects activated for the main voyage
			{
				//get subjects from active items and items from guide subject configuration
				final String strActiveItemsOfTemplateQry = " SELECT ZSUBJECTCONFITEM.zsubject "
						+ " FROM ZACTIVEITEM "
						+ " LEFT JOIN zvoyage ON zvoyage.zismain=1 "
						+ " LEFT JOIN zguide ON zguide.zsku=" + skuLiteral(strSKU) + " "
						+ " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
						+ " AND ZSUBJECTCONFITEM.zsubject=ZACTIVEITEM.ZIDMTRIP "
						+ " WHERE ZACTIVEITEM.ZVOYAGEID=zvoyage.zidmtrip "
						+ " AND ZACTIVEITEM.ZISACTIVE=1 "
						+ " AND ZACTIVEITEM.ZACTIVEITEMTYPE='" + ActiveItem.typeSubject
						+ "' " + " AND ZSUBJECTCONFITEM.zsubject not in  ("
						+ " SELECT ZACTIVEITEM.ZDATA "
						+ " FROM ZACTIVEITEM "
						+ " WHERE ifnull(ZACTIVEITEM.ZDATA,'')!='' "
						+ " AND ZVOYAGEID =zvoyage.zidmtrip "
						+ " AND ZISACTIVE=0 "
						+ " AND ZACTIVEITEMTYPE='" + ActiveItem.typeSubject + "')";
				
				//get active subjects of the guide when there is no main voyage
				final String strNonActiveItemsOfTemplateQry = " select distinct ZSUBJECTCONFITEM.zsubject " +
						" from zguide "+
						" left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "+
						" left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "+
						" where  ifnull((select zidmtrip from zvoyage where zismain=1),-1) ==-1" +
						" and ZGUIDE.zsku="+skuLiteral(strSKU) +
						" and zsubject.zisactive=1 ";
				
				// With a main voyage, the first query takes the configuration subject of each
				// active subject item of that voyage. It drops subjects named in ZDATA of the
				// voyage's inactive subject items. Without a main voyage, only the second query
				// returns rows: the guide's active subjects. UNION removes duplicate ids.
				mCursor=objDatabase.rawQuery(strActiveItemsOfTemplateQry+" union "+strNonActiveItemsOfTemplateQry, null);
				
			}
			
			while(mCursor!=null && mCursor.moveToNext())
				lstSubjects.add(mCursor.getInt(0));
			
			
		} catch (Exception ex) {
			AndroidUtils.reportException(ex, false);
		}finally{
			AndroidUtils.closeCursor(mCursor);
		}
		
		return lstSubjects;
		
	}

	/**
	 * Wraps the SKU in single quotes and doubles any inner quotes, so ab'c becomes 'ab''c'.
	 * String.valueOf turns a null SKU into the text null, which is then compared as the literal
	 * 'null'.
	 */
	private static String skuLiteral(String strSKU)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(strSKU));
	}

	
}
