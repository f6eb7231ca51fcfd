/*
 * Shows a full-screen dialog listing the current user's expenses for a voyage, grouped under
 * section headers by date, currency or payment method, with a total and a button that emails a
 * report. A loader reads the rows from the trip database and inserts header items. onLoadFinished
 * then wraps them in a fresh ExpenseAdapter and recomputes the total in the background. A local
 * broadcast with fbMode 8 reloads the list, and 88 reports a connection error. Sending re-fetches
 * the expenses, zips the receipt pictures and, if there are any, uploads them to S3 before
 * SendReportTask asks the server to send the email.
 */
package com.velbevik.view.fragment.expense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.aruba.guide.R;
import com.velbevik.api.ExpenseApi;
import com.velbevik.core.AppPaths;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Currency2;
import com.velbevik.model.expense.ExpenseSortKey;
import com.velbevik.model.expense.ExpenseSync;
import com.velbevik.model.expense.VoyageExpense;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.S3Uploader;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.adapter.decorator.FloatingHeaderDecoration;
import com.velbevik.view.adapter.decorator.ItemDecorationProvider;
import com.velbevik.view.component.IconExpenseTextView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.PositionImageView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.ItineraryNameDialog;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the loader callback and receives sort-order choices and delayed text results from
 * child dialogs. Most callbacks return early when isActivityFinishing() is true, because onDestroy
 * sets the view fields to null.
 */
public class ExpenseListFragment extends BaseDialogFragment implements LoaderManager.LoaderCallbacks, BaseDialogFragment.LocationListener, ExpenseFragment.Listener, ExpenseOrderDialog.ExpenseOrderListener {
    /**
     * Package-visible because SendReportTask and SendReportTransferListener anchor their snackbars
     * to it.
     */
    View coordinatorLayout;
    private FloatingHeaderDecoration totalDecoration;
    /**
     * Package-visible so ExpenseSwipeCallback can reach the current ExpenseAdapter.
     */
    StickyListHeadersRecyclerGridView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView totalTextView;
    /**
     * Currency used for the total. computeTotal looks it up once and keeps it until onDestroy
     * clears it.
     */
    private Currency2 voyage;
    private View emptyView;
    private View filterButton;
    /**
     * SendReportTask and SendReportTransferListener use it to end its loading state.
     */
    WaitingButton sendButton;
    /**
     * A single formatter is shared by all rows. bind switches its currency for each row just
     * before formatting, so the result depends on that call order.
     */
    private NumberFormat currencyFormat;

    private final IntentFilter refreshFilter = new IntentFilter(
            "com.velbevik.dl3");

    /**
     * Active only between onResume and onPause. fbMode 8 reloads the list from the database.
     * fbMode 88 shows the connection-error snackbar, but only while the layout still exists. Any
     * other value, or a missing extra (read as -1), does nothing.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean detached = isActivityFinishing();
            if (detached) return;

            if (intent.getIntExtra("fbMode", -1) == 8) {
                getLoaderManager().restartLoader(0, null, ExpenseListFragment.this);
            } else if (coordinatorLayout != null && intent.getIntExtra("fbMode", -1) == 88) {
                Snackbar.make(coordinatorLayout, getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@example.com"), Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Grouping of the list. onCreate replaces it with the stored preference, and onOrderChanged
     * replaces it with the user's choice.
     */
    ExpenseSortKey orderMode = ExpenseSortKey.DATE;

    /**
     * -1 marks a voyage id that getCachedVoyageId has not resolved yet.
     */
    private int cachedVoyageId = -1;

