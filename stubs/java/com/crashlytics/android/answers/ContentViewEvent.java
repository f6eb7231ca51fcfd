// Stand-in for Answers (com.crashlytics.sdk.android, not served): a content view event.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
	public ContentViewEvent putContentName(String name) { return put("contentName", name); }
	public ContentViewEvent putContentType(String type) { return put("contentType", type); }
	public ContentViewEvent putContentId(String id) { return put("contentId", id); }
}
