/*
 * Web view screen for the info tab whose back press first walks the WebView history while it is
 * focused, and only when none is left deletes the temporary file of a directly loaded URL and
 * opens the map instead of finishing.
 */
package com.velbevik.view.web;

import android.app.Activity;
import android.content.Intent;

import com.aruba.guide.R;
import com.velbevik.Navigator;

import java.io.File;

public class InfoTabWebViewActivity
  extends WebViewActivity
{
  @Override
  protected final int getLayoutId()
  {
    return R.layout.info_tab_web_view_activity;
  }
  
  @Override
  public final void handleBackPressed()
  {
    if ((this.webView.isFocused()) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      String url = intent.getStringExtra("url_web_view_key");
      if (intent.getBooleanExtra("is_load_web_view_key", false)) {
        new File(url).delete();
      }
    }
    Navigator.openMap((Activity)this);
  }
}
