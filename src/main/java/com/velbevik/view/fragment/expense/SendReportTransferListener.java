/*
 * Watches the S3 upload of the receipt archive. COMPLETED starts SendReportTask with the same
 * payload. An error stops the button's loading and tells the user, opening a message with the
 * exception text when there is one. Progress updates are ignored.
 */
package com.velbevik.view.fragment.expense;

import android.support.design.widget.Snackbar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.BaseMtripActivity;

final class SendReportTransferListener implements TransferListener {

    final ExpenseListFragment fragment;
    final ExpenseListFragment.ReportPayload payload;

    SendReportTransferListener(ExpenseListFragment fragment, ExpenseListFragment.ReportPayload payload) {
        this.fragment = fragment;
        this.payload = payload;
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        // Only COMPLETED sends the report; in-progress, paused and other states do nothing.
        if (state == TransferState.COMPLETED) {
            new SendReportTask(fragment, payload).execute();
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
    }

    @Override
    public void onError(int id, Exception ex) {
        if (fragment.sendButton != null) fragment.sendButton.stopLoading();
        // With an exception, the error text is appended to a message the user can send; without
        // one, only a snackbar appears.
        if (ex != null) {
            Navigator.openWriteMessage((BaseMtripActivity) fragment.getActivity(), fragment.getString(R.string.An_error_has_occured__please_try_later) + "\n\n" + ex.getMessage());
        } else {
            final Snackbar snackbar = Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }
}
