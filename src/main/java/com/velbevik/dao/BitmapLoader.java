package com.velbevik.dao;

import android.content.Context;
import android.graphics.Bitmap;

/** Gives the thumbnail of a stored picture by its file name. */
public interface BitmapLoader {
	Bitmap loadThumbnail(String imageFileName, Context context);
}
