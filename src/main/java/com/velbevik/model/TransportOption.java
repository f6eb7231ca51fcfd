/*
 * Turns route data attached to a section into stored transport options and reads them back for
 * display. importDistances parses the section's distance_data, pairs each route with a vehicle
 * kind and saves a TransportOption per non-foot route through DatabaseManager, then flushes.
 * loadTransportOptions reads the stored rows of one accommodation into TransportOptionBase values,
 * adding a colour and, for the first row, an arrival text. formatPriceRange and formatAmount
 * render prices, converting between two currency rates when a formatter is given.
 */
package com.velbevik.model;

import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.entity.TransportOptionBase;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransportOption extends TransportOptionBase {

	/**
	 * A null json leaves every field at the base-class defaults. Otherwise the section, transport
	 * and route index become accommodationId, depTransportId and position, and a missing
	 * totalDuration becomes -1.
	 */
	private TransportOption(int sectionId, int transportId, int index, String kind, JSONObject json) {
		super();
		if(json == null)
			return;
		
		this.accommodationId = sectionId;
		this.depTransportId = transportId;
		this.position = index;
		this.title = json.optString("name");
		this.totalDuration = json.optDouble("totalDuration", -1);
		// The array order is price, low, high; it is null only when indicativePriceRange caught an
		// exception.
		double price[] = indicativePriceRange(json);
		if(price != null)
		{
			this.price = price[0];
			this.priceLow = price[1];
			this.priceHigh = price[2];
		}
		// Each transport type id maps to a fixed symbol string, several ids share one, and any id
		// not listed gets the default.
		switch(transportTypeId(kind))
		{
		case 1:
		case 5:
		case 7:
			this.symbol = "\u1ea2";
			break;
		case 3:
			this.symbol = "\u00c4";
			break;
		case 4:
			this.symbol = "\u00c5";
			break;
		case 6:
			this.symbol = "\ue601";
			break;
		case 8:
		case 11:
			this.symbol = "\u01cd";
			break;
		case 9:
		case 10:
			this.symbol = "\u00c3";
			break;
		case 12:
			this.symbol = "\u0226";
			break;
		case 13:
			this.symbol = "5";
			break;
		default:
			this.symbol = "\u00c9";
		}
		this.king = kind;
	}

	
	/**
	 * Returns early when the JSON is null, the transport id is not positive or distance_data is
	 * empty. The finally block still calls flush once on every path, including these returns and
	 * any caught failure.
	 */
	public static void importDistances(JSONObject secJson, Database db)
	{
		try
		{
			if(secJson == null)
				return;
			
			int transportId = secJson.optInt("distance_transport_id");
			if(transportId <= 0)
				return;
			
			String distanceData = secJson.optString("distance_data");
			
			boolean isBlank = AndroidUtils.isEmptyText(distanceData);
			if(isBlank)
				return;

			JSONObject distances = new JSONObject(distanceData);
			JSONArray distRoutes = distances.optJSONArray("routes");
			JSONArray distVehicles = distances.optJSONArray("vehicles");

			JSONObject distRoute;
			String kind;
			
			// isBlank is always false by this point, so the loop starts at route 0, and the flag
			// passed to save below is false.
			for(int i = !isBlank?0:1; i < distRoutes.length(); i++)
			{
				distRoute = distRoutes.optJSONObject(i);
				if(distRoute == null)
					continue;
				
				// Foot routes are skipped case-insensitively, but i still becomes the stored
				// position, so routes car, foot and bus are saved at positions 0 and 2.
				kind = findVehicleKind(distRoute, distVehicles);
				if("foot".equalsIgnoreCase(kind))
					continue;
				
				TransportOption transportOpt = new TransportOption(secJson.optInt("id"), transportId, i, kind, distRoute);
				DatabaseManager.getInstance(db.context).save(transportOpt, isBlank);
			}
		}
		catch (Exception e) {
			AndroidUtils.reportException(e, false);	
		}finally{
			try{
				DatabaseManager.getInstance(db.context).flush();
			 }catch (Exception e1) {
				 AndroidUtils.reportException(e1, false);
			 }
		}	
	}
	
	/**
	 * Returns the kind of the vehicle named by the first segment whose vehicle index is in range;
	 * a missing index reads as 0. With vehicles train and bus and segment indices 5 then 1, the
	 * result is "bus"; no vehicles, no segments or no valid index give null.
	 */
	private static String findVehicleKind(JSONObject distRoute, JSONArray distVehicles)
	{
		if(distVehicles == null)
			return null;
		
		int size = distVehicles.length();
		if(size <= 0)
			return null;
		
		
		JSONObject seg;
		JSONArray dSegs = distRoute.optJSONArray("segments");
		for(int i = 0; dSegs != null && i < dSegs.length(); i++)
		{
			seg = dSegs.optJSONObject(i);
			int vi = seg.optInt("vehicle");
			if(vi >= 0 && vi < size)
				return distVehicles.optJSONObject(vi).optString("kind");
		}
		return null;
	}
	
	
	/**
	 * Price is taken from the last entry, low is the minimum and high the maximum over all
	 * entries. For example, entries (10, 8, 12) and (15, 9, 20) give {15, 8, 20}, and no entries
	 * give {0, Double.MAX_VALUE, -1}. A missing number reads as NaN, which Math.min and Math.max
	 * carry forward.
	 */
	private static double[] indicativePriceRange(JSONObject distRoute)
	{
		try
		{

			double price = 0, pMin = Double.MAX_VALUE, pMax = -1;
			JSONObject opt;
			JSONArray arr = distRoute.optJSONArray("indicativePrices");
			for(int z = 0; arr != null && z < arr.length(); z++)
			{
				opt = arr.optJSONObject(z);
				price = opt.optDouble("price");
				pMin = Math.min(pMin, opt.optDouble("priceLow"));
				pMax = Math.max(pMax, opt.optDouble("priceHigh"));
			}
			return new double[] { price, pMin, pMax };
		}catch (Exception e) {
			 AndroidUtils.reportException(e, false);
			 return null;
		}
	}

	/**
	 * Returns an empty list for a non-positive id or on error, otherwise rows in zposition order.
	 * A row titled Uber is kept only when the main voyage's group has a car_service_uber ancillary
	 * with a positive id, and every other row always passes.
	 */
	public static ArrayList<TransportOptionBase> loadTransportOptions(int accId, Database db) 
	{
		final ArrayList<TransportOptionBase> ret = new ArrayList<TransportOptionBase>();
		if(accId <= 0)
			 return ret;
		
		Cursor c = null;
		try{ 
			  c = db.rawQuery("select ZTRANSPORTOPTION.ZTITLE,ZTRANSPORTOPTION.ZSYMBOL,ZTRANSPORTOPTION.ZTOTALDURATION,ZTRANSPORTOPTION.ZPRICE,ZTRANSPORTOPTION.ZPRICELOW,ZTRANSPORTOPTION.ZPRICEHIGH,ZTRANSPORTOPTION.ZCOLOR, (select ZACCOMMODATION.ZNAME from ZACCOMMODATION where ZACCOMMODATION.zidmtrip=ZTRANSPORTOPTION.ZACCOMMODATIONID limit 1)" +
		  		" ,ZTRANSPORTOPTION.ZKING, (select zdestinations.zvisits "+
				" from zdestinations where zidmtrip=ZTRANSPORTOPTION.ZDEPTRANSPORTID limit 1) as hck_json"+
				" from ZTRANSPORTOPTION" +
				" where  ZTRANSPORTOPTION.ZACCOMMODATIONID="+accId +
				" and case when ztransportoption.ztitle='Uber' then (                                 (                                  SELECT zancillary.zidmtrip                                    FROM ZGROUPANCILLARY                                         LEFT JOIN                                         zancillary ON zancillary.z_pk = ZGROUPANCILLARY.zancillarypk  left join zvoyage on zvoyage.zismain=1                                   WHERE ZGROUPANCILLARY.ZGROUPID = zvoyage.ZGROUPID AND                                          zancillary.ztype = 'car_service_uber'                                   LIMIT 1                              ) >                            0   ) else 1==1 end " +
				" order by  ZTRANSPORTOPTION.zposition asc ",(String[]) null);
	
			while(c!=null && c.moveToNext())
			{
				
				TransportOptionBase  val = new TransportOptionBase();
				val.title = c.getString(0);
				val.symbol = c.getString(1);
				val.totalDuration= c.getFloat(2);
				val.price  = c.getFloat(3);
				val.priceLow = c.getFloat(4);
				val.priceHigh = c.getFloat(5);
				// Ids 8 to 12 keep this starting colour, ids not listed get #4E4E4E, and the
				// chosen hex string is stored in note.
				String color = "#5D2D71";
				switch (transportTypeId(c.getString(8))) {
				case 3:
					color = "#DA5D26";
					break;
				case 4:
					color = "#FD9E0A";
					break;
				case 5:
				case 7:
					color = "#000000";
					break;
				case 6:
					color = "#D40A2F";
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					break;
				case 13:
					color = "#191A19";
					break;
				default:
					color = "#4E4E4E";
				}
				val.note = color;
				
				// hck_json holds the departure destination's zvisits text. Only the first row gets
				// extraInfo, built as arrival airport name, the R.string.To text and the
				// accommodation name from column 7; a parse failure is reported and leaves
				// extraInfo unset.
				String hck = c.getString(c.getColumnIndex("hck_json")); 
				final boolean hckBlank = AppUtils.isEmpty(hck);
				if(!hckBlank && c.getPosition()==0){
					try{  
						JSONObject json = new JSONObject(hck);
						json = json.optJSONObject("transport_arrival_airport");
						hck = json.optString("name");
				 	   	 
						val.extraInfo = String.format("%s %s %s", hck, db.context.getString(R.string.To), c.getString(7));
					}catch (Exception e) {
						AndroidUtils.reportException(e, hckBlank);
					}
				} 
				ret.add(val);
			}
		}
	    catch (Exception e) {
       	 	AndroidUtils.reportException(e, false);
    	}
		finally{
			AndroidUtils.closeCursor(c);			
		}
		return ret;
	}
	
	/**
	 * With equal currencies or no formatter, 25.0 becomes "25" and 25.5 stays "25.5", followed by
	 * lc's symbol or name depending on TripUtils.hasMinorUnit. Otherwise the value is scaled by
	 * conf.rate / lc.rate and cut to an int, so 100 at rates 1.1 and 1.0 formats 110. Any
	 * exception yields "".
	 */
	private static String formatAmount(final Currency2 conf, final Currency2 lc, final NumberFormat nfCurr, final double price)
	 {
		 try{
			 if(conf.equals(lc) || nfCurr == null)
			 {
				 String target = String.valueOf(price);
				int len = target.length();
				 if(target.charAt(len-2) == '.' && target.charAt(len-1) == '0')
	  				target = target.substring(0, len-2);
	  			
				 final String  symbol =  TripUtils.hasMinorUnit(lc)?  lc.symbol : (lc.name);
	  			
				 return target + " " + symbol;
			 }
			 else
				 return nfCurr.format((int)(price * conf.rate / lc.rate));
		 }catch (Exception e) {
			return "";
		}
	 }
	
	 /**
	  * Prefers "min-max" when both bounds are positive and both format non-empty, then the single
	  * price when positive, and otherwise "". The empty-list defaults from indicativePriceRange
	  * (high -1) and NaN bounds fail the positive test and fall through to price.
	  */
	 public static String formatPriceRange(final Currency2 conf, final Currency2 lc, final NumberFormat nfCurr, final double price, final double pMin, final double pMax) 
	 {
		 if(pMin > 0 && pMax > 0)
		 {
			 final String sMin = formatAmount(conf, lc, nfCurr, pMin);
			 final String sMax = formatAmount(conf, lc, nfCurr, pMax);
			 if(!AppUtils.isEmpty(sMin) && !AppUtils.isEmpty(sMax))		 
			     return String.format("%s-%s", sMin , sMax); 
		 }
		if(price > 0){
			final String sPrice = formatAmount(conf, lc, nfCurr, price);
			if(!AppUtils.isEmpty(sPrice))
				 return sPrice;
		}
		 return "";
	 }
}
