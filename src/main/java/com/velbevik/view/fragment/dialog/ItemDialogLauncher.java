/*
 * A view-less fragment used as a one-shot launcher: show adds it with the text in its arguments,
 * and onCreate builds a plain-text ACTION_SEND intent, starts the chooser and removes the fragment
 * again.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/** Shares an item's text through the system's share chooser. */
public class ItemDialogLauncher extends Fragment
{
	public static void show(final FragmentManager fm, final String text)
	{
		final ItemDialogLauncher launcher = new ItemDialogLauncher();
		final Bundle arguments = new Bundle();
		arguments.putString("mess", text);
		launcher.setArguments(arguments);
		// commitAllowingStateLoss lets this run even after the host has saved its state.
		fm.beginTransaction().add(launcher, ItemDialogLauncher.class.toString()).commitAllowingStateLoss();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getArguments().getString("mess"));
		startActivity(Intent.createChooser(send, null));
		// Removing itself at once keeps the fragment from staying attached after the chooser
		// starts.
		getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}
}
