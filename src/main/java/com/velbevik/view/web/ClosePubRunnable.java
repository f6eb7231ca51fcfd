/*
 * Runnable that holds a BaseWebViewActivity and, when run, passes it to the static
 * closeAdIfNotFinishing.
 */
package com.velbevik.view.web;

final class ClosePubRunnable implements Runnable {
    private final BaseWebViewActivity activity;

    public ClosePubRunnable(BaseWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BaseWebViewActivity.closeAdIfNotFinishing(activity);
    }
}
