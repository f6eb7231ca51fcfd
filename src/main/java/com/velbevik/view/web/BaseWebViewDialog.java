/*
 * Hosts a full-screen dialog that shows either a remote URL or an HTML page built in the
 * background, inside a WebView placed in a FrameLayout container. The static factories pack every
 * option into the fragment's argument Bundle, and onViewCreated reads that Bundle back to set up
 * the title, the buttons, the navigation arrows and the web view clients. HistoryWebViewClient
 * counts history entries added while a page is still loading in the shared historyDepth field, and
 * goBackOrClose uses that count so one back press skips them all. A popup WebView created for
 * child windows sits on top of the main one until it is closed, and onDestroy releases both.
 */
package com.velbevik.view.web;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.navigation.ListNavigator;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.travel.GuideLoadVoyageActivity;

import java.util.HashMap;

/**
 * Dialog used to display a web page or some html code.
 */
public class BaseWebViewDialog extends BaseLocationFragment {
    /**
     * Null unless the layout has both arrow views; built before webView exists, so its enable
     * checks return early during construction.
     */
    PageNavigator nav;
    /**
     * Number of history entries added while the current page was still loading; shared by the main
     * and popup clients and consumed by goBackOrClose.
     */
    protected int historyDepth = 0;
    /**
     * Created in onViewCreated and nulled in onDestroy, which is why the async HTML load and the
     * navigator check it for null.
     */
    WebView webView;
    protected View loadingViewProgress;
    /**
     * Only one popup is tracked: a second onCreateWindow overwrites the reference, and every close
     * path removes it from the container and nulls it.
     */
    WebView popupWebView;
    /**
     * Holds the main web view, and any popup is added after it so the popup draws on top.
     */
    FrameLayout webviewContainerLL;
    private static final String TYPE_HTML = "text/html";
    private static final String ENCODING_UTF_8 = "utf-8";

