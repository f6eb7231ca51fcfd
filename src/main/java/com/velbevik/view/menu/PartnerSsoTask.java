/*
 * Fetches a partner single-sign-on link for a menu item and shows it in a URL dialog. onPreExecute
 * shows a waiting dialog only when ensureConnected passes, yet the request runs either way. The
 * background step sends the username and url query parameters of item.url to CustomSso and takes
 * sso_link from the JSON reply. The post step logs the view, opens the link and dismisses the
 * waiting dialog in a finally block, so it closes even if opening fails.
 */
package com.velbevik.view.menu;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.CustomSso;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;

import java.util.HashMap;

import org.json.JSONObject;

final class PartnerSsoTask extends AsyncTask {

    private final VoyageMenuItem item;

    private final BaseMtripActivity activity;

    protected Object doInBackground(final Object[] params) {
        return fetchSsoLink();
    }

    protected void onPostExecute(Object obj) {
        String ssoLink = (String) obj;
        super.onPostExecute(ssoLink);
        if (this.activity != null) {
            boolean finish = this.activity.isFinishing();
            if (!finish) {
                try {
                    AnalyticsLogger.logActivityView("Partner-sso");
                    Navigator.showUrlDialog(activity.getSupportFragmentManager(), "", ssoLink, finish);
                } finally {
                    WaitingDialog.dismiss(activity.getSupportFragmentManager());

                }

            }
        }
    }

    private String fetchSsoLink() {
        try {
            HashMap<String, String> params = AndroidUtils.parseUrlParams(item.url);
            ApiResponse response = CustomSso.requestSsoUrl(this.activity.getApplicationContext(), params.get("username"), params.get("url"));
            if (response != null) {
                String ssoLink = new JSONObject((String) response.body).optString("sso_link");
                if (!AppUtils.isBlank(ssoLink)) {
                    return ssoLink;
                }
            }
            return "https://www.partnerportal.example/" + params.get("url");
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return "https://www.partnerportal.example/";
        }
    }

    PartnerSsoTask(VoyageMenuItem item, BaseMtripActivity activity) {
        this.item = item;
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
