package com.velbevik.view.fragment.dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velbevik.dao.JournalDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.location.LocationProvider;
import com.velbevik.view.BaseMtripActivity;

/**
 * Base of the app's dialogs. A dialog's answer goes to its parent fragment, else to its activity,
 * under the id stored as "facebook-session" with the "KY_DATA" text and the "KY_CUST_DATA" object.
 */
public class BaseDialogFragment extends DialogFragment
{
	/**
	 * Receives dialog answers: handleEvent for the negative button, handleDelayedEvent for the
	 * positive one, onEventIgnored when the dialog is cancelled. An answer a host does not take is
	 * dropped.
	 */
	public interface LocationListener
	{
		default void handleEvent(int eventType, String tag, Object info)
		{
		}

		default void handleDelayedEvent(int eventType, String tag, Object info)
		{
		}

		default void onEventIgnored(int eventType)
		{
		}
	}

	public interface StateListener
	{
		void onStateChanged(int state);
	}

	public interface SyncDialogCallback
	{
		void onDialogPositive(int dialogId, String text, Object argumentData);

		void onDialogNegative(int dialogId, String text, Object argumentData);

		void onDialogDismiss();
	}

	/** Dismisses or removes the fragment shown under tag, if any. */
	public static void removeExistingDialog(final FragmentManager fm, final String tag)
	{
		final Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment instanceof DialogFragment)
		{
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}
		else if (fragment != null)
		{
			fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	public static void onPositiveClicked(final BaseDialogFragment dialog)
	{
		sendResultValue(dialog, dialog.getArguments() == null ? null : dialog.getArguments().getString("KY_DATA"));
	}

	public static void sendResultValue(final BaseDialogFragment dialog, final String value)
	{
		final Object listener = dialog.getListener();
		final int id = dialog.dialogId();
		if (listener instanceof SyncDialogCallback)
		{
			((SyncDialogCallback) listener).onDialogPositive(id, value, dialog.getCustomData());
		}
		else if (listener instanceof LocationListener)
		{
			((LocationListener) listener).handleDelayedEvent(id, value, dialog.getCustomData());
		}
	}

	public static void onNegativeClicked(final BaseDialogFragment dialog)
	{
		final Object listener = dialog.getListener();
		final String data = dialog.getArguments() == null ? null : dialog.getArguments().getString("KY_DATA");
		if (listener instanceof SyncDialogCallback)
		{
			((SyncDialogCallback) listener).onDialogNegative(dialog.dialogId(), data, dialog.getCustomData());
		}
		else if (listener instanceof LocationListener)
		{
			((LocationListener) listener).handleEvent(dialog.dialogId(), data, dialog.getCustomData());
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		super.onCancel(dialog);
		final Object listener = getListener();
		if (listener instanceof SyncDialogCallback)
		{
			((SyncDialogCallback) listener).onDialogDismiss();
		}
		else if (listener instanceof LocationListener)
		{
			((LocationListener) listener).onEventIgnored(dialogId());
		}
	}

	/** The parent fragment when it takes answers, else the activity. */
	public final Object getListener()
	{
		final Fragment parent = getParentFragment();
		if (parent instanceof LocationListener || parent instanceof SyncDialogCallback)
		{
			return parent;
		}
		return getActivity();
	}

	private int dialogId()
	{
		final Bundle arguments = getArguments();
		return arguments == null ? -1 : arguments.getInt("facebook-session", -1);
	}

	private Parcelable getCustomData()
	{
		return getArguments() == null ? null : getArguments().getParcelable("KY_CUST_DATA");
	}

	/** Also true while the dialog is detached. */
	public boolean isActivityFinishing()
	{
		return getActivity() == null || getActivity().isFinishing();
	}

	/** 1147 when granted, 1140 when the permission was asked for under requestCode. */
	public final int checkLocationPermission(final int requestCode)
	{
		if (Build.VERSION.SDK_INT < 23 || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			return 1147;
		}
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
		return 1140;
	}

	/**
	 * Asks for the device position for the control id: the permission first (request 51), then the
	 * last known position, else a location request whose result the next ask finds.
	 */
	public void requestLocation(final int id, final boolean ask)
	{
		if (checkLocationPermission(51) != 1147)
		{
			return;
		}
		final Location last = LocationProvider.getInstance().getLastLocation();
		if (last != null)
		{
			onLocationResult(51, id, last);
			return;
		}
		LocationService.requestLocationForActivity((BaseMtripActivity) getActivity(), ask, id);
	}

	/** The position asked for with requestLocation. */
	public void onLocationResult(final int requestCode, final int id, final Location location)
	{
	}

	public final JournalDao getJournalDao()
	{
		return ((BaseMtripActivity) getActivity()).getTripDao();
	}
}
