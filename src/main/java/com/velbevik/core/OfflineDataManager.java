/*
 * Works out and carries out the offline install of city guides. buildDownloadStatus fills a
 * DownloadItem with availability flags from the POI database, files on disk, preferences and
 * network state, and getStorageWarning turns the unset flags of such an item plus a server JSON
 * response into a byte estimate checked against free space. The download helpers copy archives
 * bundled in the APK assets to a zip on disk and extract it, while syncPoiPictures fetches missing
 * pictures and graphics over the network and records them in the database. Shared state lives in
 * singletons obtained per call (AppPaths, AppPreferences, TripDao, DatabaseManager). Almost every
 * method catches its own exceptions, reports them through AndroidUtils.reportException and returns
 * false, null or a partly filled item instead of throwing.
 */
package com.velbevik.core;

import android.content.Context;
import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.api.Downloader;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.config.DownloadRecord;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.model.City;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.Poi2;
import com.velbevik.net.ImageUrls;
import com.velbevik.net.ProgressCallback;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DefaultArrays;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMainMtripActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Orchestrates offline data download and management for city guides.
 * Handles database checks, route files, pictures, wiki content, map tiles
 * and expansion file extraction.
 */
public final class OfflineDataManager {

    /**
     * Whether offline mode is disabled; it never is.
     */
    public static boolean isOfflineDisabled() {
        return false;
    }

    // ---------------------------------------------------------------
    // Download city
    // ---------------------------------------------------------------

    /**
     * Start downloading a city's offline data.
     *
     * @param parentActivity the calling activity
     * @param city the city to download
     */
    public static void startDownload(BaseMainMtripActivity parentActivity, String city,
            boolean isQuickCheck, int offlineMode, boolean isMultiPackage) {
        // A null activity ends the call silently, and no download is launched.
        if (parentActivity == null) {
            return;
        }
        // Any SKU that contains "_airport" is launched as an airport guide; for example
        // "aruba_airport" gives true and "aruba" gives false.
        boolean isAirportGuide = AppUtils.emptyIfNull(city).contains("_airport");
        DownloadLauncher.startDownload(parentActivity, city, isQuickCheck, offlineMode, isMultiPackage, isAirportGuide);
    }

    /**
     * Start downloading data for the application's own city.
     */
    public static void startCurrentLocationDownload(BaseMainMtripActivity parentActivity) {
        if (parentActivity == null) {
            return;
        }
        Context ctx = parentActivity.getApplicationContext();
        // The instance is requested before the static AppSettings getters below are read, and the
        // returned object is not kept.
        AppSettings.getInstance(ctx);
        String citySku = AppSettings.getAppNameLower();
        // Unlike startDownload, the quick-check flag and the offline mode come from stored
        // settings rather than from the caller, and multi-package is always false here.
        boolean isQuickCheck = AppSettings.isCategoryPoiTranslated(ctx);
        int offlineMode = AppSettings.getLegacyCategoryId(ctx);
        boolean isMultiPackage = false;
        boolean isAirportGuide = AppUtils.emptyIfNull(citySku).contains("_airport");
        DownloadLauncher.startDownload(parentActivity, citySku, isQuickCheck, offlineMode, isMultiPackage, isAirportGuide);
    }

    // ---------------------------------------------------------------
    // Build DownloadItem from city info
    // ---------------------------------------------------------------

