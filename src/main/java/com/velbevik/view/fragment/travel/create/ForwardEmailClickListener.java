/*
 * Click handler set by LoadForwardEmailTask that copies the forward address to the clipboard. It
 * reaches the activity through the task's fragment at click time and passes the clicked view
 * along.
 */
package com.velbevik.view.fragment.travel.create;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.email.ForwardEmailView;

final class ForwardEmailClickListener implements View.OnClickListener {
    private final LoadForwardEmailTask task;
    private final String email;

    public ForwardEmailClickListener(LoadForwardEmailTask task, String email) {
        super();
        this.task = task;
        this.email = email;
    }

    @Override
    public final void onClick(View v) {
        ForwardEmailView.copyToClipboard((BaseMtripActivity)this.task.fragment.getActivity(), email, v);
    }
}
