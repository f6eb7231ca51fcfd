/*
 * Asks the server to email the expense report for the payload's voyage, using the stored address
 * token and language. The result appears as a success or error snackbar on the fragment's
 * coordinator layout. The task runs either straight after buildReport when there are no receipts,
 * or once the receipt archive upload completes. Either way, it ends the send button's loading
 * state.
 */
package com.velbevik.view.fragment.expense;

import android.os.AsyncTask;
import android.support.design.widget.Snackbar;

import com.aruba.guide.R;
import com.velbevik.api.ExpenseApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;

final class SendReportTask extends AsyncTask {

    final ExpenseListFragment fragment;
    final ExpenseListFragment.ReportPayload payload;

    SendReportTask(ExpenseListFragment fragment, ExpenseListFragment.ReportPayload payload) {
        super();

        this.fragment = fragment;
        this.payload = payload;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendReport();
    }

    @Override
    protected void onPostExecute(Object result) {
        ApiResponse value = (ApiResponse) result;
        super.onPostExecute(value);
        // The dialog may have closed while the request ran; nothing is shown then.
        final boolean detached = fragment.isActivityFinishing();
        if (detached) return;

        try {
            if (value != null && value.isSuccessful()) {
                final Snackbar snackbar = Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.The_expense_report_has_been_sent), Snackbar.LENGTH_SHORT);
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.There_was_an_error_while_sending_your_expense_report), Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
            // The send button does not end loading by itself, so it is stopped here whatever the
            // outcome.
            if (fragment.sendButton != null) fragment.sendButton.stopLoading();
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, detached);
        }
    }

    private ApiResponse<String> sendReport() {
        try {
            return ExpenseApi.sendExpensesByEmail(
                    payload.voyageId,
                    payload.token,
                    payload.language,
                    fragment.getContext());
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
        // null after any exception, which onPostExecute reports as an error.
        return null;
    }
}
