/*
 * Turns a gate name typed or found by the user into a map point by querying the guide database for
 * points of interest under the airport's guide, whose sku is the lowercased airport code plus
 * "_airport". findGate tries up to three queries in turn and accepts a query's result only when it
 * yields exactly one row; it then builds an AirportGate from the row's id, latitude and longitude.
 * queryGateCursor is the query shared by findGate and loadCoordinates; it searches points that sit
 * inside a child area of the city. findGateMarker instead adds every gate of one subject to a map
 * overlay. Each cursor is closed before its method returns.
 */
package com.velbevik.osm.airport;

import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Poi;
import com.velbevik.model.PointOfInterest;
import com.velbevik.osm.views.mapview.CompactMapView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.map.BaseMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mapsforge.geo.GeoCoordinate;
import org.mapsforge.android.maps.c.f;

public final class AirportGate extends Poi {
	public String airportCode;

	public int gateNumber;
	public int gateIndex;

	/**
	 * Starts as a copy of poiId when built from a PointOfInterest; the other constructors leave it
	 * 0.
	 */
	public int savedId;
	public boolean fromSearch;
	/**
	 * Default zoom of 14, kept unless a caller sets another.
	 */
	public int zoomLevel = 14;

	public boolean pending;
	public int rank;
	public String note;
	public boolean active;
	public int kind;
	public String subjectType;
	public boolean favorite;
	public boolean hasSubtitle;
	public boolean cityArea;
	public int modelId;
	public int maxZoom;
	public int balloonIndex;
	public int sourceId;
	public int sourceKey;
	
	@Override
	public final boolean equals(Object obj) {
		if (obj == null || !(obj instanceof AirportGate)) {
			return false;
		}
		AirportGate g = (AirportGate)obj;
		return kind == g.kind && poiId == g.poiId;
	}
	
	/**
	 * Copies sortIndex into gateIndex and number into gateNumber, and clears pending.
	 */
	public AirportGate(PointOfInterest poi) {
		super(poi);
		this.savedId = poiId;
		this.gateIndex = poi.sortIndex;
		this.gateNumber = poi.number;
		this.pending = false;
	}

	public AirportGate() {
		super();
	}

	public AirportGate(double lat, double lon) {
		super(lat, lon);
	}

