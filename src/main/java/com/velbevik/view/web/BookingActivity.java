/*
 * Shows a booking page in the shared web view screen, adding share and copy buttons and
 * back/forward arrows that step through the WebView history. initServices lets the base build and
 * start loading the WebView, then shows the progress indicator, which this class's client hides
 * each time a page finishes. Link clicks still go through handleUrl, where being a BookingActivity
 * makes ordinary links load in this same WebView. The ArticleInfo methods return keys built from
 * the class name and the lowercase app name, and null for caption and subtitle.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.aruba.guide.R;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.component.navigation.ListNavigator;
import com.velbevik.view.fragment.menu.TransportDialog;

public class BookingActivity
  extends WebViewActivity
  implements ArticleInfo
{
  private BookingPictureNavigator pictureNavigator;
  /**
   * Returned by createWebViewClient in place of the base client; unlike it, this client never
   * clears history, and it refreshes the arrow navigator and hides progress after each page.
   */
  WebViewClient webViewClient = new WebViewClient()
  {
    @Override
    public final void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      if (BookingActivity.this.isFinishing()) {
        return;
      }
      if (BookingActivity.this.pictureNavigator != null) {
        // Resets the navigator after each page; its enable checks read the WebView history rather
        // than any item list.
        BookingActivity.this.pictureNavigator.setItems(null, -1);
      }
      if (BookingActivity.this.webView != null)
      {
        Intent intent = BookingActivity.this.getIntent();
        if (intent != null)
        {
          String script = intent.getStringExtra("webview_javascript_key");
          if (!AppUtils.isBlank(script)) {
            BookingActivity.this.webView.loadUrl(script);
          }
        }
      }
      // Uses the same 95 that initServices passed to showProgress.
      BookingActivity.this.hideProgress(95);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      return BookingActivity.this.handleUrl(view, url);
    }
  };
  
  @Override
  public final String getAddress()
  {
    // For example, with app name "guide" this returns
    // KY_CURRENT_SUBJECT_com.velbevik.view.web.BookingActivity_guide. getInstance is called before
    // the static getAppNameLower, and its result is not kept.
    String className = getClass().getName();
    AppSettings.getInstance(getApplicationContext());
    return "KY_CURRENT_SUBJECT_" + className + "_" + AppSettings.getAppNameLower();
  }
  
  @Override
  public final String getCaption()
  {
    return null;
  }
  
  @Override
  protected final int getLayoutId()
  {
    return R.layout.guide_booking_web_view_activity;
  }
  
  @Override
  public final String getLocation()
  {
    String className = getClass().getName();
    AppSettings.getInstance(getApplicationContext());
    return "CURRENT_POSITION_POI_" + className + "_" + AppSettings.getAppNameLower();
  }
  
  @Override
  public final String getSubtitle()
  {
    return null;
  }
  
  @Override
  protected final WebViewClient createWebViewClient()
  {
    return this.webViewClient;
  }
  
  /**
   * Back always closes this screen; web history is reached only through the arrow buttons.
   */
  @Override
  public final void handleBackPressed()
  {
    finish();
  }
  
  @Override
  protected final void initServices(Bundle bundle)
  {
    super.initServices(bundle);
    Intent intent = getIntent();
    // When a NOTIFICATION_ID extra is present, that notification is cancelled; -1 stands for
    // absent.
    if ((intent != null) && (intent.getIntExtra("NOTIFICATION_ID", -1) != -1)) {
      NotificationHelper.cancelNotification(getApplicationContext(), intent.getIntExtra("NOTIFICATION_ID", -1));
    }
    findViewById(R.id.shareEmailBtn).setOnClickListener(new ShareEmailClickListener(this));
    RelativeLayout previousLayout = (RelativeLayout)findViewById(R.id.previousPictureRL);
    RelativeLayout nextLayout = (RelativeLayout)findViewById(R.id.nextPictureRL);
    this.pictureNavigator = new BookingPictureNavigator(previousLayout, nextLayout);
    View copyView = findViewById(R.id.copyTravelInfoBtn);
    // SHOW_CP_T_C shows and wires the copy travel info button; otherwise it is gone (8).
    if (getIntent().getBooleanExtra("SHOW_CP_T_C", false))
    {
      copyView.setVisibility(0);
      copyView.setOnClickListener(new BookingCopyTravelInfoClickListener(this));
    }
    else
    {
      copyView.setVisibility(8);
    }
    showProgress(95);
  }
  
  static void shareByEmail(BookingActivity activity)
  {
    // Shares the plain-text form of the url extra, not the page currently shown.
    ShareHelper.shareText(activity, WebViewHelper.toPlainText(activity.getIntent().getStringExtra("url_web_view_key"), " "));
  }
  
  static void showTransportInfo(BookingActivity activity)
  {
    // TRANSPORT_ID defaults to -1 when absent.
    TransportDialog.showForTransport(activity.getSupportFragmentManager(),
        activity.getIntent().getIntExtra("TRANSPORT_ID", -1));
  }
  
  @Override
  protected void onDestroy()
  {
    // Nulling these lets late client callbacks skip the navigator instead of touching views of a
    // destroyed screen.
    this.pictureNavigator = null;
    if (this.webViewClient != null) {
      this.webViewClient = null;
    }
    super.onDestroy();
  }
  
  /**
   * Maps the previous and next picture buttons onto WebView back and forward.
   */
  private final class BookingPictureNavigator
    extends ListNavigator<String>
  {
    public BookingPictureNavigator(View previousLayout, View nextLayout)
    {
      super(previousLayout, nextLayout, (byte) 0);
      // Runs after the base created the WebView, so both arrows start matching its empty history,
      // that is disabled.
      setNextEnabled(this.nextView, false);
      setPreviousEnabled(this.previousView, false);
    }
    
    @Override
    public final void onMovedNext()
    {
      if (BookingActivity.this.webView == null) {
        return;
      }
      if (BookingActivity.this.webView.canGoForward()) {
        BookingActivity.this.webView.goForward();
      }
    }
    
    @Override
    public final void onMovedPrevious()
    {
      if (BookingActivity.this.webView == null) {
        return;
      }
      if (BookingActivity.this.webView.canGoBack()) {
        BookingActivity.this.webView.goBack();
      }
    }
    
    /**
     * The animate flag is ignored; the inner arrow image (when view is a ViewGroup) and view
     * itself both follow canGoForward.
     */
    @Override
    public final void setNextEnabled(View view, boolean animate)
    {
      if (BookingActivity.this.webView == null) {
        return;
      }
      boolean canGoForward = BookingActivity.this.webView.canGoForward();
      if (canGoForward)
      {
        if ((view instanceof ViewGroup)) {
          view.findViewById(R.id.nextPictureIV).setEnabled(canGoForward);
        } else {
          view.setEnabled(canGoForward);
        }
      }
      else if ((view instanceof ViewGroup))
      {
        view.findViewById(R.id.nextPictureIV).setEnabled(canGoForward);
      }
      else
      {
        view.setEnabled(canGoForward);
      }
      view.setEnabled(canGoForward);
    }
    
    /**
     * Mirror of setNextEnabled for canGoBack and the previous arrow image.
     */
    @Override
    public final void setPreviousEnabled(View view, boolean animate)
    {
      if (BookingActivity.this.webView == null) {
        return;
      }
      boolean canGoBack = BookingActivity.this.webView.canGoBack();
      if (canGoBack)
      {
        if ((view instanceof ViewGroup)) {
          view.findViewById(R.id.previousPictureIV).setEnabled(canGoBack);
        } else {
          view.setEnabled(canGoBack);
        }
      }
      else if ((view instanceof ViewGroup))
      {
        view.findViewById(R.id.previousPictureIV).setEnabled(canGoBack);
      }
      else
      {
        view.setEnabled(canGoBack);
      }
      view.setEnabled(canGoBack);
    }
  }
}
