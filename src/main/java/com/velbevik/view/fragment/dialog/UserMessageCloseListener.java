/*
 * Closes the user message dialog whenever its back button is clicked, without sending anything.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;

final class UserMessageCloseListener
  implements View.OnClickListener
{
  private final UserMessageDialog dialog;
  
  public UserMessageCloseListener(UserMessageDialog messageDialog)
  {
    this.dialog = messageDialog;
  }
  
  public final void onClick(View v)
  {
    dialog.dismiss();
  }
}
