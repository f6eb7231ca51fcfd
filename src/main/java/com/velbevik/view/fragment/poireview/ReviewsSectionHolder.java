/*
 * Manages the in-app review section of a POI screen. The constructor hides both this section and
 * the Yelp section, styles the rate button and sets up a hidden read-reviews link. bindState later
 * reveals the section, with a layout that depends on whether reviews exist. Clicks open either a
 * review list dialog or a single review dialog as child fragments of the POI fragment.
 */
package com.velbevik.view.fragment.poireview;

import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.binders.ReviewBinder;
import com.velbevik.view.fragment.poidetail.BasePoiFragment;
import com.velbevik.view.fragment.poireview2.PoiReviewDialog;
import com.velbevik.view.fragment.poireview2.PoiReviewListDialog;

public final class ReviewsSectionHolder implements View.OnClickListener, ReviewBinder {

    public View reviewContainer;
    public TextView numberOfVotes;
    public TextView rateItButton;
    public View chevron;
    public final BasePoiFragment poiFragment;

    /**
     * Constructor.
     *
     * @param reviewsParent the parent view
     * @param poiFragment   the POI fragment
     */
    public ReviewsSectionHolder(final View reviewsParent, BasePoiFragment poiFragment) {
        reviewContainer = reviewsParent.findViewById(R.id.reviewInc);
        // The Yelp include is hidden so only this section can appear; YelpRatingHolder hides this
        // one in turn.
        reviewsParent.findViewById(R.id.reviewYelpInc).setVisibility(View.GONE);
        reviewContainer.setVisibility(View.GONE);

        numberOfVotes = (TextView) reviewContainer.findViewById(R.id.numberOfVotesTV);
        rateItButton = (TextView) reviewContainer.findViewById(R.id.rateItPoiDetailBtn);
        rateItButton.setTypeface(FontCache.getRobotoCondensedBold(poiFragment.getActivity()
                .getApplicationContext()));

        chevron = reviewContainer.findViewById(R.id.chevronTV);
        // The chevron and the link start INVISIBLE, which keeps their space, until bindState sets
        // them.
        chevron.setVisibility(View.INVISIBLE);
        numberOfVotes.setVisibility(View.INVISIBLE);

        numberOfVotes.setText(poiFragment.getString(R.string.Read_the_reviews));
        numberOfVotes.setOnClickListener(this);

        rateItButton.setOnClickListener(this);
        this.poiFragment = poiFragment;
    }

    /**
     * Nulls the views but keeps poiFragment, which is final. A bindState call after this would
     * throw a NullPointerException.
     */
    @Override
    public final void clearViews()
    {
        reviewContainer = null;
        numberOfVotes = null;
        rateItButton = null;
        chevron = null;
    }

    @Override
    public final void onClick(View v)
    {
        try {
            switch (v.getId()) {
                // The rate button opens the list dialog with true as its third argument; the link
                // opens the single review dialog.
                case R.id.rateItPoiDetailBtn:
                    PoiReviewListDialog.show(poiFragment.getChildFragmentManager(),
                            poiFragment.getPoi().poiId, true);
                    break;

                case R.id.numberOfVotesTV:
                    PoiReviewDialog.show(poiFragment.getChildFragmentManager(),
                            poiFragment.getPoi().poiId);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    public final void bindState(Object obj)
    {
        // obj must be a non-null Boolean; any other value throws on the cast or on unboxing.
        final boolean hasReviews = (Boolean) obj;

        if (hasReviews) {

            chevron.setVisibility(View.VISIBLE);
            rateItButton.setText(R.string.Rate_it);
            numberOfVotes.setVisibility(View.VISIBLE);

        } else {

            // Without reviews, the chevron and the link become GONE and free their space, and the
            // button text changes to the rate-the-place label.
            chevron.setVisibility(View.GONE);
            rateItButton.setText(R.string.Rate_the_place);
            numberOfVotes.setVisibility(View.GONE);
        }

        // The container is shown in both cases, so the section stays hidden until bindState is
        // first called.
        reviewContainer.setVisibility(View.VISIBLE);
    }
}
