/*
 * Manages the Yelp rating section of a POI screen. The constructor hides the in-app review section
 * and this section, then looks up the rating link, the count text and five star images. bindState
 * fills in the review count, the star images and the link URL from a YelpRating, then reveals the
 * section. A click on the link opens the stored URL with a view intent, so bindState must have run
 * with a rating for the click to have a target.
 */
package com.velbevik.view.fragment.poireview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.binders.ReviewBinder;
import com.velbevik.view.fragment.poidetail.BasePoiFragment;
import com.velbevik.view.web.WebViewHelper;

public final class YelpRatingHolder implements View.OnClickListener, ReviewBinder {

    /**
     * A plain value holder passed to bindState. rating picks the star images, reviewCount sets the
     * count text (a negative count blanks it), and url becomes the click target.
     */
    public static final class YelpRating {
        public float rating;
        public int reviewCount;
        public String url;
    }

    public View yelpContainer;
    public TextView reviewCountText;
    public TextView ratingText;

    /**
     * These are final, so clearViews cannot null them and they stay set for the holder's lifetime.
     */
    private final ImageView starImage1, starImage2, starImage3, starImage4, starImage5;
    public final BasePoiFragment poiFragment;
    /**
     * Set only by bindState with a non-null rating; it is null until then.
     */
    private String yelpUrl;

    /**
     * Constructor.
     *
     * @param reviewsParent the parent view
     * @param poiFragment   the POI fragment
     */
    public YelpRatingHolder(final View reviewsParent, BasePoiFragment poiFragment) {
        yelpContainer = reviewsParent.findViewById(R.id.reviewYelpInc);
        reviewsParent.findViewById(R.id.reviewInc).setVisibility(View.GONE);
        yelpContainer.setVisibility(View.GONE);

        ratingText = (TextView) yelpContainer.findViewById(R.id.rateOnYelpTV);
        reviewCountText = (TextView) yelpContainer.findViewById(R.id.reviewTV);
        starImage1 = (ImageView) yelpContainer.findViewById(R.id.startYelp1IV);
        starImage2 = (ImageView) yelpContainer.findViewById(R.id.startYelp2IV);
        starImage3 = (ImageView) yelpContainer.findViewById(R.id.startYelp3IV);
        starImage4 = (ImageView) yelpContainer.findViewById(R.id.startYelp4IV);
        starImage5 = (ImageView) yelpContainer.findViewById(R.id.startYelp5IV);

        ratingText.setOnClickListener(this);
        this.poiFragment = poiFragment;
    }

    /**
     * Only the container and the link are nulled; reviewCountText and the star images are kept.
     */
    @Override
    public final void clearViews()
    {
        yelpContainer = null;
        ratingText = null;
    }

    @Override
    public final void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.rateOnYelpTV:
                // Opens whatever URL the last bindState stored, which is null if bindState never
                // ran with a rating.
                Navigator.openViewIntent(yelpUrl, v.getContext());
                break;
        }
    }

    @Override
    public final void bindState(Object obj)
    {
        YelpRating yelpRating = (YelpRating) obj;

        // A null rating leaves the section hidden and yelpUrl unchanged.
        if (yelpRating != null) {
            yelpUrl = yelpRating.url;
            yelpContainer.setVisibility(View.VISIBLE);
            try {
                int reviewCount = yelpRating.reviewCount;
                // Zero is still shown. For example, 12 becomes "12", a space and the localized
                // review_s_ text, underlined and converted from HTML; only a negative count blanks
                // the text.
                if (reviewCount >= 0) {
                    reviewCountText.setText(AndroidUtils.htmlToSpanned(WebViewHelper.underline(reviewCount + " " + reviewCountText
                            .getContext().getString(R.string.review_s_))));
                } else {
                    reviewCountText.setText("");
                }
            } catch (Exception e) {
                // A failure while building the count text is reported, and the stars are still
                // drawn.
                AndroidUtils.reportException(e, false);
            }

            // The float rating is widened to a double and compared against whole and half values
            // below.
            final double rating = yelpRating.rating;

            ImageView[] stars = new ImageView[]{starImage1, starImage2, starImage3, starImage4, starImage5};

            // All five views must have been found; if any one is missing, no star image is
            // changed.
            if ((stars[0] != null) && (stars[1] != null) && (stars[2] != null) && (stars[3] != null) && (stars[4] != null)) {
                // A zero or negative rating puts the empty image on every star.
                if (rating <= 0) {
                    stars[0].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
                } else if ((rating >= 1) && (rating <= 1.5)) {
                    stars[0].setImageResource(R.drawable.yelp_stars_20x20_1);

                    // rating % 1 is the fractional part. For example, 1.5 % 1 = 0.5 selects the
                    // 1_5 image, while 1.0 % 1 = 0 selects the empty one.
                    final double rem = rating % 1;

                    if (rem != 0) {
                        stars[1].setImageResource(R.drawable.yelp_stars_20x20_1_5);
                    } else {
                        stars[1].setImageResource(R.drawable.yelp_stars_20x20_0);
                    }
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
                } else if ((rating >= 2) && (rating <= 2.5)) {
                    stars[0].setImageResource(R.drawable.yelp_stars_20x20_2);
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_2);
                    final double rem = rating % 1;
                    if (rem != 0) {
                        stars[2].setImageResource(R.drawable.yelp_stars_20x20_2_5);
                    } else {
                        stars[2].setImageResource(R.drawable.yelp_stars_20x20_0);
                    }
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
                } else if ((rating >= 3) && (rating <= 3.5)) {
                    stars[0].setImageResource(R.drawable.yelp_stars_20x20_3);
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_3);
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_3);
                    final double rem = rating % 1;
                    if (rem != 0) {
                        stars[3].setImageResource(R.drawable.yelp_stars_20x20_3_5);
                    } else {
                        stars[3].setImageResource(R.drawable.yelp_stars_20x20_0);
                    }
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
                } else if ((rating >= 4) && (rating <= 4.5)) {
                    stars[0].setImageResource(R.drawable.yelp_stars_20x20_4);
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_4);
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_4);
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_4);
                    final double rem = rating % 1;
                    if (rem != 0) {
                        stars[4].setImageResource(R.drawable.yelp_stars_20x20_4_5);
                    } else {
                        stars[4].setImageResource(R.drawable.yelp_stars_20x20_0);
                    }
                } else {
                    stars[0].setImageResource(R.drawable.yelp_stars_20x20_5);
                    stars[1].setImageResource(R.drawable.yelp_stars_20x20_5);
                    stars[2].setImageResource(R.drawable.yelp_stars_20x20_5);
                    stars[3].setImageResource(R.drawable.yelp_stars_20x20_5);
                    stars[4].setImageResource(R.drawable.yelp_stars_20x20_5);
                }
            }
        }
    }
}
