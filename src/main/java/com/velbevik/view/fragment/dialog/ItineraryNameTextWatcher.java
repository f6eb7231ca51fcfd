/*
 * Keeps the OK button of the itinerary name dialog in step with the text field. The button is
 * enabled whenever the text is not empty and disabled otherwise.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.velbevik.tools.AndroidUtils;

final class ItineraryNameTextWatcher
  implements TextWatcher
{
  final ItineraryNameDialog dialog;
  final AlertDialog alertDialog;
  
  ItineraryNameTextWatcher(ItineraryNameDialog itineraryDialog, AlertDialog alertDialog)
  {
    this.dialog = itineraryDialog;
    this.alertDialog = alertDialog;
  }
  
  public final void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // -1 is DialogInterface.BUTTON_POSITIVE, which is the OK button. The null check covers the
    // case where the button does not exist.
    Button aButton = this.alertDialog.getButton(-1);
    if (aButton != null)
    {
      boolean lbEnabled = !AndroidUtils.isEmptyText(s);
      aButton.setEnabled(lbEnabled);
    }
  }
  
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  public final void afterTextChanged(Editable s) {}
}
