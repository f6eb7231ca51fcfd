/*
 * Deletes one expense on the server and then in the local trip database, away from the main
 * thread. Afterwards it refreshes the fragment's total and asks for a sync. The adapter starts
 * this task when a swiped row's undo delay runs out, so the row is already gone from the list when
 * the request is sent.
 */
package com.velbevik.view.fragment.expense;

import android.os.AsyncTask;

import com.velbevik.api.ExpenseApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.expense.ExpenseSync;
import com.velbevik.model.expense.VoyageExpense;
import com.velbevik.tools.AndroidUtils;

final class DeleteExpenseTask extends AsyncTask {

    final ExpenseListFragment fragment;

    DeleteExpenseTask(ExpenseListFragment fragment) {
        super();

        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Only the first element of params is used; the adapter passes a one-element array.
        return sendExpense((VoyageExpense[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean deleted = (Boolean) result;
        super.onPostExecute(deleted);
        final boolean detached = fragment.isActivityFinishing();
        if (detached) return;

        // null means the server call failed or threw, so the total is not reloaded and no sync is
        // requested.
        if (deleted != null) {
            fragment.loadTotalAmount();
            SyncLauncher.requestSyncAction8(fragment.getContext());
        }
    }

    private Boolean sendExpense(VoyageExpense... params) {
        Boolean deleted = null;
        try {
            final VoyageExpense expense = params[0];

            final ApiResponse<String> apiResponse = ExpenseApi.deleteExpense(expense.voyageId, expense.remoteId, fragment.getContext());
            final boolean success = apiResponse != null && apiResponse.isSuccessful();
            // The local row is deleted only after the server accepts the deletion; otherwise
            // deleted stays null.
            if (success) {
                // delete expense locally
                ExpenseSync.deleteExpense(TripDao.getInstance(fragment.getContext()), expense);

                deleted = true;
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
        return deleted;
    }
}
