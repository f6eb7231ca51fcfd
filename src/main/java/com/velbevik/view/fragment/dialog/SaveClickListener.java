/*
 * Makes the geofence dialog's save button run activateGeofence, which checks permissions and
 * starts tracking.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class SaveClickListener
  implements View.OnClickListener
{
  private final GeofenceSettingsDialog dialog;
  
  public SaveClickListener(GeofenceSettingsDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public final void onClick(View view)
  {
    dialog.activateGeofence();
  }
}
