/*
 * Loads the subjects off the main thread, then builds the nearby screen on the main thread.
 * doInBackground calls the fragment's prepareData and loadSubjects, and turns an exception into a
 * null result. onPostExecute either handles the null by showing an error and leaving the screen,
 * or installs the PageAdapter, fills the tab strip, moves to the start page, registers
 * PageChangeListener when there is more than one subject, and sets loaded.
 */
package com.velbevik.view.fragment.nearby;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.TripUtils;

import java.util.ArrayList;

final class LoadItemsTask extends AsyncTask<Void, Object, ArrayList<SubjectItem>>
{

    /**
     * Shared with PageChangeListener, which reaches the fragment through this field.
     */
    final BaseNearbyFragment fragment;

    LoadItemsTask(final BaseNearbyFragment fragment) { this.fragment = fragment; }

    private ArrayList<SubjectItem> loadInBackground()
    {
        getClass().getName();
        new Diagnostics();

        try
        {
            fragment.prepareData();
            return fragment.loadSubjects();
        }
        catch (final Exception e)
        {
            AndroidUtils.reportException(e, false);
            // Null tells onPostExecute that loading failed.
            return null;
        }
    }

    @Override
    protected final ArrayList<SubjectItem> doInBackground(final Void... params)
    {
        return loadInBackground();
    }


    @Override
    protected final void onPostExecute(final ArrayList<SubjectItem> result)
    {
        super.onPostExecute(result);

        // When the activity is finishing nothing is built, and loaded stays false.
        if (!fragment.isActivityFinishing())
        {
            final ArrayList<SubjectItem> items = result;
            if (items == null)
            {
               // The "no places" message is shown only for the around-me screen.
               if(fragment instanceof AroundMeFragment)
                TripUtils.showErrorResource(fragment.getActivity(),R.string.There_are_no_places_around_your_current_location__);

                // Inside a dialog the dialog is closed; otherwise the guide activity is started.
                if (fragment.getParentFragment() instanceof DialogFragment)
                {
                    ((DialogFragment) fragment.getParentFragment()).dismiss();
                    return;
                }
                Navigator.startGuideActivity(fragment.getActivity());
                return;
            }

            fragment.adapter = fragment.new PageAdapter(fragment.getChildFragmentManager(), items);
            fragment.viewPager.setAdapter(fragment.adapter);

            // The anchor is recorded before the strip is built, so the tab at the start page is
            // the colored one.
            fragment.anchorPage = fragment.currentPosition;
            fragment.populateSubjects(items, fragment.currentPosition);
            fragment.viewPager.setCurrentItem(fragment.currentPosition);

            // A single subject hides the strip and registers no page listener.
            if (items.size() == 1)
            {
                fragment.subjectsContainer.setVisibility(View.GONE);
            } else
            {

                final PageChangeListener listener = new PageChangeListener(this);
                // Removes this instance before adding it, so it is registered once.
                fragment.viewPager.removeOnPageChangeListener(listener);
                fragment.viewPager.addOnPageChangeListener(listener);
            }

            if (!fragment.isActivityFinishing())
            {
                fragment.loaded = true;
            }
        }
    }

    @Override
    protected final void onProgressUpdate(final Object... units)
    {
        super.onProgressUpdate(units);

        // Expects at least two values with a non-null first one; the first is parsed as an integer
        // and parse failures are reported.
        if (units == null || units.length < 2)
        {
            return;
        }

        if (units[0] == null) return;

        try
        {
            Integer.valueOf(units[0].toString()).intValue();
        }
        catch (final Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
}
