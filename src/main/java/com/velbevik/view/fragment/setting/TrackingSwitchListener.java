/*
 * Saves the tracking switch: UTA becomes 3 when on and 2 when off, matching the check in
 * GeneralSettingsFragment. Turning it off also stores -1 under KTTSSL and false under
 * HAS_TRACKING_ACTIVED. Either way it then calls LocationService.requestLocationForActivity on the
 * host activity.
 */
package com.velbevik.view.fragment.setting;

import android.widget.CompoundButton;

import com.velbevik.dao.services.LocationService;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;

final class TrackingSwitchListener implements SwitchButton.OnCheckedChangeListener {
    private final GeneralSettingsFragment fragment;

    public TrackingSwitchListener(GeneralSettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.fragment.helper.putInt("UTA", isChecked ? 3 : 2);
        if (!isChecked) {
            this.fragment.helper.putLong("KTTSSL", -1L);
            this.fragment.helper.putBoolean("HAS_TRACKING_ACTIVED", isChecked);
        }
        LocationService.requestLocationForActivity((BaseMtripActivity) this.fragment.getActivity(), true, 399441);
    }
}
