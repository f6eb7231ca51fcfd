/*
 * Shows a full-screen dialog that hosts GeneralSettingsFragment in its child fragment manager and
 * relays that fragment's change notice upward. showSettingsDialog first calls removeExistingDialog
 * with the class tag, then shows a new instance under that tag. When MoreDialogFragment opens this
 * dialog, it does so through its own child manager, so the relay reaches
 * MoreDialogFragment.onSettingsChanged.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class SettingsDialogFragment extends BaseDialogFragment implements
        BaseDialogFragment.LocationListener,
        GeneralSettingsFragment.OnSettingsChangedListener {

    private TextView descriptionView;

    public static void showSettingsDialog(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, SettingsDialogFragment.class.toString());
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        fragment.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        fragment.setArguments(new Bundle());
        fragment.show(fragmentManager, SettingsDialogFragment.class.toString());
    }

    @Override
    public final void handleEvent(int clickFlag, String extra, Object extra2) {
        if (clickFlag == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).syncInBackground();
        } else {
            ((BaseMtripActivity) getActivity()).handleEvent(clickFlag, extra, extra2);
        }
    }

    @Override
    public final void handleDelayedEvent(int clickFlag, String extra, Object extra2) {
        ((BaseMtripActivity) getActivity()).handleDelayedEvent(clickFlag, extra, extra2);
    }

    @Override
    public final void onEventIgnored(int clickId) {
        ((BaseMtripActivity) getActivity()).onEventIgnored(clickId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.descriptionView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsDialogDismissListener(this));

        // Looking up the child by tag first means a child restored with the view is not added a
        // second time.
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString());
        if (fragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container_general_settings, new GeneralSettingsFragment(), GeneralSettingsFragment.class.toString());
            transaction.commit();
        }

        this.descriptionView = (TextView) view.findViewById(R.id.titleDescriptionTV);
    }

    @Override
    public final void onSettingsChanged() {
        if (this.descriptionView != null) {
            this.descriptionView.setText(R.string.Settings);
        }

        if (getParentFragment() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
            ((GeneralSettingsFragment.OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
        } else if (getActivity() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
            ((GeneralSettingsFragment.OnSettingsChangedListener) getActivity()).onSettingsChanged();
        }
    }
}
