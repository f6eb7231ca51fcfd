/*
 * show closes any earlier prompt, then stores the title, the message, the request code under
 * "facebook-session" and the start text under "KY_DATA"; onCreateDialog puts that start text in an
 * EditText. OK sends the typed text through sendResultValue, while Cancel goes through
 * onNegativeClicked, which reports the stored KY_DATA value, not what was typed.
 */
package com.velbevik.view.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.aruba.guide.R;

/** Asks for a text: OK sends it as the answer's text under the request code, Cancel the negative answer. */
public class PromptDialog extends BaseDialogFragment
{
	public static void show(final FragmentManager fm, final String title, final String message, final int requestCode, final String value)
	{
		removeExistingDialog(fm, PromptDialog.class.toString());
		final PromptDialog dialog = new PromptDialog();
		final Bundle arguments = new Bundle();
		arguments.putString("title_key", title);
		arguments.putString("KY_TEXT", message);
		arguments.putInt("facebook-session", requestCode);
		arguments.putString("KY_DATA", value);
		dialog.setArguments(arguments);
		dialog.show(fm, PromptDialog.class.toString());
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		// A new field is made on each dialog creation and prefilled from the arguments.
		final EditText field = new EditText(getActivity());
		field.setText(getArguments().getString("KY_DATA"));
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title_key"))
				.setMessage(getArguments().getString("KY_TEXT"))
				.setView(field)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface d, final int which)
					{
						// The field is read at click time, so edits are sent; an emptied field
						// sends an empty string, not null.
						sendResultValue(PromptDialog.this, field.getText().toString());
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface d, final int which)
					{
						onNegativeClicked(PromptDialog.this);
					}
				})
				.create();
	}
}
