/*
 * Shows an add-to-trip dialog for the poi id stored in preferences and hands the user's choice to
 * a listener. createDialog looks up period types for that id: a single row with a positive id
 * supplies the id directly, otherwise the cursor becomes a single-choice list. The positive button
 * combines the menu position with the checked row and calls OnTripChosenListener on the parent
 * fragment, else the activity. AddToTripShowListener stores the positive button once it exists,
 * and onDismiss deletes the stored poi id unless the activity is finishing.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PeriodTypeQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.menu.AddToTripView;
import com.velbevik.view.menu.DateMenu;

public class AddToTripDialog extends ConfirmDialogFragment implements ArticleInfo {

    /**
     * Assigned by AddToTripShowListener and cleared in onDestroy, so it is null before showing and
     * after destruction; the click handler checks for that.
     */
    Button confirmButton; // Positive button, set when the dialog is shown.

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     */
    public static void show(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, AddToTripDialog.class.toString());

        AddToTripDialog dialog = new AddToTripDialog();
        Bundle data = new Bundle();
        data.putInt("facebook-session", 4223);

        dialog.setArguments(data);
        dialog.show(fragmentManager, AddToTripDialog.class.toString());
    }

    @Override
    public final String getAddress() {
        // The getInstance result is unused; the key joins a fixed prefix, the class name and the
        // getAppNameLower value.
        AppSettings.getInstance(getContext());
        return "KY_CURRENT_SUBJECT_" + getClass().getName() + "_" + AppSettings.getAppNameLower();
    }

    /**
     * Preference key holding the poi id: createDialog reads it and onDismiss removes it.
     */
    private String getPoiKey() {
        AppSettings.getInstance(getContext());
        return "id_poi_key_of_br_" + getClass().getName() + "_" + AppSettings.getAppNameLower();
    }

    @Override
    public final String getCaption() {
        return null;
    }

    @Override
    public final String getSubtitle() {
        return null;
    }

    @Override
    public final String getLocation() {
        AppSettings.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + getClass().getName() + "_" + AppSettings.getAppNameLower();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // While the activity is finishing the stored poi id is left in preferences.
        if (!isActivityFinishing()) {
            // Remove the poi id from preferences.
            AppPreferences.getInstance(getContext()).removeKey(getPoiKey());
        }

        super.onDismiss(dialog);
    }

    @Override
    public final AlertDialog createDialog() {
        final Activity activity = getActivity();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.add_to_trip_pop_up_new, null);
        final TripDao dao = TripDao.getInstance(getContext());
        // The date listener is the parent fragment if it implements DateChangeListener, else the
        // activity, else null.
        final AddToTripView menu = (getParentFragment() instanceof DateMenu.DateChangeListener) ?
                new AddToTripView(view, dao, (DateMenu.DateChangeListener)getParentFragment(), false, true)
                : (activity instanceof DateMenu.DateChangeListener) ?
                    new AddToTripView(view, dao, (DateMenu.DateChangeListener)activity, false, true)
                    : new AddToTripView(view, dao, null, false, true);
        final AppPreferences prefs = AppPreferences.getInstance(getContext());
        final int poiId = prefs.getIntValue(getPoiKey());
        final Cursor cursor = PeriodTypeQueries.getPeriodTypeNames(dao, poiId);
        int periodTypeId = -1; // Unknown period type id.

        // moveToFirst fails on an empty cursor, so this branch runs only for exactly one row: its
        // column 0 becomes the id and the cursor is closed. With no rows or two or more,
        // periodTypeId stays -1.
        if (cursor != null && cursor.getCount() <= 1 && cursor.moveToFirst()) {
            periodTypeId = cursor.getInt(0);

            AndroidUtils.closeCursor(cursor);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MtripAlertDialogStyle);
        // Final copy for the anonymous listener, which cannot capture periodTypeId because that
        // local is reassigned.
        final int fallbackPeriodTypeId = periodTypeId;

        builder.setView(view); // Set the view.
        builder.setPositiveButton(R.string.Add_to_the_trip, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                try {
                    final boolean isDestroyed = isActivityFinishing();

                    if (isDestroyed) {
                        return;
                    }

                    int tripId = 0;
                    int poiVoyageId = menu.getSelectedPosition();
                    final AlertDialog alertDialog = (AlertDialog)dialog;
                    final ListView listView = alertDialog.getListView();

                    // Turns the menu's zero-based position into a one-based one while keeping -1
                    // for no selection: 0 becomes 1, 2 becomes 3.
                    poiVoyageId = poiVoyageId != -1 ? poiVoyageId + 1 : poiVoyageId;

                    // The list exists when setSingleChoiceItems was applied below; column 0 of the
                    // checked row supplies the id.
                    if (listView != null) {
                        Cursor cursor = (Cursor)listView.getAdapter().getItem(
                                listView.getCheckedItemPosition());

                        tripId = cursor.getInt(0);
                    }

                    // Without a list, the positive single-row id found in createDialog is used.
                    tripId = listView == null ? fallbackPeriodTypeId : tripId;

                    if (confirmButton != null) {
                        // Disable the button.
                        confirmButton.setEnabled(false);
                    }

                    // The parent fragment is tried before the activity; if neither implements the
                    // listener the choice is dropped.
                    if (getParentFragment() instanceof OnTripChosenListener) {
                        ((OnTripChosenListener)getParentFragment()).onTripChosen(poiVoyageId, tripId);
                    } else if (getActivity() instanceof OnTripChosenListener) {
                        ((OnTripChosenListener)getActivity()).onTripChosen(poiVoyageId, tripId);
                    }
                } catch (Exception ex) {
                    // Any failure while reading the selection or notifying the listener ends here
                    // with an error notice that embeds a contact address.
                    final String email = "developer@mail.example";
                    final String errorMsg =
                            getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, email);

                    TripUtils.showErrorMessage(getActivity(), errorMsg);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new AddToTripCancelListener(this));

        // The cursor becomes the list only when no positive id was found, with no row checked and
        // the named column as label; clicks are ignored because the positive button reads the
        // checked position.
        if (periodTypeId <= 0) {
            builder.setSingleChoiceItems(cursor, -1, "ZPERIODTYPE_ZNAME", NoOpClickListener.instance);
        }

        final AlertDialog dialog = builder.create();

        // Buttons exist only once the dialog is shown, so styling and capturing the positive
        // button happen in the show listener.
        dialog.setOnShowListener(new AddToTripShowListener(this, dialog));

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        confirmButton = null;  // Release the reference.
    }

    /**
     * Receives the choice made in the add-to-trip dialog.
     */
    public interface OnTripChosenListener {
        /**
         * Receives the one-based menu position or -1, and the id from the checked row or the
         * single-row lookup.
         */
        void onTripChosen(int poiVoyageId, int periodTypeId);
    }
}
