/*
 * A Runnable that calls PoiDetailFragment4.loadPoiData with the fragment given at construction, on
 * whichever thread runs it.
 */
package com.velbevik.view.fragment.poidetail;

final class PoiDataRunnable implements Runnable {
    private final PoiDetailFragment4 detailsFragment;

    public PoiDataRunnable(PoiDetailFragment4 fragment)
    {
        detailsFragment = fragment;
    }

    @Override
    public final void run()
    {
        PoiDetailFragment4.loadPoiData(detailsFragment);
    }
}
