/*
 * Shows an alert dialog listing a fixed set of on-board amenities, each label dark grey when the
 * flight's amenity flag is true and light grey otherwise. show copies the flight's amenities
 * object into the arguments as text, and onCreateDialog parses it back and builds one text row per
 * key.
 */
package com.velbevik.view.fragment.guide;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import org.json.JSONObject;

/**
 * A flight's on-board amenities, each named and shown dark when the aircraft has it.
 */
public class AmenitiesDialog extends BaseDialogFragment {
    /**
     * KEYS and LABELS are read in parallel by index, so both must keep the same length and order.
     */
    private static final String[] KEYS = {"has_wifi", "has_fresh_food", "has_power", "has_entertainment"};
    private static final int[] LABELS = {R.string.Wi_Fi, R.string.Fresh_food, R.string.Power_outlets, R.string.Entertainment};

    public static void show(final FragmentManager fm, final JSONObject flight) {
        removeExistingDialog(fm, AmenitiesDialog.class.toString());
        final AmenitiesDialog dialog = new AmenitiesDialog();
        final Bundle args = new Bundle();
        final JSONObject amenities = flight.optJSONObject("user_transport_amenities");
        // With no amenities object, "{}" is stored so parsing succeeds and every row is grey.
        args.putString("KY_DATA", amenities != null ? amenities.toString() : "{}");
        dialog.setArguments(args);
        dialog.show(fm, AmenitiesDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        JSONObject amenities;
        try {
            // If the text cannot be parsed, an empty object is used, which also greys every row.
            amenities = new JSONObject(getArguments().getString("KY_DATA"));
        } catch (Exception e) {
            amenities = new JSONObject();
        }
        for (int i = 0; i < KEYS.length; i++) {
            final TextView item = new TextView(getActivity());
            item.setText(LABELS[i]);
            // optBoolean gives false for a missing or non-boolean key, so unknown amenities show
            // light grey.
            item.setTextColor(amenities.optBoolean(KEYS[i]) ? Color.DKGRAY : Color.LTGRAY);
            list.addView(item);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.Onboard_amenities).setView(list).setPositiveButton(R.string.OK, null).create();
    }
}
