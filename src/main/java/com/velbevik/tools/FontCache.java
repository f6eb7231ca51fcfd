/*
 * Lazily creates typefaces from fixed paths under fonts/ in the app's assets and keeps each in its
 * own static field, so later calls return the same object without reading assets again. Each
 * getter checks its field, creates the typeface on first use, then returns the field. Two failure
 * policies exist: eight getters cache Typeface.DEFAULT when creation fails, while the expenses,
 * mtrip, mtrip-ancillaries, flight-amenities and mtrip-subjects getters report the exception and
 * leave their field null. Nothing in this class clears a field, so a cached value lasts for the
 * whole process.
 */
package com.velbevik.tools;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Caches fonts so that each one is created only once.
 */
public final class FontCache {
	/**
	 * Fields for the reporting getters: null means either not yet loaded or the last load failed.
	 */
	private static Typeface expensesFont;
	private static Typeface mtripFont;
	private static Typeface mtripAncillariesFont;
	private static Typeface mtripSubjectsFont;

	private static Typeface flightAmenitiesFont;

	/**
	 * Fields for the fallback getters: once set, they hold either the asset typeface or
	 * Typeface.DEFAULT, never null.
	 */
	private static Typeface openSansLight;
	private static Typeface openSansSemibold;
	private static Typeface openSansRegular;

	private static Typeface openSansCondBold;

	private static Typeface robotoCondensedRegular;
	private static Typeface robotoCondensedBold;
	
	private static Typeface climaconsFont;
	
	private static Typeface dejaVuSansCondensed;

	/**
	 * The context is only used while the field is null; a null context throws inside the try, so
	 * DEFAULT gets cached and a later call with a valid context still returns DEFAULT.
	 */
	public static Typeface getRobotoCondensedBold(Context context) {
		if(robotoCondensedBold == null) {
			try {
				robotoCondensedBold = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Bold.ttf");
			}
			catch(Exception e) {
				// Caching the fallback means a missing or broken asset is tried once per process
				// instead of on every call.
				robotoCondensedBold = Typeface.DEFAULT;
			}
		}
		
		return robotoCondensedBold;
	}

	public static Typeface getDejaVuSansCondensed(Context context) {
		if(dejaVuSansCondensed == null) {
			try {
				dejaVuSansCondensed = Typeface.createFromAsset(context.getAssets(),"fonts/DejaVuSansCondensed.ttf");
			}
			catch(Exception e) {
				dejaVuSansCondensed = Typeface.DEFAULT;
			}
		}
		
		return dejaVuSansCondensed;
	}

	public static Typeface getOpenSansCondBold(Context context) {
		if(openSansCondBold == null) {
			try {
				openSansCondBold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-CondBold.ttf");
			}
			catch(Exception e) {
				openSansCondBold = Typeface.DEFAULT;
			}
		}
		
		return openSansCondBold;
	}
	
	public static Typeface getRobotoCondensedRegular(Context context) {
		if(robotoCondensedRegular == null) {
			try {
				robotoCondensedRegular = Typeface.createFromAsset(context.getAssets(),"fonts/RobotoCondensed-Regular.ttf");
			}
			catch(Exception e) {
				robotoCondensedRegular = Typeface.DEFAULT;
			}
		}
		
		return robotoCondensedRegular;
	}

	public static Typeface getExpensesFont(Context context) {
		if(expensesFont == null) {
			try{
				expensesFont = Typeface.createFromAsset(context.getAssets(),"fonts/expenses.ttf");
			}
			catch(Exception ex){
				// The field stays null here, so this call returns null and the next call tries the
				// asset again, reporting again if it still fails.
				AndroidUtils.reportException(ex, false);
			}
		}
		
		// Callers must handle null, since it is returned whenever loading has failed.
		return expensesFont;
	}

	public static Typeface getMtripFont(Context context) {
		if(mtripFont == null) {
			try{
				mtripFont = Typeface.createFromAsset(context.getAssets(),"fonts/mtrip.ttf");
			}
			catch(Exception ex){
				AndroidUtils.reportException(ex, false);
			}
		}
		
		return mtripFont;
	}

	public static Typeface getMtripAncillariesFont(Context context) {
		if(mtripAncillariesFont == null) {
			try{
				mtripAncillariesFont = Typeface.createFromAsset(context.getAssets(),"fonts/mtrip-ancillaries.ttf");
			}
			catch(Exception ex){
				AndroidUtils.reportException(ex, false);
			}
		}
		
		return mtripAncillariesFont;
	}

	public static Typeface getFlightAmenitiesFont(Context context) {
		if(flightAmenitiesFont == null) {
			try{
				flightAmenitiesFont = Typeface.createFromAsset(context.getAssets(),"fonts/flight-amenities.ttf");
			}
			catch(Exception ex){
				AndroidUtils.reportException(ex, false);
			}
		}
		
		return flightAmenitiesFont;
	}



	/**
	 * Same report-and-retry policy as the expenses font: a failure returns null and leaves the
	 * field unset.
	 */
	public static Typeface getMtripSubjectsFont(Context context) {
		if(mtripSubjectsFont == null) {
			try{
				mtripSubjectsFont = Typeface.createFromAsset(context.getAssets(),"fonts/mtrip-subjects.ttf");
			}
			catch(Exception ex){
				AndroidUtils.reportException(ex, false);
			}
		}
		
		return mtripSubjectsFont;
	}

	public static Typeface getOpenSansRegular(Context context) {
		if(openSansRegular == null) {
			try {
				openSansRegular = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Regular.ttf");
			}
			catch(Exception e) {
				openSansRegular = Typeface.DEFAULT;
			}
		}
		
		return openSansRegular;
		
	}

	public static Typeface getOpenSansLight(Context context) {
		if(openSansLight == null) {
			try {
				openSansLight = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Light.ttf");
			}
			catch(Exception e) {
				openSansLight = Typeface.DEFAULT;
			}
		}
		
		return openSansLight;
		
	}

	public static Typeface getOpenSansSemibold(Context context) {
		if(openSansSemibold == null) {
			try {
				openSansSemibold = Typeface.createFromAsset(context.getAssets(),"fonts/OpenSans-Semibold.ttf");
			}
			catch(Exception e) {
				openSansSemibold = Typeface.DEFAULT;
			}
		}
		
		return openSansSemibold;		
	}


	/**
	 * Same fallback policy as the text fonts: DEFAULT is cached when Climacons.ttf can't be
	 * created.
	 */
	public static Typeface getClimaconsFont(Context context) {
		if(climaconsFont == null) {
			try {
				climaconsFont = Typeface.createFromAsset(context.getAssets(),"fonts/Climacons.ttf");
			}
			catch(Exception e) {
				climaconsFont = Typeface.DEFAULT;
			}
		}
		
		return climaconsFont;		
	}
}
