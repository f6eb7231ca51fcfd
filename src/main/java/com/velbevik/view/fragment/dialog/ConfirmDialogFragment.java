package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

/**
 * Confirmation dialog.
 * Used to confirm an action.
 */
public class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the negative button text
     * @param key2            the positive button text
     * @param textKey         the dialog text
     * @param sessionId       the dialog session id
     * @param isKey3          Is the negative button red.
     * @param dt_key          the data key
     * @param TAG            the dialog tag
     */
    public static void showDialog(FragmentManager fragmentManager, String key1, String key2,
                                  String textKey, int sessionId, boolean isKey3, String dt_key, String TAG) {

        // Every variant first removes any dialog already under its tag, so showing again replaces
        // it rather than stacking. This one uses the caller's TAG. Most other variants share the
        // class-name tag and so replace each other.
        removeExistingDialog(fragmentManager, TAG);

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();

        Bundle bundledt = new Bundle();
        bundledt.putInt("facebook-session", sessionId);
        bundledt.putString("KEY_BTN_NEGATIVE", key1);
        bundledt.putString("KEY_BTN_POSITIVE", key2);
        bundledt.putString("KY_DATA", dt_key);
        bundledt.putString("KY_TEXT", textKey);
        bundledt.putBoolean("KEY_HAS_RED_NEGATIVE_BTN", isKey3);

        dialog.setArguments(bundledt);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the negative button text
     * @param key2            the positive button text
     * @param textKey         the dialog text
     * @param sessionId       the dialog session id
     * @param dt_key       the sampleParcelable data
     */
    public static void showDialog(FragmentManager fragmentManager, String key1, String key2,
                                  String textKey, int sessionId, Parcelable dt_key) {

        // Custom data goes under KY_CUST_DATA as a Parcelable, not under the KY_DATA string key.
        removeExistingDialog(fragmentManager, ConfirmDialogFragment.class.toString());

        ConfirmDialogFragment dialog = new ConfirmDialogFragment();

        Bundle bundledt = new Bundle();
        bundledt.putInt("facebook-session", sessionId);
        bundledt.putString("KEY_BTN_NEGATIVE", key1);
        bundledt.putString("KEY_BTN_POSITIVE", key2);
        bundledt.putParcelable("KY_CUST_DATA", dt_key);
        bundledt.putString("KY_TEXT", textKey);

        dialog.setArguments(bundledt);
        dialog.show(fragmentManager, ConfirmDialogFragment.class.toString());
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the negative button text
     * @param key2            the positive button text
     * @param textKey         the dialog text
     * @param sessionId       the dialog session id
     * @param isKey3          Is the negative button red.
     * @param dt_key          the data key
     */
    public static void showDialog(FragmentManager fragmentManager, String key1, String key2,
                                  String textKey, int sessionId, boolean isKey3, String dt_key) {
        removeExistingDialog(fragmentManager, ConfirmDialogFragment.class.toString());

        final ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();

        Bundle bundledt = new Bundle();
        bundledt.putInt("facebook-session", sessionId);
        bundledt.putString("KEY_BTN_NEGATIVE", key1);
        bundledt.putString("KEY_BTN_POSITIVE", key2);
        bundledt.putString("KY_DATA", dt_key);
        bundledt.putString("KY_TEXT", textKey);
        bundledt.putBoolean("KEY_HAS_RED_NEGATIVE_BTN", isKey3);

        dialogFragment.setArguments(bundledt);
        dialogFragment.show(fragmentManager, ConfirmDialogFragment.class.toString());
    }

    /**
     * Confirm the deletion of a visit.
     *
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the negative button text
     * @param key2            the positive button text
     * @param textKey         the dialog text
     * @param data            the data key
     */
    public static void showDialog(FragmentManager fragmentManager, String key1,
                                  String key2, String textKey, String data) {
        removeExistingDialog(fragmentManager, ConfirmDialogFragment.class.toString());

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        final Bundle theData = new Bundle();

        // The session id is fixed to the delete-visit string resource id instead of being passed
        // in.
        theData.putInt("facebook-session", R.string.Do_you_want_to_delete_this_visit_from_your_trip__);
        theData.putString("KEY_BTN_NEGATIVE", key1);
        theData.putString("KEY_BTN_POSITIVE", key2);
        theData.putBoolean("KEY_BTN_AUTO_DISMISS", true);
        theData.putString("KY_DATA", data);
        theData.putString("KY_TEXT", textKey);

        dialog.setArguments(theData);
        dialog.show(fragmentManager, ConfirmDialogFragment.class.toString());
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the negative button text
     * @param key2            the positive button text
     * @param key3            the title key
     * @param textKey         the dialog text
     * @param sessionId       the dialog session id
     */
    public static void showDialog(FragmentManager fragmentManager, String key1, String key2,
                                  String key3, String textKey, int sessionId) {

        // The only variant that takes both a title and two buttons. KY_DATA is stored explicitly
        // as null.
        removeExistingDialog(fragmentManager, ConfirmDialogFragment.class.toString());

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle data = new Bundle();
        data.putInt("facebook-session", sessionId);
        data.putString("KEY_BTN_NEGATIVE", key1);
        data.putString("KEY_BTN_POSITIVE", key2);
        data.putString("KY_DATA", null);
        data.putString("KY_TEXT", textKey);
        data.putString("title_key", key3);

        dialog.setArguments(data);
        dialog.show(fragmentManager, ConfirmDialogFragment.class.toString());
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the positive button text
     * @param textKey         the dialog text
     * @param dt_key          the data key
     * @param TAG            the dialog tag
     */
    public static void showPositiveDialog(FragmentManager fragmentManager, String key1,
                                          String textKey, String dt_key, String TAG) {
        removeExistingDialog(fragmentManager, TAG);

        ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();

        Bundle bundleData = new Bundle();
        // The session id is fixed at 1. Only the positive button text is stored, so createDialog
        // adds no negative button.
        bundleData.putInt("facebook-session", 1);
        bundleData.putString("KEY_BTN_POSITIVE", key1);
        bundleData.putString("KY_DATA", dt_key);
        bundleData.putString("KY_TEXT", textKey);
        confirmDialogFragment.setArguments(bundleData);

        confirmDialogFragment.show(fragmentManager, TAG);
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the positive button text
     * @param textKey         the dialog text
     * @param sessionId       the dialog session id
     */
    public static void showDialog(FragmentManager fragmentManager,
                                  String key1, String textKey, int sessionId) {
        removeExistingDialog(fragmentManager, ConfirmDialogFragment.class.toString());

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        Bundle data = new Bundle();
        // Only the positive button text is stored, with no title and no data.
        data.putInt("facebook-session", sessionId);
        data.putString("KEY_BTN_POSITIVE", key1);
        data.putString("KY_TEXT", textKey);
        dialog.setArguments(data);

        dialog.show(fragmentManager, ConfirmDialogFragment.class.toString());
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation
     * @param key1            the positive button text
     * @param textKey         the dialog text
     * @param key3            the dialog title
     */
    public static void showDialog(FragmentManager fragmentManager,
                                  String key1,
                                  String textKey,
                                  String key3) {
        removeExistingDialog(fragmentManager, ConfirmDialogFragment.class.toString());

        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        final Bundle data = new Bundle();
        // The session id is fixed at 1. This variant has a title but no negative button.
        data.putInt("facebook-session", 1);
        data.putString("KEY_BTN_POSITIVE", key1);
        data.putString("title_key", key3);
        data.putString("KY_TEXT", textKey);

        dialog.setArguments(data);
        dialog.show(fragmentManager, ConfirmDialogFragment.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    /**
     * Buttons and the title are added only when their argument text is non-blank. The message is
     * always set, even when KY_TEXT is absent. onCreateDialog always builds the dialog through
     * here, so subclasses override this method to replace the dialog.
     */
    protected AlertDialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        final String title = getArguments().getString("title_key");
        final String negativeButtonText = getArguments().getString("KEY_BTN_NEGATIVE");
        final String positiveButtonText = getArguments().getString("KEY_BTN_POSITIVE");

        if (!AppUtils.isBlank(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, new ConfirmPositiveListener(this));
        }

        if (!AppUtils.isBlank(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new ConfirmNegativeListener(this));
        }

        if (!AppUtils.isBlank(title)) {
            builder.setTitle(title);
        }

        final String textMessage = getArguments().getString("KY_TEXT");
        final AlertDialog dialog = builder.setMessage(textMessage).create();

        // Button styling is deferred to the show listener.
        dialog.setOnShowListener(new ConfirmShowListener(this, dialog));

        return dialog;
    }

    /**
     * The backgrounds of all three buttons are always cleared. Text colours need a context and are
     * skipped without one.
     */
    public final void styleButtons(AlertDialog dialog) {
        final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);

        // Confirm button.
        positiveButton.setBackgroundColor(Color.TRANSPARENT);

        final Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);

        // Neutral button.
        neutralButton.setBackgroundColor(Color.TRANSPARENT);

        // Cancel button.
        final Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        negativeButton.setBackgroundColor(Color.TRANSPARENT);

        // Style the button text.
        Context context = getContext();

        if (context != null) {
            final ColorStateList greenTextColor = AndroidUtils.getColorStateListCompat(
                    context, R.drawable._txt_icon_green_color);

            // Only dialogs shown with isKey3 true get the destructive colour on the negative
            // button. A missing key reads as false.
            if (getArguments() != null &&
                    getArguments().getBoolean("KEY_HAS_RED_NEGATIVE_BTN")) {
                // Red text color
                negativeButton.setTextColor(
                        AndroidUtils.getColorStateListCompat(
                                context, R.drawable._txt_icon_destructive_color));
            } else {
                negativeButton.setTextColor(greenTextColor);
            }

            neutralButton.setTextColor(greenTextColor);

            positiveButton.setTextColor(greenTextColor);
        }
    }

    /**
     * The content comes entirely from onCreateDialog, so no view is returned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
