package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.GuideLauncher;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.navigation.ListNavigator;
import com.velbevik.view.fragment.menu.TransportDialog;

public class InternalWebViewActivity
  extends WebViewActivity
{
  private InternalPictureNavigator pictureNavigator;
  
  WebViewClient webViewClient = new WebViewClient()
  {
    @Override
    public final void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      if (InternalWebViewActivity.this.isFinishing()) {
        return;
      }
      if (InternalWebViewActivity.this.pictureNavigator != null) {
        InternalWebViewActivity.this.pictureNavigator.setItems(null, -1);
      }
      Intent intent = InternalWebViewActivity.this.getIntent();
      if (intent != null)
      {
        String script = intent.getStringExtra("webview_javascript_key");
        if (!AppUtils.isBlank(script)) {
          InternalWebViewActivity.this.webView.loadUrl(script);
        }
      }
      // Hidden on every finish, even when initServices never showed it for HTML-data pages.
      InternalWebViewActivity.this.hideProgress(95);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Blank or null URLs skip every special case and go straight to loadUrl.
      if (!AppUtils.isBlank(url))
      {
        // The close URL finishes the screen without setting a result.
        boolean isClose = "luxe://notification/close".equalsIgnoreCase(url);
        if (isClose)
        {
          InternalWebViewActivity.this.finish();
          return isClose;
        }
        boolean isRenew = url.startsWith("luxe://renew/guide_code/");
        if (isRenew)
        {
          if (!AppUtils.isBlank(url.replace("luxe://renew/guide_code/", "")))
          {
            InternalWebViewActivity.this.setResult(-1);
            InternalWebViewActivity.this.finish();
          }
          return isRenew;
        }
        boolean isPdf = url.endsWith(".pdf");
        if (isPdf)
        {
          GuideLauncher.openPdf(InternalWebViewActivity.this, url);
          return isPdf;
        }
      }
      // Returning true after loading by hand keeps navigation inside this WebView.
      view.loadUrl(url);
      return true;
    }
  };
  
  @Override
  protected final int getLayoutId()
  {
    return R.layout.internal_web_view_activity;
  }
  
  @Override
  protected final WebViewClient createWebViewClient()
  {
    return this.webViewClient;
  }
  
  @Override
  public final void handleBackPressed()
  {
    finish();
  }
  
  @Override
  protected final void initServices(Bundle bundle)
  {
    super.initServices(bundle);
    RelativeLayout previousLayout = (RelativeLayout)findViewById(R.id.previousPictureRL);
    RelativeLayout nextLayout = (RelativeLayout)findViewById(R.id.nextPictureRL);
    this.pictureNavigator = new InternalPictureNavigator(previousLayout, nextLayout);
    findViewById(R.id.openInWebViewBtn).setOnClickListener(new OpenInWebViewClickListener(this));
    View shareView = findViewById(R.id.shareBtn);
    // HAS_SHARE_FEATURE also decides below whether open-in-browser is hidden.
    boolean hasShareFeature = getIntent().getBooleanExtra("HAS_SHARE_FEATURE", false);
    if (hasShareFeature)
    {
      shareView.setVisibility(0);
      shareView.setOnClickListener(new ShareClickListener(this));
    }
    else
    {
      shareView.setVisibility(8);
    }
    View copyView = findViewById(R.id.copyTravelInfoBtn);
    if (getIntent().getBooleanExtra("SHOW_CP_T_C", false))
    {
      copyView.setVisibility(0);
      copyView.setOnClickListener(new CopyTravelInfoClickListener(this));
    }
    else
    {
      copyView.setVisibility(8);
    }
    // Progress is only shown for direct URL loads; HTML-data pages skip it.
    if (getIntent().getBooleanExtra("is_load_web_view_key", false)) {
      showProgress(95);
    }
    // Open-in-browser is gone when sharing is offered, wired when ALL_EXT_B is true (its default),
    // else INVISIBLE (4), which keeps its layout space.
    if (hasShareFeature) {
      findViewById(R.id.openInBrowserBtn).setVisibility(8);
    } else if (getIntent().getBooleanExtra("ALL_EXT_B", true)) {
      findViewById(R.id.openInBrowserBtn).setOnClickListener(new OpenInBrowserClickListener(this));
    } else {
      findViewById(R.id.openInBrowserBtn).setVisibility(4);
    }
    // WEB_VIEW_REMOVE_TOP_BOTTOM_BAR hides both the toolbar and the top bar.
    if (getIntent().getBooleanExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false))
    {
      findViewById(R.id.shareToolBarRL).setVisibility(8);
      findViewById(R.id.top_bar_layout).setVisibility(8);
    }
  }
  
  /**
   * Same as openInBrowser: both pass the url extra, not the current page, to
   * Navigator.openUrlInBrowser.
   */
  static void openInWebView(InternalWebViewActivity activity)
  {
    Navigator.openUrlInBrowser(activity.getIntent().getStringExtra("url_web_view_key"), activity);
  }
  
  static void share(InternalWebViewActivity activity)
  {
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    // Shares the launch URL as plain text through a chooser.
    intent.putExtra("android.intent.extra.TEXT", activity.getIntent().getStringExtra("url_web_view_key"));
    ShareHelper.startChooser(activity, intent);
  }
  
  static void showTransportInfo(InternalWebViewActivity activity)
  {
    TransportDialog.showForTransport(activity.getSupportFragmentManager(),
        activity.getIntent().getIntExtra("TRANSPORT_ID", -1));
  }
  
  static void openInBrowser(InternalWebViewActivity activity)
  {
    Navigator.openUrlInBrowser(activity.getIntent().getStringExtra("url_web_view_key"), activity);
  }
  
  @Override
  protected void onDestroy()
  {
    this.pictureNavigator = null;
    if (this.webViewClient != null) {
      this.webViewClient = null;
    }
    super.onDestroy();
  }
  
  /**
   * Maps the previous and next picture buttons onto WebView back and forward.
   */
  private final class InternalPictureNavigator
    extends ListNavigator<String>
  {
    public InternalPictureNavigator(View previousLayout, View nextLayout)
    {
      super(previousLayout, nextLayout, (byte) 0);
      setNextEnabled(this.nextView, false);
      setPreviousEnabled(this.previousView, false);
    }
    
    @Override
    public final void onMovedNext()
    {
      if (InternalWebViewActivity.this.webView == null) {
        return;
      }
      if (InternalWebViewActivity.this.webView.canGoForward()) {
        InternalWebViewActivity.this.webView.goForward();
      }
    }
    
    @Override
    public final void onMovedPrevious()
    {
      if (InternalWebViewActivity.this.webView == null) {
        return;
      }
      if (InternalWebViewActivity.this.webView.canGoBack()) {
        InternalWebViewActivity.this.webView.goBack();
      }
    }
    
    /**
     * The animate flag is ignored; the arrow image and view itself follow canGoForward.
     */
    @Override
    public final void setNextEnabled(View view, boolean animate)
    {
      if (InternalWebViewActivity.this.webView == null) {
        return;
      }
      boolean canGoForward = InternalWebViewActivity.this.webView.canGoForward();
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
        // When disabling, the arrow image is looked up in the whole activity rather than inside
        // view.
        InternalWebViewActivity.this.findViewById(R.id.nextPictureIV).setEnabled(canGoForward);
      }
      else
      {
        view.setEnabled(canGoForward);
      }
      view.setEnabled(canGoForward);
    }
    
    @Override
    public final void setPreviousEnabled(View view, boolean animate)
    {
      if (InternalWebViewActivity.this.webView == null) {
        return;
      }
      boolean canGoBack = InternalWebViewActivity.this.webView.canGoBack();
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
