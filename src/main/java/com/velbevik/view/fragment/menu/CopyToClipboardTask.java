/*
 * Copies a transport dialog item's text to the clipboard as plain text, disabling the tapped view
 * meanwhile. onPreExecute disables the view on the UI thread, and doInBackground performs the copy
 * and reports any exception. onPostExecute re-enables the view only when the copy succeeded and
 * host.dialog.isBusy() returns false. After a failure the view stays disabled.
 */
package com.velbevik.view.fragment.menu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.AsyncTask;
import android.view.View;

import com.velbevik.tools.AndroidUtils;

final class CopyToClipboardTask extends AsyncTask<Void, Void, Boolean> {
    final TransportDialog.Host host;
    final TransportDialog.Item item;
    final ClipboardManager clipboard;
    final View view;

    CopyToClipboardTask(TransportDialog.Host host, TransportDialog.Item item, ClipboardManager clipboard, View view) {
        this.host = host;
        this.item = item;
        this.clipboard = clipboard;
        this.view = view;
    }

    @Override
    protected final Boolean doInBackground(Void[] voids) {
        return copyToClipboard();
    }

    @Override
    protected final void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);

        // only re-enable the view if the dialog is still active and the copy succeeded
        if (!host.dialog.isBusy() && isSuccess != null && isSuccess) {
            view.setEnabled(isSuccess);
        }
    }

    /**
     * Catches every exception and returns false instead of throwing, so onPostExecute sees a
     * failed copy as FALSE.
     */
    private Boolean copyToClipboard() {
        boolean ret = true;
        try {
            ClipData clipData = ClipData.newPlainText("text", item.text);
            clipboard.setPrimaryClip(clipData);
        } catch (Exception e) {
            ret = false;
            AndroidUtils.reportException(e, false);
        }
        return ret;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        // disable the view while copying
        view.setEnabled(false);
    }
}
