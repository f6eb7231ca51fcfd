// Stand-in for Answers (com.crashlytics.sdk.android, not served): an add-to-cart event.
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
	public AddToCartEvent putItemId(String id) { return put("itemId", id); }
}
