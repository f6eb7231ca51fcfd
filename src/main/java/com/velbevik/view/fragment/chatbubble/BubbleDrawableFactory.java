/*
 * Builds rounded GradientDrawable backgrounds for chat bubbles. Each public getter forwards a
 * fixed pair of selected and multiMessages flags, plus the caller's incoming flag, to
 * createBubble. createBubble picks the fill color by direction and squares off the sender-side
 * corners according to the flags.
 */
package com.velbevik.view.fragment.chatbubble;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public final class BubbleDrawableFactory {

    private static final float radius = 20.0F;

    /**
     * createBubble looks drawables up here under a flag-derived key; a hit returns that shared
     * instance.
     */
    private static SparseArray<GradientDrawable> bubbleCache = new SparseArray<>();

    public static GradientDrawable getBubble(Context context, boolean incoming) {
        return createBubble(context, true, false, incoming);
    }

    public static GradientDrawable getSelectedBubble(Context context, boolean incoming) {
        return createBubble(context, true, true, incoming);
    }

    public static GradientDrawable getOutgoingBubble(Context context, boolean incoming) {
        return createBubble(context, false, true, incoming);
    }

    public static GradientDrawable getIncomingBubble(Context context, boolean incoming) {
        return createBubble(context, false, false, incoming);
    }

    private static GradientDrawable createBubble(Context context, boolean selected, boolean multiMessages, boolean incoming) {
        // cache key encodes the three flags as digits
        int key = Integer.valueOf("1" + (selected ? "1" : "2") + (multiMessages ? "1" : "2") + "1" + (incoming ? "1" : "2"));
        GradientDrawable drawableCached = bubbleCache.get(key);
        if(drawableCached != null)
            return drawableCached;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(incoming ? AndroidUtils.getColorCompat(context, R.color.ultraLightGreyColor_pressed) : AndroidUtils.getColorCompat(context, R.color.topBarBkgColor));

        if(incoming) {
            // Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left. An
            // incoming bubble always rounds its right side; its top-left is rounded only when
            // selected and its bottom-left only when multiMessages.
            drawable.setCornerRadii(new float[]{
                    selected ? radius : 0, selected ? radius : 0,
                    radius, radius,
                    radius, radius,
                    multiMessages ? radius : 0, (multiMessages ? radius : 0)});
        } else {
            // Outgoing bubbles mirror this: the left side is always rounded, top-right follows
            // selected and bottom-right follows multiMessages.
            drawable.setCornerRadii(new float[]{
                    radius, radius,
                    selected ? radius : 0, selected ? radius : 0,
                    multiMessages ? radius : 0, (multiMessages ? radius : 0),
                    radius, radius});
        }
        return drawable;
    }

}
