/*
 * Click handler that opens the on-my-way map for the fragment's activity.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.Navigator;

final class OpenClickListener implements View.OnClickListener
{
    private final OnMyWayBrowserFragment fragment;

    public OpenClickListener(final OnMyWayBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View footer)
    {
        Navigator.openOnMyWayMap(fragment.getActivity());
    }
}
