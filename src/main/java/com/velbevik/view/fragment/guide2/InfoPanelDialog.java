/*
 * Shows a full-screen panel that hosts an InfoPanelFragment under its class tag. showInfoPanel
 * packs the title and other flags into arguments; onViewCreated shows the title and
 * onActivityCreated adds the child with those arguments. Both the system back key and the
 * on-screen back button ask the child first. The dialog closes only when the child does not take
 * the event.
 */
package com.velbevik.view.fragment.guide2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class InfoPanelDialog extends BaseDialogFragment {
    /**
     * Some arguments are stored under keys that differ from the parameter names: autoRepl goes
     * under KEY_BACK_TO_MORE, idToSearch under KEY_FILTER_BY_CITY, articleKey under KY_DATA and
     * mode under MODE_KEY.
     */
    public static void showInfoPanel(final FragmentManager fm, final String titleKey, final String articleKey, final boolean autoRepl, final int mode, final boolean idToSearch) {
        removeExistingDialog(fm, InfoPanelDialog.class.toString());
        InfoPanelDialog iD = new InfoPanelDialog();
        iD.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("title_key", titleKey);
        args.putString("KY_DATA", articleKey);
        args.putInt("MODE_KEY", mode);
        args.putBoolean("KEY_BACK_TO_MORE", autoRepl);
        args.putBoolean("KEY_FILTER_BY_CITY", idToSearch);
        iD.setArguments(args);
        iD.show(fm, InfoPanelDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is subclassed so that the back key can be routed to the child fragment before
        // the default handling.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public final void onBackPressed() {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(InfoPanelFragment.class.toString());
                // The dialog stays open only when the child exists, implements
                // BaseMtripFragment.Callback2 and canProceed returns true. With no child, or a
                // child that is not a Callback2, back cancels as usual.
                if (!(fragment != null && fragment instanceof BaseMtripFragment.Callback2 && ((BaseMtripFragment.Callback2) fragment).canProceed())) {
                    super.onBackPressed();
                }
            }
        };
        dialog.setCancelable(true);
        // requestFeature must run before the window gets content, which is why it is set here
        // while the dialog is built and not later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_general_info_panel_list_activity_guide_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.titleDescription)).setText(getArguments().getString("title_key"));
        // Applies the same rule as the back key: dismiss only when the child does not take the
        // event through canProceed.
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                Fragment fragment = getChildFragmentManager().findFragmentByTag(InfoPanelFragment.class.toString());
                if (!(fragment != null && fragment instanceof BaseMtripFragment.Callback2 && ((BaseMtripFragment.Callback2) fragment).canProceed())) {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Skipping when a fragment with that tag exists avoids replacing a child the manager
        // restored after recreation.
        if (fm.findFragmentByTag(InfoPanelFragment.class.toString()) == null) {
            InfoPanelFragment fr = new InfoPanelFragment();
            // commit only schedules the transaction, so the arguments set just after it are in
            // place before the child's lifecycle starts.
            fm.beginTransaction().replace(R.id.search_article_container, fr, InfoPanelFragment.class.toString()).commit();
            fr.setArguments(getArguments());
        }
    }

}
