/*
 * Closes the geofence settings dialog it was built with whenever the view it is attached to is
 * clicked.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class DismissClickListener
  implements View.OnClickListener
{
  private final GeofenceSettingsDialog dialog;
  
  public DismissClickListener(GeofenceSettingsDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public final void onClick(View v)
  {
    dialog.dismiss();
  }
}
