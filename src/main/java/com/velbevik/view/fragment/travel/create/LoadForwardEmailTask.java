/*
 * Background load of the address to which booking emails can be forwarded, shown in create mode
 * through the fragment's ForwardEmailView. doInBackground builds a two-element array, forward
 * address then user address, or returns null. onPostExecute, on the UI thread, passes both
 * addresses to showEmail in reverse order and makes a click copy the forward address.
 */
package com.velbevik.view.fragment.travel.create;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

final class LoadForwardEmailTask
        extends AsyncTask<Void, Void, String[]> {

    // == Members ============================================================================

    final CreateTravelFragment fragment;

    // == Methods ============================================================================

    LoadForwardEmailTask(final CreateTravelFragment fragment) {
        super();
        this.fragment = fragment;
    }

    // -------------------------------------------------------------------------

    /**
     * This method is the only one executed on a background thread.
     * Action performed on the UI thread are delegated to onPostExecute().
     */
    @Override
    protected String[] doInBackground(final Void... params) {
        return this.fetchEmailInfo();
    }

    // -------------------------------------------------------------------------
    /**
     * Then prepare the result and do UI stuff related to the result.
     */
    @Override
    protected void onPostExecute(final String[] emailInfo) {
        super.onPostExecute(emailInfo);
        // Nothing is shown when the activity is finishing or no pair was found, leaving the view
        // as laid out.
        if (!this.fragment.isActivityFinishing()) {
            if (emailInfo != null) {
                final String forwardEmail = emailInfo[0];
                final String userEmail = emailInfo[1];
                // showEmail takes the user address first, so the array order is swapped here.
                this.fragment.forwardEmailView.showEmail(userEmail, forwardEmail);
                this.fragment.forwardEmailView.setOnClickListener(new ForwardEmailClickListener(this, forwardEmail));
            }
        }
    }

    private String[] fetchEmailInfo() {
        String[] mailInfo = null;
        try {
            final Context context = this.fragment.getActivity().getApplicationContext();
            final VoyageInfo vi = VoyageQueries.getMainVoyage(TripDao.getInstance(((BaseMtripActivity) this.fragment.getActivity()).getApplicationContext()));
            // A lookup happens only when there is a main voyage with tours or flights; otherwise
            // null is returned.
            if (vi != null && (vi.hasTours || vi.hasFlights)) {
                final GroupInfo group = GroupInfo.load(this.fragment.getDatabase());
                // A missing group gives an empty address, which the blank check below rejects.
                final String forwardEmail = (group != null) ? group.forwardEmail : "";
                final boolean pb_forward_email = AppUtils.isBlank(forwardEmail);
                if (!pb_forward_email) {
                    final String userMail = ((BaseMtripActivity)this.fragment.getActivity()).getPreferences().loadUser(context).getEmail(context);
                    if (!AppUtils.isBlank(userMail)) {
                        // Index 0 holds the forward address and index 1 the user address, and both
                        // are non-blank by this point.
                        final String[] mi = { forwardEmail, userMail };
                        mailInfo = mi;
                    }
                }
            }
        } catch (final Exception e) {
            // Failures are reported and leave mailInfo null, so the view is left unchanged.
            AndroidUtils.reportException(e, false);
        }
        return mailInfo;
    }

}
