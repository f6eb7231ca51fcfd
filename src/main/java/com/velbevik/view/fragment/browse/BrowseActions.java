/*
 * Static helpers for the browse lists: showing or hiding text views, binding a text view from one
 * of two cursor columns, and sending a chosen point of interest to the matching screen or dialog
 * by its ActionType. The ACCOMODATION_GENIUS action marks the POI's visits and opens the trip
 * genius screen; other actions open dialogs, open a trip screen or end the activity with a result.
 */
package com.velbevik.view.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

public final class BrowseActions {
    /**
     * The text is set even when the view is hidden.
     */
    public static void setTextOrHide(TextView textView, String value, boolean visible) {
        textView.setText(value);
        if (!visible) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ACCOMODATION_GENIUS runs the visit check on the calling thread and opens the trip genius;
     * any other action shows the activity dialog with request code 1000. When apply is true the
     * keyboard is hidden afterwards.
     */
    public static void performAction(int poiId, int categoryId, boolean apply, ActionType action, BaseMtripActivity activity, FragmentManager fragmentManager, String key, int position, String value, String panel) {
        switch (action) {
            case ACCOMODATION_GENIUS:
                PointOfInterest.checkAllVisitsWithView(poiId, activity, TripDao.getInstance(activity.getApplicationContext()));

                Navigator.openTripGenius(activity, true, -1);
                break;
            default:
                ActivityDialogFragment.show(fragmentManager, 1000, poiId, categoryId, position, key, value, panel);
        }
        if (apply) {
            AndroidUtils.hideKeyboardForFocus(activity);
        }
    }

    /**
     * The three add actions open the add dialog, GUIDE after saving the fragment's state; the
     * remaining actions set the activity result to -1, which is Activity.RESULT_OK, and then open
     * the trip or map or finish.
     */
    public static void handleListAction(int poiId, ActionType action, BaseBrowserListFragment fragment) {
        switch (action) {
            case ADD_TO_MY_TRIP:
                Navigator.showAddDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                return;
            case ACCOMODATION:
                Navigator.showAddDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                return;
            case GUIDE:
                fragment.saveState(true);
                Navigator.showAddDialog((BaseMtripActivity) fragment.getActivity(), poiId, fragment.getChildFragmentManager());
                return;
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                fragment.getActivity().setResult(-1);
                Navigator.openTripOrMap((Context) ((BaseMtripActivity) fragment.getActivity()), true);
                return;
            default:
                fragment.getActivity().setResult(-1);
                fragment.getActivity().finish();
        }
    }

    /**
     * Runs the visit check off the UI thread; a failure is only reported, so navigation still
     * happens unless the activity is finishing by then.
     */
    public static void runAndNavigate(final int poiId, final int categoryId, final BaseMtripActivity activity, final ActionType action) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (!activity.isFinishing()) {
                    if (action == ActionType.ACCOMODATION_GENIUS) {
                        Navigator.openTripGenius(activity, true, -1);
                    } else {
                        Navigator.openMyTrip(activity, TripDao.getInstance(activity.getApplicationContext()));
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    PointOfInterest.checkAllVisitsWithView(poiId, activity,
                            TripDao.getInstance(activity.getApplicationContext()));

                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Fills a text view from one of two columns, trying one first and falling back to the other.
     * Returns false when the view or cursor is null or both values are blank, with the view hidden
     * in the latter two cases; returns true when text was set or an exception was reported.
     */
    public static boolean bindCursorText(TextView textView, boolean isRight, Cursor cursor, int leftIndex, int rightIndex) {
        if (textView == null) {
            return false;
        }
        try {
            if (cursor == null) {
                textView.setVisibility(View.GONE);
                return false;
            }
            textView.setVisibility(View.VISIBLE);
            // When isRight is true the leftIndex column is tried first, otherwise the rightIndex
            // column; e.g. isRight true, leftIndex blank, rightIndex "abc" shows "abc".
            String text = isRight ? cursor.getString(leftIndex) : cursor.getString(rightIndex);
            if (isRight) {
                if (!AppUtils.isBlank(text)) {
                    textView.setText(text);
                } else {
                    text = cursor.getString(rightIndex);
                    if (AppUtils.isBlank(text)) {
                        textView.setVisibility(View.GONE);
                        return false;
                    }
                    textView.setText(text);
                }
            } else if (!AppUtils.isBlank(text)) {
                textView.setText(text);
            } else {
                text = cursor.getString(leftIndex);
                if (AppUtils.isBlank(text)) {
                    textView.setVisibility(View.GONE);
                    return false;
                }
                textView.setText(text);
            }
            return true;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return true;
        }
    }
}
