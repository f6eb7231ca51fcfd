package com.velbevik.view.web;

/**
 * Full-screen web page screen; each subclass brings its layout and link handling.
 */
public abstract class WebViewActivity extends BaseWebViewActivity {
}