    // refreshes the list once a receipt transfer has completed
    private TransferListener transferListener = new TransferListener() {
        @Override
        public void onStateChanged(int id, TransferState state) {
            // Only COMPLETED triggers a refresh, and only while the activity is alive. The whole
            // adapter is redrawn because the transfer id is not mapped to any row.
            if (state == TransferState.COMPLETED && !isActivityFinishing()) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onError(int id, Exception ex) {
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }
    };

    /**
     * Removes any dialog already shown under this class's tag first, so repeated calls leave a
     * single full-screen instance.
     */
    public static void show2(FragmentManager fm) {
        removeExistingDialog(fm, ExpenseListFragment.class.toString());

        ExpenseListFragment dialog = new ExpenseListFragment();
        int style = STYLE_NORMAL, theme = R.style.Theme_Mtrip_Dialog_FullScreen;
        dialog.setStyle(style, theme);
        dialog.setArguments(new Bundle());
        dialog.show(fm, ExpenseListFragment.class.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so broadcasts are handled only while the
        // dialog is in the foreground.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys loader 0 and drops the view and helper references. Background tasks that finish
        // later check isActivityFinishing() or a null field before touching any of them.
        final LoaderManager lm = getLoaderManager();
        lm.destroyLoader(0);
        if (recyclerView != null) recyclerView.release();
        recyclerView = null;
        refreshLayout = null;
        totalDecoration = null;
        totalTextView = null;
        voyage = null;
        sendButton = null;
        emptyView = null;
        currencyFormat = null;
        filterButton = null;
        orderMode = null;
        transferListener = null;
        coordinatorLayout = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppPreferences prefs = AppPreferences.getInstance(getContext());
        // Restores the grouping the user chose last time.
        orderMode = ExpenseSortKey.fromId(prefs.getIntValue("CURRENT_EXPENSE_ORDER"));

        // Formats row amounts in the preference locale. With minimum digit counts of zero, 12.0
        // prints without a fractional part and 0.5 without a leading zero. If this fails,
        // currencyFormat stays null, and bind's catch falls back to plain number text.
        try {
            currencyFormat = NumberFormat.getCurrencyInstance(prefs.locale);
            currencyFormat.setMinimumIntegerDigits(0);
            currencyFormat.setMinimumFractionDigits(0);
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Expense");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expenses_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        final View back = view.findViewById(R.id.backBtn);
        back.setOnClickListener(new BackClickListener(this));
        filterButton = view.findViewById(R.id.filterBtn);
        filterButton.setOnClickListener(new FilterClickListener(this));
        emptyView = view.findViewById(R.id.emptyViewLL);
        emptyView.setOnClickListener(new EmptyViewClickListener(this));
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
        // A refresh triggers only after a pull of 128 units, converted with the display metrics.
        refreshLayout.setDistanceToTriggerSync(AndroidUtils.toPixels(128, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(defaultItemAnimator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final int margin = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
        // Sets spacing for expense rows. Headers get no offsets. Position 0 gets a top margin.
        // Rows whose synced flag is false get a bottom margin. loadExpenses forces synced to true
        // on the row just before each new header.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int position = parent.getChildAdapterPosition(view);
                final RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter instanceof ItemDecorationProvider && ((ItemDecorationProvider) adapter).isHeader(position)) {
                    return;
                }

                final ExpenseAdapter ea = (ExpenseAdapter) parent.getAdapter();
                final VoyageExpense expense = ea.getItem(position);
                if (expense != null && !expense.synced) {
                    outRect.bottom = margin;
                }
                outRect.left = 0;
                outRect.right = 0;
                if (position == 0) {
                    outRect.top = margin;
                }
            }
        });

        // Swiping an expense row left marks it for deletion, through ExpenseSwipeCallback.
        ExpenseSwipeCallback itemTouchCallback = new ExpenseSwipeCallback(this);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        final View addBtn = view.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null id opens the detail dialog for a new expense.
                ExpenseDetailDialog.open(getChildFragmentManager(), null);
            }
        });

        totalTextView = (TextView) view.findViewById(R.id.totalAmountTV);
        sendButton = (WaitingButton) view.findViewById(R.id.waitingSendBtn);
        // Loading must be ended explicitly: handleResult does it on failure, SendReportTask after
        // the email request, and SendReportTransferListener on an upload error.
        sendButton.setAutoEndLoading(false);
        // validate runs first. doInBackground then builds the report off the main thread, and
        // onResult handles it.
        sendButton.setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<ReportPayload>>() {
            @Override
            public ApiResponse<ReportPayload> doInBackground() {
                return buildReport();
            }

            @Override
            public boolean onResult(ApiResponse<ReportPayload> result) {
                return handleResult(result);
            }

            // Checks connectivity, then asks for the destination address, prefilled with the
            // stored value. It returns false so nothing runs yet. handleDelayedEvent later saves
            // the entered text under the same key and calls startTask.
            @Override
            public boolean validate() {
                final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                final boolean internet = activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet);
                if (!internet) return internet;

                final String title = getString(R.string.Send_the_expense_report_to_tow_points_);
                final ItineraryNameDialog n = ItineraryNameDialog.newInstance(
                        title,
                        AppPreferences.getInstance(getContext()).getStringPref("KY_EX_T_S_DATA"),
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        getString(R.string.email_address)
                );
                n.show(getChildFragmentManager(), ItineraryNameDialog.class.toString());
                return false;
            }

