// Stand-in for the barcode-reader sample's BarcodeCaptureActivity: there is no camera scanner behind it, so it
// closes at once without a "Barcode" result.
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.os.Bundle;

public class BarcodeCaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
