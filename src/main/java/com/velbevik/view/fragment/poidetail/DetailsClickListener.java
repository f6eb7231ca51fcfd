/*
 * Forwards every click, from whichever view, to PoiDetailFragment4.handleDetailsClick with the
 * fragment given at construction.
 */
package com.velbevik.view.fragment.poidetail;

import android.view.View;

final class DetailsClickListener implements View.OnClickListener {
    private final PoiDetailFragment4 detailsFragment;

    public DetailsClickListener(PoiDetailFragment4 fragment)
    {
        detailsFragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        PoiDetailFragment4.handleDetailsClick(detailsFragment);
    }
}
