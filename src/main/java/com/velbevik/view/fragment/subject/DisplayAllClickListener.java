/*
 * Forwards clicks on the display-all button to the owning subject list fragment, which flips
 * whether all subjects are shown.
 */
package com.velbevik.view.fragment.subject;

import android.view.View;

final class DisplayAllClickListener implements View.OnClickListener {
    private final SubjectListFragment owner;

    public DisplayAllClickListener(final SubjectListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        owner.toggleDisplayAll();
    }
}