    /**
     * Build a DownloadItem from a city SKU, checking all download aspects.
     *
     * @param ctx application context
     * @param city city SKU
     * @return populated DownloadItem
     */
    public static DownloadItem buildDownloadStatus(
            Context ctx, String city, boolean isQuickCheck, int offlineMode,
            boolean isMultiPackage, boolean isPreBuilt, boolean isRestricted) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        // pre_installed is read right after construction, so the DownloadItem constructor decides
        // which of the two branches below runs.
        DownloadItem item = new DownloadItem(city, isQuickCheck, isMultiPackage, offlineMode);
        try {
            AppPreferences prefs = AppPreferences.getInstance(ctx);

            // In the pre-installed branch every flag starts out true, and only data, pictures,
            // map, files_complete and up_to_date are actually tested, and only when isRestricted
            // is set.
            if (item.pre_installed) {
                TripDao d = TripDao.getInstance(ctx);
                item.active = true;
                item.data_available = !isRestricted || GuideQueries.matchesQuery(d, item.sku, false, isMultiPackage, false);
                item.route_metro_available = true;
                item.route_street_available = true;
                item.pictures_available = !isRestricted || Picture.isPoiPicturesDownloaded(d, item.sku);
                item.wiki_checked = true;
                item.assets_available = true;
                item.extra_language_available = true;
                item.active = true;
                item.available = true;
                item.checked = true;
                // Only the restricted and pre-built combination counts as outdated; each of the
                // other three combinations gives true.
                item.up_to_date = !(isRestricted && isPreBuilt);
                item.weather_available = true;
                item.map_available = !isRestricted || TripUtils.isNonEmptyFile(ctx, item.sku);
                // Because && binds tighter than ||, the network test only gates the
                // unsynced-pictures test: restricted mode is incomplete when data or pictures are
                // missing, or when online with pictures still unsynced.
                item.files_complete = !(isRestricted && (!item.data_available || !item.pictures_available
                        || AndroidUtils.isNetworkConnected(ctx) && !Picture.hasNoUnsyncedPictures(d, item.sku)));
            } else {
                // A guide that is not pre-installed starts as available, checked and up to date,
                // and the branches below narrow these flags.
                item.available = true;
                item.version_changed = AppPreferences.hasVersionChangedFor(ctx, city);
                item.checked = true;
                item.up_to_date = true;
                // A blank city with no package mode returns at once, with only the four flags
                // above and version_changed set.
                if (AppUtils.isBlank(city) && offlineMode <= 0) {
                    return item;
                }

                AppPaths paths = AppPaths.getInstance(ctx);
                boolean guideAvail = item.isAvailable();
                // With a positive offlineMode the guide is treated as a multi-destination package,
                // and data availability is tested against the fixed "aruba" SKU rather than the
                // city argument.
                if (guideAvail && offlineMode > 0) {
                    try {
                        TripDao d = TripDao.getInstance(ctx);
                        item.active = true;
                        item.data_available = GuideQueries.matchesQuery(d, "aruba", true, false, true);
                        item.route_metro_available = true;
                        item.route_street_available = true;
                        item.extra_language_available = true;
                        item.assets_available = true;
                        item.wiki_checked = true;
                        item.files_complete = item.data_available;
                        item.files_complete = true;
                        item.pictures_available = true;
                        item.map_available = true;
                        item.extra_language_available = true;
                        for (String pkgCity : DestinationQueries.getPackageList(offlineMode, d)) {
                            // map_available starts true and is ANDed once per package, so any
                            // package that is not installed, lacks a destination in the
                            // bounding-box data, or any missing data makes it false. The
                            // non-short-circuit & still evaluates every package's checks, and an
                            // empty package list leaves it true.
                            item.map_available = item.map_available
                                    & (TripUtils.isPackageInstalled(pkgCity) && item.data_available
                                            && BoundingBox.hasDestination(pkgCity, offlineMode, d));
                        }
                    } catch (Exception e) {
                        // A failure here is reported, and the flags already set are kept; weather
                        // is still marked available afterwards.
                        AndroidUtils.reportException(e, false);
                    }
                    item.weather_available = true;
                } else {
                    item.active = true;
                    // The single-city path starts as not up to date, and the database and
                    // freshness checks below decide the final value.
                    item.up_to_date = false;
                    try {
                        item.data_available = false;
                        String dbDir = AppPaths.getInstance(ctx).getDbParentDir();
                        File dbPath = new File(dbDir + "/");
                        // The database directory is created first, so the existence test below
                        // fails only when the POI database file itself is missing.
                        dbPath.mkdirs();
                        File dbFile = new File(dbDir + "/" + AppPaths.getPoiDbName(ctx));
                        boolean dbExists = dbFile.exists();

                        if (dbExists) {
                            TripDao d = TripDao.getInstance(ctx);
                            item.article_categories_available = GuideQueries.hasArticleCategory(city, d);
                            item.data_available = TripUtils.isGuideAvailable(city, d);

                            if (item.data_available) {
                                // Freshness is measured only on a full check with network; a quick
                                // check or an offline device counts as up to date at 207.
                                if (!isQuickCheck && AndroidUtils.isNetworkConnected(d.context)) {
                                    long ts = GuideQueries.getLastUpdateTime(d, item.sku);
                                    long now = System.currentTimeMillis();

                                    // Data younger than one day counts as up to date
                                    if (ts > 1) {
                                        item.up_to_date = true;
                                        double diffDays = AppUtils.absDaysBetween(ts, now);
                                        if (diffDays < 1) {
                                            item.up_to_date = true;
                                        } else if (diffDays >= 1) {
                                            item.up_to_date = false;
                                        }
                                    } else {
                                        double elapsed = AppUtils.absDaysBetween(
                                                GuideQueries.getUpdateTimestamp(d, item.sku), now);
                                        if (elapsed >= 1) {
                                            item.up_to_date = false;
                                        } else {
                                            item.up_to_date = true;
                                        }
                                    }
                                } else {
                                    item.up_to_date = true;
                                }

                                if (isQuickCheck) {
                                    item.route_metro_available = true;
                                    item.route_street_available = true;
                                } else {
                                    // checkFilesStatus returns index 0 for street routes and index
                                    // 1 for metro routes.
                                    boolean[] routeStatus = TripUtils.checkFilesStatus(ctx, d, item.sku);
                                    item.route_metro_available = routeStatus[1];
                                    item.route_street_available = routeStatus[0];
                                }

                                boolean hasPics = Picture.hasPicturesForGuide(d, item.sku);
                                if (!hasPics) {
                                    // A guide with no pictures still writes the delete marker, and
                                    // pictures_available is then true because there is nothing to
                                    // fetch.
                                    TripUtils.writeDeleteMarker(ctx);
                                }

                                if (hasPics) {
                                    boolean picsReady = true;
                                    // Only restricted mode requires the POI pictures to be
                                    // downloaded already; otherwise having pictures in the guide
                                    // is enough.
                                    if (isRestricted) {
                                        if (!Picture.isPoiPicturesDownloaded(d, item.sku)) {
                                            picsReady = false;
                                        } else {
                                            TripUtils.isSupported();
                                        }
                                    }
                                    item.pictures_available = picsReady;
                                } else {
                                    item.pictures_available = true;
                                }
                            } else {
                                item.up_to_date = true;
                                // Without guide data, route files count as present only on a quick
                                // check.
                                item.route_metro_available = isQuickCheck;
                                item.route_street_available = isQuickCheck;
                            }
                            // This applies the same rule as the pre-installed branch but without
                            // the data test, and the unsynced check uses the city argument rather
                            // than item.sku.
                            item.files_complete = !(isRestricted && (!item.pictures_available
                                    || AndroidUtils.isNetworkConnected(ctx) && !Picture.hasNoUnsyncedPictures(d, city)));
                        } else {
                            item.up_to_date = true;
                            // With no database file the item can never be complete, even when not
                            // restricted.
                            item.files_complete = false;
                            item.route_metro_available = isQuickCheck;
                            item.route_street_available = isQuickCheck;
                        }
                    } catch (Exception e) {
                        // Any failure while inspecting the database marks both route kinds
                        // missing, so a later download fetches them again.
                        item.route_metro_available = false;
                        item.route_street_available = false;
                        AndroidUtils.reportException(e, false);
                    }

                    paths.withHeaderSuffix(item.sku);
                    item.extra_language_available = true;
                    item.assets_available = true;
                    // A quick check marks the wiki as checked without asking TripUtils.
                    item.wiki_checked = isQuickCheck ? true : TripUtils.shouldCheckWiki(ctx, false, city);
                    // The map needs guide data plus either bundled pre-assets or a non-empty map
                    // file for the SKU.
                    item.map_available = item.data_available
                            && (item.pre_assets || TripUtils.isNonEmptyFile(ctx, item.sku));

                    String lang = prefs.locale.getLanguage();
                    // An Arabic locale uses the English weather cache; for example city "x" then
                    // looks for "x_weather_en".
                    if ("ar".equalsIgnoreCase(lang)) {
                        lang = "en";
                    }

                    if (isRestricted) {
                        String wthrFile = paths.getWeatherCachePath(city + "_weather_" + lang);
                        // In restricted mode weather counts as available when cached, or when
                        // offline, since nothing could be fetched anyway.
                        if (new File(wthrFile).exists() || !AndroidUtils.isNetworkConnected(ctx)) {
                            item.weather_available = true;
                        } else {
                            item.weather_available = false;
                        }
                    } else {
                        item.weather_available = true;
                    }

                    // With && binding first, unrestricted always ends up to date, while restricted
                    // needs the freshness result and no pre-built package. For example restricted,
                    // fresh and pre-built gives false.
                    item.up_to_date = !isRestricted || item.up_to_date && !isPreBuilt;
                }
            }
        } catch (Exception ex) {
            // Any failure still returns the item with whatever flags were set before the
            // exception.
            AndroidUtils.reportException(ex, false);
        }