	// leading letters of the gate, e.g. the terminal part
	private static String cropTerminal(String terminal) {
		try {
			Pattern pattern = Pattern.compile("^[A-Za-z]+", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(terminal);
			if (matcher.find()) {
				return matcher.group();
			} else {
				return terminal;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return terminal;
	}
	
	// counts matches of leading letters, -1 on error
	private static int parseDms(String s) {
		try {
			Pattern pattern = Pattern.compile("^[A-Za-z]+", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(s);
			int count = 0;
			while(true) {
				int find = matcher.find() ? 1 : 0;
				if (find == 0) {
				    return count;
				}
				count += find;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		
		return -1;
	}
	
	/**
	 * Returns null when no stage finds exactly one row or when any query throws. In each result
	 * the name is the Gate_STRING resource formatted with the full gate text, not with the text
	 * that matched.
	 */
	public static AirportGate findGate(String gate, String airport, String id,
			boolean fromSearch, Database database) {
		Cursor cursor = null;
		AirportGate result = null;
		
		// The first stage runs only when the gate starts with a letter, as in "B12". A purely
		// numeric gate such as "12" skips straight to the area query.
		int count = parseDms(gate);
		
		// Exact name match against points linked directly to the city, in either the base name or
		// the translated name. For airport "AUA" the sku argument is "aua_airport".
		if (count > 0) {
			  String q = " select distinct zpoi.z_pk ," +
				      "zpoi.zlatitude," +
				      "zpoi.zlongitude " +
				      " from zguide " +
				      " left join zcity" +
				      " on zguide.zidmtrip=zcity.zguide " +
				      " left join zpoi" +
				      " on zpoi.zcity=zcity.zidmtrip " +
				      SqlFragments.poiTranslationJoin("zpoi.zidmtrip") +
				      " where " +
				      " zguide.zsku=? " +
				      " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
				      " and (zpoi.zname=? or POITRANSLATION.zname=?)";
		
			    try {
				      cursor = database.rawQuery(q, new String[] { airport.toLowerCase() + "_airport", gate, gate });
				      if (cursor != null) {
				        boolean flag = cursor.moveToFirst();
				        // More than one match counts as no match here; control falls through to
				        // the next stage.
				        if (flag && (cursor.getCount() == 1)) {
				          // flag is true at this point, so the index is 1 (latitude). Column 2 is
				          // longitude and column 0 is z_pk.
				          AirportGate g = new AirportGate(cursor.getDouble((flag ? 1 : 0)), cursor.getDouble(2));
				          g.poiId = cursor.getInt(0);
				          g.name = database.context.getString(R.string.Gate_STRING, gate);
				          g.fromSearch = fromSearch;
				          g.airportCode = airport;
				          return g;
				        } 
				      } 
				    } catch (Exception ex) {
				      AndroidUtils.reportException(ex, false);
				      // A failed first query ends the whole lookup rather than falling through to
				      // the later stages.
				      return null;
				    } finally {
				      AndroidUtils.closeCursor(cursor);
				    }
			    // The finally block has already closed this cursor. Clearing the reference keeps
			    // the later finally from seeing it if queryGateCursor throws.
			    cursor = null;
		}
		
		try {
			// Second stage: match the gate inside a city area whose name contains id.
			cursor = queryGateCursor(gate, airport, id, database);
			if (cursor != null) {
				boolean flag = cursor.moveToFirst();
				if (flag && (cursor.getCount() == 1)) {
					AirportGate g = new AirportGate(cursor.getDouble((flag ? 1 : 0)), cursor.getDouble(2));
					g.poiId = cursor.getInt(0);
					g.name = database.context.getString(R.string.Gate_STRING, gate);
					g.fromSearch = fromSearch;
					result = g;
					return result;
				} 
			} 
			
			// Closes the second-stage cursor before the variable is reused. The finally block
			// closes only the last cursor.
			AndroidUtils.closeCursor(cursor);
			// Third stage: for "B12" the search term becomes "B". When no letters lead the gate,
			// the whole gate is used.
			String terminal = cropTerminal(gate);
			// Limited to cities with no child regions and to points with no city area, so it only
			// covers guides the area query cannot reach.
			cursor = database.rawQuery(" select  distinct zpoi.z_pk  , zpoi.zlatitude,zpoi.zlongitude  from zguide  left join zcity on zguide.zidmtrip=zcity.zguide  left join zpoi on zpoi.zcity=zcity.zidmtrip " +
						" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
							SqlFragments.poiTranslationJoin("zpoi.zidmtrip") +
						" where  zguide.zsku=?  and " + "(select count(cityarea.zidmtrip) from zcity cityarea         WHERE   cityarea.zparentregion = zcity.zidmtrip ) <1 " +
						" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
				        " and (zpoi.zcityarea is null or zpoi.zcityarea<1) and " + "(zpoi.zname=? or POITRANSLATION.zname=?) ",
					new String[] { airport.toLowerCase() + "_airport", terminal, terminal });
			if (cursor != null) {
				boolean flag = cursor.moveToFirst();
				if ((!flag) || (cursor.getCount() != 1)) {
					return null;
				}
				AirportGate g = new AirportGate(cursor.getDouble((flag ? 1 : 0)), cursor.getDouble(2));
				g.poiId = cursor.getInt(0);
				g.name = database.context.getString(R.string.Gate_STRING, gate);
				g.fromSearch = fromSearch;
				g.airportCode = airport;
				return g;
			} else {
				return null;
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return null;
			
		} finally {
			AndroidUtils.closeCursor(cursor);
		}
	}

	/**
	 * Joins each city to its child regions (cityarea) and takes points whose zcityarea is one of
	 * those regions. The parameters bind in this order: sku, "%id%" for the area name, id for the
	 * translated area name, and the gate for both point-name tests. The caller owns and must close
	 * the returned cursor.
	 */
	private static Cursor queryGateCursor(String gate, String airport, String id, Database database) {
	    String q = " select  distinct zpoi.z_pk ,"
	    		+ "zpoi.zlatitude,zpoi.zlongitude  from zguide  "
	    		+ "left join zcity city on city.zguide=zguide.zidmtrip  "
	    		+ "left join zcity cityarea on cityarea.zparentregion=city.zidmtrip  "
	          	+ "left join zpoi on zpoi.zcityarea=cityarea.zidmtrip  "
	          	+ "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
	        	+ SqlFragments.poiTranslationJoin("zpoi.zidmtrip")
	          	+ SqlFragments.cityAreaTranslationJoin("cityarea.zidmtrip")
	          	+" where "
	          	+ " zguide.zsku=?  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
	    		+ " and (cityarea.zname like ? or CITYAREATRANSLATION.zname like ?) "
	    		+ " and (zpoi.zname like ?  or POITRANSLATION.zname=? )";
	    Cursor c = database.rawQuery(q, new String[] { airport.toLowerCase() + "_airport", "%" + id + "%", id, gate, gate });
	    return c;
	}

	/**
	 * Appends the coordinates of every row from the area query to result. Rows added before an
	 * exit stay in the list.
	 */
	public static void loadCoordinates(ArrayList<GeoCoordinate> result, String gate, String airport, String id, BaseMapFragment fragment, TripDao database) {
		Cursor cursor = null;
    	try {
    		cursor = queryGateCursor(gate, airport, id, database);
	        while((cursor != null)) {
	        	boolean flag = cursor.moveToNext();
		          // A null fragment stops the loop quietly. An invalid fragment state returns at
		          // once; the finally block still closes the cursor.
		          if ((!flag) || fragment == null) {
		            break;
		          }
		          if (fragment.isStateInvalid()) {
		            return;
		          }
		          result.add(new GeoCoordinate(cursor.getDouble((flag ? 1 : 0)), cursor.getDouble(2)));
		        }
	      } catch (Exception e) {
	    	  AndroidUtils.reportException(e, false);
	      } finally {
	    	  AndroidUtils.closeCursor(cursor); 
	      }		
	}
	
	
	/**
	 * Adds one overlay item for each point of subject 1045 in the airport's guide, skipping items
	 * the overlay already contains by its own equality. Here id is the airport code. The method
	 * always returns null, so its only effect is on overlay.
	 */
	public static AirportGate findGateMarker(List<f> overlay,String id, CompactMapView mapView, TripDao database) {
		Cursor cursor = null;
    	try {
    		// The column order differs from the other queries: latitude, longitude, name, then
    		// z_pk.
    		cursor = database.rawQuery(" select zpoi.zlatitude,zpoi.zlongitude,zpoi.zname ,zpoi.z_pk from zguide " +
    			      " left join zcity on zguide.zidmtrip=zcity.zguide  left join zpoi on zpoi.zcity=zcity.zidmtrip" +
    			      " where zguide.zsku=? and zpoi.zsubject=1045", new String[] { id.toLowerCase() + "_airport"});
	        while(true) {
	        	if(cursor != null) {
	        		boolean flag = cursor.moveToNext();
			          if (flag && (mapView != null)) {
			            // A filtered map ends the scan. Items already added stay in the overlay.
			            if (mapView.isFiltered()) { 
			            	return null;
			            }
			            AirportGate g = new AirportGate(cursor.getDouble(0), cursor.getDouble(1));
			            g.poiId = cursor.getInt(3);
			            g.name = cursor.getString(2);
			            g.fromSearch = false;
			            f marker = mapView.toOverlayItem(g);
			            boolean contains = overlay.contains(marker);
			            if (!contains) {
			              overlay.add(marker);
			            }
			          } else {
			            // Reached both at the end of the rows and when mapView is null; either way
			            // nothing is added from later rows.
			            return null;
			          }
	        		
	        	} else {
	        		break;
	        	}
	        }
	      } catch (Exception e) {
	    	  AndroidUtils.reportException(e, false); 
	      } finally {
	    	  AndroidUtils.closeCursor(cursor); 
	      }
		return null;
	}
}
