/*
 * Calls the guide service's expense endpoints for one guide: list, create, update, delete, and
 * emailing the expenses. Every method builds a URL from the guide id, plus the expense id where
 * needed. It adds Basic auth from the stored user's credentials and a JSON content type, then
 * sends the request through HttpHelper. Any Throwable is reported and the method returns null, so
 * each caller has to handle a null result.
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

public final class ExpenseApi {
    public static ApiResponse<String> deleteExpense(int guideId, int expenseId, Context context) {
        ApiResponse<String> response = null;
        try {
            String targetUrl = String.format("%s://%s/%d/expenses/%d", "https", "api.guideservice.example/v1/guides", Integer.valueOf(guideId), Integer.valueOf(expenseId));
            JSONObject headers = new JSONObject();
            // The stored user's credentials are UTF-8 encoded and then Base64 encoded for the
            // Basic header. If loading the user throws, the catch returns null.
            final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
            headers.put("Authorization", "Basic " + auth);
            headers.put("Content-Type", "application/json");
            // The DELETE goes out with an empty string body even though a JSON content type is
            // set.
            response = HttpHelper.sendRequest(targetUrl, "", headers, "DELETE", context);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return response;
    }

    public static ApiResponse<String> updateExpense(int guideId, int expenseId, JSONObject payload, Context context) {
        ApiResponse<String> result = null;
        try {
            String targetUrl = String.format("%s://%s/%d/expenses/%d", "https", "api.guideservice.example/v1/guides", Integer.valueOf(guideId), Integer.valueOf(expenseId));
            JSONObject header = new JSONObject();
            final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
            header.put("Authorization", "Basic " + auth);
            header.put("Content-Type", "application/json");
            // Update sends payload as the JSON body of a PUT to the per-expense URL.
            result = HttpHelper.postJson(targetUrl, payload, header, true, "PUT", context);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return result;
    }

    /**
     * Upload JSON to the server.
     */
    public static ApiResponse<String> createExpense(int guideId, JSONObject payload, Context context) {
        ApiResponse<String> result = null;
        try {
            // Without an expense id the path ends at the collection. For example, guideId 12 gives
            // .../guides/12/expenses, which serves both create (POST) and list (GET).
            String url = String.format("%s://%s/%d/expenses", "https", "api.guideservice.example/v1/guides", Integer.valueOf(guideId));
            JSONObject header = new JSONObject();
            final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
            header.put("Authorization", "Basic " + auth);
            header.put("Content-Type", "application/json");
            result = HttpHelper.postJson(url, payload, header, true, "POST", context);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return result;
    }

    public static ApiResponse<String> getExpenses(int guideId, Context context) {
        ApiResponse<String> result = null;
        try {
            String url = String.format("%s://%s/%d/expenses", "https", "api.guideservice.example/v1/guides", Integer.valueOf(guideId));
            JSONObject obj = new JSONObject();
            JSONObject header = new JSONObject();
            final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
            header.put("Authorization", "Basic " + auth);
            header.put("Content-Type", "application/json");
            // The list is fetched through postJson, with the method set to GET and an empty JSON
            // object as the body.
            result = HttpHelper.postJson(url, obj, header, true, "GET", context);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return result;
    }

    public static ApiResponse<String> sendExpensesByEmail(int guideId, String email, String lang, Context context) {
        ApiResponse<String> result = null;
        try {
            // The body sent to send_to_email has the form {"email": email, "language": lang}.
            String url = String.format("%s://%s/%d/expenses/send_to_email", "https", "api.guideservice.example/v1/guides", Integer.valueOf(guideId));
            JSONObject header = new JSONObject();
            final String auth = Base64Encoder.encode(AppPreferences.getInstance(context).loadUser(context).getCredentials(context).getBytes(StandardCharsets.UTF_8));
            header.put("Authorization", "Basic " + auth);
            header.put("Content-Type", "application/json");
            JSONObject payload = new JSONObject();
            payload.put("email", email);
            payload.put("language", lang);
            result = HttpHelper.postJson(url, payload, header, true, "POST", context);
        } catch (Throwable e) {
            AndroidUtils.reportException(e, false);
        }
        return result;
    }
}
