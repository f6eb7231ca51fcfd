/*
 * Hosts a WebView screen whose content and look come from intent extras. initServices inflates the
 * layout from getLayoutId, builds the WebView with the client from createWebViewClient, then
 * either loads a URL directly (with optional extra headers) or hands HTML data to LoadHtmlTask,
 * which later loads the built page into the webView field. Link clicks go through handleUrl, which
 * routes PDF, phone, mail and other links away from the normal load. Back presses walk the web
 * history, and reaching the first entry arms a one-time history clear that the page-finished
 * callback performs. onDestroy destroys the WebView and nulls the field, which is why the
 * asynchronous callbacks check it for null.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.GuideLauncher;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.BaseMtripActivity;

import java.io.File;
import java.util.HashMap;

public abstract class BaseWebViewActivity
  extends BaseMtripActivity
{
  /**
   * Set by onWebHistoryStart and consumed by the next onPageFinished, which clears the WebView
   * history once and resets the flag.
   */
  private boolean clearHistoryPending;
  protected WebView webView;
  private LinearLayout webViewContainer;
  
  public BaseWebViewActivity()
  {
    this.clearHistoryPending = false;
  }
  
  /**
   * When the URL was loaded directly, the url extra is used as a file path and that file is
   * deleted before the activity finishes.
   */
  private void finishAndDeleteTempFile()
  {
    Intent intent = getIntent();
    if (intent != null)
    {
      String url = intent.getStringExtra("url_web_view_key");
      if (intent.getBooleanExtra("is_load_web_view_key", false)) {
        new File(url).delete();
      }
    }
    finish();
  }
  
  @Override
  public void handleBackPressed()
  {
    try
    {
      // Only a focused WebView with history is stepped back; any other case finishes the activity.
      if ((this.webView.isFocused()) && (this.webView.canGoBack()))
      {
        // A page showing about:blank is never stepped back from; it falls through to finishing.
        if (!"about:blank".equalsIgnoreCase(this.webView.getUrl()))
        {
          this.webView.goBack();
          WebBackForwardList history = this.webView.copyBackForwardList();
          // A current index of 0 or less means the first history entry has been reached;
          // onWebHistoryStart then runs for HTML-data pages, or whenever that first entry is
          // about:blank.
          if ((history.getSize() > 0) && (history.getCurrentIndex() <= 0))
          {
            Intent intent = getIntent();
            if ((intent != null && !intent.getBooleanExtra("is_load_web_view_key", false))
                || "about:blank".equalsIgnoreCase(history.getItemAtIndex(0).getUrl())) {
              onWebHistoryStart();
            }
          }
          return;
        }
      }
      finishAndDeleteTempFile();
    }
    catch (Exception e)
    {
      AndroidUtils.reportException(e, false);
      finishAndDeleteTempFile();
    }
  }
  
  @Override
  protected void initServices(Bundle bundle)
  {
    super.initServices(bundle);
    getClass().getName();
    new Diagnostics();
    setContentView(getLayoutId());
    Intent intent = getIntent();
    // show_best_app switches the screen to ad mode: the top bar is hidden (8 is View.GONE), the
    // close button is shown (0 is View.VISIBLE), and a delayed runnable is posted at the end of
    // this method.
    boolean showBestApp = intent.getBooleanExtra("show_best_app", false);
    View closeView = findViewById(R.id.closePub);
    if (showBestApp)
    {
      AnalyticsLogger.logActivityView("ads");
      // Resets the stored KEY_PUB_COUNT preference to 0 whenever the ad mode is shown.
      AppPreferences.getInstance(this).putInt("KEY_PUB_COUNT", 0);
      findViewById(R.id.topNavigationBarLL).setVisibility(8);
      if (closeView != null)
      {
        closeView.setVisibility(0);
        closeView.setOnClickListener(new ClosePubClickListener(this));
      }
    }
    else if (closeView != null)
    {
      AnalyticsLogger.logActivityView("Web");
      closeView.setVisibility(8);
    }
    String title = intent.getStringExtra("title_key");
    if (!AppUtils.isBlank(title))
    {
      View titleView = findViewById(R.id.titleTV);
      if (titleView != null) {
        ((TextView)titleView).setText(title);
      }
    }
    getClass().getName();
    new Diagnostics();
    Intent webIntent = getIntent();
    // is_load_web_view_key picks the load path: true loads url_web_view_key directly, false
    // renders data_web_view_key on a background task with url as the base URL.
    Boolean isLoadUrl = Boolean.valueOf(webIntent.getBooleanExtra("is_load_web_view_key", false));
    // -18 means no background color was passed
    int backgroundColor = webIntent.getIntExtra("KW_VIEW_BKG", -18);
    String data = webIntent.getStringExtra("data_web_view_key");
    String url = webIntent.getStringExtra("url_web_view_key");
    this.webView = new WebView(this);
    // -1, -1 is MATCH_PARENT for width and height.
    this.webView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
    // Subclasses change link handling by overriding createWebViewClient; it is called once per
    // screen, here.
    this.webView.setWebViewClient(createWebViewClient());
    this.webView.setWebChromeClient(new WebViewChromeClient(this));
    WebViewHelper.configureSettings(this.webView);
    if (isLoadUrl.booleanValue())
    {
      HashMap headers;
      Intent headerIntent = getIntent();
      if (headerIntent != null) {
        // Extra HTTP headers arrive as a serialized HashMap under WEB_VIEW_EXTRA_HEADER.
        headers = (HashMap)headerIntent.getSerializableExtra("WEB_VIEW_EXTRA_HEADER");
      } else {
        headers = null;
      }
      if (headers != null) {
        this.webView.loadUrl(url, headers);
      } else {
        this.webView.loadUrl(url);
      }
    }
    else
    {
      // The WebView is added to its container below before this task's onPostExecute can run,
      // since that runs on the main thread after this method returns.
      new LoadHtmlTask(this, data, url).execute(new Void[0]);
    }
    this.webViewContainer = ((LinearLayout)findViewById(R.id.webviewLL));
    if (backgroundColor != -18)
    {
      this.webViewContainer.setBackgroundColor(backgroundColor);
      this.webView.setBackgroundColor(backgroundColor);
    }
    else
    {
      // Without a color extra the WebView is white (-1) and any background drawable is removed.
      this.webView.setBackgroundColor(-1);
      this.webView.setBackgroundResource(0);
    }
    this.webViewContainer.addView(this.webView);
    configureToolbar(false, false);
    if (showBestApp) {
      // In ad mode, ClosePubRunnable is posted to run after 10000 ms, that is 10 seconds.
      new Handler().postDelayed(new ClosePubRunnable(this), 10000L);
    }
  }
  
  protected WebViewClient createWebViewClient()
  {
    return new WebViewClient()
    {
      @Override
      public final void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        // Callbacks can still arrive after finish(); nothing is done then.
        if (BaseWebViewActivity.this.isFinishing()) {
          return;
        }
        if (BaseWebViewActivity.this.clearHistoryPending)
        {
          BaseWebViewActivity.this.clearHistoryPending = false;
          view.clearHistory();
        }
        if (BaseWebViewActivity.this.webView != null)
        {
          Intent intent = BaseWebViewActivity.this.getIntent();
          if (intent != null)
          {
            // The webview_javascript_key string is loaded into the WebView after every finished
            // page, including history moves.
            String script = intent.getStringExtra("webview_javascript_key");
            if (!AppUtils.isBlank(script)) {
              BaseWebViewActivity.this.webView.loadUrl(script);
            }
          }
        }
      }
      
      @Override
      public final boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        return BaseWebViewActivity.this.handleUrl(view, url);
      }
    };
  }
  
  /**
   * Checks run in order: a .pdf suffix, a tel: prefix, any "mailto" substring, then
   * BookingActivity loads the URL in place and every other screen opens it in a new internal web
   * view. It returns true whenever the URL was dispatched and false only when launching threw. For
   * example, a URL ending in .pdf goes to GuideLauncher.openPdf even if it also contains mailto. A
   * null URL skips the first three checks.
   */
  protected final boolean handleUrl(WebView view, String url)
  {
    try
    {
      if (url != null)
      {
        boolean isPdf = url.endsWith(".pdf");
        if (isPdf)
        {
          GuideLauncher.openPdf(this, url);
          return isPdf;
        }
      }
      if (url != null)
      {
        boolean isPhone = url.startsWith("tel:");
        if (isPhone)
        {
          AndroidUtils.dialNumber(getApplicationContext(), url);
          return isPhone;
        }
      }
      if (url != null)
      {
        boolean isMail = url.contains("mailto");
        if (isMail)
        {
          Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse(url));
          startActivity(intent);
          return isMail;
        }
      }
      if ((this instanceof BookingActivity))
      {
        view.loadUrl(url);
        return true;
      }
      Navigator.openInternalWebView(this, false, "", url);
      return true;
    }
    catch (Exception e)
    {
      // String.valueOf keeps a null URL printable in the report.
      AndroidUtils.reportExceptionWithMessage(e, true, " Can't launch " + String.valueOf(url));
      return false;
    }
  }
  
  /**
   * KY_AUTO_CLOSE decides whether closing the ad just finishes this screen or starts the guide
   * activity instead.
   */
  static void closeAd(BaseWebViewActivity activity)
  {
    if (activity.getIntent().getBooleanExtra("KY_AUTO_CLOSE", false))
    {
      activity.finish();
      return;
    }
    Navigator.startGuideActivity((Context)activity);
  }
  
  /**
   * Same choice as closeAd, but nothing happens once the activity is already finishing.
   */
  static void closeAdIfNotFinishing(BaseWebViewActivity activity)
  {
    if (!activity.isFinishing())
    {
      if (activity.getIntent().getBooleanExtra("KY_AUTO_CLOSE", false))
      {
        activity.finish();
        return;
      }
      Navigator.startGuideActivity((Context)activity);
    }
  }
  
  /**
   * Base behaviour only arms the history clear; subclasses can override to react when back
   * navigation reaches the first entry.
   */
  protected void onWebHistoryStart()
  {
    this.clearHistoryPending = true;
  }
  
  /**
   * Any layout returned must contain webviewLL, which initServices casts to LinearLayout; titleTV
   * and closePub are optional.
   */
  protected int getLayoutId()
  {
    return R.layout.web_view_activity;
  }
  
  @Override
  protected void onDestroy()
  {
    if (this.webView != null)
    {
      this.webView.destroy();
      this.webView = null;
    }
    if (this.webViewContainer != null)
    {
      this.webViewContainer.removeAllViews();
      this.webViewContainer = null;
    }
    getIntent().removeExtra("data_web_view_key");
    super.onDestroy();
  }
}
