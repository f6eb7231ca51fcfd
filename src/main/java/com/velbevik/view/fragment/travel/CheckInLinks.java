/*
 * Picks the airline check-in link for the app's language from a transport's
 * transport_airline_check_in_links object, falling back to its "en" entry. Returns null when the
 * transport or the links object is missing or empty, or when neither key is present.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.tools.AppPreferences;

import org.json.JSONObject;

public final class CheckInLinks {

    public static String getCheckInLink(Context context, JSONObject transport) {

        if ((transport != null) && transport.has("transport_airline_check_in_links")) {
            JSONObject links = transport.optJSONObject("transport_airline_check_in_links");
            if ((links != null) && (links.length() > 0)) {
                String language = AppPreferences.getInstance(context).locale.getLanguage();
                if (!links.has(language)) {
                    language = "en";
                    if (!links.has(language)) {
                        language = "en";
                    }
                }
                if (links.has(language)) {
                    // optString gives an empty string, not null, when the value is JSON null.
                    return links.optString(language);
                }
            }
        }
        return null;
    }
}
