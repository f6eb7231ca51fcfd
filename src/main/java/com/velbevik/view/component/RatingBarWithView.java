/*
 * A row of star buttons that works like a rating bar. onFinishInflate() makes the layout the click
 * listener of each StarsRatingBarWithToggleButton child. A click colors every star up to and
 * including the clicked one with the "on" color, the later stars with the "off" color, and records
 * the clicked index. setRating() colors stars from a stored value instead.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

/**
 * Custom view to reproduce the behavior of the rating bar
 */
public class RatingBarWithView extends LinearLayout  implements View.OnClickListener {

    private int onColor;
    private int offColor;

    public RatingBarWithView(Context context) {
        super(context);
        if (isInEditMode() == false) {
            onColor = AndroidUtils.getColorCompat(getContext(), R.color.pref_color_stars_on);
            offColor = AndroidUtils.getColorCompat(getContext(), R.color.pref_color_stars_off);
        } else {
            onColor = Color.BLUE;
            offColor = Color.YELLOW;
        }
    }

    public RatingBarWithView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode() == false) {
            onColor = AndroidUtils.getColorCompat(getContext(), R.color.pref_color_stars_on);
            offColor = AndroidUtils.getColorCompat(getContext(), R.color.pref_color_stars_off);
        } else {
            onColor = Color.BLUE;
            offColor = Color.YELLOW;
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int starCount = getChildCount();
        // Only StarsRatingBarWithToggleButton children get the listener, so clicks on other
        // children never reach onClick().
        for(int i = 0 ; i < starCount ; i++){
            View v = getChildAt(i);
            if(v instanceof StarsRatingBarWithToggleButton){
                ((StarsRatingBarWithToggleButton) v).setOnClickListener(this);
            }

        }
    }

    @Override
    public void onClick(View v) {
        if(v instanceof StarsRatingBarWithToggleButton){

            int starCount = getChildCount();
            int i;
            // Every child is cast to StarsRatingBarWithToggleButton, so all children must be
            // stars. The clicked star is matched by id, and its 0-based index becomes the rating.
            for(i = 0 ; i < starCount ; i++){
                View view = getChildAt(i);
                StarsRatingBarWithToggleButton srb = (StarsRatingBarWithToggleButton) view;
                srb.setTextColor(onColor);
                if(view.getId() == v.getId()){
                    rating = i;
                    break;
                }
            }

            // stars after the clicked one are switched off
            for(i = i + 1 ; i < starCount ; i++){
                View nView = getChildAt(i);
                StarsRatingBarWithToggleButton srb = (StarsRatingBarWithToggleButton) nView;
                srb.setTextColor(offColor);
            }

        }


    }

    /**
     * -1 means no rating has been chosen; a click stores the 0-based index of the star.
     */
    private float rating = -1f;

    public float getRatingPosition()
    {
        return rating;
    }

    public void setRating(float mrating)
    {
        rating = mrating;

        float clampedRating = rating < 0 ? 0 : rating;

        int starCount = getChildCount();

        for(int i = 0 ; i < starCount ; i++){
            View view = getChildAt(i);
            StarsRatingBarWithToggleButton srb = (StarsRatingBarWithToggleButton) view;
            // Stars up to the integer part of the rating are turned on. For example, 2.7 turns on
            // stars 0, 1 and 2, and -1 turns on none. Stars above that are left in their current
            // color rather than switched off.
            if (rating > -1 && i <= (int)clampedRating) {
                srb.setTextColor(onColor);
            }
        }
    }

}
