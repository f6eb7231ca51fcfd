/*
 * Shows the general settings screen and saves each change as soon as the user makes it: a
 * distance-unit toggle, a cyclic home-currency selector, a cyclic language selector and a
 * location-tracking switch. onViewCreated loads the currency and language lists from the database
 * into fields, and the text watchers read those fields whenever a selector changes its displayed
 * text. A language change applies the locale, stores it and refreshes the labels. It then
 * recreates the activity and reports up through OnSettingsChangedListener, to the parent fragment
 * when that implements it and otherwise to the activity. onDestroy clears both lists and drops
 * them.
 */
package com.velbevik.view.fragment.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.Currency2;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.LanguageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.component.DualToggleController;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.navigation.CyclicSelector;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment that displays and manages general application settings.
 * Includes home currency, language, distance units, and location tracking toggle.
 */
public class GeneralSettingsFragment extends BaseMtripFragment {

    /**
     * Currencies in the order the database returns them; the currency selector's position indexes
     * into this list when the choice is saved.
     */
    private ArrayList<Currency2> currencies;
    /**
     * Display names of the app languages, index-aligned with the local locale list built in
     * onViewCreated, so a selector position also picks the matching Locale.
     */
    private ArrayList<String> languageNames;

    /**
     * Implemented by SettingsDialogFragment and MoreDialogFragment; called after a language change
     * so the screens that contain this one can refresh.
     */
    public interface OnSettingsChangedListener {
        void onSettingsChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_general_layout, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. Setup Currencies
        currencies = Currency2.loadAll(getDatabase());
        
        // 2. Setup Languages
        final ArrayList<Locale> localeList = new ArrayList<>();
        ArrayList<String> supportedLanguages = GuideQueries.listAppLanguages(getDatabase());
        languageNames = new ArrayList<>();
        // Each code becomes a Locale, and its display name in the default locale goes into
        // languageNames at the same index; for example, codes en and no give English and Norwegian
        // under an English default.
        for (String languageCode : supportedLanguages) {
            Locale locale = new Locale(languageCode);
            languageNames.add(locale.getDisplayLanguage());
            localeList.add(locale);
        }
        
        // Captured by the watchers below, which run after selector changes and need a context that
        // does not depend on this fragment's lifetime.
        final Context appContext = getActivity().getApplicationContext();

        // 3. Distance Unit Toggle
        ToggleButton firstTB = (ToggleButton) view.findViewById(R.id.firstTB);
        ToggleButton secondTB = (ToggleButton) view.findViewById(R.id.secondTB);
        // The first button is kilometres and starts checked when metric units are stored; the two
        // touch listeners write the unit preference directly.
        DualToggleController dualController = new DualToggleController(firstTB, secondTB);
        dualController.setFirstChecked(AppPreferences.usesMetricUnits(appContext));
        dualController.setFirstTouchListener(new KilometersTouchListener(this));
        dualController.setSecondTouchListener(new MilesTouchListener(this));

        // 4. Home Currency Selector
        int currencyIndex = 0;
        // Looks for the stored currency by case-insensitive name; the index stays 0 when nothing
        // is stored or no name matches.
        Currency2 selectedCurrency = Currency2.getSelected(getDatabase());
        if (selectedCurrency != null) {
            for (Currency2 c : currencies) {
                if (c.name.equalsIgnoreCase(selectedCurrency.name)) {
                    currencyIndex = currencies.indexOf(c);
                }
            }
        }
        
        TextView homeCurrencyTV = (TextView) view.findViewById(R.id.homeCurrencyTV);
        View prevCurrencyBtn = view.findViewById(R.id.previousHomeCurrencyBtn);
        View nextCurrencyBtn = view.findViewById(R.id.nextHomeCurrencyBtn);
        
        // The subclass only supplies colours: dark grey for the selected entry and light grey
        // otherwise.
        final CyclicSelector<Currency2> homeCurrencySelector = new CyclicSelector<Currency2>(
                currencies,
                prevCurrencyBtn,
                nextCurrencyBtn,
                currencyIndex,
                homeCurrencyTV) {
            @Override protected final int getSelectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
            }