        return item;
    }

    // ---------------------------------------------------------------
    // Check city data availability
    // ---------------------------------------------------------------

    public static boolean isCityDataAvailable(Context ctx, String guideUrl) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        try {
            // After an app version change, only the existence of the POI database file counts as
            // data being present.
            boolean hasVersionChanged = AppPreferences.hasVersionChanged(ctx);
            if (hasVersionChanged) {
                AppPaths paths = AppPaths.getInstance(ctx);
                File dbFile = new File(paths.getDbParentDir() + "/" + AppPaths.getPoiDbName(ctx));
                if (dbFile.exists()) {
                    return true;
                }
            } else {
                // Otherwise the guide counts as present if it is installed with every tracked
                // column true, or if any street or metro route file exists.
                boolean installed = TripUtils.isFileInstalled(ctx, guideUrl);
                if (installed && DatabaseManager.getInstance(ctx).database.hasAllColumnsTrue(guideUrl, false, false)) {
                    return true;
                }
                if (TripUtils.hasAnyStreetFile(ctx, guideUrl)) {
                    return true;
                }
                if (TripUtils.hasAnyMetroFile(ctx, guideUrl)) {
                    return true;
                }
            }
            // Both paths fall back to a non-empty file for guideUrl; false comes only when nothing
            // matched or an exception was reported.
            if (TripUtils.isNonEmptyFile(ctx, guideUrl)) {
                return true;
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return false;
    }

    // ---------------------------------------------------------------
    // Storage check
    // ---------------------------------------------------------------

    /**
     * Returns an empty string if sufficient storage is available,
     * an error message describing the storage shortfall, or null
     * when nothing has to be checked or the check failed.
     */
    public static String getStorageWarning(DownloadItem item, Context ctx, JSONObject response) {
        try {
            AppPreferences prefs = AppPreferences.getInstance(ctx);
            // Despite the Mb names, both totals accumulate bytes, as the 3*1024*1024 minimums
            // show; they are divided by 1024*1024 only when checked and printed.
            int totalExtMb = 0;
            int totalIntMb = 0;

            // Wiki
            if (!item.wiki_checked) {
                // The wiki estimate is total size minus a per-article share times the count
                // already stored under the "wiki" or "wiki_pre" secure key. For example 104857600
                // bytes, 50 articles and 10 stored give 104857600 - 2097152*10 = 83886080. An
                // empty "wiki" array makes the division throw, which the catch below turns into
                // null.
                if (response.has("wiki")) {
                    int wikiSize = response.optInt("wiki_size");
                    if (wikiSize > 0) {
                        int articleCount = response.getJSONArray("wiki").length();
                        totalExtMb = wikiSize - (wikiSize / articleCount) * prefs.getSecureInt(
                                item.pre_assets ? "wiki_pre" : "wiki", 0);
                    }
                } else {
                    // A response without wiki content marks the item checked and stores a per-SKU
                    // secure flag, so later checks skip the wiki.
                    item.wiki_checked = true;
                    prefs.putBooleanSecure("KY_DO_NOT_CHECK_WIKI_n" + item.sku, true);
                }
            }

            // Data DB
            if (!item.data_available) {
                totalIntMb += AndroidUtils.getAssetSize(ctx, "data/" + AppPaths.getPoiDbName(ctx));
            }

            // Routes
            AppPaths paths = AppPaths.getInstance(ctx);
            String routePath = paths.getRoutePath(item.sku);

            if (!item.route_metro_available) {
                // Each route kind needs at least 3 MB minus what the shared r_db directory already
                // holds. For example a 5 MB route_metro_size with 2 MB on disk adds 3 MB. Metro
                // and street both subtract the same directory.
                int expectedSize = Math.max(3 * 1024 * 1024, response.optInt("route_metro_size"));
                totalIntMb += (int) (expectedSize - AppUtils.directorySize(new File(routePath + "/r_db")));
            }
            if (!item.route_street_available) {
                int expectedSize = Math.max(3 * 1024 * 1024, response.optInt("route_street_size"));
                totalIntMb += (int) (expectedSize - AppUtils.directorySize(new File(routePath + "/r_db")));
            }
            if (!item.assets_available) {
                int expectedSize = Math.max(3 * 1024 * 1024, response.optInt("graphics_size"));
                totalIntMb += (int) (expectedSize - AppUtils.directorySize(new File(paths.getGraphicsDir())));
            }
            if (!item.extra_language_available) {
                totalExtMb += 1024 * 1024;
            }
            if (!item.map_available) {
                totalExtMb += AndroidUtils.getAssetSize(ctx, "data/map");
            }

            // Pictures
            if (!item.pictures_available) {
                totalExtMb += AndroidUtils.getAssetSize(ctx, "data/pictures");
            }

            // One MB of headroom is added to each total and the result is doubled. For example 10
            // MB external becomes (10 + 1) * 2 = 22 MB.
            totalExtMb += 1024 * 1024;
            totalIntMb += 1024 * 1024;
            totalExtMb *= 2;
            totalIntMb *= 2;

            // Both totals end positive unless the wiki or route subtractions drove one to zero or
            // below, so the single-storage branches after this one handle only that case.
            if (totalExtMb > 0 && totalIntMb > 0) {
                if (AndroidUtils.hasEnoughExternalSpace(totalExtMb / (1024 * 1024))
                        && AndroidUtils.hasEnoughInternalSpace(totalIntMb / (1024 * 1024))) {
                    // An empty string means both stores have room; the message below reports
                    // required and free space in megabytes for each store.
                    return "";
                }
                long freeInt = AndroidUtils.getFreeInternalMegabytes();
                long freeExt = AndroidUtils.getFreeExternalMegabytes();
                return ctx.getString(
                        R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                        totalIntMb / (1024 * 1024), freeInt,
                        totalExtMb / (1024 * 1024), freeExt,
                        "contact@mail.example");
            }
            if (totalIntMb > 0) {
                if (AndroidUtils.hasEnoughInternalSpace(totalIntMb / (1024 * 1024))) {
                    return "";
                }
                long freeInt = AndroidUtils.getFreeInternalMegabytes();
                return ctx.getString(
                        R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___Internal_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available__If_this_message_persists__please_contact_us_at_STRING__,
                        totalIntMb / (1024 * 1024), freeInt, "contact@mail.example");
            }
            if (totalExtMb > 0) {
                if (AndroidUtils.hasEnoughExternalSpace(totalExtMb / (1024 * 1024))) {
                    return "";
                }
                long freeExt = AndroidUtils.getFreeExternalMegabytes();
                return ctx.getString(
                        R.string.For_100_POURCENT__offline_access__please_ensure_that_you_have_enough_space_available_on_your_device___External_storage_required_tow_points__decimalValue__Mb__decimalValue__Mb_available___If_this_message_persists__please_contact_us_at_STRING__,
                        totalExtMb / (1024 * 1024), freeExt, "contact@mail.example");
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }

        // Null comes back when both totals are not positive or when an exception was reported.
        return null;
    }

    // ---------------------------------------------------------------
    // Extract expansion files
    // ---------------------------------------------------------------

    /**
     * Extract APK expansion files to the expansion data directory.
     */
    public static boolean extractExpansionFiles(Context ctx, ProgressCallback callback) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        try {
            AppPaths paths = AppPaths.getInstance(ctx);
            String extDir = paths.getExpansionDir();
            // A null or empty array extracts nothing, and the method still returns true.
            Poi2[] expansionFiles = DefaultArrays.emptyPoiArray;
            if (expansionFiles != null && expansionFiles.length > 0) {
                for (Poi2 expFile : expansionFiles) {
                    String fileName = com.google.android.vending.expansion.downloader.d.a(ctx, expFile.mainFile, expFile.versionCode);
                    if (com.google.android.vending.expansion.downloader.d.a(ctx, fileName, expFile.fileSize, false)) {
                        // Extraction into the expansion directory runs only for entries whose
                        // preceding check returned true.
                        AppUtils.extractZip(com.google.android.vending.expansion.downloader.d.a(ctx, fileName),
                                extDir, false, callback, null);
                    }
                }
            }
            // True means the loop finished without an exception, not that any file was extracted.
            return true;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }

    // ---------------------------------------------------------------
    // Remove city / cleanup
    // ---------------------------------------------------------------

    /**
     * Handles the city's package files and records the city in the preferences.
     */
    public static boolean removeCity(String guideUrl, Context ctx) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        boolean ok;
        try {
            TripDao dbHelper = TripDao.getInstance(ctx);
            // Without a ready package file nothing is recorded and false is returned.
            ok = TripUtils.isPackageFileReady(ctx, guideUrl);
            if (!ok) {
                return false;
            }

            // Handle ghost city
            if ("ghost_city".equalsIgnoreCase(guideUrl)) {
                AppPreferences prefs = AppPreferences.getInstance(ctx);
                AppSettings.getInstance(ctx);
                prefs.putBooleanSecure(AppSettings.buildInstallKey(guideUrl), true);
                AppPreferences.saveVersionFor(ctx, guideUrl);
                AppPreferences.saveVersionCode(ctx);
                return true;
            }

            // The bounding-box cache is cleared and the language refreshed from the database
            // before the install state is written.
            BoundingBox.clearCache(dbHelper);
            AppPreferences.updateLanguage(ctx, dbHelper);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
        // A failure while recording preferences is reported but does not change the result, which
        // is true at this point.
        try {
            AppPreferences prefs = AppPreferences.getInstance(ctx);
            AppSettings.getInstance(ctx);
            prefs.putBooleanSecure(AppSettings.buildInstallKey(guideUrl), true);
            AppPreferences.saveVersionFor(ctx, guideUrl);
            AppPreferences.saveVersionCode(ctx);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        return ok;
    }

    /**
     * Delete the POI database file for a city.
     */
    public static boolean deletePoiDatabase(String city, Context ctx, ProgressCallback callback) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        boolean ok = false;
        String dbPath;
        try {
            AppPaths paths = AppPaths.getInstance(ctx);
            // For example city "aruba" gives the file name "poi_db_aruba_5" in the database
            // directory.
            dbPath = paths.getDbParentDir() + "/poi_db_" + city + "_5";
            File dbFile = new File(dbPath);
            if (dbFile.exists()) {
                // The cleaner runs only for an existing file, and the file is then deleted in the
                // next block.
                PoiDbCleaner.cleanUpPoiDatabase(ctx, "poi_db_" + city + "_5");
            }
            // ok becomes true even when no file existed, and the return value of delete is not
            // checked below, so true means no exception was raised.
            ok = true;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return ok;
        }
        try {
            new File(dbPath).delete();
            return ok;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
        return ok;
    }

    // ---------------------------------------------------------------
    // Download sub-operations
    // ---------------------------------------------------------------

    /**
     * Copy the POI pictures archive from assets to the pictures directory and extract it.
     */
    public static boolean downloadPicturesArchive(
            String city, boolean isQuickCheck, Context ctx,
            ProgressCallback callback, DownloadItem item) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        boolean ready;
        boolean copied;
        try {
            // When the guide data is not installed, nothing is copied and the call counts as
            // success.
            ready = TripUtils.isDataInstalled(ctx, city);
            if (!ready) {
                return true;
            }
            AppPaths paths = AppPaths.getInstance(ctx);
            String destDir = paths.getPicturesDir();
            // A quick check selects the "data/pictures_pre" asset instead of the full pictures
            // archive.
            copied = AndroidUtils.copyStreamToFile(
                    ctx.getAssets().open(isQuickCheck ? "data/pictures_pre" : "data/pictures"),
                    destDir + "/pictures.zip");
            boolean ok = AppUtils.extractZip(
                    destDir + "/pictures.zip",
                    destDir, ready, callback, item);
            if (ok) {
                TripUtils.isSupported();
            } else {
                // A failed extraction turns the result false; success needs both the copy and the
                // extraction. Unlike downloadMap, pictures.zip is left in place.
                ready = ok;
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
        return ready & copied;
    }

    /**
     * Copy the map archive from assets and extract it to the map directory.
     */
    public static boolean downloadMap(Context ctx, ProgressCallback callback, DownloadItem item) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        try {
            AppPaths paths = AppPaths.getInstance(ctx);
            String destDir = paths.getMapDir();
            boolean ok = AndroidUtils.copyStreamToFile(ctx.getAssets().open("data/map"), destDir + "/map.zip");
            // &= still runs the extraction when the copy failed, and the zip is deleted afterwards
            // either way.
            ok &= AppUtils.extractZip(
                    destDir + "/map.zip", destDir, true, callback, item);
            new File(destDir + "/map.zip").delete();
            return ok;
        } catch (Exception e) {
            AndroidUtils.reportException(e, true);
            return false;
        }
    }

    /**
     * Download missing POI pictures and graphics listed in the database,
     * then record the POI picture entries of the city.
     */
    public static boolean syncPoiPictures(Context context, ProgressCallback progress, DownloadItem item) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        Cursor mediaCursor = null;
        try {
            final TripDao dbHelper = TripDao.getInstance(context);
            // Each row carries the media type in column 0, the file name in column 1 and the id
            // passed to markSynced in column 2.
            mediaCursor = Picture.queryMedia(dbHelper, item.pre_assets, item.sku);
            int elementCount;
            if (mediaCursor != null) {
                elementCount = mediaCursor.getCount();
            } else {
                // A null cursor counts as one element, which only affects the throttle step; the
                // loop then exits on its first test.
                elementCount = 1;
            }
            long lastProgressTime = System.currentTimeMillis();
            AppPaths paths = AppPaths.getInstance(context);
            String targetDir = paths.getPicturesDir() + "/";
            String graphicsDir = paths.getGraphicsDir() + "/";
            File picturesFolder = new File(targetDir);
            File graphicsFolder = new File(graphicsDir);
            picturesFolder.mkdirs();
            graphicsFolder.mkdirs();
            List<String> picturesList = Arrays.asList(picturesFolder.list());
            // Both directory listings are sorted so that binarySearch can tell whether a file
            // already exists on disk.
            Collections.sort(picturesList);
            List<String> graphicsList = Arrays.asList(graphicsFolder.list());
            Collections.sort(graphicsList);
            TripClauses comparator = TripClauses.comparator;
            AndroidUtils.noOp();
            long currentTime = 0L;

            boolean keepGoing;
            while (true) {
                // The loop ends when rows run out or progress is cancelled; keepGoing records
                // which one, and cancellation makes the method return false.
                if (mediaCursor == null || !mediaCursor.moveToNext() || !progress.isActive()) {
                    keepGoing = progress.isActive();
                    break;
                }
                try {
                    // Losing the network mid-loop returns false at once, and the finally block
                    // still closes the cursor.
                    if (!AndroidUtils.isNetworkConnected(context)) {
                        return false;
                    }
                    String imageType = mediaCursor.getString(0);
                    final int offsetCount = mediaCursor.getInt(2);
                    String imageName = mediaCursor.getString(1);
                    if ("picture".equalsIgnoreCase(imageType)) {
                        if (Collections.binarySearch(picturesList, imageName, comparator) < 0) {
                            String imageUrl = ImageUrls.buildImageUrl(offsetCount, imageName);
                            // The download is asynchronous, so the row is marked synced only when
                            // a response arrives. A failure leaves it unsynced for a later run,
                            // and this method may return before downloads finish.
                            Downloader.downloadAsync(imageUrl, (targetDir + imageName), context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    Picture.markSynced("picture", offsetCount, dbHelper);
                                }

                                @Override
                                public final void onFailure(Call call, IOException e) {
                                }
                            });
                        } else {
                            // A picture already on disk is marked synced without any request.
                            Picture.markSynced("picture", offsetCount, dbHelper);
                        }
                    } else if ("graphic".equalsIgnoreCase(imageType)) {
                        if (Collections.binarySearch(graphicsList, imageName, comparator) < 0) {
                            String baseUrl = "https://update.example/graphics/";
                            String encodedName = ImageUrls.encode(imageName);
                            // Graphics are fetched by their URL-encoded name from a fixed base URL
                            // and stored under their plain name in the graphics directory.
                            Downloader.downloadAsync((baseUrl + encodedName), (graphicsDir + imageName), context, new Callback() {
                                @Override
                                public final void onResponse(Call call, Response response) throws IOException {
                                    Picture.markSynced("graphic", offsetCount, dbHelper);
                                }

                                @Override
                                public final void onFailure(Call call, IOException e) {
                                }
                            });
                        } else {
                            Picture.markSynced("graphic", offsetCount, dbHelper);
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one row is reported and the loop moves on to the next row.
                    AndroidUtils.reportException(ex, false);
                }
                if (!progress.isActive()) {
                    return false;
                }
                // Large result sets get a longer interval between position checks
                int step = 1;
                if (elementCount > 1000) {
                    step = elementCount / 1000;
                }
                // For example 5000 rows give step 5, so the timer resets once 1500 ms have passed
                // since the last reset.
                if (currentTime >= 300 * step) {
                    lastProgressTime = System.currentTimeMillis();
                    mediaCursor.getPosition();
                }
                currentTime = System.currentTimeMillis() - lastProgressTime;
            }
            if (!keepGoing) {
                return false;
            }

            try {
                long todayStart = AppUtils.todayStartMillis();
                DatabaseManager manager = DatabaseManager.getInstance(context);
                String citySku = item.sku;
                // One record per active subject of the guide, as Picture.isPoiPicturesDownloaded
                // counts them.
                ArrayList<Integer> entries = manager.database.getSubjectIds(citySku, true);
                // A null id list inserts no records and skips the flush.
                if (entries != null) {
                    for (Integer entry : entries) {
                        DownloadRecord record = new DownloadRecord();
                        // Every record is stamped with the start of today and tagged
                        // "poi_pictures" for the guide SKU.
                        record.timestamp = todayStart;
                        record.language = "";
                        record.isMain = false;
                        record.cityId = -1;
                        record.subjectId = entry;
                        record.file = "poi_pictures";
                        record.sku = item.sku;
                        manager.insert(record, -1);
                    }
                    // The flush comes once, after all the records of the batch have been inserted.
                    manager.flush();
                }
            } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
            }
            // The delete marker is written even when recording the entries failed.
            TripUtils.writeDeleteMarker(context);
        } catch (Exception ex) {
            // An exception outside the row loop is reported, and the method still returns true.
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(mediaCursor);
        }
        return true;
    }

    /**
     * Copy the wiki articles archive from assets and extract it.
     */
    public static boolean downloadWiki(Context ctx, ProgressCallback callback, DownloadItem item) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        boolean ok;
        try {
            AppPaths paths = AppPaths.getInstance(ctx);
            String wikiPath = paths.getWikiDir();
            File wikiDir = new File(wikiPath);
            wikiDir.mkdirs();

            ok = AndroidUtils.copyStreamToFile(
                    ctx.getAssets().open("data/wiki"), wikiPath + "/wiki.zip");
            // & still evaluates the extraction when the copy failed; wiki.zip is not deleted
            // afterwards.
            ok = ok & AppUtils.extractZip(
                    (wikiPath + "/wiki.zip"), wikiPath, true, callback, item);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
        return ok;
    }

    /**
     * Copy and extract the metro route archives of all cities in a guide.
     */
    public static boolean downloadRouteData(String city, Context ctx, ProgressCallback callback, DownloadItem item) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        Cursor cityCursor = null;
        boolean ok = true;
        try {
            try {
                TripDao db = TripDao.getInstance(ctx);
                // Archives of every city in the guide are copied into the main city's map
                // directory and then extracted into each city's own route path.
                String mainCity = City.getCitySku(db, city);
                String routePath = AppPaths.getInstance(ctx).getMapDirFor(mainCity);
                cityCursor = City.queryCitySkus(db, city);
                // A null cursor skips the loop, and ok stays true.
                while (cityCursor != null) {
                    boolean hasNext = cityCursor.moveToNext();
                    if (!hasNext) {
                        break;
                    }
                    String citySku = cityCursor.getString(0);
                    // For example SKU "abc" copies the asset "data/raw/me_abc" to "r_abc.zip".
                    ok = ok & AndroidUtils.copyStreamToFile(
                            ctx.getAssets().open("data/raw/me_" + citySku),
                            (routePath + "/r_" + citySku + ".zip"));
                    ok = ok & AppUtils.extractZip(
                            (routePath + "/r_" + citySku + ".zip"),
                            AppPaths.getInstance(ctx).getRoutePath(citySku), hasNext, callback, item);
                    // After extraction, each city must also have all its metro files present for
                    // the result to stay true.
                    ok = ok & TripUtils.hasAllMetroFiles(ctx, citySku);
                }
            } catch (Exception ex) {
                // An exception inside the loop is reported and ends the loop, and the cursor is
                // closed in finally.
                AndroidUtils.reportException(ex, true);
            } finally {
                AndroidUtils.closeCursor(cityCursor);
            }
            return ok;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }

    /**
     * Copy and extract the street route archives of all cities in a guide.
     */
    public static boolean downloadStreetRoutes(String city, Context ctx, ProgressCallback callback, DownloadItem item) {
        OfflineDataManager.class.getName();
        new Diagnostics();
        boolean ok = true;
        try {
            AppPaths paths = AppPaths.getInstance(ctx);
            Cursor cityCursor = null;
            try {
                TripDao db = TripDao.getInstance(ctx);
                // As in downloadRouteData, the zips go to the main city's map directory, while
                // each city's files land in its own route path.
                String mainCity = City.getCitySku(db, city);
                cityCursor = City.queryCitySkus(db, city);

                while (cityCursor != null) {
                    boolean hasNext = cityCursor.moveToNext();
                    if (!hasNext) {
                        // Running out of rows returns here, and the finally block still closes the
                        // cursor.
                        return ok;
                    }
                    String citySku = cityCursor.getString(0);
                    String routePath = paths.getMapDirFor(mainCity);
                    // For example SKU "abc" copies the asset "data/raw/st_abc" to "r_abc.zip".
                    ok = ok & AndroidUtils.copyStreamToFile(
                            ctx.getAssets().open("data/raw/st_" + citySku),
                            (routePath + "/r_" + citySku + ".zip"));
                    ok = ok & AppUtils.extractZip(
                            (routePath + "/r_" + citySku + ".zip"),
                            paths.getRoutePath(citySku), hasNext, callback, item);
                    // Each city must also have every street file present for the result to stay
                    // true.
                    ok = ok & TripUtils.hasAllStreetFiles(ctx, citySku);
                }
            } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
            } finally {
                AndroidUtils.closeCursor(cityCursor);
            }
            return ok;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        }
        return false;
    }

    /**
     * Mark a city as installed in preferences and write the delete marker.
     */
    public static boolean markCityInstalled(String city, Context ctx) {
        try {
            AppPreferences prefs = AppPreferences.getInstance(ctx);
            AppSettings.getInstance(ctx);
            // removeCity records the same install key, and the delete marker is written after it.
            prefs.putBooleanSecure(AppSettings.buildInstallKey(city), true);
            TripUtils.writeDeleteMarker(ctx);
            return true;
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
            return false;
        }
    }
}
