// Stand-in for Answers (com.crashlytics.sdk.android, not served): events go to the log, nowhere else.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	/**
	 * Returns a fixed instance with no Fabric setup first, unlike the real Answers, which gets its
	 * instance from Fabric.
	 */
	public static Answers getInstance() { return INSTANCE; }

	private void log(String type, AnswersEvent<?> event) { Log.i("Answers", type + " " + event.attributes); }

	public void logCustom(CustomEvent event) { log("custom", event); }
	public void logLogin(LoginEvent event) { log("login", event); }
	public void logContentView(ContentViewEvent event) { log("contentView", event); }
	public void logPurchase(PurchaseEvent event) { log("purchase", event); }
	public void logAddToCart(AddToCartEvent event) { log("addToCart", event); }
}
