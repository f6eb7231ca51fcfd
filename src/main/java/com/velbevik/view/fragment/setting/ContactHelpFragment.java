/*
 * Full-screen help dialog with a close icon and a call button; the call button dials the number
 * from the emergency_phone_call string resource through a "tel:" URI, and the screen view is
 * logged to analytics once the activity is created.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class ContactHelpFragment extends BaseDialogFragment {
    /**
     * Replaces any dialog already shown under this class's tag with a new full-screen instance.
     */
    public static void show(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, ContactHelpFragment.class.toString());
        ContactHelpFragment contactHelp = new ContactHelpFragment();
        contactHelp.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        contactHelp.setArguments(new Bundle());
        contactHelp.show(fragmentManager, ContactHelpFragment.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.contact_help_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.closeIcon).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.callBtn).setOnClickListener(v -> callEmergencyNumber());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Contact-Help");
    }

    private void callEmergencyNumber() {
        AndroidUtils.dialNumber(getContext(), "tel:" + getString(R.string.emergency_phone_call));
    }
}
