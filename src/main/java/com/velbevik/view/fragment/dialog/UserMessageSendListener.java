/*
 * Sends the typed message and the dialog's request code to the listener, then closes the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.view.View;
import android.widget.EditText;

final class UserMessageSendListener
  implements View.OnClickListener
{
  private final UserMessageDialog dialog;
  private final EditText messageField;
  
  public UserMessageSendListener(UserMessageDialog messageDialog, EditText editText)
  {
    this.dialog = messageDialog;
    this.messageField = editText;
  }
  
  public final void onClick(View v)
  {
    // The parent fragment is checked before the host activity. If neither implements
    // UserMessageListener, the text is dropped.
    if ((dialog.getParentFragment() instanceof UserMessageDialog.UserMessageListener)) {
      ((UserMessageDialog.UserMessageListener)dialog.getParentFragment()).onMessageSubmitted(messageField.getText().toString(), dialog.getArguments().getInt("facebook-session"));
    } else if ((dialog.getActivity() instanceof UserMessageDialog.UserMessageListener)) {
      ((UserMessageDialog.UserMessageListener)dialog.getActivity()).onMessageSubmitted(messageField.getText().toString(), dialog.getArguments().getInt("facebook-session"));
    }
    // Dismisses whether or not any listener received the message.
    dialog.dismiss();
  }
}
