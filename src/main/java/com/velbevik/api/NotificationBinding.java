/*
 * Registers and removes this device's push-notification binding on the server. buildBindingPayload
 * gathers the stored language value, FCM token and user identity into one JSON object, and
 * uploadBinding sends it encrypted only when it differs from the last binding the server accepted,
 * which is kept under "UFT_WEROIGER3". When the FCM token is missing, both the payload build and
 * deleteBinding start an asynchronous token fetch whose listener saves it, then give up for this
 * call, so a later call must follow. VoyageApi also embeds the same payload in its fetch requests.
 */
package com.velbevik.api;

import android.content.Context;

import com.aruba.guide.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velbevik.model.PlaceInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Encoder;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHeader;
import com.velbevik.core.api.HttpHelper;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Bindings registered with the server for push notifications.
 */
public final class NotificationBinding {

    /**
     * Upload the FCM binding for this device to the server. No-op if the network
     * is down, the payload can't be built (no FCM token, or already sent), or the
     * binding is unchanged since the last successful upload.
     */
    public static void uploadBinding(Context context) {
        // Every failure, including JSON and encryption errors, is reported with the flag set to
        // true and the method simply returns.
        try {
            if (!AndroidUtils.isNetworkConnected(context)) {
                return;
            }
            final int guideId = 36;
            final String urlString;
            // With guideId 36 this yields ".../v1/bindings/36".
            urlString = String.format("https://api.travelguide.example/v1/bindings/%d", guideId);
            // Null comes back when the language value or FCM token is missing or the binding was
            // already flagged as sent.
            JSONObject jsonBody = buildBindingPayload(context);
            if (jsonBody == null) {
                return;
            }

            AppPreferences pref = AppPreferences.getInstance(context);

            // Holds the JSON of the last binding the server answered with 200, written at the end
            // of this method.
            String localBinding = pref.getStringPref("UFT_WEROIGER3");

            // Skip the upload if the stored binding is the same
            if (!AppUtils.isBlank(localBinding)){
                JSONObject localJsonBinding = new JSONObject(localBinding);

                // Only these six fields are compared, ignoring case; a change limited to
                // bindingType, app_name, schema or location_tag does not cause a new upload. An
                // empty stored object falls through to the upload.
                if (localJsonBinding.length() > 0 &&
                        localJsonBinding.optString("endpoint").equalsIgnoreCase(jsonBody.optString("endpoint")) &&
                        localJsonBinding.optString("locale").equalsIgnoreCase(jsonBody.optString("locale")) &&
                        localJsonBinding.optString("device").equalsIgnoreCase(jsonBody.optString("device")) &&
                        localJsonBinding.optString("identity").equalsIgnoreCase(jsonBody.optString("identity")) &&
                        localJsonBinding.optString("language").equalsIgnoreCase(jsonBody.optString("language")) &&
                        localJsonBinding.optString("address").equalsIgnoreCase(jsonBody.optString("address"))) {
                    return;
                }
            }

            // The payload is serialized as UTF-8, encrypted with AppUtils.aesEncrypt under the
            // fixed key string, then Base64-encoded for transport.
            byte[] m_emtrip = jsonBody.toString().getBytes(StandardCharsets.UTF_8);
            byte[] m_bmtrip = AppUtils.aesEncrypt(m_emtrip, "YOUR_16_CHAR_KEY");

            JSONObject jsonstring = new JSONObject();
            jsonstring.put("X-mTrip-Dict", Base64Encoder.encode(m_bmtrip));

            // The encrypted binding travels in the X-mTrip-Dict header while the form body is
            // null.
            ApiResponse<String> response = HttpHelper.uploadForm(urlString,
                    false,
                    null,
                    new HttpHeader("X-mTrip-Dict", Base64Encoder.encode(m_bmtrip)),
                    context);

            // Saving only on 200 means any other status leaves the old copy, so the next call
            // compares against it and uploads again.
            if (response.code==200){
                pref.putSecureString("UFT_WEROIGER3", jsonBody.toString());
            }

        } catch (Throwable t) {
            AndroidUtils.reportException(t, true);
        }
    }

