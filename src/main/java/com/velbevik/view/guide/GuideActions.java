/*
 * Routes taps on guide menu entries to the screen or action each one names, choosing first by the
 * link string and then by the numeric app id. Work that reads the trip database runs in
 * AsyncTasks: doInBackground does the query and onPostExecute shows the result, but only while the
 * activity is not finishing. Query failures are reported and turned into an empty, null or false
 * result. The two ancillary-URL branches fetch a URL, adjust it for the trip dates and locale,
 * then dispatch on its scheme to a PDF viewer, another app, a subject picker, openTagGuide,
 * openArticleFile or a web dialog.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.aruba.guide.R;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.core.AppPaths;
import com.velbevik.core.GuideLauncher;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.sync.ContentSyncTasks;
import com.velbevik.model.AncillaryInfo;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Article2;
import com.velbevik.model.TripClauses;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.ConfirmDialogFragment;
import com.velbevik.view.fragment.dialog.CouponDialog;
import com.velbevik.view.fragment.dialog.GeofenceSettingsDialog;
import com.velbevik.view.fragment.subject.FacebookSubjectDialog;
import com.velbevik.view.fragment.subject.SubjectPickerDialog;
import com.velbevik.view.fragment.dialogs.GuideUpdateSyncFragment;
import com.velbevik.view.fragment.setting.CurrencyConverterFragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class GuideActions {
    /**
     * Link matching ignores case and the first matching branch wins, so a keyword link never
     * reaches the appId checks at the end. Those checks run only for links that are not a keyword,
     * contain no "###" and are not "coupon". code is the ancillary, category or article id for the
     * link-driven branches, while appId picks the subject for the fallback checks.
     */
    static void handleAction(final BaseMtripFragment fragment, final int appId, String type, final String link, final int code) {
        // This keyword and appIds 900003 and 900012 all end in openLocalizedArticle with code.
        if ("ancillary_article_category".equalsIgnoreCase(link)) {
            openLocalizedArticle(fragment, code);
        } else if ("ancillary_article_list".equalsIgnoreCase(link)) {
            Navigator.showArticleList(fragment.getChildFragmentManager(), type, String.valueOf(code), null, 100);
        } else if ("ancillary_article".equalsIgnoreCase(link)) {
            // Fetches the ancillary URL for code in the background, calling fragment.showPage(95)
            // first, then dispatches on the URL; a tag URL uses code as its fallback subject.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    fragment.showPage(95);
                }

                protected String doInBackground(Void... voids) {
                    return fetchTargetUrl();
                }

                @Override
                protected void onPostExecute(String url) {
                    super.onPostExecute(url);
                    if (!fragment.isActivityFinishing()) {
                        fragment.showGenericError();
                        // The locale from app preferences may be null, so each rewrite below
                        // checks it before use.
                        Locale activeLocale = AppPreferences.getInstance(fragment.getActivity().getApplicationContext()).locale;
                        // A fixed marker URL is replaced by a web address; a language path segment
                        // is appended only for English or Portuguese locales, and other or null
                        // locales keep the base address.
                        if (url.equalsIgnoreCase("mtrip://market_place_article_buenos_aires")) {
                            url = "https://www.visit-city.example/";
                            if (activeLocale != null && ("en".equalsIgnoreCase(activeLocale.getLanguage()) || "pt".equalsIgnoreCase(activeLocale.getLanguage()))) {
                                url = "https://www.visit-city.example/" + "/" + activeLocale.getLanguage();
                            }
                        }
                        // Worked example: with a French locale, a URL beginning with the
                        // Spanish-language prefix has every "lang=es" replaced by "lang=fr". A
                        // Spanish or null locale leaves the URL unchanged.
                        if (url.startsWith("https://city-office.example/index.html?lang=es") && activeLocale != null && !"es".equalsIgnoreCase(activeLocale.getLanguage())) {
                            url = url.replace("lang=es", String.format("lang=%s", new Object[]{activeLocale.getLanguage()}));
                        }
                        // The checks run in order and the first match wins, so a URL ending in
                        // .pdf opens as a PDF even if it starts with an app scheme. A non-blank
                        // URL that matches nothing goes to the web dialog. A blank one, including
                        // the empty string from a failed fetch, opens nothing.
                        if (url.endsWith(".pdf")) {
                            GuideLauncher.openPdf((BaseMtripActivity) fragment.getActivity(), url);
                        } else if (url.startsWith("mtrip://suggested_itineraries")) {
                            Navigator.openSuggestedItinerary(fragment.getActivity());
                        } else if (url.startsWith("luxeguides://")) {
                            // Launches the external guide app if it is installed, otherwise opens
                            // its market details URL in the browser.
                            if (AndroidUtils.isPackageInstalled("com.luxe.guides", fragment.getActivity().getApplicationContext())) {
                                AndroidUtils.launchApp("com.luxe.guides", fragment.getActivity(), false);
                            } else {
                                Navigator.openUrlInBrowser("market://details?id=com.luxe.guides", (BaseMtripActivity) fragment.getActivity());
                            }
                        } else if (url.startsWith("mtrip://subjects?type=")) {
                            SubjectPickerDialog.showForType(fragment.getChildFragmentManager(), url.substring("mtrip://subjects?type=".length()));
                        } else if (url.startsWith("mtrip://tag/")) {
                            GuideActions.openTagGuide(fragment, Integer.valueOf(url.substring("mtrip://tag/".length())), code);
                        } else if (url.startsWith("mtrip://article/")) {
                            GuideActions.openArticleFile(fragment, Integer.valueOf(url.substring("mtrip://article/".length())));
                        } else if (!AppUtils.isBlank(url)) {
                            Navigator.showWebDialog(-1, (BaseMtripActivity) fragment.getActivity(), url, "", -1, false);
                        }
                    }
                }

                // Returns the stored ancillary URL for code. When the URL starts with the fixed
                // search-results prefix, check-in and check-out query parameters from the main
                // trip are appended. Any exception is reported and yields "", so onPostExecute
                // opens nothing.
                private String fetchTargetUrl() {
                    try {
                        String ancillaryUrl = AncillaryInfo.getAncillaryUrl("", fragment.getDatabase(), code);
                        if (ancillaryUrl.startsWith("https://m.booking.com/searchresults")) {
                            Trip mainTrip = Trip.loadMainTrip(fragment.getDatabase());
                            Calendar startDateCal = Calendar.getInstance();
                            startDateCal.setTimeInMillis(mainTrip.getStartDate());
                            String checkinDay = startDateCal.get(Calendar.DAY_OF_MONTH) + "";
                            // Calendar months are zero-based
                            String checkinYearMonth = startDateCal.get(1) + "-" + (startDateCal.get(2) + 1);
                            // Worked example: a trip starting on day 5 of the third month gives
                            // checkin_monthday=5 and a checkin_year_month of the year, a dash and
                            // 3, because get(2) returns 2 and no zero padding is added. The end
                            // date fills the checkout fields the same way, and
                            // Calendar.getInstance uses the device's default time zone for the day
                            // boundaries.
                            Calendar endDateCal = Calendar.getInstance();
                            endDateCal.setTimeInMillis(mainTrip.getEndDate());
                            String checkoutDay = endDateCal.get(Calendar.DAY_OF_MONTH) + "";
                            String checkoutYearMonth = endDateCal.get(1) + "-" + (endDateCal.get(2) + 1);
                            if (!AppUtils.isBlank(checkinDay) && !AppUtils.isBlank(checkinYearMonth) && !AppUtils.isBlank(checkoutDay) && !AppUtils.isBlank(checkoutYearMonth)) {
                                return ancillaryUrl + "&checkin_monthday=" + checkinDay + "&checkin_year_month=" + checkinYearMonth + "&checkout_monthday=" + checkoutDay + "&checkout_year_month=" + checkoutYearMonth + "&do_availability_check=1&order=popularity";
                            }
                        }
                        return ancillaryUrl;
                    } catch (Exception ex) {
                        AndroidUtils.reportException(ex, false);
                        return "";
                    }
                }
            }.execute(new Void[0]);
        } else if ("QR_CODE_SCANNER".equalsIgnoreCase(link)) {    //qr code scanner
            // Opens the barcode capture screen with autofocus on and flash off; the scan result
            // returns to this fragment's onActivityResult under request code 844.
            boolean autoFocus = true;
            fragment.showMessage("QR code", "open", "guide_page");
            Intent intent = new Intent(fragment.getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", autoFocus);
            intent.putExtra("UseFlash", false);
            fragment.startActivityForResult(intent, 844);
        } else if ("GEOFENCE".equalsIgnoreCase(link)) {   //geofence setting
            GeofenceSettingsDialog.show(fragment.getChildFragmentManager());
        } else if ("ZANCILLARY".equalsIgnoreCase(link)) {              //open web ref link
            // Same fetch, locale rewrite and dispatch as the ancillary_article branch, except that
            // a tag URL falls back to appId instead of code as the default subject.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    fragment.showPage(95);
                }

                protected String doInBackground(Void... voids) {
                    return fetchTargetUrl();
                }

                @Override
                protected void onPostExecute(String url) {
                    super.onPostExecute(url);
                    if (!fragment.isActivityFinishing()) {
                        fragment.showGenericError();
                        Locale activeLocale = AppPreferences.getInstance(fragment.getActivity().getApplicationContext()).locale;
                        if (url.equalsIgnoreCase("mtrip://market_place_article_buenos_aires")) {
                            url = "https://www.visit-city.example/";
                            if (activeLocale != null && ("en".equalsIgnoreCase(activeLocale.getLanguage()) || "pt".equalsIgnoreCase(activeLocale.getLanguage()))) {
                                url = "https://www.visit-city.example/" + "/" + activeLocale.getLanguage();
                            }
                        }

                        if (url.startsWith("https://city-office.example/index.html?lang=es") && activeLocale != null && !"es".equalsIgnoreCase(activeLocale.getLanguage())) {
                            url = url.replace("lang=es", String.format("lang=%s", new Object[]{activeLocale.getLanguage()}));
                        }

                        if (url.endsWith(".pdf")) {
                            GuideLauncher.openPdf((BaseMtripActivity) fragment.getActivity(), url);
                        } else if (url.startsWith("mtrip://suggested_itineraries")) {
                            Navigator.openSuggestedItinerary(fragment.getActivity());
                        } else if (url.startsWith("luxeguides://")) {
                            if (AndroidUtils.isPackageInstalled("com.luxe.guides", fragment.getActivity().getApplicationContext())) {
                                AndroidUtils.launchApp("com.luxe.guides", fragment.getActivity(), false);
                            } else {
                                Navigator.openUrlInBrowser("market://details?id=com.luxe.guides", (BaseMtripActivity) fragment.getActivity());
                            }
                        } else if (url.startsWith("mtrip://subjects?type=")) {
                            SubjectPickerDialog.showForType(fragment.getChildFragmentManager(), url.substring("mtrip://subjects?type=".length()));
                        } else if (url.startsWith("mtrip://tag/")) {
                            GuideActions.openTagGuide(fragment, Integer.valueOf(url.substring("mtrip://tag/".length())), appId);
                        } else if (url.startsWith("mtrip://article/")) {
                            GuideActions.openArticleFile(fragment, Integer.valueOf(url.substring("mtrip://article/".length())));
                        } else if (!AppUtils.isBlank(url)) {
                            Navigator.showWebDialog(-1, (BaseMtripActivity) fragment.getActivity(), url, "", -1, false);
                        }
                    }
                }

                // Builds the URL exactly as the other branch's fetchTargetUrl does: it queries
                // with code, appends trip dates for the search-results prefix, and returns "" on
                // any exception.
                private String fetchTargetUrl() {
                    try {
                        String ancillaryUrl = AncillaryInfo.getAncillaryUrl("", fragment.getDatabase(), code);
                        if (ancillaryUrl.startsWith("https://m.booking.com/searchresults")) {
                            Trip mainTrip = Trip.loadMainTrip(fragment.getDatabase());
                            Calendar startDateCal = Calendar.getInstance();
                            startDateCal.setTimeInMillis(mainTrip.getStartDate());
                            String checkinDay = startDateCal.get(Calendar.DAY_OF_MONTH) + "";
                            // Calendar months are zero-based
                            String checkinYearMonth = startDateCal.get(1) + "-" + (startDateCal.get(2) + 1);
                            Calendar endDateCal = Calendar.getInstance();
                            endDateCal.setTimeInMillis(mainTrip.getEndDate());
                            String checkoutDay = endDateCal.get(Calendar.DAY_OF_MONTH) + "";
                            String checkoutYearMonth = endDateCal.get(1) + "-" + (endDateCal.get(2) + 1);
                            if (!AppUtils.isBlank(checkinDay) && !AppUtils.isBlank(checkinYearMonth) && !AppUtils.isBlank(checkoutDay) && !AppUtils.isBlank(checkoutYearMonth)) {
                                return ancillaryUrl + "&checkin_monthday=" + checkinDay + "&checkin_year_month=" + checkinYearMonth + "&checkout_monthday=" + checkoutDay + "&checkout_year_month=" + checkoutYearMonth + "&do_availability_check=1&order=popularity";
                            }
                        }
                        return ancillaryUrl;
                    } catch (Exception ex) {
                        AndroidUtils.reportException(ex, false);
                        return "";
                    }
                }
            }.execute(new Void[0]);
        } else {
            if (!AppUtils.isBlank(link)) {
                // Links of the form prefix###id skip the keyword and appId checks. For example,
                // "tag###42" calls openTagGuide with tag 42 and appId as the fallback subject,
                // "article###7" opens article 7, and any other prefix returns without doing
                // anything. The prefix test is startsWith on the lowercased part, so "TagList###3"
                // also counts as a tag.
                String[] result = link.toLowerCase().contains("###") ? link.split("###") : null;
                if (result != null) {
                    // result[1] must parse as an integer; any text after a second ### is ignored.
                    int id = Integer.valueOf(result[1]);
                    if (result[0].toLowerCase().startsWith("tag")) {
                        openTagGuide(fragment, id, appId);
                        return;
                    } else if (result[0].toLowerCase().startsWith("article")) {
                        openArticleFile(fragment, id);
                        return;
                    } else {
                        return;
                    }
                }
            }
            if ("coupon".equalsIgnoreCase(link)) {
                // Coupon flow: it first marks the subject's clauses as selected and checks for
                // categories in the background. If categories exist, the coupon dialog opens;
                // otherwise a second task loads category info and chooses between the activity
                // dialog and the coupon list.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        ((BaseMtripActivity) fragment.getActivity()).sendHandlerMessage(95);
                    }

                    protected Boolean doInBackground(Void... voids) {
                        return checkCoupon();
                    }

                    @Override
                    protected void onPostExecute(Boolean mtripCoupon) {
                        super.onPostExecute(mtripCoupon);
                        if (!fragment.isActivityFinishing()) {
                            fragment.showGenericError();
                            if (mtripCoupon) {
                                CouponDialog.show(fragment.getChildFragmentManager(), appId);
                            } else {
                                new AsyncTask<Void, Void, Object[]>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        ((BaseMtripActivity) fragment.getActivity()).sendHandlerMessage(95);
                                    }

                                    protected Object[] doInBackground(Void... voids) {
                                        return fetchCouponData();
                                    }

                                    @Override
                                    protected void onPostExecute(Object[] result) {
                                        super.onPostExecute(result);
                                        if (!fragment.isActivityFinishing() && result != null) {
                                            fragment.showGenericError();
                                            // result[0] is read as a count: 0 or 1 opens the
                                            // activity dialog for appId, and larger values open
                                            // the coupon list limited to the single id in
                                            // result[2]. A null result from a failed query shows
                                            // nothing.
                                            if (Integer.valueOf(result[0].toString()).intValue() <= 1) {
                                                Navigator.showActivityDialog(appId, fragment.getChildFragmentManager());
                                            } else {
                                                Navigator.openCouponList(fragment.getActivity(), appId, Arrays.asList(new Integer[]{Integer.valueOf(result[2].toString())}));
                                            }
                                        }
                                    }

                                    private Object[] fetchCouponData() {
                                        try {
                                            return TripClauses.getCategoryInfo(appId, fragment.getDatabase());
                                        } catch (Exception ex) {
                                            AndroidUtils.reportException(ex, false);
                                            return null;
                                        }
                                    }
                                }.execute(new Void[0]);
                            }
                        }
                    }

                    private Boolean checkCoupon() {
                        try {
                            // The selection update happens even when hasCategories then returns
                            // false. An exception is reported and returns false, which leads to
                            // the category-info path.
                            TripClauses.updateSelectedBySubject(appId, 1, fragment.getDatabase());
                            return TripClauses.hasCategories(appId, fragment.getDatabase());
                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);
                            return Boolean.valueOf(false);
                        }
                    }
                }.execute(new Void[0]);
                return;
            }
            // prefs is used only in the positive-appId branch below, for the stored date range.
            AppPreferences prefs = AppPreferences.getInstance(fragment.getActivity().getApplicationContext());
            // Fixed ids select fixed screens: 900001 opens favorites, 900013 does nothing, any
            // other id at or below zero returns, and remaining positive ids open that guide.
            if (appId == -5) {
                CurrencyConverterFragment.show(fragment.getActivity().getSupportFragmentManager());
            } else if (appId == 900001) {
                GuideLauncher.openFavorites(fragment.getActivity());
            } else if (appId == 900003) {
                openLocalizedArticle(fragment, code);
            } else if (appId == 900006) {
                FacebookSubjectDialog.show(fragment.getChildFragmentManager());
            } else if (appId == 900012) {
                openLocalizedArticle(fragment, code);
            } else if (appId == 900007) {
                // Opens the companion app when it is installed, else its market details URL in the
                // browser.
                if (AndroidUtils.isPackageInstalled("com.velbevik.guides", fragment.getActivity().getApplicationContext())) {
                    AndroidUtils.launchApp("com.velbevik.guides", fragment.getActivity(), false);
                } else {
                    Navigator.openUrlInBrowser("market://details?id=com.velbevik.guides", (BaseMtripActivity) fragment.getActivity());
                }
            } else if (appId == 900008) {
                // The web dialog opens only when ensureConnected returns true.
                if (((BaseMtripActivity) fragment.getActivity()).ensureConnected(R.string.No_network_is_detected)) {
                    Navigator.showWebDialog(-1, (BaseMtripActivity) fragment.getActivity(), "https://m.booking.com/index.html?aid=", "", -1, false);
                }
            } else if (appId == 900009) {
                Context context = fragment.getActivity().getApplicationContext();
                AppSettings.getInstance(context);
                fragment.showInfo(AppSettings.getAppName(context));
            } else if (appId != 900013) {
                if (appId == 900014) {
                    // Guide update: it stops when ContentSyncTasks disallows updates, otherwise
                    // notifies the fragment. It then refuses while a content download is running
                    // and needs available storage. With no network it shows a retry confirmation
                    // with request 7 instead of the sync screen.
                    if (!ContentSyncTasks.isUpdateAllowed()) {
                        return;
                    }
                    fragment.onUpdateRequested();
                    if (DownloadManadgerCTIntentService.isDownloading(((BaseMtripActivity) fragment.getActivity()).getApplicationContext())) {
                        ((BaseMtripActivity) fragment.getActivity()).showOkDialogSimple(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__);
                        return;
                    } else if (!(fragment == null || fragment.isActivityFinishing() || !((BaseMtripActivity) fragment.getActivity()).checkStorageAvailable())) {
                        if (!AndroidUtils.isNetworkConnected(fragment.getActivity().getApplicationContext())) {
                            ConfirmDialogFragment.showDialog(fragment.getActivity().getSupportFragmentManager(), UiHelper.getSettingsLabel(fragment.getActivity().getApplicationContext()), fragment.getString(R.string.try_again), fragment.getString(R.string.You_are_not_connected_to_the_Internet), fragment.getString(R.string.A_connection_to_the_Internet_is_required_to_update_the_mTrip_guide__), 7);
                            return;
                        } else {
                            GuideUpdateSyncFragment.showGuideUpdateSync(fragment.getChildFragmentManager());
                        }
                    }
                    return;
                } else if (appId <= 0) {
                    return;
                } else {
                    Context context = fragment.getActivity().getApplicationContext();
                    AppSettings.getInstance(context);
                    // The preference keys combine a fixed prefix, appId and the lowercase app
                    // name, e.g. appId 12 gives "optComp_new_startdate_1000_12_" followed by that
                    // name.
                    String settingsDateLeft = "optComp_new_startdate_1000_" + appId + "_" + AppSettings.getAppNameLower();
                    AppSettings.getInstance(context);
                    String settingsDateRite = "optComp_new_enddate_1000_" + appId + "_" + AppSettings.getAppNameLower();
                    long leftDate = prefs.getLong(settingsDateLeft, -1);
                    long rightDate = prefs.getLong(settingsDateRite, -1);
                    // Worked example: if only the end date is stored, leftDate is -1 and new
                    // Date(-1) lies just before the epoch, so the start of today's range is after
                    // it and both keys are removed. If neither date is stored, nothing is removed.
                    // The guide opens in every case.
                    if ((leftDate != -1 || rightDate != -1) && TripUtils.getFullDayRange()[0].after(new Date(leftDate))) {
                        prefs.removeKey(settingsDateLeft);
                        prefs.removeKey(settingsDateRite);
                    }
                    GuideLauncher.openGuide(appId, fragment.getActivity());
                }
            }
        }
    }

    /**
     * Looks up the article's language value in the background, trying LANGUAGE.zcode first and
     * LANGUAGEDEFAULT.zcode when that is blank, then opens the info panel with that value and the
     * id. A failed query passes null.
     */
    private static void openLocalizedArticle(final BaseMtripFragment fragment, final int id) {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... voids) {
                return fetchLanguage();
            }

            protected void onPostExecute(String mainLanguage) {
                super.onPostExecute(mainLanguage);
                if (!fragment.isActivityFinishing()) {
                    Navigator.showInfoPanel(fragment.getChildFragmentManager(), mainLanguage, id + "", false, 100, true);
                }
            }

            private String fetchLanguage() {
                try {
                    TripDao db = fragment.getDatabase();
                    int articleId = id;
                    String mainLanguage = Article2.getCategoryName(db, articleId, "LANGUAGE.zcode");
                    if (!AppUtils.isBlank(mainLanguage)) {
                        return mainLanguage;
                    }
                    return Article2.getCategoryName(db, articleId, "LANGUAGEDEFAULT.zcode");
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Finds the subject that holds the tag in the background and opens the guide browser list for
     * it; a result of -1 falls back to defaultSubject.
     */
    static void openTagGuide(final BaseMtripFragment fragment, final int tag, final int defaultSubject) {
        new AsyncTask<Void, Void, Integer>() {
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) fragment.getActivity()).sendHandlerMessage(95);
            }

            protected Integer doInBackground(Void... voids) {
                if (fragment != null) {
                    return GuideSubject.findSubjectForTag(tag, fragment.getDatabase());
                }
                return null;
            }

            protected void onPostExecute(Integer subject) {
                super.onPostExecute(subject);
                if (!fragment.isActivityFinishing()) {
                    fragment.showGenericError();
                    Navigator.openBrowserList(fragment.getActivity(), true, ActionType.GUIDE, subject.intValue() != -1 ? subject.intValue() : defaultSubject, tag);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Maps the id to the article's key through getIdMtripByPkString with "ZARTICLE", loads its
     * description, and shows the HTML in a web content dialog. The subject is the title and the
     * graphics root is the base URL, so relative images resolve. No dialog appears when the
     * article is missing, its HTML is blank, or the query fails.
     */
    static void openArticleFile(final BaseMtripFragment fragment, final int id) {
        new AsyncTask<Void, Void, ArticleDescription>() {
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseMtripActivity) fragment.getActivity()).sendHandlerMessage(95);
            }

            protected ArticleDescription doInBackground(Void... voids) {
                return fetchArticle();
            }

            protected void onPostExecute(ArticleDescription article) {
                super.onPostExecute(article);
                if (!fragment.isActivityFinishing()) {
                    fragment.showGenericError();
                    if (article != null && !AppUtils.isBlank(article.textHtml)) {
                        Navigator.showWebContentDialog(fragment.getActivity(), article.textHtml, article.subject, "file://" + AppPaths.getInstance(fragment.getActivity().getApplicationContext()).getGraphicsRoot(), -1);
                    }
                }
            }

            private ArticleDescription fetchArticle() {
                try {
                    return ArticleDescription.findDescription(fragment.getDatabase().getIdMtripByPkString(id, "ZARTICLE"), fragment.getDatabase());
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                    return null;
                }
            }
        }.execute(new Void[0]);
    }

}
