/*
 * Click listener for the share button with two modes. Built with an InternalWebViewActivity, it
 * delegates to that activity's share. Built from a dialog, it sends the stored URL as plain text
 * through a chooser started from the dialog's activity.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.view.View;

import com.velbevik.share.ShareHelper;

final class ShareClickListener implements View.OnClickListener {
    private final BaseWebViewDialog webFragment;
    private final String url;
    private InternalWebViewActivity activity;

    public ShareClickListener(BaseWebViewDialog webFragment, String url) {
        this.webFragment = webFragment;
        this.url = url;
    }

    public ShareClickListener(InternalWebViewActivity activity) {
        // Chains with nulls, so a non-null activity field is what selects the activity mode in
        // onClick.
        this(null, null);
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity != null) {
            InternalWebViewActivity.share(activity);
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        ShareHelper.startChooser(webFragment.getActivity(), shareIntent);
    }
}
