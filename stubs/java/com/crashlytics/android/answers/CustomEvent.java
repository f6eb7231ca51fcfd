// Stand-in for Answers (com.crashlytics.sdk.android, not served): a custom event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
	public CustomEvent(String name) { put("name", name); }
	public CustomEvent putCustomAttribute(String key, String value) { return put(key, value); }
	public CustomEvent putCustomAttribute(String key, Number value) { return put(key, value); }
}
