/*
 * A NestedScrollView that moves one child vertically as the content scrolls, giving it a parallax
 * offset, and passes every scroll position to an optional listener. On API levels that pass
 * AndroidUtils.hasHoneycomb(), init() removes the fading edge, sets the background and registers
 * R.id.pictureRL as the parallax target. onScrollChanged() looks that view up by id on demand,
 * shifts it, then notifies the listener.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public class NestedScrollViewParallaxAnim extends NestedScrollView {
    private View parallaxView;

    /**
     * -1 means no target id has been set; onScrollChanged() returns early in that case.
     */
    private int parallaxViewId = -1;

    public NestedScrollViewParallaxAnim(Context context) {
        super(context);
        init();
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollViewParallaxAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Below that API level the id stays -1, so onScrollChanged() never moves anything.
        if (!AndroidUtils.hasHoneycomb())
            return;
        setFadingEdgeLength(0);

        boolean isInEditMode = isInEditMode();

        if (!isInEditMode) {
            int bc = AndroidUtils.getColorCompat(getContext(),R.color.guideCellBkg);
            // The background color resource is split into its channels so that an alpha from
            // getOverlayAlpha() can be applied to it.
            backgroundRed = (bc >> 16) & 0xFF;
            backgroundGreen = (bc >> 8) & 0xFF;
            backgroundBlue = bc & 0xFF;
            setBackgroundColor(Color.argb(getOverlayAlpha(), backgroundRed, backgroundGreen, backgroundBlue));
        }

        setParallaxView(R.id.pictureRL);
    }

    private int backgroundRed;
    private int backgroundGreen;
    private int backgroundBlue;

    private static final float FADE_THRESHOLD = 0.8f;

    private static int getOverlayAlpha() {
        // Math.min(0f, 0.8f) is 0, so the result is 255 * 0 = 0 and the background is drawn fully
        // transparent.
        return Math.round(Color.alpha(Color.WHITE) * Math.min(0f, FADE_THRESHOLD));
    }

    public void setParallaxView(int viewId) {
        parallaxViewId = viewId;
    }

    private ScrollViewParallaxAnim.OnScrollChangedListener scrollListener;

    public void setOnScrollChangedListener(ScrollViewParallaxAnim.OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (!AndroidUtils.hasHoneycomb())
            return;

        if ((parallaxView == null) && (parallaxViewId == -1))
            return;

        // The lookup is lazy and repeats on each scroll until findViewById succeeds, because the
        // child may not exist yet when the constructor runs.
        if (parallaxView == null) {
            parallaxView = findViewById(parallaxViewId);
        }

        if (parallaxView == null)
            return;

        // The view only moves while t is below the maximum scroll amount; beyond it, it keeps its
        // last offset. For example, with a maximum of 500 and t = 250, the view is moved down 250
        // * 200 / 500 = 100 px.
        if (t < getMaxScrollAmount()) {
            parallaxView.setTranslationY((t * 200f) / getMaxScrollAmount() * 1f);
        }

        if (scrollListener != null) {
            scrollListener.onScrolled(t);
        }
    }
}
