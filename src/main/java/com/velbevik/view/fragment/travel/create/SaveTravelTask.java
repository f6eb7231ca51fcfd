/*
 * WaitingTask behind the dialog's validate button that creates or updates the main travel through
 * VoyageApi, using the form's name and date range. validate checks the form and connectivity with
 * Snackbar messages, and onStart disables the inputs. doInBackground sends the request and updates
 * local data on success, and onResult handles the response on the main thread. The fragment's
 * isCreate chooses between createGuide, followed by handleVoyageResponse, and updateGuide,
 * followed by a local ZVOYAGE update. Success notifies the TravelCreateListener and closes the
 * host; failure shows a message or opens a message composer.
 */
package com.velbevik.view.fragment.travel.create;

import android.content.ContentValues;
import android.content.Context;
import android.support.design.widget.Snackbar;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.api.VoyageApi;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.dao.Database;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.CreateTravelHost;
import com.velbevik.view.component.police.WaitingButton;

import java.util.Date;

import org.json.JSONObject;

final class SaveTravelTask
        implements WaitingButton.WaitingTask {

    // === Members =========================================================================

    final CreateTravelFragment fragment;


    // === Methods =========================================================================

    SaveTravelTask(final CreateTravelFragment tf) {
        this.fragment = tf;
    }

    /***************************************************************
     * Utilisée pour réinitialiser le layout en fin de tâche
     *
     * @param result
     * @return toujours false
     */
    @Override
    @SuppressWarnings("unchecked")
    public final boolean onResult(final Object result) {
        // The unchecked cast holds because doInBackground only returns an ApiResponse<String> or null.
        return this.handleResult((ApiResponse<String>) result);
    }

    // Cette méthode ne doit pas être exécutée sur le thread principal

    @Override
    public final Object doInBackground() {
        return this.saveTravel();
    }

    private ApiResponse<String> saveTravel() {
        try {
            ApiResponse<String> apiResp = null;
            if (this.fragment.isCreate) {//create mode
                // Arrival millis serve as the trip start and departure millis as the end, in the
                // same order as updateGuide below.
                apiResp = VoyageApi.createGuide(this.fragment.getActivity().getApplicationContext(), this.fragment.nameField.getText().toString(), this.fragment.dateFragment.getArrivalMillis(), this.fragment.dateFragment.getDepartureMillis());
                if (apiResp != null && apiResp.isSuccessful()) {
                    // Local data is refreshed from the server reply only when the request
                    // succeeded.
                    VoyageQueries.handleVoyageResponse(apiResp, (BaseMtripActivity) this.fragment.getActivity());
                }
            } else {//edit mode
                final Context context = this.fragment.getActivity().getApplicationContext();
                final String name = this.fragment.nameField.getText().toString();
                final long startDate = this.fragment.dateFragment.getArrivalMillis();
                final long endDate = this.fragment.dateFragment.getDepartureMillis();
                this.fragment.getDatabase();
                SettingsManager.isDevBuild();
                apiResp = VoyageApi.updateGuide(context, name, startDate, endDate);
                if (apiResp != null && apiResp.isSuccessful()) {
                    final Database db = this.fragment.getDatabase();
                    final ContentValues cv = new ContentValues();
                    // ZUSERUPDATE is set to -1 on the row flagged zismain=1, and only after the
                    // server accepted the update.
                    cv.put("ZUSERUPDATE", -1);
                    db.update("ZVOYAGE", "ZVOYAGE.zismain=1", cv);
                }
            }
            return apiResp;
        } catch (Throwable e) {
            AndroidUtils.reportException(e, true);
            return null;
        }
    }

    /**************************************************************
     * Désactive le formulaire pendant la tâche de fond
     */
    @Override
    public final void onStart() {
        // These inputs stay disabled until the finally block of handleResult re-enables them.
        this.fragment.dateFragment.setLayoutsEnabled(false);
        this.fragment.nameField.setEnabled(false);
    }

    // Vérifie le formulaire avant l'envoi

    @Override
    public final boolean validate() {
        // Checks run in order: name, start date, date order, connectivity. The first failure shows
        // its message and stops.
        final boolean travelNameBlank = AppUtils.isBlank(this.fragment.nameField.getText().toString());
        if (travelNameBlank) {
            Snackbar.make(this.fragment.coordinatorLayout, this.fragment.getString(R.string.Please_fill_every_fields), Snackbar.LENGTH_LONG).show();
            return false;
        }
        final long startDate = fragment.dateFragment.getArrivalMillis();
        final long endDate = fragment.dateFragment.getDepartureMillis();
        // Start values below 2 count as no start date, so for example 0 fails here.
        if (startDate < 2L) {
            Snackbar.make(this.fragment.coordinatorLayout, this.fragment.getString(R.string.Please_select_your_trip_start_date_and_end_date), Snackbar.LENGTH_LONG).show();
            return false;
        }
        else if (endDate > 2L && new Date(startDate).after(new Date(endDate))) {
            Snackbar.make(this.fragment.coordinatorLayout, this.fragment.getString(R.string.Your_departure_date_must_be_after_your_arrival_date), Snackbar.LENGTH_LONG).show();
            return false;
        }
        else {
            // A valid form still returns whatever ensureConnected reports, with the not-connected
            // text as its message.
            return ((BaseMtripActivity) this.fragment.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet);
        }
    }

    // Cette méthode est exécutée par le thread principal après la tâche de fond
    // mais le fragment a pu être détaché/supprimé

    /**************************************************************
     * Callback on task end.
     */
    private boolean handleResult(final ApiResponse<String> resp) {
        boolean isPbError = false;
        // This return comes before the try, so a finishing activity also skips the re-enabling in
        // the finally block.
        if (this.fragment.isActivityFinishing()) {
            return false;
        }
        try {
            if (resp == null || !resp.isSuccessful()) {
                // Code 505 shows the not-connected Snackbar. Other failures log any non-blank body
                // and open a message composer with the formatted error text.
                if (resp != null && resp.code == 505) {
                    Snackbar.make(this.fragment.coordinatorLayout, this.fragment.getString(R.string.You_are_not_connected_to_the_Internet), Snackbar.LENGTH_SHORT).show();
                } else {
                    if (resp != null && !AppUtils.isBlank(resp.body)) {
                        AnalyticsLogger.logReport(resp.body);
                    }
                    final BaseMtripActivity activity = (BaseMtripActivity) this.fragment.getActivity();
                    final CreateTravelFragment travelFragment = this.fragment;
                    final Object[] formatArgs = new Object[1];
                    formatArgs[0] = "developer@company.example";
                    Navigator.openWriteMessage(activity, travelFragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, formatArgs));
                }
            } else {
                int mainVoyageId;
                if (resp.body != null) {
                    // A body that is not a JSON object throws here and lands in the catch block
                    // below.
                    final JSONObject json = new JSONObject(resp.body);
                    // optInt gives 0 when voyage_id is absent. For example, a body
                    // {"voyage_id":42} yields 42, while a null body yields -1.
                    mainVoyageId = json.optInt("voyage_id");
                } else {
                    mainVoyageId = -1;
                }
                if (this.fragment.isCreate) {//create mode
                    if (this.fragment.getParentFragment() instanceof CreateTravelFragment.TravelCreateListener) {
                        ((CreateTravelFragment.TravelCreateListener) this.fragment.getParentFragment()).onVoyageAdded(mainVoyageId);
                    } else if (this.fragment.getActivity() instanceof CreateTravelFragment.TravelCreateListener) {
                        ((CreateTravelFragment.TravelCreateListener) this.fragment.getActivity()).onVoyageAdded(mainVoyageId);
                    }
                } else {//edit mode
                    if (this.fragment.getParentFragment() instanceof CreateTravelFragment.TravelCreateListener) {
                        ((CreateTravelFragment.TravelCreateListener) this.fragment.getParentFragment()).onVoyageUpdated(mainVoyageId);
                    } else if (this.fragment.getActivity() instanceof CreateTravelFragment.TravelCreateListener) {
                        ((CreateTravelFragment.TravelCreateListener) this.fragment.getActivity()).onVoyageUpdated(mainVoyageId);
                    }
                }
                // Closing comes after the listener call, so the listener receives the id before
                // the dialog goes away.
                if (this.fragment.getParentFragment() instanceof CreateTravelHost) {
                    ((CreateTravelHost) this.fragment.getParentFragment()).closeDialog();
                } else if (this.fragment.getActivity() instanceof CreateTravelHost) {
                    ((CreateTravelHost) this.fragment.getActivity()).closeDialog();
                }
            }
        } catch (final Exception e) {
            // Parse or callback failures show the connection error as a Snackbar instead of
            // opening a message composer.
            Snackbar.make(this.fragment.coordinatorLayout, this.fragment.getString(R.string.The_server_connection_was_unsuccessful___Please_verify_your_network_connection_and_try_again___If_this_issue_continues_please_contact_us_at_STRING__, "developer@company.example"), Snackbar.LENGTH_SHORT).show();
            AndroidUtils.reportException(e, false);
        } finally {
            // The null checks cover fields cleared by the fragment's onDestroy while the request
            // was running.
            if (this.fragment.dateFragment != null) {
                this.fragment.dateFragment.setLayoutsEnabled(true);
            }
            if (this.fragment.nameField != null) {
                this.fragment.nameField.setEnabled(true);
            }
        }
        return isPbError;
    }
}
