/*
 * When run, asks the GuideVoyageActivity it was built with to scroll to the list position captured
 * at construction time.
 */
package com.velbevik.view.travel;

final class GuideVoyageDelayedRunnable implements Runnable {

    private final GuideVoyageActivity activity;
    private final int                 position;

    public GuideVoyageDelayedRunnable(GuideVoyageActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        activity.scrollToPosition(position);
    }
}