    /**
     * Packs every dialog option under the Bundle keys that onViewCreated, the click listeners and
     * the web clients read back. The "force new dialog" flag is always the inverse of isDataUrl,
     * so it is true for HTML content and false for URLs, and "showClosedBtn" is always stored as
     * false.
     */
    protected static Bundle createArguments(int ii, String dataUrl, boolean isDataUrl, String htmlData, String title, boolean isNew, int backgroudColor, String notifierJs, boolean showCopyTrip, int transportId, boolean isPub, boolean removeTopAndBottomBar, HashMap<String, String> extraheaders, boolean forceDismissOnClose) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", ii);
        bundle.putString("data_web_view_key", htmlData);
        bundle.putString("url_web_view_key", dataUrl);
        bundle.putBoolean("is_load_web_view_key", isDataUrl);
        bundle.putString("title_key", title);
        bundle.putBoolean("show_best_app_new", isNew);
        bundle.putInt("KW_VIEW_BKG", backgroudColor);
        bundle.putString("webview_javascript_key", notifierJs);
        bundle.putBoolean("SHOW_CP_T_C", showCopyTrip);
        bundle.putInt("TRANSPORT_ID", transportId);
        bundle.putBoolean("url_web_force_new_dialog_for_new_url_key", !isDataUrl);
        bundle.putBoolean("HAS_SHARE_FEATURE", isPub);
        bundle.putBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", removeTopAndBottomBar);
        bundle.putBoolean("showClosedBtn", false);
        bundle.putBoolean("force_dismiss", forceDismissOnClose);
        bundle.putSerializable("WEB_VIEW_EXTRA_HEADER", extraheaders);
        return bundle;
    }

    /**
     * Called in order to show the web dialog.
     *
     * @param fm         the fragment manager used to open the dialog from the activity.
     * @param id         the dialog's identifier.
     * @param url        the url to show.
     * @param loadInHtml ignored; the url is always loaded.
     * @param isPub      true to offer the share button.
     */
    public static void openUrlDialog(FragmentManager fm, int id, String url, boolean loadInHtml, boolean isPub) {
        // Passing -18 as the colour leaves the default white web view background, since
        // onViewCreated only applies a colour that differs from -18.
        openUrlDialogWithOptions(fm, id, url, true, null, null, false, -18, isPub);
    }

    /**
     * Shows a URL or HTML dialog with no notifier script, no copy button, transport id -1, the top
     * bar kept, no extra headers and dismissal forced on close.
     */
    public static BaseWebViewDialog openUrlDialogWithOptions(
            FragmentManager fm, int id, String dataUrl, boolean isDataUrl, String htmlData, String title,
            boolean isNew, int backgroudColor, boolean isPub) {
        return showUrlDialog(fm, id, dataUrl, isDataUrl, htmlData, title, isNew, backgroudColor, null, false, -1, isPub, false, null, true);
    }

    public static BaseWebViewDialog showUrlDialog(FragmentManager fm, int id, String dataUrl, boolean isDataUrl, String htmlData, String title,
                                                  boolean isNew, int backgroudColor, String notifierJs, boolean showCopyTrip, int transportId, boolean isPub, boolean removeTopAndBottomBar, HashMap<String, String> extraHeaders, boolean forceDismissOnClose) {
        // One dialog per id. For example, id 3 gives "class
        // com.velbevik.view.web.BaseWebViewDialog3", and any dialog under that tag is removed first.
        String fragment_tag = BaseWebViewDialog.class.toString() + id;
        BaseDialogFragment.removeExistingDialog(fm, fragment_tag);
        BaseWebViewDialog dialog = new BaseWebViewDialog();
        // Full-screen theme, so the dialog covers the activity; the transparent window background
        // is set later in onCreateDialog.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle arguments = createArguments(id, dataUrl, isDataUrl, htmlData, title, isNew, backgroudColor, notifierJs, showCopyTrip, transportId, isPub, removeTopAndBottomBar, extraHeaders, true);
        dialog.setArguments(arguments);
        dialog.show(fm, fragment_tag);
        return dialog;
    }

    /**
     * Destroys both web views before dropping them, empties the container and releases the
     * navigator; super runs last so these fields are still reachable when cleanup happens.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (popupWebView != null) {
            popupWebView.destroy();
            popupWebView = null;
        }
        if (webviewContainerLL != null) {
            webviewContainerLL.removeAllViews();
            webviewContainerLL = null;
        }
        loadingViewProgress = null;
        if (nav != null) {
            nav.release();
        }
        nav = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getClass().getName();
        new Diagnostics();
        // The arrow navigator is only created when the layout provides both the previous and the
        // next view.
        loadingViewProgress = view.findViewById(R.id.loadingViewProgress);
        View previousPictureIV = view.findViewById(R.id.previousPictureIV);
        View nextPictureIV = view.findViewById(R.id.nextPictureIV);
        if (nextPictureIV != null && previousPictureIV != null) {
            nav = new PageNavigator(previousPictureIV, nextPictureIV);
        }
        getClass().getName();
        new Diagnostics();

        Bundle bundle = getArguments();
        if (bundle != null) {
            //the top layout can be hidden
            if (bundle.getBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false)) {
                View action_bar = view.findViewById(R.id.top_bar_layout);
                if (action_bar != null) {
                    action_bar.setVisibility(View.GONE);
                }
            }
            // Title
            String title = bundle.getString("title_key");
            if (!AppUtils.isBlank(title)) {
                TextView titleTxt = (TextView) view.findViewById(R.id.titleTV);
                if (titleTxt != null) {
                    titleTxt.setText(title);
                }
            }

            // The spinner is only shown in URL mode; onPageFinished hides it again.
            boolean isDataUrl = bundle.getBoolean("is_load_web_view_key", false);
            if (loadingViewProgress != null) {
                loadingViewProgress.setVisibility(isDataUrl ? View.VISIBLE : View.GONE);
            }
            final String dataUrlString = bundle.getString("url_web_view_key");
            if (nav != null) {
                // The flag is false only for URL dialogs, so the arrows show for URLs and stay
                // hidden for HTML content or when the key is missing.
                int visibility = bundle.getBoolean("url_web_force_new_dialog_for_new_url_key", true) ? View.GONE : View.VISIBLE;
                nav.setNavigationVisibility(visibility);
            }
            //Share button and feature if necessary
            View shareBtn = view.findViewById(R.id.shareBtn);
            if (shareBtn != null) {
                // Sharing needs both URL mode and the share flag; the listener shares the initial
                // URL, not whatever page the user has reached.
                if (isDataUrl && bundle.getBoolean("HAS_SHARE_FEATURE", false)) {
                    shareBtn.setVisibility(View.VISIBLE);
                    ShareClickListener listener = new ShareClickListener(this, dataUrlString);
                    shareBtn.setOnClickListener(listener);
                } else {
                    shareBtn.setVisibility(View.GONE);
                }
            }
            // -18 here means no colour was supplied.
            int bkgColor = bundle.getInt("KW_VIEW_BKG", -18);
            String htmlData = bundle.getString("data_web_view_key");
            FragmentActivity activity = getActivity();

            webView = new WebView(activity);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Main client: it adds deferral to the subclass hook, hands links off after the first
            // page load, and runs the notifier script on page completion.
            webView.setWebViewClient(new HistoryWebViewClient() {

                // Stays false until the first onPageFinished, so links or redirects met during the
                // initial load are always left to the WebView.
                private boolean pageLoaded = false;

                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Calls super first so that historyDepth is reset when a new navigation starts
                    // after a finished page.
                    super.shouldOverrideUrlLoading(view, url);
                    boolean result = shouldOverrideUrl(url);
                    if (result) {
                        return result;
                    }
                    // Returning false lets the WebView load the URL itself. That happens for the
                    // initial URL, for any URL before the first page has finished, and whenever
                    // openLink is not called.
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        String dataUrl = bundle.getString("url_web_view_key");
                        if (!url.equalsIgnoreCase(dataUrl)) {
                            int webViewId = bundle.getInt("id");
                            if (pageLoaded) {
                                // Since this branch runs only after a page has loaded, the id
                                // passed on is always the dialog id plus 1, for example 4 for
                                // dialog 3; the force flag defaults to true when absent.
                                result = AndroidUtils.openLink(url, (BaseMtripActivity) getActivity(),
                                        webViewId + (pageLoaded ? 1 : 0),
                                        bundle.getBoolean("url_web_force_new_dialog_for_new_url_key", pageLoaded));
                            }
                        }

                    }
                    return result;
                }

                @Override
                public final void onPageFinished(WebView view, String url) {
                    // Super runs first so HistoryWebViewClient marks the page as finished before
                    // anything else here.
                    super.onPageFinished(view, url);

                    // Skips all work when the hosting activity is gone, because the callback can
                    // arrive after the screen has been torn down.
                    if (isActivityGone()) {
                        return;
                    }
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        String notifierJs = bundle.getString("webview_javascript_key");
                        if (!AppUtils.isBlank(notifierJs)) {
                            // Runs after every finished page, not only the first one, because the
                            // script string is loaded into the same web view each time.
                            webView.loadUrl(notifierJs);
                        }
                    }
                    pageLoaded = true;
                    if (loadingViewProgress != null) {
                        loadingViewProgress.setVisibility(View.GONE);
                    }
                    if (nav != null && bundle != null) {
                        boolean forceNew = bundle.getBoolean("url_web_force_new_dialog_for_new_url_key", true);
                        if (!forceNew) {
                            // Only URL dialogs, which have navigation arrows, reset the navigator
                            // to position -1.
                            nav.setPosition(-1);
                        }
                    }

                }

                // On API 24 and above, redirects are always followed inside the WebView. Other
                // requests go to the default WebViewClient implementation, which delegates to the
                // String overload above.
                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= 24 && request.isRedirect()) {
                        return false;
                    }
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            // Handles child windows opened by the page by stacking a popup WebView over the main
            // one.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Returning false leaves console messages to the WebView's default handling.
                    return false;
                }

                @Override
                public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    // The popup runs JavaScript and uses the popup client, which keeps the allowed
                    // host in the popup and sends other links to openLink.
                    popupWebView = new WebView(BaseWebViewDialog.this.getContext());
                    popupWebView.setVerticalScrollBarEnabled(false);
                    popupWebView.setHorizontalScrollBarEnabled(false);
                    popupWebView.setWebViewClient(new FacebookOAuthWebViewClient());
                    popupWebView.getSettings().setJavaScriptEnabled(true);
                    popupWebView.setLayoutParams(new FrameLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    webviewContainerLL.addView(popupWebView);
                    // The new window only receives content once the popup is attached to the
                    // transport and the message is sent back; returning true confirms the window
                    // was created.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(popupWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public final void onCloseWindow(WebView window) {
                    // Hides the popup before removing it, then clears the field so goBackOrClose
                    // goes back to the main web view's history.
                    if (popupWebView != null) {
                        popupWebView.setVisibility(View.GONE);
                        webviewContainerLL.removeView(popupWebView);
                        popupWebView = null;
                    }
                }
            });
            WebViewHelper.configureSettings(webView);

            // The HTML string is passed as the url parameter and the URL as baseUrl; loadContent
            // reads them by mode.
            this.loadContent(htmlData, dataUrlString, isDataUrl);

            webviewContainerLL = (FrameLayout) this.getView().findViewById(R.id.webviewLL);
            // A custom colour is applied to both the container and the web view; otherwise only
            // the web view is touched.
            if (bkgColor != -18) {
                webviewContainerLL.setBackgroundColor(bkgColor);
                webView.setBackgroundColor(bkgColor);

            } else {
                webView.setBackgroundColor(Color.WHITE);
                webView.setBackgroundResource(0);
            }
            webviewContainerLL.addView(webView);

            // Close button for pub pages or when requested
            View closePub = this.getView().findViewById(R.id.closePub);
            if (closePub != null) {

                // Shown when the "is_pub" or "showClosedBtn" argument is true.
                if (getArguments() != null && (getArguments().getBoolean("is_pub") || getArguments().getBoolean("showClosedBtn"))) {
                    closePub.setVisibility(View.VISIBLE);
                    CloseClickListener listener = new CloseClickListener(this);
                    closePub.setOnClickListener(listener);
                } else {
                    closePub.setVisibility(View.GONE);
                }
            }

            // Configure back
            View backBtn = this.getView().findViewById(R.id.backBtnLL);
            if (backBtn != null) {
                backBtn.setOnClickListener(new BackClickListener(this));
            }

            // Copy travel info button
            View copyTravelInfoBtn = this.getView().findViewById(R.id.copyTravelInfoBtn);
            if (copyTravelInfoBtn != null) {
                // Visible only when the arguments ask for the copy button; its listener opens the
                // dialog for the stored transport id.
                if (getArguments().getBoolean("SHOW_CP_T_C", false)) {
                    copyTravelInfoBtn.setVisibility(View.VISIBLE);
                    CopyClickListener listener = new CopyClickListener(this);
                    copyTravelInfoBtn.setOnClickListener(listener);
                } else {
                    copyTravelInfoBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Routes the back key to goBackOrClose instead of cancelling the dialog, ignores touches
     * outside it, and removes the title bar. The transparent window background lets the layout
     * draw its own background.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public final void onBackPressed() {
                goBackOrClose();
            }
        };
        dialog.setCancelable(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Works in this order: the popup's redirect chain, then closing the popup, then the main web
     * view's history, and only then leaving the dialog.
     */
    protected final void goBackOrClose() {
        boolean webCanGoBack = false;
        if (webView != null && !isActivityGone()) {
            if (popupWebView != null) {
                // Goes back historyDepth steps in one go, so a chain of redirects counts as one
                // entry. For example, a depth of 2 calls goBack twice and then resets the depth to
                // 0.
                if (popupWebView.canGoBack() && historyDepth > 0) {
                    while (historyDepth > 0) {
                        popupWebView.goBack();
                        historyDepth--;
                    }
                    historyDepth = 0;
                } else {
                    popupWebView.setVisibility(View.GONE);
                    webviewContainerLL.removeView(popupWebView);
                    popupWebView = null;
                }
                // Any press while a popup exists is consumed, whether it stepped back or closed
                // the popup.
                webCanGoBack = true;
            } else {
                // In the main web view, a zero depth still allows a single ordinary goBack when
                // history exists.
                webCanGoBack = webView.canGoBack();
                if (webCanGoBack) {
                    if (historyDepth > 0) {
                        while (historyDepth > 0) {
                            webView.goBack();
                            historyDepth--;
                        }
                        historyDepth = 0;
                    } else {
                        webView.goBack();
                    }
                }
            }
        }
        if (webCanGoBack) {
            return;
        }

        // Reached only when no history step was taken, or when the web view or activity is already
        // gone.
        boolean forceDismiss = (getArguments() != null && getArguments().getBoolean("force_dismiss", false));

        boolean isLoadVoayge = false;
        // Inside GuideLoadVoyageActivity, a DefaultWebViewActivity instance always dismisses,
        // whatever the force flag says.
        if (getActivity() instanceof GuideLoadVoyageActivity){
            isLoadVoayge = this instanceof DefaultWebViewActivity;
        }

        // Without force_dismiss and outside that case, the whole host activity is finished instead
        // of just the dialog.
        boolean cannotDismiss = !(forceDismiss || isLoadVoayge);
        if (cannotDismiss) {
            getActivity().finish();
        } else {
            this.dismiss();
        }
    }

    /**
     * Location results are ignored, because isLocationAllowed always returns false.
     */
    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {
        // nothing
    }

    /**
     * Reports to BaseLocationFragment that this dialog does not use location.
     */
    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    /**
     * URL mode loads baseUrl directly, adding the stored extra headers when present. Otherwise the
     * page is built on a background thread and loaded with baseUrl as its base, so relative links
     * resolve against it.
     */
    protected void loadContent(final String url, final String baseUrl, Boolean isDataUrl) {
        if (isDataUrl) {
            HashMap<String, String> more = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                // The headers come back from the Bundle as the HashMap stored by createArguments,
                // or null when none were given.
                more = (HashMap<String, String>) arguments.getSerializable("WEB_VIEW_EXTRA_HEADER");
            }
            if (more != null) {
                webView.loadUrl(baseUrl, more);
            } else {
                webView.loadUrl(baseUrl);
            }
        } else {
            AsyncTask<Void, Void, String> backgroundAsync = new AsyncTask<Void, Void, String>() {
                @Override
                protected final String doInBackground(Void... params) {
                    return buildHtml();
                }

                private String buildHtml() {
                    String html = null;
                    try {
                        Context context = getContext();
                        boolean showBestApp = getArguments().getBoolean("show_best_app_new", true);
                        String icon = "";
                        if (showBestApp) {
                            try {
                                icon = Picture.getHeaderCopyright(TripDao.getInstance(getContext()));
                            } catch (Exception e) {
                                // A failed icon lookup is reported but still builds the page, with
                                // an empty icon.
                                AndroidUtils.reportException(e, isSharingEnabled());
                            }
                        }
                        html = WebViewHelper.buildHtmlPage(context, url, icon, (BaseMtripActivity) getActivity(), showBestApp, isSharingEnabled());
                    } catch (Exception e) {
                        // Any other failure is reported and leaves html null.
                        AndroidUtils.reportException(e, false);
                    }
                    return html;
                }

                @Override
                protected final void onPostExecute(String html) {
                    super.onPostExecute(html);
                    // The build can outlive the fragment, and onDestroy nulls webView, so both
                    // checks must pass before loading.
                    if (!isActivityGone() && webView != null) {
                        webView.loadDataWithBaseURL(baseUrl, html, BaseWebViewDialog.TYPE_HTML, BaseWebViewDialog.ENCODING_UTF_8, null);
                    }
                }
            };
            backgroundAsync.execute();
        }
    }

    /**
     * Layout hook; subclasses swap the layout while keeping the same view ids.
     */
    protected int getLayoutResId() {
        return R.layout.web_view_dialog;
    }

    /**
     * Subclass hook: returning true consumes the URL before the main client's link handling runs.
     */
    protected boolean shouldOverrideUrl(String url) {
        return false;
    }

    /**
     * Called by CloseClickListener; empty here, so the close button does nothing unless a subclass
     * overrides this.
     */
    protected void onLoadReady() {

    }

    /**
     * Passed to the HTML page builder and to exception reporting during the icon lookup.
     */
    protected boolean isSharingEnabled() {
        return false;
    }

    /**
     * Tracks redirect chains. A navigation started after a finished page resets historyDepth, and
     * each history update before onPageFinished adds one to it.
     */
    protected class HistoryWebViewClient extends WebViewClient {

        /**
         * Starts true, so the first URL override resets the depth.
         */
        private boolean pageFinished = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false always lets the WebView load the URL; only the depth is touched.
            if (pageFinished) {
                historyDepth = 0;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Entries added while loading count as one user step. For example, A, then B
            // redirecting to C, gives depth 2 if both updates arrive before C finishes.
            if (!pageFinished) {
                historyDepth++;
            }
        }
    }

    /**
     * Popup client: it keeps navigation inside the popup only for the allowed host and closes the
     * popup once the OAuth dialog page finishes.
     */
    private final class FacebookOAuthWebViewClient extends HistoryWebViewClient {

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Super first, to keep historyDepth resetting for the popup too.
            super.shouldOverrideUrlLoading(view, url);
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // A URL with a blank host skips the host check and is passed to openLink, as any other
            // host is, with the dialog id plus 1 and the force flag set; only the matching host
            // returns false and stays in the popup.
            boolean result = AppUtils.isBlank(host);
            if (!result && (host.equals("m.facebook.com") || host.equals("m.facebook.com"))) {
                result = false;
            } else {
                Bundle bundle = getArguments();
                int webViewId = bundle.getInt("id");
                result = AndroidUtils.openLink(url, (BaseMtripActivity) getActivity(), webViewId + 1, true);
            }
            return result;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // The popup closes itself when a finished page's host and URL contain the OAuth dialog
            // strings below, which returns the user to the main page.
            if (!AppUtils.isBlank(host) && !AppUtils.isBlank(url)) {
                if (host.contains("facebook") && url.contains("dialog/oauth")) {
                    if (popupWebView != null) {
                        popupWebView.setVisibility(View.GONE);
                        webviewContainerLL.removeView(popupWebView);
                        popupWebView = null;
                    }
                }
            }
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The request is neither proceeded nor cancelled.
        }
    }

    /**
     * Drives the arrow views from the main web view's history, with enabled states read from
     * canGoBack and canGoForward rather than from the values passed in.
     */
    private final class PageNavigator extends ListNavigator<String> {

        public PageNavigator(View previousView, View nextView) {
            super(previousView, nextView);
            // The web view does not exist yet when the navigator is built, so these calls return
            // early and both views are disabled directly below.
            this.setNextEnabled(nextView, false);
            this.setPreviousEnabled(previousView, false);
            if (nextView != null && previousView != null) {
                nextView.setEnabled(false);
                previousView.setEnabled(false);
            }
        }

        @Override
        public final void onMovedPrevious() {
            if (webView == null) {
                return;
            }
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }

        @Override
        public final void onMovedNext() {
            if (webView == null) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }

        @Override
        public final void setNextEnabled(View nextView, boolean value) {
            if (webView == null) {
                return;
            }
            boolean canGoForward = webView.canGoForward();
            if (canGoForward) {
                if (nextView instanceof ViewGroup) {
                    nextView.findViewById(R.id.nextPictureIV).setEnabled(canGoForward);
                } else {
                    nextView.setEnabled(canGoForward);
                }
            } else {
                if (nextView instanceof ViewGroup) {
                    nextView.findViewById(R.id.nextPictureIV).setEnabled(canGoForward);
                } else {
                    nextView.setEnabled(canGoForward);
                }
            }
            nextView.setEnabled(canGoForward);
        }

        @Override
        public final void setPreviousEnabled(View previousView, boolean value) {
            if (webView == null) {
                return;
            }
            boolean canGoBack = webView.canGoBack();
            if (canGoBack) {
                if (previousView instanceof ViewGroup) {
                    previousView.findViewById(R.id.previousPictureIV).setEnabled(canGoBack);
                } else {
                    previousView.setEnabled(canGoBack);
                }
            } else {
                if (previousView instanceof ViewGroup) {
                    previousView.findViewById(R.id.previousPictureIV).setEnabled(canGoBack);
                } else {
                    previousView.setEnabled(canGoBack);
                }
            }
            previousView.setEnabled(canGoBack);
        }

        @Override
        public final void setPosition(int position) {
            super.setItems(null, position);
        }
    }
}
