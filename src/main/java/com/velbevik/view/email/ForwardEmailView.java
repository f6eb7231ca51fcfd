/*
 * A view that starts hidden, inflates forward_email_layout into itself and, once showEmail is
 * called, shows a name plus an instruction line that embeds an email address. Clicks set on it go
 * only to the email text view. The static copyToClipboard helper copies text to the system
 * clipboard from a background task. While the copy runs it disables the given view, and on success
 * it shows a notice and enables the view again.
 */
package com.velbevik.view.email;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;

public class ForwardEmailView extends FrameLayout {

    private TextView emailView;
    private TextView userEmailView;

    public ForwardEmailView(final Context context) {
        super(context);
        initViews();
    }

    public ForwardEmailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ForwardEmailView(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    /**
     * Blank text returns before the task is created, so the view is never disabled in that case
     * and no notice is shown.
     */
    public static void copyToClipboard(final BaseMtripActivity activity, final String text, final View view) {

        final boolean isInvalid = AppUtils.isBlank(text);
        if (isInvalid) {
            return;
        }

        // The clipboard service is looked up on the calling thread, and the anonymous task
        // captures it along with text, view and activity.
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected final Boolean doInBackground(final Void... voids) {
                return copyText();
            }

            // Any exception from building or setting the clip is reported and turned into false.
            // The task itself never fails with an exception.
            private Boolean copyText() {
                try {
                    final ClipData clip = ClipData.newPlainText("text", text);
                    clipboard.setPrimaryClip(clip);
                    return true;
                } catch (final Exception e) {
                    // isInvalid is always false here, because blank text already returned earlier.
                    AndroidUtils.reportException(e, isInvalid);
                    return false;
                }
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                view.setEnabled(false);
            }

            @Override
            protected final void onPostExecute(final Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The notice and re-enabling happen only when the activity is not finishing and
                // the copy returned true; otherwise the view keeps its disabled state.
                if (!activity.isFinishing() && aBoolean != null) {
                    if (aBoolean) {
                        TripUtils.showNoticeResource(activity, R.string.Email_has_been_copied_to_your_clipboard);
                        view.setEnabled(aBoolean);
                    }
                }
            }
        }.execute();
    }

    /**
     * The second argument fills emailView, while the first is formatted into the instruction
     * string shown in userEmailView.
     */
    public final void showEmail(final String email, final String username){
        emailView.setText(username);
        userEmailView.setText(getContext().getString(R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates,email));
        // findViewById searches the inflated child added in initViews, so manualyBookLL must exist
        // in forward_email_layout.
        findViewById(R.id.manualyBookLL).setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is attached to emailView instead of being passed to super, so the frame
        // itself and its other children get no click handling.
        emailView.setOnClickListener(onClickListener);
    }

    private void initViews() {
        setVisibility(GONE);
        // The layout is inflated without a parent and then added as this frame's only child, so it
        // gets the frame's default layout params.
        final View view = inflate(getContext(), R.layout.forward_email_layout, null);
        emailView = (TextView) view.findViewById(R.id.emailTV);

        final TextView insTv = (TextView) view.findViewById(R.id.forwardInsTv);
        // The placeholder in the instruction text is filled with an empty string.
        insTv.setText(getContext().getString(R.string.Forward_your_confirmation_email_to_STRING, ""));

        userEmailView = (TextView) view.findViewById(R.id.userEmailTV);
        addView(view);

    }

}
