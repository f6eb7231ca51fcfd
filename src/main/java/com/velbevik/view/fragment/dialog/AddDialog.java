/*
 * Extends the add-to-trip dialog for a single POI: show packs the POI id into arguments, onCreate
 * copies it into AppPreferences under a key built from this class's name, and onDismiss tells the
 * host when the confirm button was left disabled.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;

/** The add-to-trip dialog for one place; once the place is added, the host hears onAddPoi. */
public class AddDialog extends AddToTripDialog
{
	public interface DialogCallback
	{
		void onAddPoi();
	}

	public static void show(final FragmentManager fm, final int poiId)
	{
		removeExistingDialog(fm, AddDialog.class.toString());
		final AddDialog dialog = new AddDialog();
		final Bundle arguments = new Bundle();
		arguments.putInt("facebook-session", 4223);
		arguments.putInt("ID_POI_KEY", poiId);
		dialog.setArguments(arguments);
		dialog.show(fm, AddDialog.class.toString());
	}

	/** The place goes where AddToTripDialog reads it, keyed by this class. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppSettings.getInstance(getContext());
		// getArguments must be set, as show does; without it this line throws
		// NullPointerException.
		AppPreferences.getInstance(getContext()).putInt("id_poi_key_of_br_" + AddDialog.class.getName() + "_" + AppSettings.getAppNameLower(), getArguments().getInt("ID_POI_KEY"));
	}

	@Override
	public void onDismiss(final DialogInterface dialogInterface)
	{
		// Both are read before super.onDismiss runs; a disabled confirm button counts as the POI
		// having been added.
		final boolean added = confirmButton != null && !confirmButton.isEnabled();
		final Object host = getParentFragment() instanceof DialogCallback ? getParentFragment() : getActivity();
		super.onDismiss(dialogInterface);
		if (added && host instanceof DialogCallback)
		{
			((DialogCallback) host).onAddPoi();
		}
	}
}
