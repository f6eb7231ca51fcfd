/*
 * Sends account requests to remote services: password reset, promo code validation and
 * consumption, and three kinds of login. Each call builds a JSON payload with the device info and
 * notification id. It encrypts that payload with AES, under a key decrypted from three string
 * resources, and sends it Base64-encoded in the X-mTrip-Dict header. Replies become integer
 * results: HTTP codes pass through, 800 and 801 are local failure and rejection codes in the promo
 * calls, and -1 marks an exception elsewhere. A validated promo code is kept in secure preferences
 * until a matching consume removes it, and a 200 login replaces the stored user.
 */
package com.velbevik.api;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHeader;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.dao.TripDao;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.PlaceInfo;
import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Base64Encoder;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so every call reads what it needs from the Context it is
 * given.
 */
public final class AccountApi {

    /**
     * Returns the HTTP status of the reset request, or -1 when building the payload or the call
     * throws before a code is read. The finally block logs that same value to analytics on every
     * path.
     */
    public static int sendPasswordReset(String email, Context context) {
        int statusCode = -1;
        try {
            final JSONObject dict = new JSONObject();
            dict.put("device_type", AppPreferences.getInstance(context).deviceInfo);
            dict.put("udid", AndroidUtils.getFlightNotificationId(context));
            dict.put("email", email);
            dict.put("guide_id", 36);

            // The AES key is decrypted again on each call from three string resources; verifyLogin
            // uses the same trio, while both promo calls use a different one.
            byte[] encryptedBytes = AppUtils.aesEncrypt(dict.toString().getBytes(StandardCharsets.UTF_8), AppUtils.decryptDes(context.getString(R.string.GNVBOAKREWQGTEQO_sk), context.getString(R.string.GNVBOAKREWQGTEQO_em), context.getString(R.string.GNVBOAKREWQGTEQO_ss)));

            // The payload travels only in the header; the request has no body, so OkHttp sends it
            // as a GET.
            final Request request = new Request.Builder().url("https://service.example/send_reset_password").addHeader("X-mTrip-Dict", Base64Encoder.encode(encryptedBytes)).build();

            // Network failures are reported differently from failures while building the request
            try {
                // Derives a client from the shared one with read and connect timeouts of 60000 ms
                // (60 s) each, so a slow server can hold this call up to that long per phase.
                final OkHttpClient client = HttpDownloader.getClient().newBuilder().readTimeout(60000L, TimeUnit.MILLISECONDS).connectTimeout(60000L, TimeUnit.MILLISECONDS).build();

                // Only the status code is read; try-with-resources closes the response and its
                // unread body.
                try (Response response = client.newCall(request).execute()) {
                    statusCode = response.code();
                }
            } catch (Throwable ex2) {
                AndroidUtils.reportException(ex2, true);
            }
        } catch (Throwable ex1) {
            AndroidUtils.reportException(ex1, false);
        } finally {
            AnalyticsLogger.logPasswordReset(statusCode);
        }
        return statusCode;
    }


