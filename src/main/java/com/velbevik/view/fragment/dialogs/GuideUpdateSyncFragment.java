/*
 * Shows a full-screen dialog where the user can update the guide and review items waiting to be
 * shared. When the view is created, it embeds a download-progress child fragment and wires buttons
 * that start a sync, open the share-detail list, or open the publish dialog. Two background tasks
 * fill the screen. One loads the pending-item count and last-update text, colors the counter and
 * enables the buttons. The other checks for pending posts and reveals the list-shared button. When
 * the guide is reported up to date, the counters are reloaded and the event is forwarded to a
 * parent fragment or activity listener.
 */
package com.velbevik.view.fragment.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.ServiceLauncher;
import com.velbevik.sync.SyncManager;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.ItineraryNameDialogFragment;
import com.velbevik.view.fragment.DownloadProgressViewFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * {@link BaseDialogFragment} allowing the user to either update the guide or check the status of
 * the shares.
 * 
 */
@SuppressLint("StaticFieldLeak")
public class GuideUpdateSyncFragment extends BaseDialogFragment implements BaseDialogFragment.StateListener,
        BaseDialogFragment.LocationListener, DownloadDialog.SyncUpdateListener, ItineraryNameDialogFragment.NameCallback {
    
    private TextView lastUpdateText;
    private TextView itemCountText;
    private View detailButton;
    private View shareButton;
    private View listSharedButton;
    
    /** Show the {@link GuideUpdateSyncFragment}. */
    public static void showGuideUpdateSync(FragmentManager fm) {
        // Any dialog already shown under this tag is removed first, so repeated calls leave a
        // single instance. The class name string is the tag used for both removal and showing.
        removeExistingDialog(fm, GuideUpdateSyncFragment.class.toString());

        GuideUpdateSyncFragment diag = new GuideUpdateSyncFragment();
        diag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        diag.setArguments(new Bundle());
        diag.show(fm, GuideUpdateSyncFragment.class.toString());
    }
    
    /** {@inheritDoc}. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        AnalyticsLogger.logActivityView("Update sync");

        // onActivityCreated follows onViewCreated, so listSharedButton is already found and hidden
        // when this task starts; the task can only make it visible.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return checkPendingPosts();
            };

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Results that arrive after the state is saved are ignored.
                boolean isOffest = isStateSaved();
                if (!isOffest) {
                    if (result) {
                        listSharedButton.setVisibility(View.VISIBLE);
                    }
                }
            };

            private Boolean checkPendingPosts() {
                try {
                    // Any failure counts as no pending posts, so the button stays hidden.
                    return TripDao.getInstance(getContext()).hasPendingPosts();
                }
                catch (Exception exc) {
                    AndroidUtils.reportException(exc, false);
                }
                return Boolean.FALSE;
            }
        }.execute();
        
    }
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_update_sync_activity, container);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        view.findViewById(R.id.backBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
        });
        
        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction transaction = childFM.beginTransaction();
        Fragment fragment = null;
        
        // A child fragment already registered under this tag is reused instead of adding a second
        // copy; otherwise a new one is created.
        fragment = childFM.findFragmentByTag(DownloadProgressViewFragment.class.toString());
        if (fragment == null) {
            fragment = new DownloadProgressViewFragment();
        }
        // An already-added fragment is only shown. A new one is added under the same tag so the
        // lookup above finds it next time.
        if (!fragment.isAdded()) {
            transaction.add(R.id.dl_fragment_container, fragment,
                    DownloadProgressViewFragment.class.toString());
        }
        else {
            transaction.show(fragment);
        }
        
        transaction.commit();

        view.findViewById(R.id.updateTB).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                BaseMtripActivity activity = (BaseMtripActivity) getActivity();
                // Nothing happens unless ensureConnected reports a connection. The download
                // service is launched only when canStart allows it, but the sync starts whenever
                // the device is connected.
                if (activity.ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                    activity.getApplicationContext();
                    if (DownloadManadgerCTIntentService.canStart(activity.getApplicationContext())) {
                        ServiceLauncher.launch(getContext());
                    }
                    // This fragment is passed as the listener because it implements the
                    // SyncUpdateListener callbacks defined further down.
                    SyncManager.startSync(GuideUpdateSyncFragment.this);
                }
            }
        });

        lastUpdateText = (TextView) view.findViewById(R.id.lastUpdateTV);
        itemCountText = (TextView) view.findViewById(R.id.itemToBeShareTV);
        shareButton = view.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the update button, this starts the sync with no connectivity check and no
                // service launch.
                SyncManager.startSync(GuideUpdateSyncFragment.this);
            }
        });
        detailButton = view.findViewById(R.id.detailBtn);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareItemsDetailFragment.showShareItemsDetail(getChildFragmentManager());
            }
        });
        
        // The stats task does not touch listSharedButton, so starting it before that button is
        // looked up is harmless; its result is applied later on the main thread.
        refreshShareStats();
        
        listSharedButton = view.findViewById(R.id.listSharedBtn);
        // Stays hidden until the pending-posts task started in onActivityCreated returns true.
        listSharedButton.setVisibility(View.GONE);
        listSharedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.showPublishDialog((BaseMtripActivity) getActivity());
            }
        });
        
        view.findViewById(R.id.promoCodeTV).setVisibility(View.GONE);
    }
    
    /** {@inheritDoc} */
    @Override
    public final void onStateChanged(int state) {
    }
    
    public final void onNotice(int state, String message, Object obj) {
        
    }
    
    /** {@inheritDoc} */
    @Override
    public final void handleDelayedEvent(int messageType, String message, Object obj) {
        // Only this message type is acted on. Its message text goes to coupon validation with this
        // fragment as the callback argument, and every other type is ignored.
        if (messageType == 470139) {
            UiHelper.validateCoupon((BaseMtripActivity) getActivity(), message, this);
        }
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Clearing these fields makes the guard in refreshShareStats return early when a task
        // finishes after destruction.
        lastUpdateText = null;
        detailButton = null;
        itemCountText = null;
        lastUpdateText = null;
        shareButton = null;
        listSharedButton = null;
    }
    
    /** {@inheritDoc} */
    @Override
    public final void onGuideUpToDate() {
        // The counters are reloaded before the notice is shown. The event then goes to the parent
        // fragment if it listens, otherwise to the activity, never to both.
        refreshShareStats();
        TripUtils.showNoticeResource(getActivity(), R.string.Your_guide_is_up_to_date__);
        
        if (getParentFragment() instanceof DownloadDialog.SyncUpdateListener) {
            ((DownloadDialog.SyncUpdateListener) getParentFragment()).onGuideUpToDate();
        }
        else
        if (getActivity() instanceof DownloadDialog.SyncUpdateListener) {
            ((DownloadDialog.SyncUpdateListener) getActivity()).onGuideUpToDate();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public final void onNameEntered() {
        // Entering a name reopens the splash screen and finishes the current activity.
        Navigator.openSplashScreenAndFinish((Activity) getActivity());
    }
    
    /** Refresh the information related to the items that will be shared. */
    private void refreshShareStats() {
        // The background result is a two-slot array: index 0 holds the pending-item count and
        // index 1 the last-update text.
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                return loadShareStats();
            }
            
            @Override
            protected void onPostExecute(Object[] result) {
                super.onPostExecute(result);
                boolean isOffest = isStateSaved();
                if (!isOffest) {
                    // These fields are null after onDestroy, so a late result stops here.
                    if (itemCountText == null || detailButton == null || shareButton == null) {
                        return;
                    }
                    
                    if (result != null && lastUpdateText != null) {
                        // The count is parsed from the string form of slot 0. A count of 3 shows
                        // "3" on a red circle and enables detail and share. A count of 0 shows "0"
                        // on a green circle and disables both.
                        int count = Integer.valueOf(result[0].toString());
                        itemCountText.setText(String.format("%d", count));
                        if (count > 0) {
                            itemCountText
                                    .setBackgroundResource(R.drawable._bkg_button_circle_red);
                            
                            detailButton.setEnabled(true);
                            shareButton.setEnabled(true);
                        }
                        else {
                            itemCountText
                                    .setBackgroundResource(R.drawable._bkg_button_circle_green);
                            
                            detailButton.setEnabled(false);
                            shareButton.setEnabled(false);
                        }
                        
                        // A null last-update value shows as empty text, but the label is still
                        // made visible.
                        lastUpdateText.setText(result[1] != null ? result[1].toString() : "");
                        lastUpdateText.setVisibility(View.VISIBLE);
                    }
                }
            };

            private Object[] loadShareStats() {
                try {
                    return new Object[] {
                            TripDao.getInstance(getContext()).getSuggestionCount(),
                            TripUtils.getLastUpdateText(TripDao.getInstance(getContext())) };
                }
                catch (Exception exc) {
                    AndroidUtils.reportException(exc, false);
                }
                // On any failure the task returns null, which onPostExecute treats as nothing to
                // show, so the views keep their inflated state.
                return null;
            }
            
        }.execute();
    }
    
    
}
