/*
 * Shows a full-screen settings dialog where the user picks distance units, home currency and
 * language. onViewCreated loads the currencies and the selected guide languages from the trip
 * database and wires each list to a CyclicSelector. A TextWatcher on each selector's text view
 * saves the new choice whenever the selector changes that text. A language change also applies the
 * locale to the activity, requests a sync, relabels the visible titles and sets settingsChanged.
 * When settingsChanged is set, onDismiss starts an import sync and reopens the more panel.
 */
package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Currency2;
import com.velbevik.model.GuideQueries;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.DualToggleController;
import com.velbevik.view.component.navigation.CyclicSelector;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

@SuppressLint("StaticFieldLeak")
public class AppSettingsFragment extends BaseDialogFragment {
    /**
     * Loaded in onViewCreated and indexed by the currency selector's position; onDestroy clears
     * and nulls it, so the currency watcher must not fire after that.
     */
    private ArrayList<Currency2> currencies;
    /**
     * Filled in the same loop that builds the local Locale list, one display name per selected
     * language, so a selector position picks the matching Locale.
     */
    private ArrayList<String> languageNames;
    /**
     * Set only by the language watcher when it applies a non-null locale; onDismiss reads it to
     * decide whether to sync.
     */
    private boolean settingsChanged = false;

    /**
     * Tap counter for onCurrencyTitleClicked; it is reset to 0 after a handled tap, or set to -500
     * once the stored report limit is reached.
     */
    int errorClickCount=0;

