/*
 * When run, calls GuideActivityFragment.restoreScrollState for the fragment given at construction,
 * and keeps no other state.
 */
package com.velbevik.view.guide;

final class ScrollRestoreRunnable implements Runnable {
    private final GuideActivityFragment fragment;

    public ScrollRestoreRunnable(final GuideActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        GuideActivityFragment.restoreScrollState(fragment);
    }
}
