/*
 * Shows a full-screen dialog where a user registers a guide account with name, password, country,
 * city, email and a subscribe choice. A loader builds a sorted list of every ISO country in the
 * background and works out which entry to preselect, from a country code saved in preferences or
 * else the device locale; onLoadFinished then fills the spinner. The submit button drives a
 * WaitingTask: validate runs first, onStart locks the fields, doInBackground calls the sign-up API
 * and on success stores the returned identifiers and fetches the guide list, and handleResult
 * reports the outcome and unlocks the fields. Cancelling the dialog opens the login dialog when
 * either stored credential is blank, and location results are ignored.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.MtripApplication;
import com.velbevik.Navigator;
import com.velbevik.api.UserApi;
import com.velbevik.core.MapActions;
import com.velbevik.core.api.ApiResponse;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.auth.guide.LoginGuideDialog;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.web.BaseWebViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterGuideFragment extends BaseLocationFragment implements LoaderManager.LoaderCallbacks<ArrayList<Locale>> {

    /**
     * Set in onViewCreated and set to null in onDestroy; the loader callbacks check it for null
     * before touching the spinner.
     */
    Spinner countrySpinner;
    /**
     * Saved country code read in onViewCreated; the loader searches the sorted list for it to
     * choose the preselected entry.
     */
    private String countryCode;
    /**
     * Positions in the sorted country list found by the loader, with -1 meaning not found; the
     * loader only writes them while they are still negative, so a later load keeps the first
     * position found.
     */
    int selectedCountryIndex = -1;
    int defaultCountryIndex = -1;

    /**
     * Puts the loaded list into the spinner, or clears the adapter on a null or empty list. The
     * saved-country position wins over the device-locale position, and either is applied only when
     * greater than zero and inside the list, so a position of 0 or -1 leads to no setSelection
     * call.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Locale>> loader, ArrayList<Locale> countries) {
        if (!isActivityGone() && countrySpinner != null) {
            if (countries == null || countries.isEmpty()) {
                countrySpinner.setAdapter(null);

            } else {
                final CountryAdapter adapter = new CountryAdapter(countries);
                countrySpinner.setAdapter(adapter);
                if (selectedCountryIndex > 0 && selectedCountryIndex < countries.size()) {
                    countrySpinner.setSelection(selectedCountryIndex);
                } else if (defaultCountryIndex > 0 && defaultCountryIndex < countries.size()) {
                    countrySpinner.setSelection(defaultCountryIndex);
                }
            }
        }
    }

    /**
     * Removes any dialog already registered under this class name, then shows a new instance with
     * an empty arguments bundle under that same name as its tag.
     */
    public static void show(final FragmentManager fm) {
        BaseDialogFragment.removeExistingDialog(fm, RegisterGuideFragment.class.getName());
        final RegisterGuideFragment signUpFragment = new RegisterGuideFragment();
        signUpFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        signUpFragment.setArguments(new Bundle());
        signUpFragment.show(fm, RegisterGuideFragment.class.getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader id 0 is the one started in onActivityCreated; after this and the null spinner,
        // the loader callbacks skip their spinner updates.
        getLoaderManager().destroyLoader(0);
        countrySpinner = null;
        countryCode = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The activity is cast to BaseMtripActivity to reach the app preferences.
        final AppPreferences prefs = ((BaseMtripActivity) getActivity()).getPreferences();

        if (!isActivityGone()) {
            // Both stored values must be non-blank to skip the login dialog; these are the keys
            // where signUpRequest stores the uuid and the auth token after a successful sign-up.
            if (AppUtils.isBlank(prefs.getStringPref("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER"))
                    || AppUtils.isBlank(prefs.getStringPref("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2"))
            ) {
                // No stored credentials: show the login dialog
                LoginGuideDialog.show(getActivity().getSupportFragmentManager());
            }
        }
    }

    /**
     * Spinner adapter over a list of country-only Locales; the closed view uses spinner_item and
     * the drop-down rows use spinner_drop_down_item, and both are bound through the same
     * ViewHolder.
     */
    private static final class CountryAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<Locale> countries;

        public CountryAdapter(final List<Locale> countries) {
            this.countries = countries;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the spinner shows no rows.
            return countries != null ? countries.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return getCountryAt(position);
        }

        @Override
        public long getItemId(final int position) {
            // The item id is just the position, which is enough because the list never changes
            // inside the adapter.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final ViewHolder holder;

            // Inflates only when no recycled view is passed; the holder is stored as the view's
            // tag so recycled views reuse it instead of looking up the TextView again.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate the layout from the XML file
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(getCountryAt(position));

            return convertView;
        }

        @Override
        public View getDropDownView(final int position, View convertView, final ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflate the layout from the XML file
                convertView = inflater.inflate(R.layout.spinner_drop_down_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bind(getCountryAt(position));

            return convertView;
        }

        /**
         * Returns null only when the list itself is null; on a non-null list an out-of-range
         * position throws from List.get.
         */
        private Locale getCountryAt(final int position) {
            Locale locale = null;
            if (countries != null) {
                locale = countries.get(position);
            }
            return locale;
        }

        final class ViewHolder {

            public final TextView countryText;
            /**
             * Holds the ISO code of the locale last bound to this row.
             */
            String countryCode;

            public ViewHolder(final View view) {
                countryText = (TextView) view.findViewById(R.id.itemBtn1);
            }

            public void bind(final Locale locale) {

                // With a null locale the row keeps whatever text it already had, for example from
                // a recycled view.
                if (locale == null) {
                    return;
                }

                // getDisplayCountry gives the country name in the language of the device's default
                // locale.
                countryText.setText(locale.getDisplayCountry());
                countryCode = locale.getCountry();
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts loader 0 with this fragment as the callbacks; onCreateLoader, onLoadFinished and
        // onLoaderReset below receive its lifecycle.
        getLoaderManager().initLoader(0, null, this);
        getView().findViewById(R.id.layoutMainLL).setVisibility(View.VISIBLE);

        // Decoding and blurring the splash image run off the main thread in doInBackground;
        // onPostExecute runs on the main thread, where the view can be changed.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPostExecute(Bitmap bmp) {
                super.onPostExecute(bmp);
                // Wraps the blurred bitmap in a BitmapDrawable and sets it as the background of
                // bkgLoginIV through setBackgroundSafe.
                UiHelper.setBackgroundSafe(getView().findViewById(R.id.bkgLoginIV), new BitmapDrawable(getResources(), bmp));
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return MapActions.blurBitmap(AndroidUtils.getBitmapFromResource(getResources(), R.drawable.mtrip_splash_screen), RegisterGuideFragment.this.getContext());
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ADJUST_RESIZE shrinks the dialog window when the soft keyboard opens, so lower fields
        // can still be scrolled into view.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.dialog_register_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditTextMtrip firstNameET = (EditTextMtrip) view.findViewById(R.id.firstNameET);
        final EditTextMtrip lastNameET = (EditTextMtrip) view.findViewById(R.id.lastNameET);
        final EditTextMtrip passwordET = (EditTextMtrip) view.findViewById(R.id.passwordET);
        // Read here because onViewCreated runs before onActivityCreated, so the value is in place
        // before the loader starts and loadInBackground searches for it.
        countryCode = ((BaseMtripActivity) getActivity()).getPreferences().getString("country_c_sp");

        countrySpinner = (Spinner) view.findViewById(R.id.countrySpinner);
        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard before the country list opens
                AndroidUtils.hideKeyboard(getActivity(), countrySpinner.getWindowToken());
                // Returning false leaves the touch unconsumed, so the spinner still opens its list
                // after the keyboard is hidden.
                return false;
            }
        });
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final AppPreferences prefs = ((BaseMtripActivity) getActivity()).getPreferences();
                final Locale locale = (Locale) parent.getItemAtPosition(position);
                // Each selection saves the chosen code under the same key read above, so the next
                // time this dialog opens that country is preselected.
                prefs.putString("country_c_sp", locale.getCountry());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView privacyView = (TextView) view.findViewById(R.id.privacyPolicy);
        // The string is converted from HTML to a Spanned so its markup shows as formatted text.
        privacyView.setText(AndroidUtils.htmlToSpanned(getString(R.string.By_creating_a_LUXE_Profile__you_agree_to_our__Terms___Conditions_and_Privacy_Policy___)));
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms and privacy page in an in-app web view dialog.
                BaseWebViewDialog.openUrlDialog(getActivity().getSupportFragmentManager(), -1,
                        "https://shop.travelapp.example/pages/app-terms-condition-and-privacy-policy", true, false);
            }
        });

        final EditTextMtrip cityET = (EditTextMtrip) view.findViewById(R.id.cityET);
        final EditTextMtrip emailET = (EditTextMtrip) view.findViewById(R.id.emailET);
        final CheckBox subscribeCheck = (CheckBox) view.findViewById(R.id.subscribe);

        final WaitingButton waitingSubmitBtn = (WaitingButton) view.findViewById(R.id.waitingSubmitBtn);
        // The task's result type is the sign-up response, passed from doInBackground to onResult.
        waitingSubmitBtn.setWaitingTask(new WaitingButton.WaitingTask<ApiResponse<String>>() {
            @Override
            public void onStart() {
                //Disable fields
                firstNameET.setEnabled(false);
                // Locks the inputs while the request runs so the values sent cannot change midway;
                // handleResult unlocks them in its finally block.
                lastNameET.setEnabled(false);
                emailET.setEnabled(false);
                subscribeCheck.setEnabled(false);
                countrySpinner.setEnabled(false);
                cityET.setEnabled(false);
            }

            @Override
            public boolean onResult(ApiResponse<String> response) {
                return handleResult(response);
            }

            @Override
            public boolean validate() {

                //Track
                ((BaseMtripActivity) getActivity()).sendAnalyticsEvent("Container", "Sign In", "Create Profile");

                // Checks run in order and stop at the first failure, setting an error only on that
                // field.
                if (firstNameET.getText().toString().length() <= 0) {
                    firstNameET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                if (lastNameET.getText().toString().length() <= 0) {
                    lastNameET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                // The password needs at least 8 characters; a 7-character password fails here.
                if (passwordET.getText().toString().length() < 8) {
                    passwordET.setError(getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                    return false;
                }
                if (cityET.getText().toString().length() <= 0) {
                    cityET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }
                // Fewer than 2 characters gets the generic fill-in message; longer input goes on
                // to the format check.
                if (emailET.getText().toString().length() < 2) {
                    emailET.setError(getString(R.string.Please_fill_every_fields));
                    return false;
                }

                boolean emailOK = AndroidUtils.isEmailValid(emailET.getText().toString());
                if (!emailOK) {
                    emailET.setError(getString(R.string.Please_enter_a_valid_email));
                    return emailOK;
                }

                // The connectivity check comes last, so field errors are shown even when offline.
                if (!((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in)) {
                    return false;
                }

                return true;
            }

            @Override
            public ApiResponse<String> doInBackground() {
                return signUpRequest();
            }

            // Runs on the background thread and returns null when any exception is thrown,
            // including JSON parse errors.
            private ApiResponse<String> signUpRequest() {
                try {
                    final AppPreferences prefs = ((BaseMtripActivity) getActivity()).getPreferences();
                    final Context ctx = getContext();
                    ApiResponse<String> response = UserApi.signUp(
                            firstNameET.getText().toString(),
                            lastNameET.getText().toString(), passwordET.getText().toString(),
                            ((Locale) countrySpinner.getSelectedItem()).getCountry(),
                            cityET.getText().toString(),
                            emailET.getText().toString(),
                            subscribeCheck.isChecked(),
                            ctx);
                    // A null or blank-body response is returned unchanged; handleResult treats
                    // null as a failure that only sends an analytics event.
                    if (response == null) {
                        return response;
                    }
                    if (AppUtils.isBlank(response.body)) {
                        return response;
                    }
                    // Code 201 means the account was created: the raw body is saved, then
                    // auth_data's uuid and user_auth_token are stored under the two keys that
                    // onCancel checks.
                    if (response.code == 201) {
                        prefs.putSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", response.body);
                        JSONObject data = new JSONObject(response.body);
                        JSONObject auth = data.optJSONObject("auth_data");
                        String uuid = auth.optString("uuid");
                        prefs.putSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uuid);
                        String authToken = auth.optString("user_auth_token");
                        prefs.putSecureString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", authToken);
                        // The response is replaced by the guide-list request, so on success
                        // handleResult receives this call's result, and its code 200 is what leads
                        // to the thank-you notice.
                        response = UserApi.fetchGuides(authToken, uuid, ctx);
                        if (response != null && response.isSuccessful()) {
                            JSONObject jsonObject = new JSONObject(response.body);
                            // The guides array is stored as JSON text.
                            prefs.putSecureString("MAIN_MAP_MTRIP_V8_MAP_VIEW_ACTIVITY", jsonObject.optJSONArray("guides").toString());
                        }
                        // A tracker failure is reported without failing the sign-up, because it is
                        // caught separately from the outer try.
                        try {
                            if (!AppUtils.isBlank(uuid)) {
                                ((MtripApplication) getActivity().getApplication()).getTracker().set("&uid", uuid);
                            }
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                    } else {
                        // For any other code, the body is replaced by result.message when present
                        // and the code is forced to -500, so handleResult takes its error branch
                        // and shows that message.
                        JSONObject jsonmessage = new JSONObject(response.body).optJSONObject("result");
                        if (jsonmessage != null) {
                            response.body = jsonmessage.optString("message");
                        }
                        response.code = -500;
                        return response;
                    }
                    return response;
                } catch (Exception e) {
                    // Reports the exception, then returns null so handleResult takes the failure
                    // branch.
                    AndroidUtils.reportException(e, true);
                    return null;
                }
            }


            // Returns false on every path.
            private boolean handleResult(ApiResponse<String> response) {

                // Returns before touching the UI when the activity is gone; the fields stay
                // disabled in that case.
                if (isActivityGone()) {
                    return false;
                }
                try {
                    if (response != null) {
                        // 200 shows the thank-you notice and opens the splash screen.
                        if (response.code == 200) {
                            //Track
                            ((BaseMtripActivity) getActivity())
                                    .sendAnalyticsEvent("Container", "Sign In Pass", "Create Profile");

                            TripUtils.showNoticeResource(getActivity(), R.string.Thank_you_for_registering);
                            Navigator.openSplashScreen((Context) getActivity());
                        } else {
                            //Track
                            ((BaseMtripActivity) getActivity())
                                    .sendAnalyticsEvent("Container", "Sign In Fail", "Create Profile");

                            // A non-blank body, such as the server message set in signUpRequest,
                            // is shown as the error text.
                            if (!AppUtils.isBlank(response.body)) {
                                TripUtils.showErrorMessage(getActivity(), response.body);
                            } else {
                                // This early return still passes through the finally block, so the
                                // fields are re-enabled even when offline.
                                if (!((BaseMtripActivity) getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet)) {
                                    return false;
                                }

                                TripUtils.showErrorResource(getActivity(),
                                        R.string.An_error_occurred_during__registration);
                            }
                        }

                    } else {
                        //Track
                        ((BaseMtripActivity) getActivity())
                                .sendAnalyticsEvent("Container", "Sign In Fail", "Create Profile");
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return false;
                } finally {

                    // Runs after every path through the try block, including an exception or an
                    // early return, but only while the activity is still present.
                    if (!isActivityGone()) {
                        //Enable fields
                        firstNameET.setEnabled(true);
                        lastNameET.setEnabled(true);
                        emailET.setEnabled(true);
                        subscribeCheck.setEnabled(true);
                        countrySpinner.setEnabled(true);
                        cityET.setEnabled(true);
                    }
                }

                return false;
            }
        });

    }

    @Override
    public Loader<ArrayList<Locale>> onCreateLoader(int id, Bundle args) {
        // The loader is tied to the activity and created fresh for loader id 0.
        return new AsyncTaskLoader<ArrayList<Locale>>(getActivity()) {
            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // forceLoad starts loadInBackground every time loading starts, since no result is
                // cached to deliver instead.
                forceLoad();
            }

            @Override
            public ArrayList<Locale> loadInBackground() {

                ArrayList<Locale> countries = new ArrayList<>();

                try {

                    final String defaultCountryCode = Locale.getDefault().getCountry();
                    // Each ISO code is wrapped in a Locale with an empty language, so
                    // getDisplayCountry returns just the country name.
                    final String[] countryCodes = Locale.getISOCountries();
                    final boolean loadSelectedCountry = !AppUtils.isBlank(countryCode);
                    final boolean loadDefaultCountry = !AppUtils.isBlank(defaultCountryCode);

                    for (String code : countryCodes) {
                        countries.add(new Locale("", code));
                    }

                    // Sorts by display name using String.compareTo, which orders by character
                    // codes rather than by locale collation.
                    Collections.sort(countries, new Comparator<Locale>() {
                        @Override
                        public int compare(final Locale first, final Locale second) {
                            final String displayCountry2 = second.getDisplayCountry();
                            final String displayCountry1 = first.getDisplayCountry();
                            return displayCountry1.compareTo(displayCountry2);
                        }
                    });

                    // i counts the entries passed over; when the match is found i is not
                    // incremented and the loop breaks, so a match at the third entry stores index
                    // 2. The saved code is searched whenever it is non-blank; the device locale is
                    // searched only when the saved code is blank, and if both are blank the loop
                    // stops at once.
                    int i = 0;
                    for (final Locale locale : countries) {

                        final String currentCountryCode = locale.getCountry();
                        if (loadSelectedCountry) {
                            if (selectedCountryIndex < 0
                                    && countryCode.equalsIgnoreCase(currentCountryCode)) {
                                selectedCountryIndex = i;
                            } else {
                                i++;
                            }
                        } else if (loadDefaultCountry) {
                            if (defaultCountryIndex < 0
                                    && defaultCountryCode.equalsIgnoreCase(currentCountryCode)) {
                                defaultCountryIndex = i;
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }

                        // Stops the walk as soon as the index being searched for has been found.
                        if (loadSelectedCountry && selectedCountryIndex >= 0) {
                            break;
                        } else if (loadDefaultCountry && defaultCountryIndex >= 0) {
                            break;
                        }
                    }

                } catch (Exception e) {
                    // The exception is reported and the list built so far, possibly empty or
                    // unsorted, is still returned.
                    AndroidUtils.reportException(e, false);
                }

                return countries;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Locale>> loader) {
        // Removes the adapter so the spinner no longer shows the list that is being reset.
        if (!isActivityGone() && countrySpinner != null) {
            countrySpinner.setAdapter(null);
        }
    }

    @Override
    public final void onLocationResult(int requestCode, int resultCode, Location location) {

    }

    @Override
    public final boolean isLocationAllowed() {
        // Always reports that location is not allowed.
        return false;
    }
}
