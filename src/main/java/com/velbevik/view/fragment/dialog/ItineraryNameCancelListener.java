/*
 * Handles the Cancel button of the itinerary name dialog. It reports the negative choice to
 * ItineraryNameDialog, hides the keyboard and closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.AndroidUtils;

final class ItineraryNameCancelListener
  implements DialogInterface.OnClickListener
{
  private final ItineraryNameDialog dialog;
  
  public ItineraryNameCancelListener(ItineraryNameDialog itineraryDialog)
  {
    this.dialog = itineraryDialog;
  }
  
  public final void onClick(DialogInterface dialogInterface, int which)
  {
    // The negative result is reported before dismiss, while the dialog is still attached.
    ItineraryNameDialog.onNegativeClicked(dialog);
    AndroidUtils.hideKeyboardForFocus(dialog.getActivity());
    dialog.dismiss();
  }
}
