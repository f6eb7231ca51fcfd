/*
 * Each time the name field gains or loses focus, asks the dialog window to keep the soft keyboard
 * visible.
 */
package com.velbevik.view.fragment.dialog;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class ItineraryNameFocusListener
  implements View.OnFocusChangeListener
{
  private final AlertDialog alertDialog;
  
  public ItineraryNameFocusListener(AlertDialog alertDialog)
  {
    this.alertDialog = alertDialog;
  }
  
  public final void onFocusChange(View v, boolean hasFocus)
  {
    try
    {
      // 5 is WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE. Any exception raised here
      // is ignored.
      alertDialog.getWindow().setSoftInputMode(5);
    }
    catch (Exception e) {}
  }
}
