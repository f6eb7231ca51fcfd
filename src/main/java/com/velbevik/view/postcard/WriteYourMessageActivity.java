package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;

/**
 * The message to support: starts from "previous_message_key" (the error met), the user may add to
 * it, and send mails it with the device report. The message comes back as the result.
 */
public final class WriteYourMessageActivity extends BaseMtripActivity {

	@Override
	protected void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.get_user_message_activity);
		final EditText messageField = (EditText) findViewById(R.id.messageET);
		if (savedInstanceState == null) {
			messageField.setText(getIntent().getStringExtra("previous_message_key"));
		}
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});
		findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String message = messageField.getText().toString();
				Navigator.sendErrorReport(WriteYourMessageActivity.this, message);
				setResult(RESULT_OK, new Intent().putExtra("previous_message_key", message));
				finish();
			}
		});
	}

	@Override
	public final void handleBackPressed() {
		finish();
	}
}
