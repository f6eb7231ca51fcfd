/*
 * Reuses the postcard flow for a journal picture: the view loads from the path JournalImages
 * builds from the name, and the shared image is the trip DAO's thumbnail rather than the full
 * photo.
 */
package com.velbevik.view.postcard;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.journal.JournalImages;

/** A postcard of one of the user's journal pictures. */
public final class PostCardJournalActivity extends PostCardActivity {

	@Override
	protected final void showPicture(ImageView view, String picture) {
		ImageLoader.load(JournalImages.getPhotoPath(this, picture), view, true);
	}

	@Override
	protected final Bitmap loadBitmap(String picture) {
		return getTripDao().loadThumbnail(picture, getApplicationContext());
	}
}