    /**
     * Builds the push binding JSON, or returns null when there is nothing to send yet: no
     * "UFT_WEROIGER2" value, no FCM token, or KEY_HAS_NOTIF_SENDED already true. Any exception is
     * reported and the partly filled object is returned instead of null.
     */
    public static JSONObject buildBindingPayload(Context context) {
        JSONObject jsonBody = new JSONObject();
        try {
            AppPreferences pref = AppPreferences.getInstance(context);
            // This value is required and later becomes the language field as "language_" plus the
            // value.
            String kPreviousDays = pref.getString("UFT_WEROIGER2");
            boolean hasAnnexReports = AppUtils.isBlank(kPreviousDays);
            if (hasAnnexReports) {
                return null;
            }
            String deviceToken = pref.getString("UFT_WEROIGER");
            if (AppUtils.isBlank(deviceToken)) {
                // The token is fetched asynchronously; FcmTokenSaveListener stores it, so only a
                // later call can complete the payload.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenSaveListener(pref));
                return null;
            }
            // The default passed here is hasAnnexReports, which is always false at this point
            // because the blank case already returned; VoyageApi sets the flag to true after a
            // successful fetch that carried this payload.
            if (pref.getBoolean("KEY_HAS_NOTIF_SENDED", hasAnnexReports)) {
                return null;
            }
            String appName = context.getString(R.string.app_icone_name);
            PlaceInfo currentUser = pref.loadUser(context);
            String clientId;
            // Users without a positive rank get a random id saved under "UFT_WEROIGER4", so the
            // identity stays the same across calls until that preference is cleared.
            if (currentUser.rank <= 0) {
                // No user id yet: use a locally stored generated id
                String deviceId = pref.getString("UFT_WEROIGER4");
                if (AppUtils.isBlank(deviceId)) {
                    deviceId = AppUtils.randomUuid();
                    pref.putString("UFT_WEROIGER4", deviceId);
                }
                // For example a stored id "abc" gives "user_abc", while rank 42 on the other
                // branch gives "user_42".
                clientId = String.format("user_%s", deviceId);
            } else {
                clientId = String.format("user_%d", currentUser.rank);
            }
            if (!AppUtils.isBlank(clientId)) {
                jsonBody.put("identity", clientId);
            }
            jsonBody.put("address", deviceToken);
            jsonBody.put("bindingType", "fcm");
            String fulldeviceInfo = pref.deviceInfo;
            // The endpoint joins identity, app name, device info and token with dashes, e.g.
            // "user_42-<app>-<device>-<token>", so a change in any part changes the comparison in
            // uploadBinding.
            jsonBody.put("endpoint",
                    clientId + "-" + appName + "-" + fulldeviceInfo + "-" + deviceToken);
            jsonBody.put("app_name", appName);
            jsonBody.put("device", fulldeviceInfo);
            jsonBody.put("language", "language_" + kPreviousDays);
            jsonBody.put("schema", 1);
            // The stored value 1 maps to "isAtDestination" and 2 to "wasAtDestination"; the
            // default -1 and any other value leave location_tag out.
            switch (pref.getInt("cur_sub_userAtDestination_trilio", -1)) {
                case 1:
                    jsonBody.put("location_tag", "isAtDestination");
                    break;
                case 2:
                    jsonBody.put("location_tag", "wasAtDestination");
                    break;
            }
            // Locale.getLanguage gives the bare language code of the default locale, such as "en".
            jsonBody.put("locale", Locale.getDefault().getLanguage());
        } catch (Throwable t) {
            AndroidUtils.reportException(t,true);
        }
        return jsonBody;
    }

    /**
     * Delete the FCM binding on the server. No-op if the FCM token is missing.
     */
    public static void deleteBinding(Context context) {
        try {
            AppPreferences pref = AppPreferences.getInstance(context);

            final String urlString;
            urlString = "https://api.travelguide.example/v1/bindings/";
            final JSONObject jsonBody = new JSONObject();

            String deviceToken = pref.getString("UFT_WEROIGER");

            // True here means no FCM token is stored yet.
            boolean hasAnnexReports =  AppUtils.isBlank(deviceToken);
            if (hasAnnexReports) {
                // The listener saves the token for a later call; nothing is deleted on this call.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenUpdateListener(pref));
                return;
            }

            jsonBody.put("address", deviceToken);


            JSONObject headers = new JSONObject();
            // The Basic credential is the Base64 of the UTF-8 bytes of the user's getAddress
            // value.
            headers.put("Authorization","Basic " + Base64Encoder.encode(pref.loadUser(context).getAddress(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type","application/json");

            // Sends the token as a JSON body with the DELETE method; the flag argument is always
            // false here because a missing token returned earlier.
            HttpHelper.postJson(urlString,
                    jsonBody,
                    headers,
                    hasAnnexReports, "DELETE",
                    context);

        } catch (Throwable t) {
            AndroidUtils.reportException(t,false);
        }
    }
}
