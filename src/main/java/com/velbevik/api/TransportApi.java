/*
 * Sends create, update and delete requests for transports to the REST API. Each request authorizes
 * with a Basic header built from the Base64 of the current user's getAddress value, taken from
 * AppPreferences at call time. Create and update send the caller's JSON body through
 * HttpHelper.postJson, while delete sends no body through HttpHelper.sendRequest. Any thrown error
 * is reported and turned into a null result, so callers must handle null as well as non-success
 * response codes.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.core.api.ApiResponse;
import com.velbevik.core.api.HttpHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Base64Encoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Transport management API.
 */
public final class TransportApi {

    /**
     * Create a transport.
     * @param jsonBody   request body
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> createTransport(Context context, JSONObject jsonBody) {
        // Everything, including header building, sits in the try so a missing user or JSON error
        // yields null instead of propagating.
        try {
        String url = "https://api.travelguide.example/v1/guides/-1/transports";

        JSONObject headers = new JSONObject();
        // The credential is the Base64 of the UTF-8 bytes of the user's getAddress value, sent
        // with the Basic scheme.
        headers.put("Authorization", "Basic " + Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getAddress(context).getBytes(StandardCharsets.UTF_8)));
        headers.put("Content-Type","application/json");

            // The caller's body is sent as given; no fields are added here.
            return HttpHelper.postJson(url,
                    jsonBody,
                    headers,
                    true, "POST",
                    context);
        } catch (Throwable t) {
            AndroidUtils.reportException(t,false);
        }
        return null;
    }

    /**
     * Edit a transport.
     * @return the response, or {@code null} on failure
     */
    public static ApiResponse<String> updateTransport(Context context,
                                                 JSONObject jsonBody,
                                                 int voyageId,
                                                 int transportId){
        try {
            // For voyageId 5 and transportId 12 this gives ".../v1/guides/5/transports/12".
            String urlString = "https://api.travelguide.example/v1/guides/" + voyageId + "/transports/" + transportId;

            JSONObject headers = new JSONObject();
            headers.put("Authorization", "Basic " + Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getAddress(context).getBytes(StandardCharsets.UTF_8)));
            headers.put("Content-Type","application/json");

            return HttpHelper.postJson(urlString,
                    jsonBody,
                    headers,
                    true, "PUT",
                    context);
        } catch (Throwable t) {
            AndroidUtils.reportException(t,false);
        }
        return null;
    }

    /**
     * Delete a transport.
     * @return the response, or {@code null} on failure or invalid ids
     */
    public static ApiResponse<String> deleteTransport(Context context, int voyageId, int transportId) {
        // Zero or negative ids return null before any preference read or network call, so a null
        // result does not always mean a failed request.
        if (transportId <= 0 || voyageId <=0 ) {
            return null;
        }
        try {

            String urlString = "https://api.travelguide.example/v1/guides/" + voyageId + "/transports/" + transportId;

            // This object carries only the Authorization entry and fills the argument that
            // fetchTracking fills with its headers; no Content-Type is set since the body is
            // empty.
            final JSONObject postdata = new JSONObject();
            postdata.put("Authorization", "Basic " + Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getAddress(context).getBytes(StandardCharsets.UTF_8)));

            // The empty string is passed as the body argument, so the DELETE carries no payload.
            return HttpHelper.sendRequest(urlString,
                    "",
                    postdata,
                    "DELETE",
                    context);
        } catch (Throwable t) {
            AndroidUtils.reportException(t,false);
        }
        return null;
    }
}
