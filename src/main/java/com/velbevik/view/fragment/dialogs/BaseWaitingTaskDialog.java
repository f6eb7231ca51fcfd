/*
 * Shows a download-progress dialog that reacts to local broadcasts carrying an integer "fbMode"
 * extra. One receiver is registered for two intent actions in onResume and removed in onPause, so
 * updates arrive only while the dialog is resumed. Progress broadcasts size and fill the progress
 * bar and percentage text found in onViewCreated. Other modes dismiss the dialog, pass an error to
 * the hosting activity, or call the subclass's onDownloadComplete before dismissing. onDestroy
 * clears the receiver and the view references.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Base dialog used to display the guide download progress.
 * 
 */
public abstract class BaseWaitingTaskDialog extends BaseDialogFragment implements BaseDialogFragment.StateListener {
    
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView speedText;
    
    /**
     * Both filters feed the same receiver, which tells messages apart only by the "fbMode" extra
     * and not by action.
     */
    private final IntentFilter secondaryFilter = new IntentFilter("com.velbevik.dl2");
    private final IntentFilter primaryFilter = new IntentFilter("com.velbevik.dl");
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (intent == null) {
                return;
            }
            
            new StringBuilder("starting dealing with BroadcastReceiver in BaseWaitingTaskDialog ")
                    .append(intent.getIntExtra("fbMode", -1));
            
            AndroidUtils.noOp();
            
            // Broadcasts that arrive after the fragment's state is saved are dropped, so no
            // dismiss or view change is attempted once fragment transactions are no longer
            // allowed.
            boolean isOffest = isStateSaved();
            if (isOffest) {
                return;
            }
            
            try {
                // A missing extra yields -1, which reaches the default branch and is ignored, as
                // are 126 and any unlisted code.
                switch (intent.getIntExtra("fbMode", -1)) {
                case 121:
                    AndroidUtils.noOp();
                    dismiss();
                break;
                case 122:
                    // The subclass callback runs before dismiss, while the dialog is still
                    // attached.
                    onDownloadComplete();
                    dismiss();
                break;
                case 124:
                    // Index 0 is used as the bar's maximum and index 1 as its current value.
                    final double[] guide = intent.getDoubleArrayExtra(
                            "BRODCAST_INFO_INTENT");
                    if (!isStateSaved() && progressBar != null &&
                            percentText != null && guide != null) {
                        progressBar.setMax((int) Math.round(guide[0]));
                        progressBar.setProgress((int) Math.round(guide[1]));
                        
                        // Progress is floored at one percent of the total before dividing. With
                        // total 500 and current 0, rate1 = max(0, 5) = 5 and rate = 5 / 500 * 100
                        // = 1, so the text reads "1%". With current 250 it reads "50%". With total
                        // and current both 0 the division gives NaN, which casts to 0 and hides
                        // both views.
                        double rate1 = Math.max(guide[1], Math.abs(guide[0] / 100));
                        double rate = rate1 / guide[0] * 100;
                        
                        // The cast truncates, so 99.9 is shown as 99.
                        int percent = (int) rate;
                        
                        percentText.setText(percent + "%");
                        if (percent == 0) {
                            progressBar.setVisibility(View.GONE);
                            percentText.setVisibility(View.GONE);
                        }
                        else {
                            progressBar.setVisibility(View.VISIBLE);
                            percentText.setVisibility(View.VISIBLE);
                        }
                        
                    }
                break;
                case 125:
                    AndroidUtils.noOp();
                    dismiss();
                break;
                case 126:
                break;
                
                // The cast assumes the host is a BaseMtripActivity. A failed cast or a null
                // activity throws inside the try and is reported below.
                case 130:
                    ((BaseMtripActivity) getActivity()).showSettingsError(intent
                            .getStringExtra("BRODCAST_INFO_INTENT"));
                break;
                
                case 131:
                    ((BaseMtripActivity) getActivity()).showDownloadError(intent);
                break;
                
                default:
                break;
                }
                
            }
            catch (Exception e) {
                // The flag passed here is always false, because saved-state broadcasts returned
                // before the try.
                AndroidUtils.reportException(e, isOffest);
            }
        }
    };
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.mtrip_progress_dialog, container);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        percentText = (TextView) view.findViewById(R.id.primaryTitleTV);
        speedText = (TextView) view.findViewById(R.id.speedTV);
        
        if (speedText != null) {
            speedText.setText("");
        }
        // Starts at 2 of 100 so a small sliver shows before the first progress broadcast resizes
        // the bar.
        progressBar = ((ProgressBar) view.findViewById(R.id.main_bar));
        progressBar.setMax(100);
        progressBar.setProgress(2);
        
        // The click only opens a confirmation dialog in the child fragment manager, with request
        // value 560 and a null argument; nothing is stopped here.
        View cb = view.findViewById(R.id.cancelBtn);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ask for confirmation before aborting the download
                Navigator.showConfirmDialog(getChildFragmentManager(), getString(R.string.Cancel),
                        getString(R.string.OK),
                        getString(R.string.This_one_time_download_is_required_to_run_the_guide___Are_you_sure_you_want_to_abort_the_download__),
                        560, null);
            }
        });
    }
    
    /** {@inheritDoc} */
    @Override
    public void onStateChanged(int state) {
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Each registration in onResume is paired with the removal in onPause, so resuming again
        // does not stack duplicate registrations.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                receiver, secondaryFilter);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                receiver, primaryFilter);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
        // A single unregister call removes the receiver from both filters.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // onPause has already unregistered the receiver by the time onDestroy runs, so this null
        // is never passed to the broadcast manager.
        receiver = null;
        
        progressBar = null;
        percentText = null;
        speedText = null;
    }
    
    /** Callback for the download completion. */
    protected abstract void onDownloadComplete();
    
}
