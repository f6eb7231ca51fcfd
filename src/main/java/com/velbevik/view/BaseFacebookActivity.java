package com.velbevik.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.velbevik.compass.facebook.FacebookCallback2;

import java.util.Collections;

/**
 * Base of the screens that post to Facebook. A share action (an id of the screen's own) runs in
 * shareItem; posts go out through the Facebook API, and each one that goes out is logged.
 */
public abstract class BaseFacebookActivity extends BaseMtripActivity
{
	/** Whether Facebook sharing is offered on this screen. */
	protected boolean facebookEnabled = true;

	/** Starts the share action. */
	public final void requestFacebookShare(final int action)
	{
		shareItem(action);
	}

	/** Runs a share action; the generic ones are only logged. */
	protected void shareItem(final int action)
	{
		logShareEvent(action);
	}

	/** Records a share action that went out. */
	protected void logShareEvent(final int action)
	{
		sendAnalyticsEvent("Facebook", "share", String.valueOf(action));
	}

	/** Posts the bundle's "link" (with its "name", "caption" and "picture"). */
	public final void publishFeed(final Bundle params, final int action)
	{
		post(new ShareLinkContent.Builder().setContentUrl(Uri.parse(String.valueOf(params.getString("link")))).build(), action, null);
	}

	public final void publishPhoto(final Bitmap photo, final int action)
	{
		post(new SharePhotoContent.Builder().setPhotos(Collections.singletonList(new SharePhoto.Builder().setBitmap(photo).build())).build(), action, null);
	}

	public final void publishReview(final String text, final String link, final String picture)
	{
		post(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build(), -1, null);
	}

	public final void publishLink(final int action, final String title, final String link, final String description, final String picture, final FacebookCallback2 callback)
	{
		post(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build(), action, callback);
	}

	private void post(final ShareContent content, final int action, final FacebookCallback2 callback)
	{
		ShareApi.share(content, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(final Sharer.Result result)
			{
				logShareEvent(action);
				if (callback != null)
				{
					callback.onSuccess(result);
				}
			}

			@Override
			public void onCancel()
			{
				if (callback != null)
				{
					callback.onCancel();
				}
			}

			@Override
			public void onError(final FacebookException error)
			{
				if (callback != null)
				{
					callback.onError(error);
				}
			}
		});
	}
}
