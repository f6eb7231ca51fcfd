/*
 * Fetches a partner login link for the signed-in user and shows it in a URL dialog. onPreExecute
 * shows a waiting dialog only when ensureConnected passes, but the request runs regardless. After
 * logging the view and requesting the URL dialog, the waiting dialog is dismissed in a finally
 * block while the activity is alive.
 */
package com.velbevik.view.menu;

import android.content.Context;
import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.model.PlaceInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

import org.json.JSONObject;

final class PartnerStiTask extends AsyncTask {

    private final BaseMtripActivity activity;

    protected Object doInBackground(final Object[] params) {
        return fetchStiLink();
    }

    protected void onPostExecute(Object obj) {
        String stiUrl = (String) obj;
        super.onPostExecute(stiUrl);
        if (this.activity != null) {
            boolean finish = this.activity.isFinishing();
            if (!finish) {
                try {
                    AnalyticsLogger.logActivityView("Partner-sti");
                    Navigator.showUrlDialog(activity.getSupportFragmentManager(), "", stiUrl, finish);
                } finally {
                    WaitingDialog.dismiss(activity.getSupportFragmentManager());
                }

            }
        }
    }

    private String fetchStiLink() {
        // Every path that yields no link returns this login page: a null user or response, a
        // non-JSON body, or a blank sso_link.
        String defaultSti = "https://my.partnerportal.example/login";
        try {
            final Context ctx = activity.getApplicationContext();
            final AppPreferences prefs = AppPreferences.getInstance(ctx);
            final PlaceInfo user = prefs.loadUser(ctx);
            // The stored user's address is appended as the token query parameter to the short-link
            // service, and the reply body is read as JSON.
            final ApiResponse response = HttpHelper.fetchWithDict("https://short.guideapp.example/partner_sso?token=" + user.getAddress(ctx), null, ctx);
            String ssoLink = new JSONObject((String) response.body).optString("sso_link");
            // A blank or absent sso_link is not reported, unlike thrown errors, and also leads to
            // the default.
            if (!AppUtils.isBlank(ssoLink)) {
                return ssoLink;
            }
        } catch (final Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return defaultSti;

    }

    PartnerStiTask(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (this.activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
            WaitingDialog.showWithId(this.activity.getSupportFragmentManager(), 95);
        }
    }

}
