/*
 * Turns messages posted to this main-thread handler into dialogs on a weakly held activity, chosen
 * by msg.what: a waiting dialog, a confirm dialog built from the message's Bundle, a rate dialog
 * or a login guide. Nothing is shown once release() has run, once the activity has been collected,
 * or while it is finishing. Any exception is reported rather than thrown.
 */
package com.velbevik.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.NonCancelableConfirmDialog;
import com.velbevik.view.fragment.dialog.RateAppDialog;
import com.velbevik.view.fragment.auth.guide.LoginGuideDialog;

import java.lang.ref.WeakReference;

public final class ActivityHandler extends Handler
{
	/**
	 * Weak so that a queued message does not keep the activity alive; release() clears it and sets
	 * it to null, after which handleMessage returns at once.
	 */
	private WeakReference<BaseMainMtripActivity> activityRef;

	public ActivityHandler(BaseMainMtripActivity activity)
	{
		activityRef = new WeakReference(activity);
	}

	@Override
	public final void handleMessage(Message msg)
	{
		try
		{
			if (activityRef == null)
			{
				return;
			}
			BaseMainMtripActivity activity = (BaseMainMtripActivity) activityRef.get();
			if (activity == null)
			{
				return;
			}
			boolean finishing = activity.isFinishing();
			if (!finishing)
			{
				switch (msg.what)
				{
					case 346:
						WaitingDialog.show(activity.getSupportFragmentManager());
						break;
					case 93:
					case 95:
						// The message code itself is passed through as the waiting dialog's id.
						WaitingDialog.showWithId(activity.getSupportFragmentManager(), msg.what);
						break;
					case 310289:
						Bundle data = msg.getData();
						// A Bundle without the "cancelable" key reads as false and so gets the
						// non-cancelable dialog, which is the only one that also takes a tag.
						if (!data.getBoolean("cancelable"))
						{
							// finishing is false in both calls, since this branch only runs for an
							// activity that is not finishing.
							NonCancelableConfirmDialog.show(activity.getSupportFragmentManager()
								, data.getString("btnNegativeTxt")
								, data.getString("btnPositiveTxt")
								, data.getString("text")
								, data.getInt("id")
								, finishing
								, data.getString("data")
								, data.getString("tag"));
						}
						else
						{
							ConfirmDialogFragment.showDialog(activity.getSupportFragmentManager()
								, data.getString("btnNegativeTxt")
								, data.getString("btnPositiveTxt")
								, data.getString("text")
								, data.getInt("id")
								, finishing
								, data.getString("data"));
						}
						return;
					case 1322:
						RateAppDialog.showRateDialog(activity.getSupportFragmentManager());
						return;
					case 933:
						LoginGuideDialog.show(activity.getSupportFragmentManager());
						return;
					default:
						break;
				}
			}
			return;
		} catch (Exception e)
		{
			AndroidUtils.reportException(e, false);
		}
	}

	public final void release()
	{
		if (activityRef != null)
		{
			activityRef.clear();
			activityRef = null;
		}
	}
}