    /**
     * Returns the HTTP code unchanged when it is not 200 or the body is null. On 200 it returns
     * 200 only when the reply echoes the same key and product, otherwise 801; any exception gives
     * 800. Example: code ABC, product p, reply {"promo_code":{"key":"abc"},"product":"P"} keeps
     * 200 and stores ABC.
     */
    public static Integer validatePromoCode(String code, String product, String guideSKU,
                                            Context context) {
        int returnedCode;
        boolean isValid = false;
        try {
            final JSONObject dictRoot = new JSONObject();
            dictRoot.put("device_type", AppPreferences.getInstance(context).deviceInfo);
            dictRoot.put("promo_code", code);
            dictRoot.put("product", product);
            dictRoot.put("guide_sku", guideSKU);
            dictRoot.put("udid", AndroidUtils.getFlightNotificationId(context));

            final String key = AppUtils.decryptDes(context.getString(R.string.AFGNBJOKEWRWMSDF_sk), context.getString(R.string.AFGNBJOKEWRWMSDF_em),
                    context.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            final byte[] encryptedBytes = AppUtils.aesEncrypt(dictRoot.toString().getBytes(StandardCharsets.UTF_8), key);

            try {
                final Request request = new Request.Builder().url("https://coupons.service.example/validate_in_app_coupon").addHeader("X-mTrip-Dict", Base64Encoder.encode(encryptedBytes)).build();
                // Same 60 s read and connect timeouts as the reset call.
                final OkHttpClient client = HttpDownloader.getClient().newBuilder().readTimeout(60000L, TimeUnit.MILLISECONDS).connectTimeout(60000L, TimeUnit.MILLISECONDS).build();
                try (final Response response = client.newCall(request).execute()) {
                    final ResponseBody body = response.body();
                    returnedCode = response.code();
                    if (returnedCode == 200 && body != null) {
                        String jsonWs = body.string();
                        // A blank body on a 200 counts as a rejection (801), not as a failure
                        // (800).
                        if (AppUtils.isBlank(jsonWs)) {
                            returnedCode = 801;
                        } else {
                            final JSONObject json = new JSONObject(jsonWs);
                            // Check if successful request
                            if (json.length() > 0) {
                                final JSONObject promoCode = json.optJSONObject("promo_code");
                                if (!AppUtils.isBlank(promoCode.toString())) {
                                    // Both comparisons ignore case, so ABC matches abc.
                                    isValid = promoCode.optString("key").equalsIgnoreCase(code)
                                            && json.optString("product").equalsIgnoreCase(product);
                                }
                            }
                            if (isValid) {
                                // Keeps the validated code under this secure key until
                                // consumePromoCode removes it after a matching consume.
                                AppPreferences.getInstance(context).putSecureString("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY", code);
                            } else {
                                returnedCode = 801;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The inner and outer catch blocks give the same 800, so callers cannot tell a
                // network error from a failure while encrypting.
                returnedCode = 800;
                AndroidUtils.reportException(e, false);
            }
        } catch (Exception e) {
            returnedCode = 800;
            AndroidUtils.reportException(e, false);
        }
        return returnedCode;
    }

    /**
     * Starts at 800, so a response that isSuccessful rejects returns 800. Returns 200 only when
     * the reply echoes the same key and product; a blank body gives 800 and a mismatch 801. Unlike
     * validatePromoCode, it never passes a server status through.
     */
    public static Integer consumePromoCode(String code, String product, String guideSKU,
                                           Context context) {
        int returnedCode = 800;
        boolean isValid = false;
        try {
            final JSONObject dictRoot = new JSONObject();
            dictRoot.put("device_type", AppPreferences.getInstance(context).deviceInfo);
            dictRoot.put("promo_code", code);
            dictRoot.put("product", product);
            dictRoot.put("guide_sku", guideSKU);
            dictRoot.put("udid", AndroidUtils.getFlightNotificationId(context));

            final String key = AppUtils.decryptDes(context.getString(R.string.AFGNBJOKEWRWMSDF_sk), context.getString(R.string.AFGNBJOKEWRWMSDF_em),
                    context.getString(R.string.AFGNBJOKEWRWMSDF_ss));
            final byte[] encryptedBytes = AppUtils.aesEncrypt(dictRoot.toString().getBytes(StandardCharsets.UTF_8), key);


            // Goes through HttpHelper.uploadForm instead of OkHttp directly, and reads the reply
            // body from ApiResponse as a String.
            final ApiResponse response = HttpHelper.uploadForm("https://coupons.service.example/consume_in_app_coupon", true, null, new HttpHeader("X-mTrip-Dict", Base64Encoder.encode(encryptedBytes)), context);

            if (response.isSuccessful()) {
                // Check if successful request
                if (AppUtils.isBlank((String) response.body)) {
                    returnedCode = 800;
                } else {
                    JSONObject json = new JSONObject((String) response.body);
                    final JSONObject promoCode = json.optJSONObject("promo_code");
                    if (!AppUtils.isBlank(promoCode.toString())) {
                        isValid = promoCode.optString("key").equalsIgnoreCase(code)
                                && json.optString("product").equalsIgnoreCase(product);
                    }
                    if (isValid) {
                        // Removes the code that validatePromoCode stored, so a code stays stored
                        // only from a successful validation to a successful consume.
                        AppPreferences.getInstance(context).removeSecureKey("KY_MAP_MODE_ALWAYS_SHOW_FAVORITE_IN_NAV_ONLY");
                        returnedCode = HttpURLConnection.HTTP_OK;
                    } else {
                        returnedCode = 801;
                    }
                }
            }
        } catch (Exception e) {
            returnedCode = 800;
            AndroidUtils.reportException(e, false);
        }
        return returnedCode;
    }

    public static int loginWithFacebook(Context context, String facebookAccessToken, TripDao tripDao) {
        // Only the Facebook token is filled in; the method label decides the endpoint and names
        // the login in analytics.
        return verifyLogin(context, facebookAccessToken, "", "", "", "", "", "", "", tripDao, "verifyUserLoginFacebook");
    }

    public static int loginWithBranch(Context context, String id, String authenticationToken, TripDao tripDao) {
        // The Branch id and token are sent as the id and authentication_token fields.
        return verifyLogin(context, "", "", "", "", "", "", id, authenticationToken, tripDao, "branch");
    }

    public static int loginWithEmailPassword(Context context, String userNameOrEmail, String userPassword,
                                             TripDao tripDao) {
        // The username or email and the password are the only credentials passed.
        return verifyLogin(context, "", userNameOrEmail, userPassword, "", "", "", "", "", tripDao, "email_password");
    }

    /**
     * Returns the HTTP code of the verification request, or -1 when anything throws, including
     * parsing and saving after a 200. For password-less methods, 202 and 203 are first mapped to
     * 230. The finally block reports success only for code 200, and logs -501 when no response
     * exists.
     */
    private static int verifyLogin(Context context, String facebookAccessToken,
                                   String userNameOrEmail, String userPassword, String firstName, String lastName,
                                   String bookingReference, String id, String authentication_token, TripDao tripDao, String method) {
        ApiResponse response = null;
        try {
            // Try to verify credentials online
            final JSONObject dictRoot = new JSONObject();
            final AppPreferences appPreferences = AppPreferences.getInstance(context);
            dictRoot.put("device_type", appPreferences.deviceInfo);
            dictRoot.put("language",
                    AppPreferences.normalizeLanguage(AppPreferences.getCurrentLocale(context).getLanguage()));
            dictRoot.put("udid", AndroidUtils.getFlightNotificationId(context));
            dictRoot.put("guide_id", 36);
            dictRoot.put("with_ancillaries", false);
            // Cleared before every attempt; it is set again only after a 200 reply whose payload
            // carried notification info.
            appPreferences.putBoolean("KEY_HAS_NOTIF_SENDED", false);

            // notification
            final JSONObject notifInfo = NotificationBinding.buildBindingPayload(context);
            // A null binding payload just leaves push_notification_info out of the request.
            if (notifInfo != null)
                dictRoot.put("push_notification_info", notifInfo);

            // Each optional field is added only when not blank, so the payload carries only what
            // the calling flow supplied.
            if (!AppUtils.isBlank(firstName))
                dictRoot.put("first_name", firstName);
            if (!AppUtils.isBlank(lastName))
                dictRoot.put("last_name", lastName);
            if (!AppUtils.isBlank(bookingReference))
                dictRoot.put("booking_reference", bookingReference);

            if (!AppUtils.isBlank(id))
                dictRoot.put("id", id);
            if (!AppUtils.isBlank(authentication_token))
                dictRoot.put("authentication_token", authentication_token);

            // None of the login flows supplies an Auth0 token
            final String auth0Token = null;
            if (!AppUtils.isBlank(auth0Token))
                dictRoot.put("auth0_token", auth0Token);

            if (!AppUtils.isBlank(userNameOrEmail))
                dictRoot.put("user_name_or_email", userNameOrEmail);
            if (!AppUtils.isBlank(userPassword))
                dictRoot.put("user_password", userPassword);
            if (!AppUtils.isBlank(facebookAccessToken))
                dictRoot.put("user_facebook_access_token", facebookAccessToken);

            byte[] encryptedBytes = AppUtils.aesEncrypt(dictRoot.toString().getBytes(StandardCharsets.UTF_8),
                    AppUtils.decryptDes(context.getString(R.string.GNVBOAKREWQGTEQO_sk),
                            context.getString(R.string.GNVBOAKREWQGTEQO_em),
                            context.getString(R.string.GNVBOAKREWQGTEQO_ss)));
            // Only the labels booking_id and name_booking_id select the password-less endpoint;
            // none of the three public callers here passes either.
            boolean usebookingId = "booking_id".equalsIgnoreCase(method) || "name_booking_id".equalsIgnoreCase(method);

            response = HttpHelper.uploadForm(usebookingId ? "https://service.example/verify_user_login_without_password" : "https://service.example/verify_user_login", true, null, new HttpHeader("X-mTrip-Dict", Base64Encoder.encode(encryptedBytes)), context);

            // Password-less logins answering 202/203 are reported as 230
            if (usebookingId && (response.code == HttpURLConnection.HTTP_ACCEPTED ||
                    response.code == HttpURLConnection.HTTP_NOT_AUTHORITATIVE)) {
                response.code = 230;
            }

            // Only a 200 reply changes stored user data; every other code is returned untouched.
            if (response.code == HttpURLConnection.HTTP_OK) {
                // Reset push data status
                if (dictRoot.has("push_notification_info")) {
                    appPreferences.putBoolean("KEY_HAS_NOTIF_SENDED", dictRoot.has("push_notification_info"));
                }

                final AppPreferences userPreferences = AppPreferences.getInstance(context);
                // Logs out any stored user before loading the user object, so the fields set below
                // replace the previous account.
                if (AppPreferences.hasUserCredentials(context)) {
                    userPreferences.logout(context, tripDao);
                }
                final PlaceInfo user = userPreferences.loadUser(context);

                final JSONObject jsonRoot = new JSONObject((String) response.body);

                // Reply fields go into PlaceInfo setters exactly as mapped here, for example
                // authentication_token into the address, role into the email and last_name into
                // the color. The role lookup uses getString, which throws when the key is absent,
                // so such a reply ends with -1.
                user.setAddress(jsonRoot.optString("authentication_token"), context);
                user.setEmail(jsonRoot.getString("role"), context);
                user.setName(jsonRoot.optString("first_name"), context);
                user.setColor(jsonRoot.optString("last_name"), context);
                user.setCategory(jsonRoot.optString("username"), context);
                user.setDescription(jsonRoot.optString("email"), context);
                user.setUrl(jsonRoot.optString("urlname"), context);
                user.setImageUrl(jsonRoot.optString("avatar"), context);

                // The server id becomes user.rank, and optInt gives 0 when it is missing. Group
                // infos are saved under that rank only when a TripDao was passed.
                user.rank = jsonRoot.optInt("id");
                JSONArray groupsInfoJson = jsonRoot.optJSONArray("group_infos_array");
                if (tripDao != null) {
                    GroupInfo.saveFromJson(tripDao, groupsInfoJson, user.rank, true);
                }

                try {
                    if (user.rank > 0) {
                        final String userTag = "user_" + user.rank;
                        final String userAlias = "user_" + user.rank;
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                // Saved only after every field and the rank are set, so the stored user reflects
                // the whole reply.
                userPreferences.saveUser(user, context);

                // Ancillaries are saved only when the reply has that key; group_id defaults to 0
                // and tripDao is passed even when it is null.
                if (jsonRoot.has("ancillaries")) {
                    AncillaryInfo.saveAncillaries(jsonRoot.optJSONArray("ancillaries"), jsonRoot.optInt("group_id"),
                            null, tripDao);
                }
            }
        } catch (Throwable ex1) {
            // The finally block still runs after this return, so the analytics event is logged on
            // failure too.
            AndroidUtils.reportException(ex1, true);
            return -1;
        } finally {
            AnalyticsLogger.logLogin(method,
                    response != null && response.code == HttpURLConnection.HTTP_OK,
                    response != null ? response.code : -501);
        }
        // Reached only without an exception, so response is set here and this returns its code,
        // including the 230 remapping.
        return response == null ? -1 : response.code;
    }

}
