/*
 * Shows an alert dialog with one text field and OK and Cancel buttons, whose listeners call back
 * into the static helpers here. Confirming sends the entered text through sendResultValue and
 * dismisses, but only when the activity reports a connection and the text is not blank; otherwise
 * nothing is sent. Cancelling calls onNegativeClicked and dismisses. Once the dialog is shown, its
 * buttons are styled and a NameTextWatcher keeps OK enabled only while the field has text.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.aruba.guide.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;

/**
 * This class displays an alert dialog where the user enters a coupon code.
 */
public class ItineraryNameDialogFragment extends ConfirmDialogFragment {

    /**
     * Any dialog under the same class-name tag is removed first; the new instance gets an int
     * argument under "facebook-session".
     */
    public static void showDialog(final FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, ItineraryNameDialogFragment.class.toString());

        ItineraryNameDialogFragment dialog = new ItineraryNameDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("facebook-session", 470139);
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, ItineraryNameDialogFragment.class.toString());
    }

    /**
     * Toggles the soft keyboard as the dialog goes away; any exception is swallowed so
     * super.onDismiss still runs.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
            // Do nothing
        }
        super.onDismiss(dialog);
    }

    @Override
    protected AlertDialog createDialog() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_itinerary_name, null);

        final EditText nameField = (EditText) layout.findViewById(R.id.textET);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        builder.setPositiveButton(R.string.OK, new ConfirmClickListener(this, nameField));
        builder.setNegativeButton(R.string.Cancel, new CancelClickListener(this));

        final AlertDialog dialog = builder.setView(layout).setTitle(R.string.Enter_your_coupon_code)
                .setMessage(getArguments().getString("KY_TEXT")).create();

        nameField.setOnFocusChangeListener(new DialogFocusListener(dialog));

        // Button styling and the text watcher wait for the show callback, because
        // AlertDialog.getButton returns null until the dialog has been shown.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, nameField));
        return dialog;
    }

    /**
     * ensureConnected is evaluated first, so the blank-text check only runs when connected; both
     * must pass before anything is sent.
     */
    static void confirmName(ItineraryNameDialogFragment fragment, EditText nameField) {
        if (((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)
                && !AppUtils.isBlank(nameField.getText().toString())) {
            sendResultValue(fragment, nameField.getText().toString());
            fragment.dismiss();
        }
    }

    static void cancelDialog(ItineraryNameDialogFragment fragment) {
        onNegativeClicked(fragment);
        fragment.dismiss();
    }

    /**
     * Any exception from setting the window's input mode is ignored.
     */
    static void showSoftInput(AlertDialog dialog) {
        try {
            // SOFT_INPUT_STATE_ALWAYS_VISIBLE
            dialog.getWindow().setSoftInputMode(5);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * The watcher only reacts to later edits, so OK keeps its initial enabled state until the text
     * first changes.
     */
    static void onDialogShown(ItineraryNameDialogFragment fragment, AlertDialog dialog, EditText nameField) {
        fragment.styleButtons(dialog);
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nameField.addTextChangedListener(new NameTextWatcher(fragment, button));
    }

    public static interface NameCallback {
        void onNameEntered();
    }    

}
