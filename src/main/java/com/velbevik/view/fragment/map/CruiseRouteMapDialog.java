/*
 * Shows a full-screen dialog where the user places a ship stop on a map and sets a reminder time
 * before the ship departs. showRouteMap passes the map center and any saved reminder time as
 * arguments. onViewCreated adds a GPS-waiting child fragment and a RouteMapFragment, then starts
 * DepartureTimeTask, which fills in the departure time and a default reminder. The waiting button
 * checks permission, GPS, the map center and the reminder time, saves the stop in the background,
 * and then schedules or cancels the CruiseReceiver reminder. reminderMillis is shared state: the
 * task and the time picker write it, and validation and scheduling read it.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aruba.guide.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.services.CruiseReceiver;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.WaitingGpsWhiteTextFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.fragment.dialog.TimePicker;
import com.velbevik.view.fragment.map.display.RouteMapFragment;
import com.velbevik.view.map.AbstractMapFragment;
import com.velbevik.view.travel.pager.dialog.LocationPermissionDialog;
import com.velbevik.view.web.WebViewHelper;

import org.mapsforge.geo.GeoCoordinate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CruiseRouteMapDialog extends BaseLocationFragment implements WaitingGPSFragment.TabSwitchListener, TimePicker.TimeSetListener, AbstractMapFragment.ParentCallback {

    /**
     * Any dialog already shown under the class tag is removed first, so at most one copy is open.
     * saveTime is read back in DepartureTimeTask, and a value above zero restores an existing
     * reminder.
     */
    public static void showRouteMap(FragmentManager fragmentManager, double latitude, double longitude, long saveTime){
        BaseDialogFragment.removeExistingDialog(fragmentManager, CruiseRouteMapDialog.class.toString());
        CruiseRouteMapDialog routeMap = new CruiseRouteMapDialog();
        routeMap.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putDouble("center_latitude_key", latitude);
        args.putDouble("center_longitude_key", longitude);
        args.putLong("key.SAVE_TIME", saveTime);
        routeMap.setArguments(args);
        routeMap.show(fragmentManager, CruiseRouteMapDialog.class.toString());
    }

    private TextView reminderTimeView;
    private DateFormat timeFormat;
    TextView shipDepTimeView;
    SwitchButton reminderSwitch;
    /**
     * Epoch milliseconds of the reminder. It stays 0 until DepartureTimeTask or onTimeSet sets it,
     * and validation rejects anything below 1.
     */
    long reminderMillis;

    private View coordinatorLayout;
    private Button validateButton;
    private WaitingButton waitingButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.cruise_route_map_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        view.findViewById(R.id.backBtn).setOnClickListener(l -> dismiss());

        FragmentManager childFragManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragManager.beginTransaction();

        // Child fragments are looked up by tag before being created, so a recreated dialog reuses
        // the ones the child manager kept instead of adding duplicates.
        Fragment waitingfragment = childFragManager.findFragmentByTag(WaitingGpsWhiteTextFragment.class.toString());
        if (waitingfragment == null)
            waitingfragment = new WaitingGpsWhiteTextFragment();

        if (!waitingfragment.isAdded()) {
            transaction.add(R.id.gps_fragment_container, waitingfragment, WaitingGpsWhiteTextFragment.class.toString());
        }else {
            transaction.show(waitingfragment);
        }

        BaseMapFragment fragment = (BaseMapFragment) childFragManager.findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (fragment == null){
            fragment = new RouteMapFragment();
            // The map fragment gets the dialog's own arguments, so it sees the same center
            // coordinates and save time.
            fragment.setArguments(getArguments());
        }

        if (!fragment.isAdded()) {
            transaction.add(R.id.map_fragment_container, fragment, "CURRENT_FRAGMENT_MAP");
        }
        else {
            transaction.show(fragment);
        }

        reminderSwitch = (SwitchButton) view.findViewById(R.id.sendReminderSB);
        // Turning the switch off cancels a pending reminder at once. Turning it on does nothing
        // until validation succeeds and onResult schedules the reminder.
        reminderSwitch.setOnClickListener(l -> {
            if (!reminderSwitch.isChecked()) {
                CruiseReceiver.cancelCruise(getContext());
            }
        });

        validateButton = (Button) view.findViewById(R.id.validateBtn);
        validateButton.setEnabled(true);
        waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
        waitingButton.setAutoEndLoading(false);
        // Runs in order: validate on the UI thread, doInBackground for the save, then onResult.
        // Auto end loading is off, and onResult dismisses the dialog itself.
        waitingButton.setWaitingTask(new WaitingButton.WaitingTask<Boolean>() {
            @Override
            public boolean validate() {
                Context context = getContext();

                // Uses the same permission and GPS gating as onMapReady. For the first two states,
                // validate just returns false and shows nothing here.
                int state = requestLocationPermission(52);
                if (state == 1140 || state == 1148) {
                    return false;
                }
                else if (state == 1149) {
                    // Location permission refused: offer to open the settings
                    String msg = context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name));

                    Navigator.showConfirmDialog(getActivity().getSupportFragmentManager(), context.getString(R.string.Cancel),
                              context.getString(R.string.Settings), msg, 1445, null);

                    return false;
                }

                boolean ret = false;
                boolean isGpsDisabled = ((BaseMtripActivity)getActivity()).checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
                if (isGpsDisabled) {
                    ret = false;
                }
                else {
                    GeoCoordinate location = getMapCenter();
                    // A null center means the map fragment is not attached, and validation fails
                    // without any message.
                    if (location != null) {
                        // The reminder must not be earlier than now. For example, at 14:00 a
                        // reminder picked for 13:00 today is in the past, so the snackbar appears
                        // and nothing is saved.
                        if (reminderMillis >= 1 && !(new Date(reminderMillis).before(Calendar.getInstance().getTime()))) {
                            ret = true;
                        } else {
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.You_must_specify_a_time_in_the_future), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    }
                }
                return ret;
            }

            @Override
            public void onStart() {
            }

            @Override
            public Boolean doInBackground() {
                getClass().getName();
                new Diagnostics();

                try {
                    // The stop is saved at the map center as read on the background thread. Any
                    // exception is reported and turns into false, which onResult shows as the
                    // generic error.
                    return VoyageQueries.saveShipStop(getMapCenter(), TripDao.getInstance(getContext()));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return false;
            }

            @Override
            public boolean onResult(Boolean res) {
                // If the activity is gone, the method returns before touching any views or the
                // receiver.
                boolean ret = isActivityGone();
                if (ret) return false;

                if (res) {
                    if (reminderSwitch.isChecked()) {
                        // The reminder is scheduled only when both the save succeeded and the
                        // switch is on. A successful save with the switch off cancels any reminder
                        // left from before.
                        CruiseReceiver.scheduleCruise(getActivity(), reminderMillis, getMapCenter());
                    } else {
                        CruiseReceiver.cancelCruise(getContext());
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }

                // The dialog is dismissed whether the save succeeded or not, so the error snackbar
                // is shown just before the dialog closes.
                dismiss();
                return ret;
            }
        });

        shipDepTimeView = (TextView) view.findViewById(R.id.shipDepTimeTv);

        reminderTimeView = (TextView) view.findViewById(R.id.reminderTimeTV);
        reminderTimeView.setOnClickListener(l -> {
            // The picker opens on the current reminder's hour and minute, or on the current time
            // if no reminder is set yet.
            Calendar calendar = Calendar.getInstance();
            if (reminderMillis > 0) {
                calendar.setTimeInMillis(reminderMillis);
            }
            TimePicker.showTimePicker(getChildFragmentManager(), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        });

        TextView disclaimerTV = (TextView)view.findViewById(R.id.disclamerTV);
        String text = getString(R.string.Disclaimer_tow_points_);
        disclaimerTV.setText(AndroidUtils.htmlToSpanned(WebViewHelper.underline(text)));

        // Both child fragment operations and the view setup are committed together at the end of
        // onViewCreated.
        transaction.commit();

        // The task holds the dialog directly and writes reminderMillis and the two views when it
        // finishes.
        new DepartureTimeTask(this).execute();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeFormat = AndroidUtils.getShortTimeFormat(getContext());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity takes precedence: the parent fragment is notified only when the activity
        // does not implement DismissListener.
        if (getActivity() instanceof DismissListener)
            ((DismissListener) getActivity()).onDismissed();
        else if (getParentFragment() instanceof DismissListener)
            ((DismissListener) getParentFragment()).onDismissed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // View references are dropped here. DepartureTimeTask and the waiting task reach these
        // fields through the dialog and guard themselves only with isActivityGone.
        reminderTimeView = null;
        timeFormat = null;
        shipDepTimeView = null;
        reminderSwitch = null;
        coordinatorLayout = null;
        validateButton = null;
        waitingButton = null;
    }

    @Override
    public void selectTab(int zoom) {
        // The zoom value from the tab listener is passed on only when the tagged child is a
        // BaseMapFragment.
        Fragment frg = getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        if (frg instanceof BaseMapFragment) {
            ((BaseMapFragment) frg).setZoom(zoom);
        }
    }

    @Override
    public boolean onTimeSet(int hourOfDay, int minute) {
        // Only the hour and minute are replaced, so the date, seconds and milliseconds stay those
        // of now. A time earlier than now therefore lands in the past and fails validation.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        reminderMillis = calendar.getTimeInMillis();
        showReminderTime(reminderMillis);
        // Picking a time turns the reminder switch on automatically.
        reminderSwitch.setChecked(true);
        return true;
    }

    private void showReminderTime(long time){
        reminderTimeView.setText(timeFormat.format(time));
    }

    @Override
    public void onMapReady() {
        // Centering starts only after the permission and GPS checks pass. The last known location
        // then arrives asynchronously, and the listener is tied to the activity's lifecycle.
        int state = requestLocationPermission(52);
        if (state == 1140 || state == 1148)
            return;

        if (state == 1149) {
            // Location permission refused: offer to open the settings
            Context context = getContext();
            String msg = context.getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, context.getString(R.string.app_icone_name));
            Navigator.showConfirmDialog(getActivity().getSupportFragmentManager(), context.getString(R.string.Cancel),
                    context.getString(R.string.Settings), msg, 1445, null);
            return;
        }

        boolean isGpsDisabled = ((BaseMtripActivity)getActivity()).checkGpsEnabled(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings);
        if (isGpsDisabled)
            return;

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getContext());
        Task<Location> taskLocation = client.getLastLocation();
        taskLocation.addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location loc) {
                centerMap(loc);
            }
        });
    }

    private GeoCoordinate getMapCenter() {
        // Returns null when no map child is attached under the tag. Callers use null to mean there
        // is no position to save or schedule.
        BaseMapFragment fragment = (BaseMapFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
        return fragment != null ? fragment.getCenter() : null;
    }

    // Centers on the position passed as argument, else on the device position
    private void centerMap(Location location) {
        Bundle arguments = getArguments();
        // Missing keys fall back to -500.0, which is outside the latitude range. The argument
        // branch runs only when isValid accepts the pair.
        GeoCoordinate center = new GeoCoordinate(arguments.getDouble("center_latitude_key", -500.0),
                arguments.getDouble("center_longitude_key", -500.0));
        if (center.isValid()) {
            BaseMapFragment fragment = (BaseMapFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            if (fragment != null) {
                // Both centering branches use the same zoom level of 13.
                fragment.centerOn(center.asLocation(), (byte) 13);
            }
            return;
        }
        if (MapUtils.isValidLocation(location)) {
            BaseMapFragment fragment = (BaseMapFragment) getChildFragmentManager().findFragmentByTag("CURRENT_FRAGMENT_MAP");
            if (fragment != null) {
                fragment.centerOn(location, (byte) 13);
            }
            return;
        }
        // If neither position is usable, the permission dialog is shown only once. The preference
        // flag is set before showing it, so later calls do nothing.
        AppPreferences preferences = AppPreferences.getInstance(getContext());
        if (!preferences.getBooleanPref("KEY_FIRST_TIME_SHOW")) {
            preferences.putBoolean("KEY_FIRST_TIME_SHOW", true);
            LocationPermissionDialog.show3(getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onLocationResult(int requestCode, int state, Location location) {

    }

    @Override
    public boolean isLocationAllowed() {
        return false;
    }

    public interface DismissListener{
        void onDismissed();
    }

    /*************************************************************************
    * Task executed when dialog opened
    * Displays the ship departure time and sets the default reminder time
    * *********************************************************************/
    static final class DepartureTimeTask extends AsyncTask<Void, Void, String>{
        /**
         * The task keeps a strong reference to the dialog for its whole run and reads its views,
         * arguments and context from it.
         */
        final CruiseRouteMapDialog dialog;

        DepartureTimeTask(CruiseRouteMapDialog dialog){
            this.dialog = dialog;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return loadDepartureTime();
        }

        @Override
        protected void onPostExecute(String time) {
            super.onPostExecute(time);

            // hasChanged records whether a departure time was parsed. It decides whether the
            // default reminder goes one hour before that time or one hour after now.
            boolean hasChanged = false;
            boolean ret = dialog.isActivityGone();
            if (!ret) {
                Calendar today = Calendar.getInstance();
                if (AppUtils.isBlank(time)) {
                    dialog.shipDepTimeView.setVisibility(View.GONE);
                }
                else {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("h:mma");
                        // Spaces are removed and the text is lowercased before parsing with
                        // "h:mma". For example, "5:30 PM" becomes "5:30pm", which gives hour 17
                        // and minute 30.
                        String parsedTime = time.replace(" ", "").trim().toLowerCase();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(formatter.parse(parsedTime).getTime());

                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int mn = calendar.get(Calendar.MINUTE);

                        // The parsed hour and minute are moved onto today's date, because the
                        // parsed calendar carries no useful day.
                        today = Calendar.getInstance();
                        today.set(Calendar.HOUR_OF_DAY, hour);
                        today.set(Calendar.MINUTE, mn);
                        hasChanged = true;
                    }
                    catch (Exception e){
                        AndroidUtils.reportException(e, ret);
                        // On a parse failure the default falls back to now. hasChanged stays
                        // false, so the reminder becomes one hour from now, but the raw text is
                        // still displayed.
                        today = Calendar.getInstance();
                    }

                    dialog.shipDepTimeView.setText(String.format("%s %s", dialog.getString(R.string.Scheduled_ship_departure_time_tow_points__STRING), time));
                }

                // getLong returns 0 when the key is absent, which leads to the default branch with
                // the switch off.
                long saveTime = dialog.getArguments().getLong("key.SAVE_TIME");
                if (saveTime > 0){
                    dialog.reminderSwitch.setChecked(true);
                    dialog.reminderMillis = saveTime;
                }
                else {
                    dialog.reminderSwitch.setChecked(false);
                    // Worked example: a departure at 17:30 gives a default reminder of 16:30
                    // today. With no parsed time and the current time at 14:05, the reminder
                    // becomes 15:05.
                    today.add(Calendar.HOUR_OF_DAY, hasChanged ? -1 : 1);
                    dialog.reminderMillis = today.getTimeInMillis();
                }

                dialog.showReminderTime(dialog.reminderMillis);
            }
        }

        private String loadDepartureTime(){
            String ret = null;
            try {
                // A blank result is turned into null, and so is an exception after it is reported.
                // Either way onPostExecute hides the departure time view.
                ret = DestinationQueries.findNextStartTime(TripDao.getInstance(dialog.getContext()));
                if (AppUtils.isBlank(ret))
                    ret = null;
            }
            catch (Exception e){
                AndroidUtils.reportException(e, false);
            }
            return ret;
        }
    }
}