            @Override protected final int getUnselectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
            }
        };
        
        // Runs after the selector shows a new currency: the cached distance, decimal and unit
        // settings are set to null, and the selected currency name is stored under currencyKey.
        homeCurrencyTV.addTextChangedListener(new TextWatcher() {
            @Override public final void afterTextChanged(Editable s) {
                SettingsManager settings = SettingsManager.fromContext(appContext);
                settings.setDistanceFormat(null);
                settings.setDecimalFormat(null);
                settings.setUnitSettings(null);
                helper.putString("currencyKey", currencies.get(homeCurrencySelector.getPosition()).name);
            }

            @Override public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        // 5. Language Selector
        Locale currentLocale = AppPreferences.getCurrentLocale(appContext);
        String language = currentLocale.getLanguage();
        // Compares the locale's language code; nn, no and nb all count as Norwegian.
        boolean isNorwegian = "nn".equalsIgnoreCase(language) || 
                "nb_NO".equalsIgnoreCase(language) || 
                "no".equalsIgnoreCase(language) || 
                "nb".equalsIgnoreCase(language);
        
        // All Norwegian variants are shown under the generic Norwegian name
        String currentLanguageName = isNorwegian
                ? new Locale("no").getDisplayLanguage()
                : currentLocale.getDisplayLanguage();

        // When the database lists no languages, the current language becomes the only entry, so
        // the selector still has something to show.
        if (languageNames.isEmpty()) {
            languageNames.add(currentLocale.getDisplayLanguage());
        }

        TextView languageTV = (TextView) view.findViewById(R.id.languageTV);
        // Example: with names English and Norwegian and a current locale of nb, the name is
        // Norwegian and the index is 1; a name that is not in the list gives -1.
        int languageIndex = languageNames.indexOf(currentLanguageName);
        View prevLangBtn = view.findViewById(R.id.previousLanguageBtn);
        View nextLangBtn = view.findViewById(R.id.nextLanguageBtn);
        
        final CyclicSelector<String> languageSelector = new CyclicSelector<String>(
                languageNames,
                prevLangBtn,
                nextLangBtn,
                languageIndex,
                languageTV) {
            @Override protected final int getSelectedColor(Context context) {
                return AndroidUtils.getColorCompat(appContext, R.color.TGDarkGreyColor);
            }

            @Override protected final int getUnselectedColor(Context context) {
                return AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
            }
        };
        
        // Runs after the selector shows a new language and applies it in order: locale, storage,
        // sync, labels, activity recreation, then listener notice.
        languageTV.addTextChangedListener(new TextWatcher() {
            @Override public final void afterTextChanged(Editable s) {
                // The selector position indexes localeList because both lists were filled in the
                // same loop.
                Locale selectedLocale = localeList.get(languageSelector.getPosition());
                if (selectedLocale == null) return;
                
                // Resets the notification-sent flag and applies the locale to the host activity
                // before anything is stored.
                helper.putBoolean("KEY_HAS_NOTIF_SENDED", false);
                selectedLocale.getLanguage();
                ((BaseMtripActivity) getActivity()).setLocale(selectedLocale);
                
                // Stops here when the activity is finishing, so nothing is stored or refreshed for
                // a closing screen.
                if (isActivityFinishing()) return;
                
                // Guide activities resolve the locale through the helper; when that yields one,
                // its language is stored as the user language in the database and the cached
                // formats are set to null. Other activities store the language through
                // helper.setLanguage instead.
                if (getActivity() instanceof GuideIAMtripActivity || 
                    getActivity() instanceof GuideVoyageActivity) {
                    
                    Locale resolvedLocale = helper.setLocale(selectedLocale.getLanguage());
                    if (resolvedLocale != null) {
                        LanguageQueries.setUserLanguage(getDatabase(), resolvedLocale.getLanguage());
                        SettingsManager settings = SettingsManager.fromContext(appContext);
                        settings.setDistanceFormat(null);
                        settings.setDecimalFormat(null);
                        settings.setUnitSettings(null);
                    }
                } else {
                    helper.setLanguage(selectedLocale.getLanguage(), appContext);
                }
                
                SettingsManager.isDevBuild();
                // Requests a sync once the new language has been stored.
                SyncLauncher.requestSyncAction7(appContext);
                
                // Refresh labels in this fragment
                TextView hcTitle = (TextView) view.findViewById(R.id.homeCurrencyTitleTV);
                // The titles and toggle texts are set again from string resources so they read in
                // the new language.
                TextView lTitle = (TextView) view.findViewById(R.id.languageTitleTV);
                TextView dTitle = (TextView) view.findViewById(R.id.distanceUnitTV);
                ((TextView) view.findViewById(R.id.enableLocTrackBtn)).setText(R.string.Enable_location_tracking);
                hcTitle.setText(R.string.Home_Currency);
                lTitle.setText(R.string.Language);
                dTitle.setText(R.string.Distance);
                
                dualController.setFirstText(getString(R.string.Kilometers));
                dualController.setSecondText(getString(R.string.Miles));
                
                ((BaseMtripActivity) getActivity()).recreateActivity();
                
                // The notice is sent after recreateActivity and goes to the parent fragment if it
                // listens, otherwise to the activity.
                if (getParentFragment() instanceof OnSettingsChangedListener) {
                    ((OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
                } else if (getActivity() instanceof OnSettingsChangedListener) {
                    ((OnSettingsChangedListener) getActivity()).onSettingsChanged();
                }
            }

            @Override public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        // 6. Tracking Switch
        SwitchButton trackingButton = (SwitchButton) view.findViewById(R.id.trackSwitchBtn);
        // Reads UTA with a default of -1; the switch is on only for 3, the value
        // TrackingSwitchListener writes when tracking is turned on (it writes 2 for off).
        int utaValue = helper.getInt("UTA", -1);
        boolean isTrackingActive = utaValue == 3;
        
        trackingButton.setChecked(isTrackingActive);
        trackingButton.setOnCheckedChangeListener(new TrackingSwitchListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getApplicationContext();
        SettingsManager.isDevBuild();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both lists are emptied and then released when the fragment is destroyed.
        currencies.clear();
        languageNames.clear();
        currencies = null;
        languageNames = null;
    }
}
