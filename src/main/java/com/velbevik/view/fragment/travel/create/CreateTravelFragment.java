/*
 * Form for creating or editing the main travel: a name field, a date range from a TowDateFragment
 * and, in edit mode, a delete button whose task removes the voyage locally and on the server. The
 * isCreate argument decides the mode. Create mode shows the createNewLayout section and loads the
 * forward-email hint; edit mode shows delete and fills the form through LoadTravelTask. The
 * package-private fields are read and written by LoadTravelTask, LoadForwardEmailTask and
 * SaveTravelTask. Results go to the parent fragment first and the activity second:
 * TravelCreateListener receives notifications, and CreateTravelHost handles resetButton and
 * closeDialog.
 */
package com.velbevik.view.fragment.travel.create;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.calendar.TowDateFragment;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.email.ForwardEmailView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.CreateTravelHost;

import java.util.Calendar;

public class CreateTravelFragment 
        extends BaseMtripFragment {

    // == Listener ===========================================================================

    public static interface TravelCreateListener {
        /**
         * Callbacks implemented by the parent fragment or activity. The added and updated calls
         * get the id parsed by SaveTravelTask (-1 when the reply has no body), and onFinished
         * follows a delete.
         */
        public void onVoyageAdded(final int voyageId);
        public void onVoyageUpdated(final int voyageId);
        public void onFinished();
    }

    // == Members ============================================================================

    TowDateFragment dateFragment;
    EditTextMtrip nameField;
    View coordinatorLayout;
    ForwardEmailView forwardEmailView;
    /**
     * Set by LoadTravelTask from the loaded voyage and used by the delete task; it stays 0 until
     * that load has finished.
     */
    int voyageId;
    boolean isCreate;
    private WaitingButton deleteButton;

    // == Methods ============================================================================

    public CreateTravelFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Bundle b = getArguments();
        // Without arguments isCreate keeps false, so the form opens in edit mode.
        if (b != null) {
            this.isCreate = b.getBoolean("isCreate");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release the view references
        this.nameField = null;
        this.deleteButton = null;
        this.dateFragment = null;
        this.coordinatorLayout = null;
        this.forwardEmailView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.travel_create_fragment, container, false);
    }

    // -------------------------------------------------------------------------
    /**
     * Initializes the date range, the name field and the delete button.
     *
     * @see Fragment#onViewCreated(View, Bundle)
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.dateFragment = (TowDateFragment)this.getChildFragmentManager().findFragmentById(R.id.dateFragment);
        final Calendar cal = Calendar.getInstance();
        final long today = cal.getTimeInMillis();
        cal.add(Calendar.YEAR, 1);
        final long oneYearLater = cal.getTimeInMillis();
        // Selectable dates run from now to the same moment one year later.
        this.dateFragment.setLimits(today, oneYearLater);
        final Calendar cal2 = Calendar.getInstance();
        cal2.add(Calendar.DAY_OF_MONTH, 7);
        final long oneWeekLater = cal2.getTimeInMillis();
        // The default range is now to seven days later. In edit mode LoadTravelTask overwrites it
        // when the voyage has both dates.
        this.dateFragment.updateDates(today, oneWeekLater, true, this.getActivity().getApplicationContext());
        this.nameField = (EditTextMtrip)view.findViewById(R.id.travelNameET);
        this.nameField.setCleanBtnOnClickListener(v -> clearName());
        this.nameField.setOnClickListener(v -> showNameKeyboard());
        this.deleteButton = (WaitingButton)view.findViewById(R.id.waitingDeleteBtn);
        // Hidden by default and made visible only in edit mode at the end of this method.
        this.deleteButton.setVisibility(View.GONE);
        this.deleteButton.setWaitingTask(new WaitingButton.WaitingTask() {
            @Override
            public final boolean onResult(final Object result) {
                final ApiResponse response = (ApiResponse)result;
                // A null response means deleteTravel caught an exception. A null response or a
                // finishing activity both yield false and trigger no callbacks.
                if (!isActivityFinishing() && response != null) {
                    ((BaseMtripActivity)getActivity()).showProgress(95);
                    // Listener and host are looked up on the parent fragment first, then on the
                    // activity. Inside CreateTravelDialog the parent is that dialog, which
                    // implements CreateTravelHost.
                    if (getParentFragment() instanceof TravelCreateListener) {
                        ((TravelCreateListener)getParentFragment()).onFinished();
                    } else if (getActivity() instanceof TravelCreateListener) {
                        ((TravelCreateListener)getActivity()).onFinished();
                    }
                    if (getParentFragment() instanceof CreateTravelHost) {
                        ((CreateTravelHost)getParentFragment()).closeDialog();
                    } else if (getActivity() instanceof CreateTravelHost) {
                        ((CreateTravelHost)getActivity()).closeDialog();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public final Object doInBackground() {
                return this.deleteTravel();
            }

            private ApiResponse<String> deleteTravel() {
                try {
                    // Local voyage data is removed before the server call, so it is already gone
                    // if the delete request then throws.
                    VoyageQueries.removeVoyageData(voyageId, true, getDatabase());
                    return VoyageApi.deleteGuide(getContext(), voyageId);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

            @Override
            public final void onStart() {

            }

            @Override
            public final boolean validate() {
                // Deleting needs no form checks, so it always proceeds.
                return true;
            }
        });
        this.forwardEmailView = (ForwardEmailView)view.findViewById(R.id.forwardEmailFEV);
        this.coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);
        final boolean isCreate = this.isCreate;

        // Create mode reveals the createNewLayout section; edit mode reveals the delete button
        // instead.
        if (isCreate) {
            view.findViewById(R.id.createNewLayout).setVisibility(View.VISIBLE);
        } else {
            this.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Called after onViewCreated(); starts the loading tasks.
     *
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsLogger.logActivityView("Add travel");
        if (this.isCreate) {
            // Only create mode shows the forward email, so it is loaded only then.
            new LoadForwardEmailTask(this).execute();
        }
        final Fragment contextParent = this.getParentFragment();
        // resetButton lets the host install a SaveTravelTask now that the form's views exist.
        if (contextParent instanceof CreateTravelHost) {
            ((CreateTravelHost)contextParent).resetButton();
        } else if (this.getActivity() instanceof CreateTravelHost) {
            ((CreateTravelHost)this.getActivity()).resetButton();
        }
        final boolean isCreate = this.isCreate;

        // In edit mode, load the current travel
        if (!isCreate) {
            // Edit mode fills the name, dates and voyageId from the main voyage once it has
            // loaded.
            new LoadTravelTask(this).execute();
        }
    }

    private void clearName() {
        this.nameField.clearText();
    }

    private void showNameKeyboard() {
        // Tapping the field moves focus to its inner EditText through UiHelper.
        UiHelper.focusEditText(this.nameField.getEditText());
    }
}
