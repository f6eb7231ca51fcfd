/*
 * Shows the rate-the-app prompt with three buttons, each wired to its own listener: yes, remind me
 * later and don't ask again. Those listeners update AppPreferences, send analytics and dismiss
 * this dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;

public class RateAppDialog extends BaseLocationFragment {


    public static void showRateDialog(FragmentManager fm) {
        // Any dialog under the same tag is removed in a separate transaction before show adds the
        // new one. commit only schedules that removal, so it runs later on the main thread.
        FragmentTransaction ft = fm.beginTransaction();

        String instance = RateAppDialog.class.toString();
        Fragment fragment = fm.findFragmentByTag(instance);
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.commit();

        new RateAppDialog().show(fm, instance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rate_mtrip_guide_activity, container);
        // Each button gets its own listener, and each listener holds this fragment so it can
        // dismiss it.
        view.findViewById(R.id.yesRateItBtn).setOnClickListener(new RateYesClickListener(this));
        view.findViewById(R.id.remindMeLaterBtn).setOnClickListener(new RateLaterClickListener(this));
        view.findViewById(R.id.dontAskAgainBtn).setOnClickListener(new RateNeverClickListener(this));
        return view;
    }

    /**
     * Reports that location is not allowed for this dialog, and onLocationResult below ignores any
     * result.
     */
    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    @Override
    public final void onLocationResult(int locationLoaderID, int requestCode, Location location) {

    }
}
