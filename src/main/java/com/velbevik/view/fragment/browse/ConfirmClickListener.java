/*
 * Click handler that marks the host activity's result as OK and then sends the user to the trip or
 * map screen through the navigator.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.view.View;

import com.velbevik.Navigator;

final class ConfirmClickListener implements View.OnClickListener
{
    private final OnMyWayBrowserFragment fragment;

    public ConfirmClickListener(final OnMyWayBrowserFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        // The result is set before navigating so that an activity that started this one for a
        // result receives OK when this one finishes.
        fragment.getActivity().setResult(Activity.RESULT_OK);
        Navigator.openTripOrMap(fragment.getActivity(), true);
    }
}
