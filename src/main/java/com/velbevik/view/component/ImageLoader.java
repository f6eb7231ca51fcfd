package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AppUtils;

import java.io.File;

/**
 * Shows the pictures the guide data brings: a file name is looked up in its directory (the
 * pictures directory by default); when the file is not there, an http(s) URL is loaded instead.
 * An {@link ImageViewWithCallBack} hears whether a picture came.
 */
public final class ImageLoader
{
	private static final ImageLoader INSTANCE = new ImageLoader();

	public static ImageLoader getInstance()
	{
		return INSTANCE;
	}

	/** Picture id is the picture's row id; path is a file name of the pictures directory or a URL. */
	public static void load(final ImageView view, final String path, final int pictureId)
	{
		load(view, path, pictureId, null);
	}

	/** As above; a URL is requested with authorization as its Authorization header. */
	public static void load(final ImageView view, final String path, final int pictureId, final String authorization)
	{
		if (isUrl(path) && !AppUtils.isBlank(authorization))
		{
			show(view, new GlideUrl(path, new LazyHeaders.Builder().addHeader("Authorization", authorization).build()), Priority.NORMAL);
			return;
		}
		load(path, path, view, null, Priority.NORMAL);
	}

	/** local: path is a file path as is; otherwise a file name of the pictures directory or a URL. */
	public static void load(final String path, final ImageView view, final boolean local)
	{
		if (local)
		{
			show(view, AppUtils.isBlank(path) ? null : new File(path), Priority.NORMAL);
			return;
		}
		load(path, path, view, null, Priority.NORMAL);
	}

	public static void load(final String fileName, final String url, final ImageView view)
	{
		load(fileName, url, view, null, Priority.NORMAL);
	}

	public static void load(final String fileName, final String url, final ImageView view, final String dir)
	{
		load(fileName, url, view, dir, Priority.NORMAL);
	}

	/** Shows dir/fileName when it exists, else url when it is an http(s) URL; fails otherwise. */
	public static void load(final String fileName, final String url, final ImageView view, final String dir, final Priority priority)
	{
		final File file = findFile(view.getContext(), fileName, dir);
		if (file != null)
		{
			show(view, file, priority);
		}
		else
		{
			show(view, isUrl(url) ? url : null, priority);
		}
	}

	/** The file for fileName (a path, or a name in dir or in the pictures directory), or null when there is none. */
	public static File findFile(final Context context, final String fileName, final String dir)
	{
		if (AppUtils.isBlank(fileName) || isUrl(fileName))
		{
			return null;
		}
		File file = new File(fileName);
		if (!file.isAbsolute() || !file.isFile())
		{
			file = new File(dir != null ? dir : AppPaths.getInstance(context.getApplicationContext()).getPicturesDir(), file.getName());
		}
		return file.isFile() ? file : null;
	}

	public Bitmap loadBitmap(final String path, final Context context)
	{
		final File file = findFile(context, path, null);
		return file == null ? null : BitmapFactory.decodeFile(file.getPath());
	}

	private static boolean isUrl(final String s)
	{
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	private static void show(final ImageView view, final Object model, final Priority priority)
	{
		final ImageCallback callback = view instanceof ImageViewWithCallBack ? ((ImageViewWithCallBack) view).getImageCallBack() : null;
		if (model == null)
		{
			Glide.clear(view);
			if (callback == null || !callback.onImageFailed())
			{
				view.setImageDrawable(null);
			}
			return;
		}
		Glide.with(view.getContext()).load(model).priority(priority).listener(new RequestListener<Object, GlideDrawable>()
		{
			@Override
			public boolean onException(final Exception e, final Object m, final Target<GlideDrawable> target, final boolean first)
			{
				return callback != null && callback.onImageFailed();
			}

			@Override
			public boolean onResourceReady(final GlideDrawable resource, final Object m, final Target<GlideDrawable> target, final boolean fromCache, final boolean first)
			{
				if (callback != null)
				{
					callback.onImageLoaded();
				}
				return false;
			}
		}).into(view);
	}
}
