/*
 * Shows a full-screen dialog where the user writes or edits a message and sends it back to whoever
 * opened it. show stores the title, previous message and caller's request code in the arguments
 * bundle. onViewCreated reads them back and wires the back and send buttons to their listener
 * classes. On send, the text and request code go to the parent fragment or host activity through
 * UserMessageListener.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AppUtils;

public class UserMessageDialog
        extends BaseDialogFragment
{
  public static void show(FragmentManager aFragmentManager, String title, String previousMessage, int requestCode)
  {
    // Any dialog already shown under this tag is removed first, so only one copy exists.
    removeExistingDialog(aFragmentManager, UserMessageDialog.class.toString());
    UserMessageDialog f = new UserMessageDialog();
    f.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
    Bundle args = new Bundle();
    args.putString("title_key", title);
    args.putString("previous_message_key", previousMessage);
    // The request code is stored under this key, and UserMessageSendListener reads it back from
    // the same key.
    args.putInt("facebook-session", requestCode);
    f.setArguments(args);
    f.show(aFragmentManager, UserMessageDialog.class.toString());
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.get_user_message_activity, container);
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    final EditText messageField = (EditText)view.findViewById(R.id.messageET);
    
    String previousMessage = getArguments().getString("previous_message_key");
    String title = getArguments().getString("title_key");
    // An empty or missing title keeps the text already in the layout.
    if (!AppUtils.isEmpty(title)) {
      ((TextView)view.findViewById(R.id.titleGuidePoiRateActivity)).setText(title);
    }
    if (!AppUtils.isEmpty(previousMessage)) {
      // Pre-fills the field so the user can edit an earlier message instead of starting over.
      messageField.setText(previousMessage);
    }
    view.findViewById(R.id.backBtn).setOnClickListener(new UserMessageCloseListener(this));
    
    view.findViewById(R.id.sendBtn).setOnClickListener(new UserMessageSendListener(this, messageField));
  }
  
  /**
   * Implemented by the caller to receive the sent text together with the request code from show.
   */
  public static abstract interface UserMessageListener
  {
    public abstract void onMessageSubmitted(String message, int requestCode);
  }
}
