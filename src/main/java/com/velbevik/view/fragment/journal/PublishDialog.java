/*
 * Waiting dialog for publishing the journal. Showing it requests one sync action from
 * SyncLauncher. When onDownloadComplete is called, it logs an analytics event and notifies a
 * PublishListener host. A delayed event with title id 560 requests a second sync action and closes
 * the dialog.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialogs.BaseWaitingTaskDialog;

public class PublishDialog extends BaseWaitingTaskDialog implements BaseDialogFragment.LocationListener {
    public static void showPublishDialog(FragmentManager fragmentManager) {
        com.velbevik.view.fragment.dialog.BaseDialogFragment.removeExistingDialog(fragmentManager, com.velbevik.view.fragment.journal.PublishDialog.class.toString());

        final PublishDialog fragment = new PublishDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.show(fragmentManager, com.velbevik.view.fragment.journal.PublishDialog.class.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request is made as soon as the view exists, so every time the dialog's view is
        // created a sync request is sent.
        SyncLauncher.requestSyncAction9(getActivity());
    }

    @Override
    public final void handleDelayedEvent(int mTitleResId, String mActionLabel, Object mActionArg) {
        // Any other delayed event is ignored and leaves the dialog open.
        if(mTitleResId == 560) {
            SyncLauncher.requestSyncAction4(getContext());
            dismiss();
        }
    }

    @Override
    protected final void onDownloadComplete() {
        ((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Journal", "Publish", "");
        AndroidUtils.noOp();
        // The parent fragment takes precedence over the activity, and at most one of them is
        // notified.
        if(getParentFragment() instanceof PublishListener) {
            ((PublishListener) getParentFragment()).onPublished();
        } else if(getActivity() instanceof PublishListener) {
            ((PublishListener) getActivity()).onPublished();
        }
    }

    public interface PublishListener {
        void onPublished();
    }

    @Override
    public final void handleEvent(int mTitleResId, String mActionLabel, Object mActionArg) {

    }

    @Override
    public final void onEventIgnored(int state) {

    }
}
