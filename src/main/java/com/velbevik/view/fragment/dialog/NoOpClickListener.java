package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

/**
 * A shared, stateless instance for list items whose clicks need no handling, such as the period
 * type list.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener instance = new NoOpClickListener();

    public NoOpClickListener() {
        // Do-nothing.
        // Used when the click events need not be handled.
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Do-nothing.

    }
}
