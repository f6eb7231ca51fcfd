// Stand-in for the Facebook SDK (facebook-core/login/share): nobody signs in here and nothing is posted; routes activity results to the SDK callbacks; no SDK activity ever answers.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory {
		public static CallbackManager create() { return (requestCode, resultCode, data) -> false; }
	}
}
