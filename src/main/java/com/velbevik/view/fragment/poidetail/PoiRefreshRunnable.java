/*
 * A Runnable that calls PoiDetailFragment4.refreshPoi with the fragment given at construction, on
 * whichever thread runs it.
 */
package com.velbevik.view.fragment.poidetail;

final class PoiRefreshRunnable implements Runnable {
    private final PoiDetailFragment4 detailsFragment;

    public PoiRefreshRunnable(PoiDetailFragment4 fragment)
    {
        detailsFragment = fragment;
    }

    @Override
    public final void run()
    {
        PoiDetailFragment4.refreshPoi(detailsFragment);
    }
}
