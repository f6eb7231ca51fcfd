package com.velbevik.api;

import android.content.Context;

import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.net.URLEncoder;

/**
 * Custom single sign-on request.
 */
public final class CustomSso {

    /**
     * Request the custom SSO URL.
     *
     * @param username        optional user name
     * @param destinationUrl  optional destination after SSO
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> requestSsoUrl(Context context, String username, String destinationUrl) {
        try {
            AppPreferences pref = AppPreferences.getInstance(context);
            String params = "?token="+pref.loadUser(context).getAddress(context);
            if (!AppUtils.isBlank(username)) {
                params += "&username=" + URLEncoder.encode(username, "UTF-8");

            }
            if (!AppUtils.isBlank(destinationUrl)) {
                params += "&destination_url=" + URLEncoder.encode(destinationUrl, "UTF-8");

            }
            return HttpHelper.fetchWithDict("https://travelguide-web.example/partner_custom_sso"+params, null, context);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return null;
    }
}
