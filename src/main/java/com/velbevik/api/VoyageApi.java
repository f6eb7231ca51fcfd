/*
 * Talks to the guide (voyage) services on two hosts. The create, update, delete and fetch-tracking
 * or approvals calls go to the REST API with a JSON body and an Authorization header derived from
 * the current user's getAddress value. fetchUserVoyages and fetchVoyage instead put the user token
 * inside a JSON body that is AES-encrypted with a key from AppUtils.decryptDes over three string
 * resources, Base64-encoded and sent via fetchWithDict. Those two also attach
 * NotificationBinding.buildBindingPayload when it is non-null and, after success, set
 * KEY_HAS_NOTIF_SENDED, which makes later payload builds return null. Every method reports
 * exceptions and returns null.
 */
package com.velbevik.api;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.PlaceInfo;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Encoder;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Voyage (guide) API.
 */
public final class VoyageApi {

    /**
     * Create a new guide/voyage.
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> createGuide(Context context,
                                                  String title,
                                                  long fromDate,
                                                  long toDate) {
        try {
            // The quoted 'Z' is literal text, so the date is formatted in the device's default
            // time zone and only labelled with a Z suffix.
            final SimpleDateFormat getDay = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            final JSONObject postData = new JSONObject();
            postData.put("name", title);
            // Both bounds pass through AppUtils.startOfDayMillis before formatting.
            postData.put("start_date", getDay.format(AppUtils.startOfDayMillis(fromDate)));
            postData.put("end_date", getDay.format(AppUtils.startOfDayMillis(toDate)));
            // The agency id is the groupId of the group stored in the local TripDao.
            final int groupId = GroupInfo.load(TripDao.getInstance(context)).groupId;
            postData.put("agency_id", groupId);
            postData.put("trip_type", "type_4");

            JSONObject headers = new JSONObject();
            headers.put("Authorization", "Basic " + Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getAddress(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type","application/json");

            return HttpHelper.postJson("https://api.travelguide.example/v1/guides",
                    postData,
                    headers,
                    true, "POST",
                    context);

        } catch (Throwable t) {
            AndroidUtils.reportException(t,false);
        }
        return null;
    }

    /**
     * Edit an existing guide.
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> updateGuide(Context context,
                                                String title,
                                                long fromDate,
                                                long toDate){
        try {
        // Only name and dates are sent on update; agency_id and trip_type are set only at
        // creation.
        final SimpleDateFormat getDay = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        final JSONObject postData = new JSONObject();
        postData.put("name", title);
        postData.put("start_date", getDay.format(AppUtils.startOfDayMillis(fromDate)));
        postData.put("end_date", getDay.format(AppUtils.startOfDayMillis(toDate)));

        JSONObject headers = new JSONObject();
        headers.put("Authorization", "Basic " + Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getAddress(context).getBytes(StandardCharsets.UTF_8)));
        headers.put("Content-Type","application/json");

            return HttpHelper.postJson("https://api.travelguide.example/v1/guides/-1",
                    postData,
                    headers,
                    true, "PUT",
                    context);

        }catch (Throwable e){
            AndroidUtils.reportException(e,false);
        }
        return null;
    }

    /**
     * Delete a guide by id.
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> deleteGuide(Context context, int voyageId) {

        try {
            PlaceInfo currentUser = AppPreferences.getInstance(context).loadUser(context);
            // For rank 42 and voyageId 7 this gives ".../v1/travelers/42/guides/7"; the request
            // body is null.
            final String urlString = "https://api.travelguide.example/v1/travelers/"+currentUser.rank+"/guides/" + voyageId;

            JSONObject headers = new JSONObject();
            headers.put("Authorization", Base64Encoder.encode(currentUser.getAddress(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type","application/json");

            return HttpHelper.postJson(urlString,
                    null,
                    headers,
                    false, "DELETE",
                    context);

        }catch (Throwable throwable){
            AndroidUtils.reportException(throwable,false);
        }
        return null;
    }

    /**
     * Fetch the tracking data of the current guide.
     *
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> fetchTracking(Context context) {
        try {
                PlaceInfo currentUser = AppPreferences.getInstance(context).loadUser(context);

                String urlString = String.format("https://api.travelguide.example/v1/guides/%d/tracking", -1);

                JSONObject headers = new JSONObject();
                headers.put("Authorization", Base64Encoder.encode(currentUser.getAddress(context).getBytes(StandardCharsets.UTF_8)));
                headers.put("Content-Type","application/json");

                return HttpHelper.sendRequest(urlString,
                        "",
                        headers,
                        "GET",
                        context);

            }catch (Exception e){
                AndroidUtils.reportException(e,false);
        }
        return null;
    }

    /**
     * Fetch the voyage approvals of the current traveler.
     *
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> fetchVoyageApprovals(Context context) {
        try {
                PlaceInfo currentUser = AppPreferences.getInstance(context).loadUser(context);

                // The traveler id is the user's rank, e.g. rank 42 gives
                // ".../v1/travelers/42/voyage_approvals".
                String urlString = String.format("https://api.travelguide.example/v1/travelers/%d/voyage_approvals", currentUser.rank);

                JSONObject headers = new JSONObject();
                headers.put("Authorization", Base64Encoder.encode(currentUser.getAddress(context).getBytes(StandardCharsets.UTF_8)));
                headers.put("Content-Type","application/json");

                return HttpHelper.sendRequest(urlString,
                        "",
                        headers,
                        "GET",
                        context);

            }catch (Exception ex){
                AndroidUtils.reportException(ex,false);
        }
        return null;
    }

    /**
     * Fetch the traveler's voyages along with their transports.
     *
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> fetchUserVoyages(Context context) {
        try {
            ApiResponse<String> ret;
            final JSONObject jsonBody = new JSONObject();

            AppPreferences pref = AppPreferences.getInstance(context);
            // Device info, notification id and the normalized app language identify the client to
            // the server alongside the encrypted request.
            jsonBody.put("device_type", pref.deviceInfo);

            jsonBody.put("udid", AndroidUtils.getFlightNotificationId(context));
            jsonBody.put("app_language", AppPreferences.normalizeLanguage(AppPreferences.getCurrentLocale(context).getLanguage()));

            // The binding is attached only when buildBindingPayload returns non-null, i.e. a
            // language value and FCM token exist and the sent flag is still false.
            JSONObject pushPayload = NotificationBinding.buildBindingPayload(context);
            if (pushPayload != null) {
                jsonBody.put("push_notification_info", pushPayload);
            }

            // The guide id 36 matches the one uploadBinding puts in its URL.
            jsonBody.put("guide_id", 36);

            jsonBody.put("voyage_content_list", "1");

            // The user token goes inside the body here because the whole body is encrypted, rather
            // than in a header.
            jsonBody.put("authentication_token", pref.loadUser(context).getAddress(context));

            String urlString = "https://travelguide-web.example/get_user_voyages_with_transport";

            // The body is turned into UTF-8 bytes, encrypted with the key from decryptDes over the
            // three resources, Base64-encoded and passed to fetchWithDict.
            ret = HttpHelper.fetchWithDict(urlString,
                    Base64Encoder.encode(AppUtils.aesEncrypt(jsonBody.toString().getBytes(StandardCharsets.UTF_8), AppUtils.decryptDes(context.getString(R.string.PLGRGNNDDAR_sk),
                            context.getString(R.string.PLGRGNNDDAR_em),
                            context.getString(R.string.PLGRGNNDDAR_ss)))),
                    context);
            // The sent flag is set only on 200 and only when the binding was included, so a failed
            // request or a request without it leaves later requests free to send it.
            if (ret.code == 200 && jsonBody.has("push_notification_info")) {
                pref.putBoolean("KEY_HAS_NOTIF_SENDED", true);
            }
            return ret;
        }catch (Exception ex){
            // The report message is the URL plus "|gid:36", and internet reachability is passed as
            // the flag.
            AndroidUtils.reportExceptionWithMessage(ex,
                    AndroidUtils.isInternetReachable(context),
                    "https://travelguide-web.example/get_user_voyages_with_transport" + "|gid:" + 36);
        }
        return null;
    }

    /**
     * Get the full voyage payload by voyage id.
     *
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> fetchVoyage(Context context, int voyageId, long timestamp) {
        try {
            ApiResponse<String> ret;
            final JSONObject jsonBody = new JSONObject();

            // The push binding is built first and attached under the same conditions as in
            // fetchUserVoyages.
            JSONObject pushPayload = NotificationBinding.buildBindingPayload(context);
            if (pushPayload != null) {
                jsonBody.put("push_notification_info", pushPayload);
            }


            AppPreferences pref = AppPreferences.getInstance(context);

            jsonBody.put("device_type", pref.deviceInfo);


            jsonBody.put("udid", AndroidUtils.getFlightNotificationId(context));

            jsonBody.put("voyage_id", voyageId);



            jsonBody.put("app_language", AppPreferences.normalizeLanguage(AppPreferences.getCurrentLocale(context).getLanguage()));

            // Both flags are always sent as 1 with this request.
            jsonBody.put("with_visits", 1);
            jsonBody.put("remove_last_accommodation_visit", 1);

            jsonBody.put("authentication_token", pref.loadUser(context).getAddress(context));

            // A timestamp of zero or less is left out of the body entirely; e.g. 0 sends no
            // timestamp key.
            if (timestamp >0) {
                jsonBody.put("timestamp",timestamp);
            }

            String urlString = "https://travelguide-web.example/get_voyage";

            ret = HttpHelper.fetchWithDict(urlString,
                    Base64Encoder.encode(AppUtils.aesEncrypt(jsonBody.toString().getBytes(StandardCharsets.UTF_8), AppUtils.decryptDes(context.getString(R.string.PLGRGNNDDAR_sk),
                            context.getString(R.string.PLGRGNNDDAR_em),
                            context.getString(R.string.PLGRGNNDDAR_ss)))),
                    context);

            // Unlike fetchUserVoyages, a 206 also counts as success for marking the binding as
            // sent.
            if ((ret.code == 200 ||ret.code == 206) && jsonBody.has("push_notification_info")) {
                pref.putBoolean("KEY_HAS_NOTIF_SENDED", true);
            }
            return ret;
        }catch (Exception ex){
            // The report message appends the voyage id, e.g. voyageId 7 gives
            // ".../get_voyage|v_id:7".
            AndroidUtils.reportExceptionWithMessage(ex,AndroidUtils.isInternetReachable(context),"https://travelguide-web.example/get_voyage" + "|v_id:" + voyageId);
        }
        return null;
    }
}