            @Override
            public void onStart() {
            }

            // Re-downloads and imports the voyage's expenses, then prepares the receipt archive.
            // The response code carries the outcome: 200 when there is a zip to upload, 201 when
            // there are no receipt images, and 401 when a step fails.
            private ApiResponse<ReportPayload> buildReport() {
                final ApiResponse<ReportPayload> result = new ApiResponse<>();
                getClass().getName();
                new Diagnostics();
                try {
                    final Context context = getContext();
                    final AppPreferences prefs = AppPreferences.getInstance(context);
                    // Resets the fetch time first, so a failure part-way leaves it at -1 and the
                    // next opening of the list requests a sync.
                    prefs.putLong("LAST_EXPENSE_FETCH", -1);
                    final int voyageId = getCachedVoyageId();
                    final ApiResponse<String> connectResult = ExpenseApi.getExpenses(voyageId, context);
                    final int userId = prefs.loadUser(context).rank;
                    final boolean value1 = connectResult != null && connectResult.isSuccessful();
                    if (value1) {
                        // transferListener is passed on so that any transfer this import starts
                        // refreshes the list when it completes.
                        final boolean imported = ExpenseSync.importVoyageExpenses(
                                TripDao.getInstance(getContext()),
                                new JSONObject(connectResult.body),
                                voyageId,
                                userId,
                                context,
                                transferListener
                        );
                        // Success requires both a successful fetch and a successful import.
                        final boolean value = value1 & imported;
                        prefs.putLong("LAST_EXPENSE_FETCH", System.currentTimeMillis());

                        final ReportPayload payload = new ReportPayload();
                        // For user 7 and voyage 42 the remote key is
                        // user_pictures/7/voyages/42/receipts.zip, and the local file is
                        // receipts_7_42.zip in the receipt picture directory.
                        payload.remoteKey = String.format("user_pictures/%d/voyages/%d/receipts.zip", userId, voyageId);
                        payload.localPath = AppPaths.getInstance(context).getReceiptPicDir() + "/receipts_" + userId + "_" + voyageId + ".zip";
                        final String receiptFolderPath = AppPaths.getInstance(context).getReceiptPicFolder(voyageId, userId);
                        final File zipFile = new File(payload.localPath);
                        // Removes any archive left by an earlier send, so an old zip is not
                        // reused.
                        zipFile.delete();

                        final boolean hasImages = ExpenseSync.hasExpenseImages(TripDao.getInstance(getContext()), voyageId, userId);
                        boolean zipCreated = true;
                        // With no images, the remote object under that key is deleted rather than
                        // replaced, so no earlier archive stays there.
                        if (!hasImages) {
                            final String bucket = "cdn.example";
                            S3Uploader.getClient(context).deleteObject(bucket, payload.remoteKey);
                        } else {
                            zipCreated = AppUtils.zipDirectory(receiptFolderPath, payload.localPath);
                        }
                        final boolean success = value & zipCreated;

                        // The token is the address the user entered in the dialog opened by
                        // validate.
                        payload.token = prefs.getStringPref("KY_EX_T_S_DATA");
                        payload.voyageId = voyageId;
                        payload.language = prefs.locale.getLanguage();

                        result.body = payload;
                        // Fetch, import and zip all succeed with images present: 200. No images:
                        // 201. A failed import gives 401, but the payload is still attached.
                        result.code = success ? (hasImages ? 200 : 201) : 401;
                        return result;
                    }
                    // The expense fetch failed.
                    result.code = 401;
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return result;
            }

            // Runs on the main thread. On failure it stops loading and shows an error. A 201
            // result skips the upload and sends directly. Any other successful result uploads the
            // zip with authenticated-read access, and SendReportTransferListener sends the report
            // once the upload completes.
            private boolean handleResult(final ApiResponse<ReportPayload> result) {
                final Context context = getContext();
                final boolean detached = isActivityFinishing();
                if (detached) return false;

                try {
                    if (result == null || !result.isSuccessful() || result.body == null) {
                        if (sendButton != null) sendButton.stopLoading();
                        Snackbar.make(coordinatorLayout, getString(R.string.There_was_an_error_while_sending_your_expense_report), Snackbar.LENGTH_SHORT).show();
                    } else if (result.code == 201) {
                        new SendReportTask(ExpenseListFragment.this, result.body).execute();
                    } else {
                        final ReportPayload payload = result.body;
                        final ObjectMetadata myObjectMetadata = new ObjectMetadata();
                        myObjectMetadata.setContentType("application/zip");
                        final TransferUtility transferUtility = TransferUtility.builder()
                                .s3Client(S3Uploader.getClient(context)).context(context)
                                .build();
                        final TransferObserver observer = transferUtility.upload(
                                "cdn.example",
                                payload.remoteKey,
                                new File(payload.localPath),
                                myObjectMetadata,
                                CannedAccessControlList.AuthenticatedRead
                        );
                        observer.setTransferListener(new SendReportTransferListener(ExpenseListFragment.this, payload));
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, detached);
                }
                return detached;
            }
        });

        // Decides whether to sync on opening; offline, it never does. A fetch time below 2 (the -1
        // default or reset value) requests a sync. Otherwise a sync is requested once 600 seconds
        // have passed: a fetch 300 seconds ago gives none, one 700 seconds ago gives one.
        try {
            final Context appCtx = getContext();
            final AppPreferences prefs = AppPreferences.getInstance(appCtx);
            final long lastFetch = prefs.getLong("LAST_EXPENSE_FETCH", -1);
            final boolean isConnected = AndroidUtils.isNetworkConnected(getContext());
            boolean requestSync = false;
            if (isConnected) {
                if (lastFetch < 2) {
                    requestSync = true;
                } else {
                    final long secondsLastFetch = AppUtils.secondsBetween(lastFetch, System.currentTimeMillis());
                    requestSync = secondsLastFetch >= 600;
                }
            }
            // The loader starts regardless of the sync decision, so stored rows show at once. The
            // spinner stays on until onLoadFinished clears it.
            getLoaderManager().initLoader(0, null, this);
            refreshLayout.setRefreshing(true);
            if (requestSync) {
                SyncLauncher.requestSyncAction8(getContext());
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
    }

    public final int getCachedVoyageId() {
        final int voyageId = cachedVoyageId;
        if (voyageId == -1) {
            TripDao.getInstance(getContext());
            SettingsManager.isDevBuild();
            cachedVoyageId = voyageId;
        }
        return cachedVoyageId;
    }

    /**
     * Case 570139 stores the entered text as the report address and starts the send button's task.
     * Every other source is passed on to the hosting activity.
     */
    @Override
    public void handleDelayedEvent(int source, String text, Object value) {
        switch (source) {
            case 570139: {
                final AppPreferences prefs = AppPreferences.getInstance(getContext());
                prefs.putSecureString("KY_EX_T_S_DATA", text);
                sendButton.startTask(true);
            }
            break;
            default: {
                final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                activity.handleDelayedEvent(source, text, value);
            }
        }
    }

    @Override
    public void handleEvent(int action, String label, Object value) {
    }

    @Override
    public void onEventIgnored(int position) {
    }

    /**
     * The id and bundle are ignored; this fragment uses a single loader, id 0.
     */
    @Override
    public Loader<ArrayList<VoyageExpense>> onCreateLoader(int id, Bundle bundle) {
        final AsyncTaskLoader<ArrayList<VoyageExpense>> loader = new AsyncTaskLoader<ArrayList<VoyageExpense>>(getContext()) {
            @Override
            public ArrayList<VoyageExpense> loadInBackground() {
                final ArrayList<VoyageExpense> elements = loadExpenses();
                return elements;
            }

            // forceLoad runs on every start because the loader keeps no cached result, so
            // returning to the dialog reloads from the database.
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // we want to load expenses
                forceLoad();
            }

            // Reads the user's expenses in orderMode order and inserts a header item before the
            // first row with each new section label. Headers carry deleted = true, which
            // getItemViewType maps to view type 0. Their positions count down from -101 (-101,
            // -102, ...) and serve as section keys. If an exception occurs, the loop stops and the
            // rows read so far are returned.
            private ArrayList<VoyageExpense> loadExpenses() {
                final ArrayList<VoyageExpense> expenses = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final Context context = ExpenseListFragment.this.getContext();
                    cursor = ExpenseSync.queryExpenses(TripDao.getInstance(ExpenseListFragment.this.getContext()), orderMode, AppPreferences.getInstance(context).loadUser(context).rank);
                    int fakeId = -100;
                    final ArrayList<String> sections = new ArrayList<>();
                    final boolean sectionNotSynced = true;
                    while (cursor != null) {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        final VoyageExpense item = ExpenseSync.readExpense(cursor);

                        if (orderMode != null) {
                            String label;
                            switch (orderMode) {
                                case CURRENCY:
                                    // The sections list remembers labels already used, so a
                                    // currency that appears again later in the order gets no
                                    // second header.
                                    label = item.currency.name;
                                    if (!sections.contains(label)) {
                                        final VoyageExpense headerExpense = new VoyageExpense();
                                        headerExpense.position = --fakeId;
                                        headerExpense.deleted = sectionNotSynced;
                                        headerExpense.label = label;
                                        // The row that closes the previous section gets synced =
                                        // true, so the item decoration gives it no bottom margin.
                                        if (expenses.size() > 0) {
                                            int size = expenses.size();
                                            expenses.get(size - 1).synced = sectionNotSynced;
                                        }
                                        expenses.add(headerExpense);
                                        sections.add(label);
                                    }
                                    break;
                                case PAYMENT_METHOD:
                                    label = item.paymentMode.name;
                                    // Payment methods with a blank name are grouped under the
                                    // Other label.
                                    if (AppUtils.isBlank(label)) {
                                        label = getString(R.string.Other);
                                    }
                                    if (!sections.contains(label)) {
                                        final VoyageExpense headerExpense = new VoyageExpense();
                                        headerExpense.position = --fakeId;
                                        headerExpense.deleted = sectionNotSynced;
                                        headerExpense.label = label;
                                        if (expenses.size() > 0) {
                                            int size = expenses.size();
                                            expenses.get(size - 1).synced = sectionNotSynced;
                                        }
                                        expenses.add(headerExpense);
                                        sections.add(label);
                                    }
                                    break;
                                case DATE:
                                    // Rows without a date get no header and join the current
                                    // section. Two expenses with the same short-format date share
                                    // one header.
                                    if (item.date != null) {
                                        label = AndroidUtils.getShortDateFormat(context).format(item.date);
                                        if (!sections.contains(label)) {
                                            final VoyageExpense headerExpense = new VoyageExpense();
                                            headerExpense.position = --fakeId;
                                            headerExpense.deleted = sectionNotSynced;
                                            headerExpense.label = label;
                                            if (expenses.size() > 0) {
                                                int size = expenses.size();
                                                expenses.get(size - 1).synced = sectionNotSynced;
                                            }
                                            expenses.add(headerExpense);
                                            sections.add(label);
                                        }
                                    }
                                    break;
                            }
                        }

                        // The expense row itself is added after any header it opens. A TYPE order
                        // adds no headers at all.
                        expenses.add(item);
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                } finally {
                    // The cursor is closed even when reading fails.
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                return expenses;
            }
        };
        return loader;
    }

    /**
     * Builds a new adapter from each result, so marked rows of the previous adapter are not
     * carried over. The floating header decoration is removed and added again, leaving exactly one
     * attached, and then the total is reloaded.
     */
    @Override
    public void onLoadFinished(Loader loader, Object value) {
        final ArrayList<VoyageExpense> expenses = (ArrayList<VoyageExpense>) value;
        final boolean detached = isActivityFinishing();
        if (!detached && recyclerView != null && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            final ExpenseAdapter listAdapter = new ExpenseAdapter(expenses);
            recyclerView.setAdapter(listAdapter);
            if (totalDecoration != null) {
                recyclerView.removeItemDecoration(totalDecoration);
                totalDecoration = null;
            }
            final float dip38 = 0;
            totalDecoration = new FloatingHeaderDecoration(listAdapter, dip38, 456);
            recyclerView.addItemDecoration(totalDecoration, 0);
            loadTotalAmount();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        final boolean detached = isActivityFinishing();
        // Clears the adapter when the loader's data is reset.
        if (!detached && recyclerView != null) recyclerView.setAdapter(null);
    }

    @Override
    public void onOrderChanged(final ExpenseSortKey order) {
        final boolean detached = isActivityFinishing();
        if (!detached && order != null) {
            final BaseMtripActivity activity = (BaseMtripActivity) getActivity();
            // Saves the chosen order and restarts the loader, so the rows are regrouped under the
            // new headers.
            activity.getPreferences().putInt("CURRENT_EXPENSE_ORDER", order.labelResId);
            orderMode = order;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Shows the spinner and requests a sync. The list reloads when the receiver later gets fbMode
     * 8.
     */
    @Override
    public void onRefreshRequested() {
        if (refreshLayout != null && !isActivityFinishing()) {
            refreshLayout.setRefreshing(true);
            SyncLauncher.requestSyncAction8(getContext());
        }
    }

    // opens the dialog to choose how expenses are grouped
    void showOrderDialog() {
        ExpenseOrderDialog.show(getChildFragmentManager(), orderMode);
    }

    // opens the dialog to create a new expense
    void showAddExpense() {
        ExpenseDetailDialog.open(getChildFragmentManager(), null);
    }

    void requestSync() {
        SyncLauncher.requestSyncAction8(getContext());
    }

    /**
     * Sums the user's expenses in the voyage currency on a background thread. The result is the
     * Total string, ": ~" and the formatted sum. The send button is enabled only when that text is
     * non-blank, so a sum of 0, or no currency, leaves it disabled.
     */
    final void loadTotalAmount() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                final String result = computeTotal();
                return result;
            }

            @Override
            protected void onPostExecute(String total) {
                super.onPostExecute(total);
                final boolean isDetached = isActivityFinishing();
                if (!isDetached && total != null && totalTextView != null) {
                    totalTextView.setText(total);
                    sendButton.setEnabled(!AppUtils.isBlank(total));
                }
            }

            private String computeTotal() {
                String result = "";
                try {
                    if (voyage == null) {
                        voyage = Currency2.getLocaleCurrency(TripDao.getInstance(getContext()));
                    }
                    final Currency2 currency = voyage;
                    if (currency == null) return result;
                    final Context context = getContext();
                    final double value = ExpenseSync.sumInCurrency(TripDao.getInstance(getContext()), getCachedVoyageId(), AppPreferences.getInstance(context).loadUser(context).rank, currency);
                    // Sums of zero or below produce an empty string, so no total is shown.
                    if (value > 0) {
                        result = getString(R.string.Total) + ": ~" + TripUtils.getCurrencyFormat(context, currency.name).format(value);
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                }
                return result;
            }
        }.execute();
    }

    /**
     * Row holder for one expense; a click opens the detail dialog for the bound expense's local
     * id.
     */
    private final class ExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final PositionImageView photoView;
        public final TextView amountView;
        public final TextView titleView;
        public final TextView vendorView;
        public final TextView currencyView;
        public VoyageExpense expense;
        private final View undoView;
        private final IconExpenseTextView paymentIconView;
        private final View itemMainLayout;

        ExpenseViewHolder(View view) {
            super(view);
            view.setTag(this);
            view.setOnClickListener(this);
            photoView = (PositionImageView) view.findViewById(R.id.photoIV);
            // Placeholder text is drawn with the expenses font at size 30, converted with the
            // display metrics, while no receipt picture is shown.
            photoView.setTextSize(AndroidUtils.toPixels(30, getResources().getDisplayMetrics()));
            photoView.defaultText = "g";
            photoView.setTypeface(FontCache.getExpensesFont(getContext().getApplicationContext()));
            // A failed image load leaves the view visible with its bitmap cleared, so the
            // placeholder text shows.
            photoView.setImageCallBack(new ImageCallback() {
                @Override
                public boolean onImageFailed() {
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(null);
                    return false;
                }

                @Override
                public void onImageLoaded() {

                }
            });
            titleView = (TextView) view.findViewById(R.id.poiTitleTV);
            amountView = (TextView) view.findViewById(R.id.amountTV);
            vendorView = (TextView) view.findViewById(R.id.vendorTV);
            currencyView = (TextView) view.findViewById(R.id.currencyTV);
            paymentIconView = (IconExpenseTextView) view.findViewById(R.id.paymentIconTV);
            undoView = view.findViewById(R.id.undo_button);
            itemMainLayout = view.findViewById(R.id.item_main_ll);
        }

        /**
         * The amount is set only when it is positive. A valid currency uses the shared locale
         * formatter. An invalid currency, or a code that Currency.getInstance rejects by throwing,
         * falls back to the plain number.
         */
        public void bind(final VoyageExpense expense) {
            getClass().getName();
            new Diagnostics();
            this.expense = expense;
            if (expense.category != null) {
                titleView.setText(expense.category.name);
            }
            if (expense.amount > 0) {
                try {
                    if (expense.currency != null && expense.currency.isValid()) {
                        currencyFormat.setCurrency(Currency.getInstance(expense.currency.name));
                        amountView.setText(currencyFormat.format(expense.amount));
                    } else {
                        amountView.setText(String.format("%s", expense.amount));
                    }
                } catch (Exception ex) {
                    amountView.setText(String.format("%s", expense.amount));
                }
            }

            vendorView.setText(expense.vendor);

            if (expense.paymentMode != null) {
                paymentIconView.setText(expense.paymentMode.symbol);
            }
            if (expense.currency != null) {
                currencyView.setText(expense.currency.name);
            }
            // Receipt pictures are loaded from the folder for the expense's voyage and owner.
            // Without a receipt, the bitmap left over from a recycled row is cleared.
            if (!AppUtils.isBlank(expense.receiptPath)) {
                final Context context = getContext();
                ImageLoader.load(expense.receiptName, expense.receiptPath, photoView, AppPaths.getInstance(context).getReceiptPicFolder(expense.voyageId, expense.ownerId));
            } else {
                photoView.setImageBitmap(null);
            }
        }

        @Override
        public void onClick(View v) {
            ExpenseDetailDialog.open(getChildFragmentManager(), expense.localId);
        }
    }

    /**
     * Holds the loaded rows, header items included, and the swipe-to-delete state. markedItems
     * lists rows currently showing undo, and pendingRemovals maps each of them to the runnable
     * that deletes it after 2000 ms.
     */
    final class ExpenseAdapter extends RecyclerView.Adapter implements ItemDecorationProvider {

        private final ArrayList<VoyageExpense> items;
        private final Handler handler = new Handler();
        /**
         * ExpenseSwipeCallback reads this flag: true gives swiped rows the undo window, false
         * removes them at once.
         */
        boolean deferRemoval = true;
        List<VoyageExpense> markedItems;

        private ExpenseAdapter(ArrayList<VoyageExpense> items) {
            this.items = items;
            markedItems = new ArrayList<>();
        }

        /**
         * A second call for an expense already marked is ignored. After 2000 ms without undo, the
         * runnable finds the row's index at that moment, because other removals may have shifted
         * it, removes the row and starts DeleteExpenseTask.
         */
        public void scheduleRemoval(final int position) {
            final VoyageExpense expense = items.get(position);
            if (!markedItems.contains(expense)) {
                markedItems.add(expense);
                // mark view for undo / swipe
                notifyItemChanged(position);
                // trigger update after delay
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        removeItem(items.indexOf(expense));
                        // delete expense
                        new DeleteExpenseTask(ExpenseListFragment.this).execute(new VoyageExpense[]{expense});
                    }
                };
                handler.postDelayed(pendingRemovalRunnable, 2000);
                // Stored so the undo button can find and cancel the runnable.
                pendingRemovals.put(expense, pendingRemovalRunnable);
            }
        }

        /**
         * Maps each marked expense to its pending deletion runnable.
         */
        HashMap<VoyageExpense, Runnable> pendingRemovals = new HashMap<>();


        /**
         * Takes the row out of both markedItems and items, then tells RecyclerView about the
         * removal at that position.
         */
        public void removeItem(int position) {
            final VoyageExpense expense = items.get(position);
            if (markedItems.contains(expense)) {
                markedItems.remove(expense);
            }
            if (items.contains(expense)) {
                items.remove(position);
                notifyItemRemoved(position);
            }
        }

        public boolean isMarked(int position) {
            final VoyageExpense item = items.get(position);
            return markedItems.contains(item);
        }

        /**
         * View type 0 gets a header holder; every other type gets an expense row with an undo
         * listener attached.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(com.aruba.guide.R.layout.list_hearder, parent, false);
                return new GuideIAMtripActivity.HeaderViewHolder(view);
            }
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.expense_item_layout, parent, false);
            final ExpenseViewHolder holder = new ExpenseViewHolder(view);

            // undo
            holder.undoView.setOnClickListener(new View.OnClickListener() {
                // Cancels the pending deletion and unmarks the row. The rebinding then shows the
                // normal row content again.
                @Override
                public void onClick(View v) {
                    final VoyageExpense item = holder.expense;
                    Runnable pendingRemovalRunnable = pendingRemovals.get(item);
                    pendingRemovals.remove(item);
                    if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
                    markedItems.remove(item);
                    // this will rebind the row in "normal" state
                    notifyItemChanged(items.indexOf(item));
                }
            });
            return holder;
        }

        /**
         * Headers show their label in upper case. View type -1 marks a position with no item and
         * binds nothing.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
            final int viewType = getItemViewType(position);
            final VoyageExpense item = getItem(position);
            if (viewType == 0) {
                final GuideIAMtripActivity.HeaderViewHolder holder = (GuideIAMtripActivity.HeaderViewHolder) holder0;
                final String value1 = item.label;
                if (!AppUtils.isBlank(value1)) {
                    holder.titleView.setText(value1.toUpperCase());
                } else {
                    holder.titleView.setText("");
                }
                return;
            }
            if (viewType == -1) {
                return;
            }

            final ExpenseViewHolder holder = (ExpenseViewHolder) holder0;

            // Marked rows hide the main layout and show undo. Unmarked rows show the main layout
            // and hide undo, which is how a rebinding restores a row after undo.
            final boolean isMarked = markedItems.contains(item);
            if (isMarked) {
                holder.itemMainLayout.setVisibility(View.INVISIBLE);
                holder.undoView.setVisibility(View.VISIBLE);
            } else {
                holder.itemMainLayout.setVisibility(isMarked ? View.VISIBLE : View.VISIBLE);
                holder.undoView.setVisibility(isMarked ? View.INVISIBLE : View.INVISIBLE);
            }

            holder.bind(item);
        }

        /**
         * A position outside the list gives NO_POSITION, a header gives 0 and an expense row gives
         * 1001.
         */
        @Override
        public int getItemViewType(int position) {
            final VoyageExpense item = getItem(position);
            if (item == null) return RecyclerView.NO_POSITION;
            if (item.deleted) return 0; // header item
            else return 1001;   // non header
        }

        /**
         * Besides counting, this updates the visibility of the empty view and filter button each
         * time RecyclerView asks. The empty view shows only when there are no rows and no refresh
         * is running; the filter button shows only when rows exist.
         */
        @Override
        public int getItemCount() {
            if (items != null) {
                final int count = items.size();
                if (emptyView != null && refreshLayout != null) {
                    emptyView.setVisibility(count > 0 || refreshLayout.isRefreshing() ? View.GONE : View.VISIBLE);
                    filterButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }

                return count;
            } else {
                if (emptyView != null && refreshLayout != null) {
                    emptyView.setVisibility(refreshLayout.isRefreshing() ? View.GONE : View.VISIBLE);
                    filterButton.setVisibility(View.GONE);
                }
            }
            return 0;
        }

        /**
         * One span means the position in a section and the section index both equal the adapter
         * position.
         */
        @Override
        public int getSpanCount() {
            return 1;
        }

        /**
         * Section keys are the header positions set in loadExpenses, or -200 for a position
         * outside the list.
         */
        @Override
        public long getSectionKey(int position) {
            final VoyageExpense item = getItem(position);
            if (item == null) return -200L;
            return item.position;
        }

        @Override
        public int getPositionInSection(int adapterPosition) {
            return adapterPosition;
        }

        @Override
        public int getSectionIndex(int adapterPosition) {
            return adapterPosition;
        }

        @Override
        public boolean isHeader(int pos) {
            return getItemViewType(pos) == 0;
        }

        @Override
        public long getSectionKeyAt(int adapterPosition) {
            final VoyageExpense item = getItem(adapterPosition);
            return item != null ? item.position : -200L;
        }

        /**
         * A TYPE order turns floating headers off; loadExpenses inserts no header rows for that
         * order.
         */
        @Override
        public boolean hasHeaders() {
            return orderMode != ExpenseSortKey.TYPE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(com.aruba.guide.R.layout.list_hearder, parent, false);
            return new GuideIAMtripActivity.HeaderViewHolder(view);
        }

        /**
         * Binds the floating header, using the label of the item at that position in upper case,
         * or an empty title.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder0, int position) {
            final VoyageExpense item = getItem(position);
            final GuideIAMtripActivity.HeaderViewHolder holder = (GuideIAMtripActivity.HeaderViewHolder) holder0;
            if (item != null) {
                final String value = item.label;
                if (!AppUtils.isBlank(value)) {
                    holder.titleView.setText(value.toUpperCase());
                } else {
                    holder.titleView.setText("");
                }
            } else {
                holder.titleView.setText("");
            }
        }

        /**
         * Returns null instead of throwing for any position outside 0 to size-1.
         */
        @Nullable
        private VoyageExpense getItem(int position) {
            if (position >= 0 && items != null && position < items.size()) {
                final VoyageExpense item = items.get(position);
                return item;
            }
            return null;
        }
    }

    /*
     * Data needed to upload the receipts and send the expense report.
     */
    final static class ReportPayload {
        /**
         * buildReport fills these fields. The upload uses remoteKey and localPath, and
         * SendReportTask uses token, voyageId and language.
         */
        String remoteKey;
        String localPath;

        String token;
        int voyageId;
        String language;
    }
}
