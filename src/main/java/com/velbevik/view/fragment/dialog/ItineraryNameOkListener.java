/*
 * Handles the OK button of the itinerary name dialog. It passes the typed name to the dialog's
 * result, hides the keyboard and closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.support.v7.widget.AppCompatEditText;

import com.velbevik.tools.AndroidUtils;

final class ItineraryNameOkListener
  implements DialogInterface.OnClickListener
{
  private final ItineraryNameDialog dialog;
  private final AppCompatEditText nameField;
  
  public ItineraryNameOkListener(ItineraryNameDialog itineraryDialog, AppCompatEditText editText)
  {
    this.dialog = itineraryDialog;
    this.nameField = editText;
  }
  
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    // The text goes out exactly as typed, with no trimming. The result is sent before dismiss.
    ItineraryNameDialog.sendResultValue(dialog, nameField.getText().toString());
    AndroidUtils.hideKeyboardForFocus(dialog.getActivity());
    dialog.dismiss();
  }
}
