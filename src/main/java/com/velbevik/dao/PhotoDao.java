package com.velbevik.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velbevik.core.AppPaths;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.io.File;
import java.io.InputStream;

/**
 * The user's poi pictures: files named by Picture.imageFileName in the pictures dir, each with
 * its ZPICTURE row.
 */
public final class PhotoDao {

	public static String getFilePath(String imageFileName, Context context) {
		return AppPaths.getInstance(context).getPicturesDir() + "/" + imageFileName;
	}

	public static boolean pictureExists(String imageFileName, Context context) {
		return !AppUtils.isBlank(imageFileName) && new File(getFilePath(imageFileName, context)).isFile();
	}

	public static boolean deletePicture(String imageFileName, Context context) {
		return !AppUtils.isBlank(imageFileName) && new File(getFilePath(imageFileName, context)).delete();
	}

	public static Bitmap loadBitmap(String imageFileName, Context context) {
		return pictureExists(imageFileName, context) ? BitmapFactory.decodeFile(getFilePath(imageFileName, context)) : null;
	}

	/**
	 * Copies the image at source to the picture's file and saves its row (suggested pictures are
	 * sent with the next user sync; replace drops an older row of that file first). Without a dao
	 * the main one is used.
	 */
	public static boolean savePicture(Uri source, Picture picture, Context context, boolean suggest, TripDao dao, boolean replace) {
		try {
			InputStream in = context.getContentResolver().openInputStream(source);
			if (!AndroidUtils.copyStreamToFile(in, getFilePath(picture.imageFileName, context))) {
				return false;
			}
			if (suggest) {
				picture.isSuggest = true;
			}
			return Picture.save(picture, replace, dao != null ? dao : TripDao.getInstance(context));
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			return false;
		}
	}
}
