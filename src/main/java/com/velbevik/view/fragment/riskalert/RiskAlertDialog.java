/*
 * Shows a risk alert as a full-screen web-view dialog. showRiskAlert builds an HTML page and hands
 * it to the base dialog through createArguments. The page has a coloured title bar, whose link
 * points at the back-button URL, followed by the caller's body. When the web view reaches that
 * URL, shouldOverrideUrl dismisses the dialog. The dialog also dismisses itself when the base
 * class calls onLoadReady.
 */
package com.velbevik.view.fragment.riskalert;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.web.BaseWebViewDialog;

import java.util.Random;

public class RiskAlertDialog extends BaseWebViewDialog
{
  @Override
  protected int getLayoutResId()
  {
    return R.layout.web_view_risk_alert_dialog;
  }

  @Override
  protected boolean shouldOverrideUrl(String url)
  {
    // The match ignores case. Only this URL dismisses the dialog and returns true; any other URL
    // returns false.
    boolean isBackButton = "mtrip://back_button".equalsIgnoreCase(url);
    if (isBackButton)
    {
      dismiss();
    }
    return isBackButton;
  }

  @Override
  protected boolean isSharingEnabled()
  {
    return true;
  }

  @Override
  protected void onLoadReady()
  {
    dismiss();
  }

  public static void showRiskAlert(FragmentManager fragmentManager, String title, String body, Context context)
  {
    Random randomizer = new Random();
    // The random int forms both the tag and the first createArguments value, so successive alerts
    // almost surely get different tags.
    int unique = randomizer.nextInt();
    String fragmentTag = RiskAlertDialog.class.toString() + unique;

    BaseDialogFragment.removeExistingDialog(fragmentManager, fragmentTag);
    RiskAlertDialog fragmentToAdd = new RiskAlertDialog();
    fragmentToAdd.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

    // Masking with 0xFFFFFF drops the alpha byte so the colour fits CSS hex. For example,
    // 0xFF3366CC becomes #3366CC.
    final String bgColorCode = String.format("#%06X", (0xFFFFFF & AndroidUtils.getColorCompat(context, R.color.TGMainColor)));
    final String txtColorCode = String.format("#%06X", (0xFFFFFF & AndroidUtils.getColorCompat(context, R.color.topBarTextIconColor)));

    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("<table style=\"background-color:");
    stringBuilder.append(bgColorCode);
    stringBuilder.append("; padding:10px 5px; width:100%\"> ");
    stringBuilder.append(" <tr> ");
    stringBuilder.append("   <td style=\"padding:0px 10px 0px 0px ;\"> ");
    stringBuilder.append("     <a style=\"font-family: 'mtrip'; color: ");
    stringBuilder.append(txtColorCode);
    stringBuilder.append("; text-decoration: none; font-size: x-large;   \" ");
    stringBuilder.append("        href=\"mtrip://back_button\">\u1ea4</a> ");
    stringBuilder.append("    </td> ");
    stringBuilder.append("   <td> <font  style=\"font-size: large;\"  color=\"");
    stringBuilder.append(txtColorCode);
    stringBuilder.append("\">");
    // The title is HTML-escaped, while the body below is inserted as raw HTML.
    stringBuilder.append(title == null ? null : TextUtils.htmlEncode(title));
    stringBuilder.append(" </font>");
    stringBuilder.append("    </td> ");
    stringBuilder.append(" </tr></table>");
    final String formattedTitleBar = stringBuilder.toString();

    StringBuilder stringBuilder1 = new StringBuilder();
    stringBuilder1.append(formattedTitleBar);
    stringBuilder1.append(" <div style=\"padding:10px 10px 0px 10px\"> ");
    stringBuilder1.append(body);
    stringBuilder1.append(" </div> ");
    final String formattedBody = stringBuilder1.toString();


    Bundle args = createArguments(unique, null, false, formattedBody, title,false, -18, null, false, -1, false, false ,null,true);
    fragmentToAdd.setArguments(args);
    fragmentToAdd.show(fragmentManager, fragmentTag);
  }
}
