/*
 * Shows a picture with a message field and, on send, builds an ACTION_SEND intent and hands it to
 * ShareHelper. The intent carries the message as text, the POI's name as subject and, when the
 * picture loads, the picture as a stream. The picture name is resolved once in initServices and
 * kept in fileName for send. Subclasses change only how the picture is shown and loaded, through
 * showPicture and loadBitmap.
 */
package com.velbevik.view.postcard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.aruba.guide.R;
import com.velbevik.dao.PhotoDao;
import com.velbevik.model.City;
import com.velbevik.model.PointOfInterest;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;

/**
 * A postcard: a POI's picture ("file_name_key", else the POI's own picture) with a message of the
 * user's, sent through any app that takes an image.
 */
public class PostCardActivity extends BaseMtripActivity {

	private String fileName;

	@Override
	protected void initServices(Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.post_card_activity);
		fileName = getIntent().getStringExtra("file_name_key");
		if (AppUtils.isBlank(fileName)) {
			// Falls back to the POI's picture; a missing ID_POI_KEY extra reads as -1.
			fileName = PointOfInterest.findPictureFileName(getDatabase(), getIntent().getIntExtra("ID_POI_KEY", -1));
		}
		showPicture((ImageView) findViewById(R.id.photoImageView), fileName);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});
		final EditText messageField = (EditText) findViewById(R.id.messageET);
		findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(messageField.getText().toString());
			}
		});
	}

	protected void showPicture(ImageView view, String picture) {
		ImageLoader.load(picture, view, false);
	}

	/**
	 * Called from send's background task, so overrides run off the UI thread.
	 */
	protected Bitmap loadBitmap(String picture) {
		return PhotoDao.loadBitmap(picture, getApplicationContext());
	}

	@SuppressLint("StaticFieldLeak")
	private void send(final String message) {
		// A missing MODE_KEY is sent as the text "null".
		sendAnalyticsEvent("Postcard", "Send", String.valueOf(getIntent().getStringExtra("MODE_KEY")));
		new AsyncTask<Void, Void, Intent>() {
			@Override
			protected Intent doInBackground(Void... params) {
				// Database reads, the bitmap load and the MediaStore insert all run here, off the
				// UI thread; any exception is reported and null goes to onPostExecute.
				try {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					intent.putExtra(Intent.EXTRA_SUBJECT, City.getPoiName(getDatabase(), getIntent().getIntExtra("ID_POI_KEY", -1)));
					// A blank name skips the load, and a null bitmap sends the text without a
					// picture.
					final Bitmap bitmap = AppUtils.isBlank(fileName) ? null : loadBitmap(fileName);
					if (bitmap != null) {
						// insertImage stores the bitmap in the shared image store, titled fileName
						// and described by the message; the content URI string it returns becomes
						// the stream.
						intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, fileName, message)));
					}
					return intent;
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Intent intent) {
				ShareHelper.startChooser(PostCardActivity.this, intent);
			}
		}.execute();
	}

	@Override
	public final void handleBackPressed() {
		finish();
	}
}
