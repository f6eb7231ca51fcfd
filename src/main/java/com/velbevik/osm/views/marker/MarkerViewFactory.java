/*
 * Inflates the marker and balloon layouts, fills their text views from the arguments or from an
 * AirportGate, and returns either the view itself or, for the Drawable methods, the filled view
 * captured by MapUtils into a BitmapDrawable and passed through anchor. createTextMarkerView,
 * createFontMarkerWithSubtitle and the Drawable marker methods build on createMarkerView, and the
 * three balloon methods build on balloonView before changing a few fields. Every method is static
 * and needs a Context that can inflate layouts.
 */
package com.velbevik.osm.views.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.MapUtils;

/**
 * Builds the marker and balloon views of the maps and their drawables, anchored at the bottom
 * centre (the point the marker stands on).
 */
public final class MarkerViewFactory {

	/**
	 * Only static helpers, so no instances.
	 */
	private MarkerViewFactory() {
	}

	/** A marker: the symbol on the colour, in the given font when there is one. */
	public static View createMarkerView(int color, String symbol, Context context, Typeface font, int layoutRes) {
		// The layout is inflated with no parent, so its root gets no layout params from one; every
		// inflate in this class is followed by ensureLayoutParams.
		View view = LayoutInflater.from(context).inflate(layoutRes, null);
		AndroidUtils.ensureLayoutParams(view);
		TextView icon = (TextView) view.findViewById(R.id.markerIconTV);
		// A null symbol becomes an empty label.
		icon.setText(symbol == null ? "" : symbol);
		icon.setBackgroundColor(color);
		// With no font the typeface from the layout stays.
		if (font != null) {
			icon.setTypeface(font);
		}
		return view;
	}

	/** A marker labelled with text at the given text size in pixels (cruise days). */
	public static View createTextMarkerView(int color, String text, Context context, Typeface font, int layoutRes, int textSizePx) {
		View view = createMarkerView(color, text, context, font, layoutRes);
		((TextView) view.findViewById(R.id.markerIconTV)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		return view;
	}

	/** A grouped-area marker showing its name. */
	public static View createSparseMarkerView(String name, Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.marker_layout, null);
		AndroidUtils.ensureLayoutParams(view);
		((TextView) view.findViewById(R.id.markerLabelTV)).setText(name);
		// Hiding the icon leaves only the name label visible.
		view.findViewById(R.id.markerIconTV).setVisibility(View.GONE);
		return view;
	}

	/** The searched-location pin. */
	public static View createLocationMarkerView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.marker_layout, null);
		AndroidUtils.ensureLayoutParams(view);
		((TextView) view.findViewById(R.id.markerIconTV)).setBackgroundResource(R.drawable.position_gps);
		return view;
	}

	public static Drawable createMarkerDrawable(int color, String symbol, Context context, Typeface font) {
		// Always uses marker_layout, unlike createMarkerView, which takes the layout as a
		// parameter.
		return anchor(MapUtils.captureViewAsDrawable(context, createMarkerView(color, symbol, context, font, R.layout.marker_layout)));
	}

	public static Drawable createFontMarkerWithSubtitle(int color, String symbol, Context context, Typeface font, String subtitle) {
		View view = createMarkerView(color, symbol, context, font, R.layout.marker_layout);
		((TextView) view.findViewById(R.id.markerLabelTV)).setText(subtitle);
		return anchor(MapUtils.captureViewAsDrawable(context, view));
	}

	/** The balloon of an item: its name and subtitle in the given layout. */
	public static Drawable createBalloon(AirportGate item, org.mapsforge.android.maps.f projection, Context context, int layoutRes, Typeface font) {
		return anchor(MapUtils.captureViewAsDrawable(context, balloonView(item, context, layoutRes, font)));
	}

	public static Drawable createBitmapBalloon(AirportGate item, org.mapsforge.android.maps.f projection, Context context, Bitmap bitmap) {
		// Uses the balloon layout with the default typeface, since no font is passed.
		View view = balloonView(item, context, R.layout.custom_balloon_overlay_osm, null);
		ImageView picture = (ImageView) view.findViewById(R.id.balloonPictureIV);
		picture.setImageBitmap(bitmap);
		// Only this balloon makes the picture view visible; the other balloons leave it as the
		// layout sets it.
		picture.setVisibility(View.VISIBLE);
		return anchor(MapUtils.captureViewAsDrawable(context, view));
	}

	/** The small balloon of a tapped area: only its text. */
	public static Drawable createTapMarker(String text, AirportGate item, org.mapsforge.android.maps.f projection, Context context) {
		// item must still be non-null, because balloonView reads its name before the title is
		// replaced with text.
		View view = balloonView(item, context, R.layout.custom_balloon_overlay_osm_no_arrow, null);
		((TextView) view.findViewById(R.id.balloon_item_title)).setText(text);
		// The subtitle is hidden here even when the item has one.
		view.findViewById(R.id.balloonSubtitleTV).setVisibility(View.GONE);
		return anchor(MapUtils.captureViewAsDrawable(context, view));
	}

	private static View balloonView(AirportGate item, Context context, int layoutRes, Typeface font) {
		View view = LayoutInflater.from(context).inflate(layoutRes, null);
		AndroidUtils.ensureLayoutParams(view);
		((TextView) view.findViewById(R.id.balloon_item_title)).setText(item.name);
		TextView subtitle = (TextView) view.findViewById(R.id.balloonSubtitleTV);
		subtitle.setText(item.subtitle);
		// Hidden only for null or zero length, so "" is GONE but a single space stays VISIBLE.
		subtitle.setVisibility(item.subtitle == null || item.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
		TextView icon = (TextView) view.findViewById(R.id.iconSubject1ITV);
		if (font != null) {
			icon.setTypeface(font);
		}
		// The label is set whether or not a font was given.
		icon.setText(item.label);
		return view;
	}

	private static Drawable anchor(BitmapDrawable drawable) {
		return org.mapsforge.android.maps.c.c.b(drawable);
	}
}
