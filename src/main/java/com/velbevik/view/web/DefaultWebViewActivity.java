/*
 * Declares a final screen that adds nothing to BaseWebViewDialog.
 */
package com.velbevik.view.web;

public final class DefaultWebViewActivity
  extends BaseWebViewDialog
{}
