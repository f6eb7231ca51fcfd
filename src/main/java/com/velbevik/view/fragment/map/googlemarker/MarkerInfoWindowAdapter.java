/*
 * Builds a marker's info window from its comma-separated snippet: field 3 gives the background
 * color, field 4 the subject icon text and field 1 the rating, with the marker title as heading.
 * One inflated view is reused for every marker.
 */
package com.velbevik.view.fragment.map.googlemarker;

import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.velbevik.tools.FontCache;
import com.velbevik.view.component.RatingTextView;

final class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	final AbstractPoiMapFragment fragment;
	
	MarkerInfoWindowAdapter(AbstractPoiMapFragment poiMapFragment) {
		this.fragment = poiMapFragment;
	}

	/**
	 * Inflated on first use and reused; each call rewrites every field it shows, so nothing from
	 * the previous marker remains.
	 */
	View infoView;

	@Override
	public final View getInfoWindow(Marker marker) {
		try{
			String[] snippetFields = marker.getSnippet().split(",");
			if (infoView == null) {
				infoView = fragment.getActivity().getLayoutInflater().inflate(R.layout.custom_balloon_overlay_osm, null);

			}
			// Field 3 must be a decimal integer color; a parse failure or a snippet with fewer
			// than five fields ends in the catch.
			infoView.findViewById(R.id.iconSubject1BkgLL).setBackgroundColor(Integer.valueOf( snippetFields[3]));
			TextView textView = (TextView) infoView.findViewById(R.id.iconSubject1ITV);

			textView.setTypeface(FontCache.getMtripSubjectsFont(fragment.getActivity().getApplicationContext()));
			textView.setText(snippetFields[4]);

			((TextView)infoView.findViewById(R.id.balloon_item_title)).setText(marker.getTitle());
			RatingTextView poiRatingBar = (RatingTextView) infoView.findViewById(R.id.poiRatingBarRB);
			poiRatingBar.setRating(Float.valueOf(snippetFields[1]));

			return infoView;
		}catch(Exception ignore){
			// A null window makes the map fall back to getInfoContents, which also returns null,
			// so the map's default window is shown.
			return null;
		}
	}

	@Override
	public final View getInfoContents(Marker marker) {
		return null;
	}
}
