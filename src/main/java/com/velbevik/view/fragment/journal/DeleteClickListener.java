package com.velbevik.view.fragment.journal;

import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;

/**
 * Asks for confirmation in a child dialog rather than deleting straight away.
 */
final class DeleteClickListener implements View.OnClickListener {

    private final JournalSettingsDialog dialog;

    public DeleteClickListener(JournalSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The title string id passed as the key is what JournalSettingsDialog.handleDelayedEvent
        // matches before it deletes the journal.
        Navigator.showConfirmDialog(
                dialog.getChildFragmentManager(),
                dialog.getString(R.string.Cancel), dialog.getString(R.string.OK),
                dialog.getString(R.string.Are_you_sure_you_want_to_delete_this_journal),
                R.string.Are_you_sure_you_want_to_delete_this_journal, null);
    }
}