    /**
     * Any dialog already shown under this class's tag is removed first, then a fresh instance is
     * shown under that same tag.
     */
    public static void show(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, AppSettingsFragment.class.toString());
        AppSettingsFragment appSettings = new AppSettingsFragment();
        // Style 0 is DialogFragment.STYLE_NORMAL; only the theme makes the dialog full screen.
        appSettings.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        appSettings.setArguments(new Bundle());
        appSettings.show(fragmentManager, AppSettingsFragment.class.toString());
    }

    /**
     * Empties and drops both lists after the superclass teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        currencies.clear();
        languageNames.clear();
        currencies = null;
        languageNames = null;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AnalyticsLogger.logActivityView("App setting");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_settings_activity, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dismiss() can throw, for example when it is called after the state is saved; any
        // exception is ignored, so the tap then does nothing.
        view.findViewById(R.id.backBtn).setOnClickListener(v -> {
            try {

                dismiss();

            } catch (Exception e) {
                //silent exception
            }
        });
        currencies = Currency2.loadAll(TripDao.getInstance(getContext()));
        ArrayList<Locale> languages = new ArrayList<>();
        ArrayList<String> selectedLanguages = GuideQueries.listSelectedLanguages(TripDao.getInstance(getContext()));
        this.languageNames = new ArrayList<>();
        // Each language code becomes a Locale, and its name in the device's default language
        // becomes the visible entry; for example "fr" shows as "French" on an English device.
        Iterator<String> it = selectedLanguages.iterator();
        while (it.hasNext()) {
            String lang = it.next();
            Locale l = new Locale(lang);

            this.languageNames.add(l.getDisplayLanguage());
            languages.add(l);
        }

        ToggleButton firstTB = view.findViewById(R.id.firstTB);
        ToggleButton secondTB = view.findViewById(R.id.secondTB);

        DualToggleController dualToggleController = new DualToggleController(firstTB, secondTB);
        // The first toggle stands for kilometers and starts checked when metric units are stored.
        dualToggleController.setFirstChecked(AppPreferences.usesMetricUnits(getContext()));

        dualToggleController.setOnFirstClickListener(v -> selectKilometers());

        dualToggleController.setOnSecondClickListener(v -> selectMiles());

        // Stays 0, the first currency, when nothing is selected or no name matches; names match
        // case-insensitively, and the last match wins.
        int currentValueIndex = 0;
        Currency2 selectedCurrency = Currency2.getSelected(TripDao.getInstance(getContext()));
        if (selectedCurrency != null) {
            Iterator<Currency2> it2 = this.currencies.iterator();
            while (it2.hasNext()) {
                Currency2 currency = it2.next();
                if (currency.name.equalsIgnoreCase(selectedCurrency.name)) {
                    currentValueIndex = this.currencies.indexOf(currency);
                }
            }
        }

        TextView homeCurrencyText = view.findViewById(R.id.homeCurrencyTV);

        View previousHomeCurrencyBtn = view.findViewById(R.id.previousHomeCurrencyBtn);

        View nextHomeCurrencyBtn = view.findViewById(R.id.nextHomeCurrencyBtn);

        // Anonymous subclass that only supplies the dark and light grey colors for selected and
        // unselected states.
        CyclicSelector<Currency2> currencySelector = new CyclicSelector<Currency2>(currencies,
                previousHomeCurrencyBtn,
                nextHomeCurrencyBtn,
                currentValueIndex,
                homeCurrencyText) {

            @Override
            protected final int getSelectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
            }

            @Override
            protected final int getUnselectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
            }
        };

        // Fires on every text change the selector makes: it clears the distance, unit and decimal
        // formats in SettingsManager, then stores the name of the currency at the selector's
        // position under "currencyKey".
        homeCurrencyText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                SettingsManager settingsManager = SettingsManager.fromContext(AppSettingsFragment.this.getContext());
                settingsManager.setDistanceFormat(null);
                settingsManager.setUnitSettings(null);
                settingsManager.setDecimalFormat(null);
                ((BaseMtripActivity) AppSettingsFragment.this.getActivity()).getPreferences().putString("currencyKey", ((Currency2) AppSettingsFragment.this.currencies.get(currencySelector.getPosition())).name);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The codes "nn", "nb_NO", "no" and "nb" are all treated as Norwegian and shown as the
        // display name of Locale("no"), so they match an entry built from a guide language "no".
        Locale currentLocale = AppPreferences.getCurrentLocale(getContext());
        String currentLanguage = currentLocale.getLanguage();
        boolean found = false;
        if ("nn".equalsIgnoreCase(currentLanguage)) {
            found = true;
        }
        if ("nb_NO".equalsIgnoreCase(currentLanguage)) {
            found = true;
        }
        if ("no".equalsIgnoreCase(currentLanguage)) {
            found = true;
        }
        if ("nb".equalsIgnoreCase(currentLanguage)) {
            found = true;
        }

        String current = found?new Locale("no").getDisplayLanguage():currentLocale.getDisplayLanguage();

        // With no selected guide languages, the current locale's name becomes the only entry, so
        // the selector has something to show.
        if (this.languageNames.isEmpty()) {
            this.languageNames.add(currentLocale.getDisplayLanguage());
        }

        TextView languageText = view.findViewById(R.id.languageTV);

        TextView titleDescription = view.findViewById(R.id.titleDescriptionTV);
        TextView homeCurrencyTitle = view.findViewById(R.id.homeCurrencyTitleTV);
        homeCurrencyTitle.setOnClickListener(v -> onCurrencyTitleClicked());
        TextView languageTitle = view.findViewById(R.id.languageTitleTV);
        TextView distanceUnit = view.findViewById(R.id.distanceUnitTV);
        // Reuses the variable for the language start index; indexOf gives -1 when the current
        // language's display name is not among languageNames.
        currentValueIndex = this.languageNames.indexOf(current);
        View previousLanguageBtn = view.findViewById(R.id.previousLanguageBtn);
        View nextLanguageBtn = view.findViewById(R.id.nextLanguageBtn);

        CyclicSelector<String> languageSelector = new CyclicSelector<String>(languageNames,
                previousLanguageBtn,
                nextLanguageBtn,
                currentValueIndex,
                languageText) {

            @Override
            protected final int getSelectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
            }

            @Override
            protected final int getUnselectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
            }
        };

        // Takes the Locale at the selector's position, applies it to the activity, stores its code
        // in the preferences and requests a sync. It then reloads every visible label from
        // resources, so the labels are read after the locale has been set.
        languageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                Locale locale = languages.get(languageSelector.getPosition());
                if (locale != null) {
                    // Makes onDismiss start an import sync.
                    settingsChanged = true;
                    String language = locale.getLanguage();
                    ((BaseMtripActivity) AppSettingsFragment.this.getActivity()).setLocale(locale);
                    Context context = AppSettingsFragment.this.getContext();
                    ((BaseMtripActivity) AppSettingsFragment.this.getActivity()).getPreferences().setLanguage(locale.getLanguage(), context);

                    SettingsManager.isDevBuild();
                    SyncLauncher.requestSyncAction7(context);

                    titleDescription.setText(R.string.Settings);

                    homeCurrencyTitle.setText(R.string.Home_Currency);
                    languageTitle.setText(R.string.Language);
                    distanceUnit.setText(R.string.Distance);

                    dualToggleController.setFirstText(getString(R.string.Kilometers));
                    dualToggleController.setSecondText(getString(R.string.Miles));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Only a language change triggers this work: an import sync whose first flag comes from
     * isCategoryPoiTranslated, followed by reopening the more panel.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (settingsChanged) {
            Context context = getContext();

            boolean isLite = AppSettings.isCategoryPoiTranslated(context);
            AppSettings.getInstance(context);

            SyncLauncher.startImportSync(context, isLite, this.settingsChanged, false, AppSettings.getAppNameLower());
            Navigator.openMorePanel((BaseMtripActivity) getActivity());
        }
    }

    /**
     * Stores true under "distance_unit_key" and sets the tabletLayout field to true; selectMiles
     * stores false in both places.
     */
    private boolean selectKilometers() {
        SettingsManager.fromContext(getContext()).tabletLayout = true;
        ((BaseMtripActivity) getActivity()).getPreferences().putBoolean("distance_unit_key", true);
        return true;
    }

    private boolean selectMiles() {
        SettingsManager.fromContext(getContext()).tabletLayout = false;
        ((BaseMtripActivity) getActivity()).getPreferences().putBoolean("distance_unit_key", false);
        return true;
    }

    // Hidden gesture: repeated taps on the currency title send a user error report, a limited number of times
    private void onCurrencyTitleClicked() {
        // Example: starting from 0, taps one to eight only raise the counter to 8, and the ninth
        // tap goes on to the report check below.
        int clickCount = errorClickCount;
        if (clickCount < 8) {
            clickCount++;
            errorClickCount = clickCount;
            return;
        }
        errorClickCount = 0;
        // The number of reports is stored in preferences, so the limit holds across launches;
        // stored values 0 to 3 each allow one more report, so at most four are sent.
        int requestCount = AppPreferences.getInstance(getContext()).getInt("userErrorRequest", 0);
        if (requestCount > 3) {
            // From -500 the counter needs 508 taps to reach 8, so the limit check only runs again
            // on the 509th tap.
            errorClickCount = -500;
            return;
        }
        AnalyticsLogger.logReport("User requesting report ");
        AppPreferences preferences = AppPreferences.getInstance(getContext());
        requestCount++;
        preferences.putInt("userErrorRequest", requestCount);
        Navigator.sendErrorReport((BaseMtripActivity) getActivity(), "User request report");
    }
}
