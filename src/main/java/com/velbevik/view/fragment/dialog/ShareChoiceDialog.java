/*
 * Shows a list dialog of three share options; taps are handled by ShareChoiceClickListener, and
 * ShareChoiceShowListener styles the buttons once the dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;

public class ShareChoiceDialog extends ConfirmDialogFragment {

    public static void showShareChoices(FragmentManager fm, int mess) {
        // The tag is the class's toString form, used for both the removal and the show so an
        // earlier instance is found.
        removeExistingDialog(fm, ShareChoiceDialog.class.toString());
        ShareChoiceDialog scd = new ShareChoiceDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        args.putInt("mess", mess);
        scd.setArguments(args);
        scd.show(fm, ShareChoiceDialog.class.toString());
    }

    @Override
    protected final AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // Item order fixes the index sent to onChoiceSelected: 0 Email, 1 Message, 2 Add to
        // calendar.
        builder.setItems(new CharSequence[] {getString(R.string.Email), getString(R.string.Message),
                getString(R.string.Add_to_calendar)}, new ShareChoiceClickListener(this));
        final AlertDialog messageDialog = builder.create();
        messageDialog.setOnShowListener(new ShareChoiceShowListener(this, messageDialog));
        return messageDialog;
    }

    /**
     * Implemented by the host activity or the parent fragment to receive the chosen index.
     */
    public interface ChoiceListener {
        void onChoiceSelected(int i);
    }
}
