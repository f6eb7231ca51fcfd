/*
 * Holds one transport option and writes it to ZTRANSPORTOPTION through a single insert-or-replace
 * statement, with bind filling the ten placeholders in the column order of insertSql.
 * transportTypeId separately maps a transport type name to a numeric id.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.AppUtils;

public class TransportOptionBase extends SqlRecord {
	public int position;
	public String title;
	public String symbol;
	public String king;
	public String note;
	public double totalDuration;
	public double price;
	public double priceLow;
	public double priceHigh;
	
	public String extraInfo;
	public int accommodationId;
	public int depTransportId;


	/**
	 * Matches the name against fixed names, ignoring case, and returns its id: "Bus" gives 3 and
	 * "FERRY" gives 12, while null, blank or unknown names give -1. No name maps to 2. Each test
	 * returns only when its own comparison matched, because b holds just that comparison.
	 */
	public static int transportTypeId(String ancillary_type_field_name){
		if(AppUtils.isBlank(ancillary_type_field_name)){
			return -1;
		}
		boolean b;
		int id = -1;
		if((b =ancillary_type_field_name.equalsIgnoreCase("car")))
			id = 1;
		if( id !=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("bus")))
			id = 3;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("taxi")))
			id = 4;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("rideshare")))
			id = 5;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("shuttle")))
			id = 6;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("towncar")))
			id = 7;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("train")))
			id = 8;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("tram")))
			id = 9;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("cablecar")))
			id = 10;
		if(id!=-1 && b)
			return id;	
		if((b =ancillary_type_field_name.equalsIgnoreCase("subway")))
			id = 11;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("ferry")))
			id = 12;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("foot")))
			id = 13;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("animal")))
			id = 14;
		if(id!=-1 && b)
			return id;
		if((b =ancillary_type_field_name.equalsIgnoreCase("bicycle")))
			id = 15;
		if(id!=-1 && b)
			return id;
		return -1;
	}

	@Override
	public final void bind(StatementBinder binder, int rowNumber, BindContext bindContext)
			throws Exception {
		// Indexes 1 to 10 line up with the column list in insertSql, with symbol bound before
		// title; note and extraInfo have no column in this statement.
		int	i = 1;
		binder.bindInt(i++, accommodationId);
		binder.bindInt(i++, depTransportId);
		binder.bindInt(i++, position);
		binder.bindString(i++, symbol);
		binder.bindString(i++, title);
		binder.bindDouble(i++, totalDuration);
		binder.bindDouble(i++, price);
		binder.bindDouble(i++, priceLow);
		binder.bindDouble(i++, priceHigh);
		binder.bindString(i++, king);
	}

	@Override
	public final String insertSql() {
		// Insert or replace lets a row that clashes with an existing key overwrite that row
		// instead of failing.
		return " insert or replace into ZTRANSPORTOPTION ( "
				+ "ZACCOMMODATIONID "+ ", " 
				+ "ZDEPTRANSPORTID  "+ ", " 
				+ "ZPOSITION  "+ ", " 
				+ "ZSYMBOL  "+ ", " 
				+ "ZTITLE  "+ ", " 
				+ "ZTOTALDURATION  "+ ", " 
				+ "ZPRICE  "+ ", " 
				+ "ZPRICELOW  "+ ", " 
				+ "ZPRICEHIGH  "+ ", " 
				+ "ZKING   "+ 
				") VALUES ("
				+ "?,?,?,?,?,?,?,?,?,?"
				+ ")";
	}
	
}
