/*
 * A global layout listener for the description text. It shows the ellipsis button only if the last
 * laid-out line is ellipsized, and in that case adds an end margin to the description. It
 * unregisters itself on the first pass in which the fragment is not destroyed.
 */
package com.velbevik.view.fragment.poidetail;

import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.aruba.guide.R;

final class EllipsisLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final PoiDetailFragment4 fragment;

    EllipsisLayoutListener(PoiDetailFragment4 fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onGlobalLayout()
    {
        boolean destroyed = fragment.isDestroyed();
        // Returning here leaves the listener registered, so a later layout pass runs the check
        // again.
        if (destroyed) return;

        boolean showEllipsis = false;

        Layout layout = fragment.descriptionText.getLayout();

        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // A count above zero on the last line means text was cut off there.
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    showEllipsis = true;
                }

                fragment.ellipsisButton.setVisibility(showEllipsis ? View.VISIBLE : View.GONE);

                if (showEllipsis) {
                    LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) fragment.descriptionText.getLayoutParams();
                    rlp.setMarginEnd((int) fragment.getResources().getDimension(R.dimen.md_default_margin));
                }
            }
        }

        // The listener is removed even when no layout existed yet, so the check is not retried on
        // later passes.
        fragment.descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
