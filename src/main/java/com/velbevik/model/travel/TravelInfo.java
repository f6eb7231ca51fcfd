package com.velbevik.model.travel;

/**
 * The selected guides as one list: entries joined by "_#_", each "sku---###---name---###---id---###---iata".
 */
public class TravelInfo {
	public boolean fetched;
	public boolean empty = true;
	public String guideList;
	public boolean canLoadGuide;
	public String guideType;
}
