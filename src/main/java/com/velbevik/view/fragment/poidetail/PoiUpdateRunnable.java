/*
 * A Runnable that calls PoiDetailFragment4.updatePoi with the fragment given at construction, on
 * whichever thread runs it.
 */
package com.velbevik.view.fragment.poidetail;

final class PoiUpdateRunnable implements Runnable {
    private final PoiDetailFragment4 detailsFragment;

    public PoiUpdateRunnable(PoiDetailFragment4 fragment)
    {
        detailsFragment = fragment;
    }

    @Override
    public final void run()
    {
        PoiDetailFragment4.updatePoi(detailsFragment);
    }
}
