/*
 * Opens the note editor for the file name the pager shows. The fragment, as the dialog's save
 * listener, stores the edited note in saveComment.
 */
package com.velbevik.view.fragment.journal2;

import android.view.View;

final class EditCaptionListener implements View.OnClickListener {
    private final FullScreenPictureFragment activity;

    public EditCaptionListener(FullScreenPictureFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        EditNoteDialog.showEditNote(activity.getChildFragmentManager(), activity.pager.getCurrent());
    }
}
