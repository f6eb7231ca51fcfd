/*
 * Builds a javascript: URL that fills an airline check-in web form from trip and user data.
 * buildCheckInScript reads the field map from the transport's check-in links and turns each
 * recognised key into one assignment statement through buildFillScript. It then wraps those
 * statements in a self-invoking function. escapeJs quotes the inserted text, and
 * getReservationReference picks the booking reference. An empty string means there is nothing to
 * fill.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.model.PlaceInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckInHelper {

    /**
     * Returns an empty string for a null or empty transport, when the check-in links are missing,
     * when the inputs cannot be parsed, or when no field yields a statement. Example: inputs
     * {"confirmation":"pnr","type":"id"} with reference ABC give javascript:(function()
     * {document.getElementById("pnr").value = "ABC";})()
     */
    public static String buildCheckInScript(JSONObject transport, Context context) {
        if (transport != null && transport.length() > 0) {
            if (!transport.has("transport_airline_check_in_links")) {
                return "";
            }

            String signal = "javascript:(function() {";

            JSONObject transportCheckIn = null;
            try {
                JSONObject checkIns = transport.optJSONObject("transport_airline_check_in_links");
                // inputs holds the field map as JSON text, so it is parsed a second time. A parse
                // failure is reported and leaves transportCheckIn null, which leads to the empty
                // result.
                transportCheckIn = new JSONObject(checkIns.optString("inputs")); //throws JSONException
            } catch (JSONException ex) {
                AndroidUtils.reportException(ex, false);
            }

            if (transportCheckIn != null && transportCheckIn.length() > 0) {
                // The user may be null; then the email, first_name and last_name keys fall through
                // to the empty branch.
                PlaceInfo user = AppPreferences.getInstance(context).loadUser(context);

                StringBuilder signalAppend = new StringBuilder();
                Iterator<String> keys = transportCheckIn.keys();
                String edit;
                String key;
                // Each key names a form field, and the single type value applies to every field.
                // The type key itself adds nothing, like any key not matched below.
                while (keys != null && keys.hasNext()) {
                    key = keys.next();
                    if (key.equalsIgnoreCase("confirmation")) {
                        String ref = getReservationReference(transport);
                        edit = buildFillScript(transportCheckIn.optString(key), ref, transportCheckIn.optString("type"));

                    } else if (key.equalsIgnoreCase("airport")) {
                        edit = "";
                        // Without a departure airport this key adds nothing.
                        if (transport.has("transport_departure_airport")) {
                            edit = buildFillScript(transportCheckIn.optString(key),
                                    transport.optJSONObject("transport_departure_airport").optString("iata"),
                                    transportCheckIn.optString("type"));
                        }

                    } else if (key.equalsIgnoreCase("flight_number")) {
                        edit = buildFillScript(transportCheckIn.optString(key),
                                transport.optString("flight_number"),
                                transportCheckIn.optString("type"));

                    } else if (key.equalsIgnoreCase("email") && user != null) {
                        String value = user.getDescription(context);
                        edit = buildFillScript(transportCheckIn.optString(key),
                                AppUtils.isBlank(value) ? "" : value,
                                transportCheckIn.optString("type"));

                    } else if (key.equalsIgnoreCase("first_name") && user != null) {
                        String value = user.getName(context);
                        edit = buildFillScript(transportCheckIn.optString(key),
                                AppUtils.isBlank(value) ? "" : value,
                                transportCheckIn.optString("type"));

                    } else if (key.equalsIgnoreCase("last_name") && user != null) {
                        String value = user.getColor(context);
                        edit = buildFillScript(transportCheckIn.optString(key),
                                AppUtils.isBlank(value) ? "" : value,
                                transportCheckIn.optString("type"));

                    } else {
                        edit = "";
                    }

                    signalAppend.append(edit);
                }

                // Wraps only when at least one statement was built, so a form with no fillable
                // values yields an empty string rather than an empty function.
                if (!AppUtils.isBlank(signalAppend.toString())) {
                    signal += signalAppend.toString();
                    signal += "})()";
                    return signal;
                }
            }
        }
        return "";
    }

    private static String buildFillScript(final String itemName, final String value, final String type) {
        String append = "";
        // Blank values, and types other than name or id, give an empty string, so the caller can
        // append the result without checking it.
        if (!AppUtils.isBlank(value)) {
            if (type.equalsIgnoreCase("name")) {
                append = String.format("document.getElementsByName(\"%s\")[0].value = \"%s\";", escapeJs(itemName), escapeJs(value));
            } else if (type.equalsIgnoreCase("id")) {
                append = String.format("document.getElementById(\"%s\").value = \"%s\";", escapeJs(itemName), escapeJs(value));
            }
        }
        return append;
    }

    // Keeps the text inside the JavaScript string literal it is written into
    private static String escapeJs(final String text) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example, the value O"Neil is written as O\"Neil.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Prefers a non-blank reservation_reference under user_infos and otherwise falls back to the
     * top-level one; optString gives an empty string when that is also absent.
     */
    public static String getReservationReference(JSONObject transport) {
        JSONObject userInfos = transport.optJSONObject("user_infos");
        if (userInfos != null && userInfos.length() > 0) {
            String ref = userInfos.optString("reservation_reference");
            if (!AppUtils.isBlank(ref)) {
                return ref;
            }
        }
        return transport.optString("reservation_reference");
    }

}
