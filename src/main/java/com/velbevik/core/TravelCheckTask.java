/*
 * Checks on a background thread whether a picture with the given file name is already stored. Back
 * on the main thread, it opens the journal album if one is found. Otherwise it offers a photo
 * source: the source dialog when the device has a camera, the gallery picker when it does not, and
 * nothing when storage is unavailable. Handler message 95 is sent before the check and again
 * afterwards.
 */
package com.velbevik.core;

import android.os.AsyncTask;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

public final class TravelCheckTask
{
	public static void runCheckTask(final BaseMtripFragment fragment
			, final String fileName
			, final int dialogId
			, final TripDao tripDao)
	{
		new AsyncTask()
		{
			private boolean check()
			{
				try
				{
					// Any exception counts as no picture, which leads to the photo-source path.
					return Picture.existsByFileName(fileName, tripDao);
				}
				catch (Exception e)
				{
				}
				return false;
			}

			protected final Object doInBackground(Object... paramVarArgs)
			{
				return Boolean.valueOf(check());
			}

			protected final void onPostExecute(Object result)
			{
				super.onPostExecute((Boolean)result);
				boolean isFinishing = fragment.isActivityFinishing();
				// Everything is skipped if the activity is finishing, including the closing
				// message 95.
				if (!isFinishing)
				{
					if (((Boolean)result).booleanValue())
					{
						Navigator.showJournalAlbum(fragment, dialogId);
					}
					else if (((BaseMtripActivity)fragment.getActivity()).checkStorageAvailable()) {
						if (AndroidUtils.hasCamera(fragment.getActivity().getApplicationContext()))
						{
							PhotoSourceDialog.showPhotoSourceDialog(fragment.getChildFragmentManager(), isFinishing);
						}
						else
						{
							Navigator.pickImageFromGallery(fragment);
						}
					}
					((BaseMtripActivity)fragment.getActivity()).sendArgMessage(95);
				}
			}

			protected final void onPreExecute()
			{
				super.onPreExecute();
				((BaseMtripActivity)fragment.getActivity()).sendHandlerMessage(95);
			}
		}.execute(new Void[0]);
	}
}
