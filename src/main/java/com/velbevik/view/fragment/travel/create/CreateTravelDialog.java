/*
 * Full-screen dialog that hosts the travel create/edit form. show() places it with an isCreate
 * flag in its arguments, and onViewCreated attaches one CreateTravelFragment child that receives
 * the same arguments. The dialog supplies the validate button and the WaitingButton that runs the
 * save. The child calls back through CreateTravelHost: resetButton installs a SaveTravelTask bound
 * to that child, and closeDialog dismisses the dialog. The button label follows isCreate: Add when
 * creating, Save when editing.
 */
package com.velbevik.view.fragment.travel.create;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.CreateTravelHost;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class CreateTravelDialog
        extends BaseDialogFragment
        implements CreateTravelHost {
    private boolean isCreate;
    private Button validateButton;
    private WaitingButton waitingButton;
    private CreateTravelFragment travelFragment;


    public static void show(final FragmentManager fragmentManager, final boolean isCreate) {
        // removeExistingDialog receives the same class tag that show() uses below, so an earlier
        // dialog of this class can be found by it.
        removeExistingDialog(fragmentManager, CreateTravelDialog.class.toString());
        final CreateTravelDialog fragment = new CreateTravelDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isCreate", isCreate);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, CreateTravelDialog.class.toString());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give false, which selects edit mode and the Save label.
        this.isCreate = ((getArguments() != null) && getArguments().getBoolean("isCreate"));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Create travel");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.validateButton = null;
        if (this.waitingButton != null) {
            // release() only runs when onViewCreated found the button; the other view references
            // are simply dropped.
            this.waitingButton.release();
        }
        this.travelFragment = null;
    }

    // ------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Resize mode lets the window shrink when the soft keyboard opens, so the form fields stay
        // reachable.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.add_items_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the dialog is recreated, the child manager may already hold the form under this
        // tag. Reusing it avoids adding a second copy on top of the restored one.
        this.travelFragment = (CreateTravelFragment) this.getChildFragmentManager().findFragmentByTag(CreateTravelFragment.class.toString());
        if (this.travelFragment == null) {
            final FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
            this.travelFragment = new CreateTravelFragment();
            // Sharing the dialog's arguments passes isCreate to the child, which reads it in its
            // own onCreate.
            this.travelFragment.setArguments(this.getArguments());
            fragmentTransaction.add(R.id.fragment_container_search_acco, this.travelFragment, CreateTravelFragment.class.toString()).commit();
        }
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        this.validateButton = (Button) view.findViewById(R.id.validateBtn);
        if (this.isCreate) {
            this.validateButton.setText(R.string.Add);
        } else {
            this.validateButton.setText(R.string.Save);
        }
        this.validateButton.setEnabled(true);
        // waitingButton gets its task only when the child calls resetButton from its
        // onActivityCreated.
        this.waitingButton = (WaitingButton)view.findViewById(R.id.waitingValidationBtn);
    }

    // == CreateTravelHost interface =========================================================

    @Override
    public final void setBusy(final boolean isBusy) {

    }

    @Override
    public final void resetButton() {
        // The label is set again here because resetButton can run after the WaitingButton has
        // changed the button state.
        if (this.isCreate) {
            this.validateButton.setText(R.string.Add);
        } else {
            this.validateButton.setText(R.string.Save);
        }
        if (this.travelFragment == null) {
            return;
        }
        // Each call installs a fresh SaveTravelTask. Returning early when no form exists keeps the
        // task from being built around a null fragment.
        this.waitingButton.setWaitingTask(new SaveTravelTask(this.travelFragment));
    }

    @Override
    public final void closeDialog() {
        this.dismiss();
    }
}
