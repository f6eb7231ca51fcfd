/*
 * Builds an alert dialog with one text field for naming an itinerary, with OK and Cancel buttons.
 * Title, prefill text, hint and input type travel in the arguments bundle. Separate listener
 * classes take care of each job: OK sends the text, Cancel reports the negative choice, showing
 * the dialog fills in the text and watches it to enable or disable OK, and focus changes force the
 * keyboard to stay visible.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public class ItineraryNameDialog
        extends ConfirmDialogFragment
{
  public static ItineraryNameDialog newInstance(String title)
  {
    // Uses empty prefill text and an empty hint. An input type of -1 leaves the field with the
    // input type from its layout.
    return newInstance(title, "", -1, "");
  }
  
  public static ItineraryNameDialog newInstance(String title, String text, int inputType, String aHint)
  {
    ItineraryNameDialog f = new ItineraryNameDialog();
    
    Bundle bundle = new Bundle();
    // Stores the fixed value 570139 under the key UserMessageDialog uses for its request code.
    bundle.putInt("facebook-session", 570139);
    bundle.putString("title_key", title);
    bundle.putString("KY_TEXT_VALUE", text);
    bundle.putInt("inputType", inputType);
    bundle.putString("hint", aHint);
    f.setArguments(bundle);
    return f;
  }
  
  @Override
  protected AlertDialog createDialog()
  {
    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_itinerary_name, null);
    AppCompatEditText editText = (AppCompatEditText)view.findViewById(R.id.textET);
    
    Bundle args = getArguments();
    
    editText.setHint(args.getString("hint"));
    int inputType = args.getInt("inputType");
    // -1 means keep the input type set in the layout.
    if (inputType != -1) {
      editText.setInputType(inputType);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
    
    builder.setPositiveButton(R.string.OK, new ItineraryNameOkListener(this, editText));
    builder.setNegativeButton(R.string.Cancel, new ItineraryNameCancelListener(this));
    builder.setView(view);
    builder.setTitle(args.getString("title_key"));
    
    AlertDialog alertDialog = builder.setMessage(args.getString("KY_TEXT")).create();
    // The focus and show listeners need the built AlertDialog, so they are attached only after
    // create.
    editText.setOnFocusChangeListener(new ItineraryNameFocusListener(alertDialog));
    alertDialog.setOnShowListener(new ItineraryNameShowListener(this, alertDialog, args, editText));
    
    return alertDialog;
  }
  

  public void onDismiss(DialogInterface dialog)
  {
    // Hides the keyboard on every dismissal, including back presses and outside taps.
    AndroidUtils.hideKeyboardForFocus(getActivity());
    
    super.onDismiss(dialog);
  }
}
