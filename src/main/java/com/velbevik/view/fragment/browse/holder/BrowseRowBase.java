/*
 * Holds the views of one POI row, looked up once by id, and a RowDetails that the binding code
 * fills; a click on the row sends those details to the RowListener.
 */
package com.velbevik.view.fragment.browse.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.RatingTextView;

/** A POI row of a browse list; a tap reports the row's POI to the list. */
public class BrowseRowBase extends RecyclerView.ViewHolder implements View.OnClickListener {

	public interface RowListener {
		/**
		 * Receives the values in details at tap time; a row never filled reports 0 for all three,
		 * the int defaults.
		 */
		void onItemAction(int poiId, int position, int zidMtrip);
	}

	public final RowDetails details = new RowDetails();
	public final View featuredView;
	public final TextView titleView;
	public final RatingTextView ratingView;
	public final TextView priceView;
	public final PositionImageView photoView;
	public final View thumbLayout;
	public final View favoriteView;
	public final View useInTripView;
	private final RowListener listener;

	public BrowseRowBase(final View view, final RowListener listener) {
		super(view);
		this.listener = listener;
		// The whole row view is the click target; listener must be non-null, since onClick calls
		// it without a check.
		view.setOnClickListener(this);
		featuredView = view.findViewById(R.id.featuredIV);
		// Each cast assumes the layout's view under that id has the matching type; an id missing
		// from the layout yields null.
		titleView = (TextView) view.findViewById(R.id.poiTitleTV);
		ratingView = (RatingTextView) view.findViewById(R.id.poiRatingBarRB);
		priceView = (TextView) view.findViewById(R.id.priceRangeIV);
		photoView = (PositionImageView) view.findViewById(R.id.photoIV);
		thumbLayout = view.findViewById(R.id.poiThumbRL);
		favoriteView = view.findViewById(R.id.favoriteIV);
		useInTripView = view.findViewById(R.id.useInTripIV);
	}

	@Override
	public void onClick(final View view) {
		listener.onItemAction(details.poiId, details.position, details.zidMtrip);
	}
}
