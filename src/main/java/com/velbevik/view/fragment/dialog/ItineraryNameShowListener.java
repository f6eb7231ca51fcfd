/*
 * Finishes setting up the itinerary name dialog once it is shown, because its buttons exist only
 * from that moment. It styles them, fills in any prefill text and attaches the watcher that turns
 * OK on and off.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;

import com.velbevik.tools.AppUtils;

final class ItineraryNameShowListener
  implements DialogInterface.OnShowListener
{
  private final ItineraryNameDialog dialog;
  private final AlertDialog alertDialog;
  private final Bundle arguments;
  private final AppCompatEditText nameField;
  
  public ItineraryNameShowListener(ItineraryNameDialog itineraryDialog, AlertDialog alertDialog, Bundle arguments, AppCompatEditText editText)
  {
    this.dialog = itineraryDialog;
    this.alertDialog = alertDialog;
    this.arguments = arguments;
    this.nameField = editText;
  }
  
  public final void onShow(DialogInterface dialogInterface)
  {
    this.dialog.styleButtons(alertDialog);
    String text = arguments.getString("KY_TEXT_VALUE");
    // Empty prefill text is skipped, so the layout's hint stays visible.
    if (!AppUtils.isEmpty(text)) {
      nameField.setText(text);
    }
    // The watcher is added after the prefill, so filling in the text does not change the OK
    // button. The button is only updated on later edits.
    nameField.addTextChangedListener(new ItineraryNameTextWatcher(this.dialog, alertDialog));
  }
}
