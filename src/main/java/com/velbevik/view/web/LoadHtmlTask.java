/*
 * Builds an HTML page from the given data on a background thread, then loads it into the
 * activity's web view with url as the base URL. buildContent runs in doInBackground, and its
 * string, or null on failure, reaches onPostExecute on the UI thread.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;

final class LoadHtmlTask
  extends AsyncTask
{
  final BaseWebViewActivity activity;
  final String data;
  final String url;
  
  LoadHtmlTask(BaseWebViewActivity activity, String data, String url)
  {
    this.activity = activity;
    this.data = data;
    this.url = url;
  }
  
  private String buildContent()
  {
    Context context;
    boolean showBestApp;
    String copyright = "";
    try
    {
      context = this.activity.getApplicationContext();
      showBestApp = this.activity.getIntent().getBooleanExtra("show_best_app_new", true);
    }
    catch (Exception e)
    {
      AndroidUtils.reportException(e, false);
      return null;
    }
    if (showBestApp)
    {
      try
      {
        copyright = Picture.getHeaderCopyright(TripDao.getInstance(this.activity.getApplicationContext()));
      }
      catch (Exception e)
      {
        AndroidUtils.reportException(e, false);
      }
    }
    try
    {
      return WebViewHelper.buildHtmlPage(context, this.data, copyright, this.activity, showBestApp, false);
    }
    catch (Exception e)
    {
      AndroidUtils.reportException(e, false);
      return null;
    }
  }
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    return buildContent();
  }
  
  @Override
  protected final void onPostExecute(Object result)
  {
    String html = (String)result;
    super.onPostExecute(html);
    // The activity may have finished or dropped its web view while the task ran, so loading is
    // skipped then.
    if ((!this.activity.isFinishing()) && (this.activity.webView != null)) {
      this.activity.webView.loadDataWithBaseURL(this.url, html, "text/html", "utf-8", null);
    }
  }
}
