/*
 * A fragment that shows offline-guide download progress, driven by local broadcasts whose "fbMode"
 * int extra selects the action. Progress broadcasts show the view and update a circular indicator
 * and its texts. Error broadcasts hide it and open a confirm dialog with tag 2110, and the button
 * callbacks for that tag either send an error report or restart the download. Other codes hide the
 * view, tell the activity it is ready, or show connection, quota or settings errors. Tapping the
 * indicator opens the download manager.
 */
package com.velbevik.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment2;

/**
 * Shows download progress and errors driven by local broadcasts. mainReceiver listens on
 * "com.velbevik.dl" and hideReceiver on "com.velbevik.dl6". Both are registered only between onResume
 * and onPause.
 */
public class DownloadProgressViewFragment extends BaseMtripFragment implements BaseDialogFragment2.LocationListener, BaseDialogFragment2.SyncDialogCallback {

    private TextView infoView;
    private TextView speedView;
    private CircularDownloadProgressView progressView;
    /**
     * Both filters are set to null in onDestroy, so they stay usable only while the fragment is
     * alive.
     */
    private IntentFilter dlFilter = new IntentFilter("com.velbevik.dl");
    private IntentFilter dl6Filter = new IntentFilter("com.velbevik.dl6");

    private final BroadcastReceiver hideReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (isActivityFinishing()) {
                return;
            }
            // Only code 122 hides the view. A missing extra reads as -1 and is ignored.
            final int messageId = intent.getIntExtra("fbMode", -1);
            switch (messageId) {
                case 122:
                    getView().setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // The whole dispatch is wrapped so that any exception, including a short params array
            // or a missing view, is reported instead of escaping onReceive.
            try {
                new StringBuilder("starting dealing with BroadcastReceiver in DownloadProgressViewFragment ")
                        .append(intent.getIntExtra("fbMode", -1));
                AndroidUtils.noOp();
                final boolean isInvalid = isActivityFinishing();
                if (isInvalid) {
                    return;
                }
                // A broadcast without "fbMode" yields -1 and falls through to the default branch.
                final int messageId = intent.getIntExtra("fbMode", -1);
                switch (messageId) {
                    case 121:
                        getView().setVisibility(View.GONE);
                        try {
                            new StringBuilder().append(intent.getStringExtra("BRODCAST_INFO_INTENT")).append("\n");
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, isInvalid);
                        }

                        // Tag 2110 links this dialog to onDialogPositive and onDialogNegative
                        // below, which branch on that same tag.
                        Navigator.showConfirmDialog(getChildFragmentManager(), getString(R.string.Contact_us),
                                getString(R.string.try_again), getString(R.string.There_was_an_error_while_downloading_the__STRING__file___Please_try_again___If_it_continues_please_contact_us_at_STRING,
                                        intent.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"), "support@mail.example"),
                                2110, intent.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER"));
                        break;
                    case 122:
                        // Code 122 hides the view and then calls onReady on the hosting activity,
                        // which must be a BaseMtripActivity or the cast fails and is reported.
                        getView().setVisibility(View.GONE);
                        ((BaseMtripActivity) getActivity()).onReady();

                        break;
                    case 124:
                        final double[] params = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
                        if (!isActivityFinishing() && params != null) {
                            getView().setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.VISIBLE);

                            // The done amount is floored at one percent of the total before
                            // dividing. For params {200, 50}: max(50, 2) / 200 * 100 = 25. For
                            // params {200, 0}: max(0, 2) / 200 * 100 = 1, so the indicator never
                            // shows zero for a positive total.
                            final int progressValue = (int) (Math.max(params[1], Math.abs(params[0] / 100.0)) / params[0] * 100.0);
                            progressView.setProgressValue(progressValue);

                            // A third element is truncated to int and shown as a formatted
                            // duration with the downloading text. With only two elements, the
                            // speed text is cleared and the extracting text is shown instead.
                            if (params.length > 2 && speedView != null) {
                                final int eta = (int) params[2];
                                speedView.setText(String.format("(%s)", AndroidUtils.formatDurationDaysHoursMinutes(getActivity().getApplicationContext(), eta)));
                                infoView.setText(R.string.Downloading_your_OFFLINE_travel_guide______);
                            } else if (speedView != null) {
                                speedView.setText("");
                                infoView.setText(R.string.Extracting_data);
                            }

                        }
                        break;
                    case 131:
                        // showDownloadError is reached only when ensureConnected returns true.
                        if (((BaseMtripActivity) getActivity()).ensureConnected(R.string.A_connection_to_the_internet_is_required_to_download_the_complimentary_data__one_time_download_)) {
                            ((BaseMtripActivity) getActivity()).showDownloadError(intent);
                        }

                        break;
                    case 133:
                        Navigator.showMessageDialog(getActivity().getSupportFragmentManager(), getString(R.string.OK), getString(R.string.You_have_reached_the_maximum_number_of_destination_data_downloads) + "\n" + getString(R.string.Please_contact_your_agency),
                                R.string.You_have_reached_the_maximum_number_of_destination_data_downloads);
                        break;
                    case 125:
                        // Code 125 only hides the view, without the onReady call that code 122
                        // makes.
                        getView().setVisibility(View.GONE);
                        break;
                    case 130:
                        ((BaseMtripActivity) getActivity()).showSettingsError(intent.getStringExtra("BRODCAST_INFO_INTENT"));
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.progress_bar_in_view_layout, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        infoView = (TextView) view.findViewById(R.id.infoDlTV);
        speedView = (TextView) view.findViewById(R.id.speedTV);
        progressView = (CircularDownloadProgressView) view.findViewById(R.id.circularDownloadProgressview);
        progressView.showIdle();
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isActivityFinishing()) {
                    Navigator.openDownloadManager((BaseMtripActivity) getActivity());
                }
            }
        });
    }

    /**
     * The view is hidden on every resume, so it reappears only when a 124 broadcast arrives.
     * Receivers are registered with the application context's LocalBroadcastManager, which onPause
     * uses again to unregister them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        final LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        lbc.registerReceiver(mainReceiver, dlFilter);
        lbc.registerReceiver(hideReceiver, dl6Filter);
    }

    /**
     * Unregistering here pairs each onResume registration, so broadcasts sent while paused are not
     * delivered to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        final LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        lbc.unregisterReceiver(mainReceiver);
        lbc.unregisterReceiver(hideReceiver);
    }

    /**
     * Status changes are ignored.
     */
    public final void onStatusChanged(int status) {

    }

    @Override
    public final void onDialogPositive(final int tag, final String value, final Object deliveredValue) {
        if (tag == 2110) {
            // The report body is an optional first line from value, then the tag, two underscores
            // and the lowercase app name. For value "abc" and app name "xyz" it reads
            // "abc\n2110__xyz"; for a blank value it reads "2110__xyz".
            Navigator.sendErrorReport((BaseMtripActivity) getActivity(), ((AppUtils.isBlank(value)) ? "" : value + "\n") + tag + "__" + AppSettings.getInstance(getActivity().getApplicationContext()).getAppNameLower());
        }
    }

    @Override
    public final void onDialogNegative(final int tag, final String value, final Object deliverObject) {

        if (tag == 2110) {
            // For the error dialog's other button, the download for the current location starts
            // again.
            OfflineDataManager.startCurrentLocationDownload((BaseMtripActivity) getActivity());
        }
    }

    @Override
    public final void onDialogDismiss() {
    }


    /**
     * References are dropped after onPause has already unregistered both receivers; hideReceiver
     * is final and is not cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        infoView = null;
        speedView = null;
        progressView = null;
        mainReceiver = null;
        dlFilter = null;
        dl6Filter = null;
    }


}
