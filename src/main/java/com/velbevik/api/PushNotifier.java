/*
 * Sends one push notification to every subscriber of a list of topics through the FCM send
 * endpoint. The payload, with title, body and the guide and thread ids, is built once. Topics are
 * then grouped into batches, each batch becomes one condition string, and each batch is enqueued
 * as its own asynchronous request. A single shared callback reports failures and closes each
 * response body.
 */
package com.velbevik.api;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import com.velbevik.core.api.HttpHelper;
import com.velbevik.net.HttpDownloader;
import com.velbevik.tools.AndroidUtils;

/**
 * A simple REST client for sending notifications to groups (topics) of subscribers. Notifications
 * will be sent to ALL users subscribed to the topic.
 */
public final class PushNotifier {

	public static void sendTopicNotification(String subject, String message, String guideKey, ArrayList<String> topics, String remoteId) {
		try {
			// An empty topic list sends nothing. A null list throws inside the try and is only
			// reported.
			boolean okStatus = !(topics.isEmpty());
			if (!okStatus) {
				return;
			}
			String clientKey = "YOUR_FCM_SERVER_KEY";
			JSONObject json = new JSONObject();
			JSONObject info = new JSONObject();
			info.put("body", message);
			info.put("title", subject);
			info.put("voyageID", guideKey);
			info.put("threadID", remoteId);
			JSONObject data = new JSONObject();
			data.put("voyageID", guideKey);
			data.put("threadID", remoteId);
			json.put("notification", info);
			json.put("data", data);

			Callback castedCallback = new Callback() {
				@Override
				public final void onFailure(Call call, IOException e) {
					AndroidUtils.reportException(e, false);
				}

				@Override
				public final void onResponse(Call call, Response response) throws IOException {
					ResponseBody body = response.body();
					if (body != null) {
						IOUtils.closeQuietly(body);
					}
				}
			};

			int size = topics.size();
			ArrayList<String> currentTopics = new ArrayList<>();
			for (int topicNo = 0; topicNo < size; topicNo++) {
				String currTopicID = topics.get(topicNo);
				// A batch is sent at every positive index that is a multiple of 4, and at the last
				// index. The first batch therefore holds five topics and later ones four. For
				// example, with 6 topics, indexes 0–4 go out together and index 5 goes alone.
				currentTopics.add(currTopicID);
				// send in batches of topics combined into one condition
				if (((topicNo > 0) && (topicNo % 4 == 0)) || (topicNo == size - 1)) {
					// Each topic becomes " 'id' in topics ", and the parts are joined by ||. For
					// example, topics a and b give " 'a' in topics  || 'b' in topics ".
					StringBuilder mTopicCondition = new StringBuilder(String.format(" '%s' in topics ", currentTopics.get(0)));
					int tSize = currentTopics.size();
					for (int i = 1; (tSize > 1 && i < tSize); i++) {
						mTopicCondition.append(String.format(" || '%s' in topics ", currentTopics.get(i)));
					}

					json.put("condition", mTopicCondition.toString());
					// The shared json object has its condition overwritten for each batch, so its
					// text is serialized here, before the next batch changes it.
					String jsonbuff = json.toString();
					RequestBody body = RequestBody.create(HttpHelper.JSON_MEDIA_TYPE, jsonbuff);

					Request request = new Request.Builder()
							.url("https://fcm.googleapis.com/fcm/send")
							.post(body)
							.addHeader("Authorization", "key=" + clientKey)
							.build();

					HttpDownloader.getClient().newCall(request).enqueue(castedCallback);
					// let's finally clean the in store for reuse.
					currentTopics.clear();
				}
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}

	}
	
}
