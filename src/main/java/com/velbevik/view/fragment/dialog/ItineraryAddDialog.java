/*
 * Shows an options dialog for adding places to the itinerary. BaseOptionsDialogFragment builds it
 * from getOptions and reports it with request code 1045. The entry that fills the itinerary
 * automatically is offered only when voiceEnabled is set in SettingsManager.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.adapter.ListEntry;

import java.util.Arrays;
import java.util.List;

public class ItineraryAddDialog extends BaseOptionsDialogFragment {

    public static void showItineraryDialog(FragmentManager fm) {
        removeExistingDialog(fm, ItineraryAddDialog.class.toString());

        ItineraryAddDialog dialog = new ItineraryAddDialog();
        // An empty argument bundle is attached, so getArguments is non-null for this dialog.
        dialog.setArguments(new Bundle());
        dialog.show(fm, ItineraryAddDialog.class.toString());
    }

    @Override
    protected final int getRequestCode() {
        return 1045;
    }

    @Override
    protected final List<ListEntry> getOptions() {
        // With voice on, the list has two entries with ids 12111111 and 12111112. With voice off,
        // it has only the first one.
        boolean voiceEnabled = SettingsManager.fromContext(getContext()).voiceEnabled;
        if (voiceEnabled) {
            return Arrays.asList(
                    new ListEntry("=", getString(R.string.Add_places_one_by_one_to_your_itinerary), 12111111),
                    new ListEntry("[", getString(R.string.Fill_your_itinerary_of_visits_automatically), 12111112));
        }
        return Arrays.asList(new ListEntry("=", getString(R.string.Add_places_one_by_one_to_your_itinerary), 12111111));
    }

}
