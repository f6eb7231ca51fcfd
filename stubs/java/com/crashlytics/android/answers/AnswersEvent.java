// Stand-in for Answers (com.crashlytics.sdk.android, not served): an event and its attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
	final Map<String, Object> attributes = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	T put(String key, Object value) {
		attributes.put(key, value);
		return (T) this;
	}
}
