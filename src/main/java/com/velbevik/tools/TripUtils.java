/*
 * Static helpers for a travel-guide app. They format prices and convert them between the guide's
 * currency and the user's selected currency, and test whether downloaded guide data is on disk:
 * the POI database, per-city street and metro routing files, and the transport map. They also
 * build user, journal and itinerary share paths, fill placeholders in outbound URLs, show a custom
 * centered toast, and compute date ranges. Shared state is limited to the two file-name arrays and
 * the NumberFormat instances cached in SettingsManager by the currency-format builders, so the
 * first format built is reused by later calls.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDao;
import com.velbevik.model.City;
import com.velbevik.model.Currency2;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.Picture;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.MetroLineMap;
import com.velbevik.model.Trip;
import com.velbevik.model.PlaceInfo;
import com.velbevik.core.AppPaths;
import com.velbevik.view.web.WebViewHelper;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static and the class keeps no per-instance state, so callers use it without
 * creating an instance.
 */
public class TripUtils {
   /**
    * File names that must all be present under a sku's route directory for street routing;
    * hasAllStreetFiles and checkFilesStatus test them in this order and stop at the first missing
    * one.
    */
   private static final String[] streetFileNames = new String[]{
            "streets_name_dat.PNG", "tile_index_streets_dat.PNG", "streets_tile_def_dat.PNG", "streets_tile_def.plist", "name_to_nodes_dat.PNG",
            "coord_streets_node_dat.PNG", "adj_streets_node_dat.PNG"};
    /**
     * Metro routing files expected under the same per-sku route directory; they are only required
     * when MetroLineMap reports a station for the sku.
     */
    private static final String[] metroFileNames = new String[]{
            "station_lines_dat.PNG", "tile_index_metro_dat.PNG", "metro_tile_def_dat.PNG", "adj_metro_node_dat.PNG", "metro_tile_def.plist",
            "metro_way_name_dat.PNG", "metro_way_direction_dat.PNG", "metro_num_to_line.plist", "coord_metro_node_dat.PNG"};

    /**
     * Builds a localized sentence holding two anchor tags, one per store, each ending in the
     * selected sku. Any failure, including a missing selected sku or resource, is reported and
     * yields an empty string instead of propagating.
     */
    public static String getDownloadLinksHtml(Database database) {
        try {
            String skuName = GuideQueries.getSelectedSku(database);
            String html = database.context.getString(R.string.Download_the_travel_guide_for_STRING_and_STRING,
                    String.format("<a href=\"%1$s\" style=\"color:#7da955;\">iPhone</a>", "https://www.guideapp.example/itunes-link/" + skuName),
                    String.format("<a href=\"%1$s\" style=\"color:#7da955;\">Android</a>", "https://www.guideapp.example/google-play-link/" + skuName));
            return html;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return "";
        }
    }

    /**
     * replaceAll treats its first argument as a regular expression, but "thb_" contains no special
     * characters. It replaces every occurrence, not only a leading one, so "thb_a_thb_b" becomes
     * "local_a_local_b". A null name is returned as null.
     */
    public static String replaceThbPrefix(String fileName) {
        if (fileName != null) {
            try {
                String name = fileName.replaceAll("thb_", "local_");
                return name;
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }

        return fileName;
    }

    /**
     * Returns -1 for a null name, while Resources.getIdentifier returns 0 for a name with no
     * matching drawable. Callers must treat both values as "not found". The name is lowercased
     * first because resource names are lowercase.
     */
    public static int getDrawableId(String iconName, Context context) {
        int id = -1;
        if (iconName != null) {
            id = context.getResources().getIdentifier(iconName.toLowerCase(Locale.getDefault()), "drawable", context.getPackageName());
        }

        return id;
    }

    /**
     * Formats the price in its own currency, then appends an approximate converted amount when the
     * user has selected a different currency. Both amounts are truncated to whole units by the int
     * cast, so 99.9 prints as 99.
     */
    public static String formatPriceWithConversion(double price, Currency2 currency, Context context, Database database) {
        NumberFormat currencyFormat = getCurrencyFormat(context, currency.name);
        String result = currencyFormat.format((int) price);
        result = OpeningHoursFormatter.colorize(result, context);
        Currency2 selected = Currency2.getSelected(database);
        if (selected != null) {
            boolean isSelected = selected.equals(currency);
            if (!isSelected) {
                // Converts through the two rates. For a price of 100 with the guide currency's
                // rate 2 and the selected rate 3, this gives 100 * 3 / 2 = 150.
                price = price * selected.rate / currency.rate;
                // Because isSelected is false here, createCurrencyFormat reads and fills its
                // cached slot, so the converted amount uses whatever format was cached first.
                currencyFormat = createCurrencyFormat(selected.name, context, isSelected);
                String converted = " (≈" + currencyFormat.format((int) price) + ") ";
                // Masks the color int to its low 24 bits so the alpha byte is dropped and "%06X"
                // yields a six-digit RGB hex string.
                converted = WebViewHelper.colorText(converted, String.format("#%06X", 16777215 & AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor)));
                result = result + converted;
            }
        }

        return result;
    }

    /**
     * Returns the format cached in SettingsManager when one exists, ignoring name. Only on the
     * first call is a locale-based currency format built for name, stored, and returned. Later
     * calls therefore keep the currency of that first build.
     */
    public static NumberFormat getCurrencyFormat(Context context, String name) {
        SettingsManager settingsManager = SettingsManager.fromContext(context);
        NumberFormat format = settingsManager.getDecimalFormat();
        if (format != null) {
            return format;
        } else {
            AndroidUtils.noOp();
            Locale locale = AppPreferences.getInstance(context).locale;
            format = NumberFormat.getCurrencyInstance(locale);
            Currency currencyInstance = parseCurrency(name);
            format.setCurrency(currencyInstance);
            // Zero minimum integer and fraction digits keep the output free of forced leading or
            // trailing zeros.
            format.setMinimumIntegerDigits(0);
            format.setMinimumFractionDigits(0);
            SettingsManager.fromContext(context).setDecimalFormat(format);
            return format;
        }
    }

    /**
     * Always goes through the cached path of createCurrencyFormat, so the result may carry a
     * currency other than name if a format is already cached.
     */
    public static NumberFormat getCurrencyFormatForCode(String name, Context context) {
        NumberFormat format = createCurrencyFormat(name, context, false);
        return format;
    }

    /**
     * Currency.getInstance throws for codes that are not ISO 4217 and for null. Either case falls
     * back to the US currency and logs the offending name.
     */
    private static Currency parseCurrency(String name) {
        try {
            Currency currencyInstance = Currency.getInstance(name);
            return currencyInstance;
        } catch (Exception e) {
            Currency currencyInstance = Currency.getInstance(Locale.US);
            AnalyticsLogger.logCurrency(name);
            return currencyInstance;
        }
    }

    /**
     * When getFromSetting is false, the format is read from and written to SettingsManager's
     * distance-format slot, so it is built at most once until that slot is cleared. When true, a
     * fresh format is built every time and nothing is stored.
     */
    public static NumberFormat createCurrencyFormat(String name, Context context, boolean getFromSetting) {
        NumberFormat format;
        if (!getFromSetting) {
            SettingsManager settingsManager = SettingsManager.fromContext(context);
            format = settingsManager.getDistanceFormat();
            if (format != null) {
                return format;
            }
        }

        AndroidUtils.noOp();
        Locale locale = AppPreferences.getInstance(context).locale;
        format = NumberFormat.getCurrencyInstance(locale);
        Currency currencyInstance = parseCurrency(name);
        format.setCurrency(currencyInstance);
        format.setMinimumIntegerDigits(0);
        format.setMinimumFractionDigits(0);
        if (!getFromSetting) {
            SettingsManager.fromContext(context).setDistanceFormat(format);
        }

        return format;
    }

    /**
     * Returns "" for amounts below 1 or a missing database. Otherwise it converts into the
     * selected currency when that differs from the current one. If not, it prints the raw value
     * with a trailing ".0" dropped and a currency label appended. On any exception the unlabelled
     * String.valueOf(price) is returned.
     */
    public static String formatDistance(double price, Database database) {
        if (!(price < 1.0D) && database != null) {
            String formatted = String.valueOf(price);

            try {
                Currency2 currency2 = Currency2.findByCurrentId(database);
                Currency2 selected = Currency2.getSelected(database);
                if (selected != null) {
                    boolean isSelected = selected.equals(currency2);
                    if (!isSelected) {
                        price = price * selected.rate / currency2.rate;
                        NumberFormat currencyFormat = createCurrencyFormat(selected.name, database.context, isSelected);
                        // The converted branch returns early with a leading space and "≈",
                        // skipping the ".0" trimming and the label appended below.
                        String convertedPrice = " ≈" + currencyFormat.format((int) price);
                        return convertedPrice;
                    }
                }

                int length = formatted.length();
                // Trims a one-digit zero fraction. For "12.0", length 4 puts '.' at index 2 and
                // '0' at index 3, so substring(0, 2) gives "12". "12.5" and "12.05" are left
                // unchanged.
                if (formatted.charAt(length - 2) == '.') {
                    int lastSymbolPos = length - 1;
                    if (formatted.charAt(lastSymbolPos) == '0') {
                        formatted = formatted.substring(0, lastSymbolPos - 1);
                    }
                }

                String symbol = currency2.name;
                // The symbol replaces the code only when hasMinorUnit is true, so for example an
                // AED amount is labelled with its code.
                if (hasMinorUnit(currency2)) {
                    symbol = currency2.symbol;
                }

                formatted = formatted + " " + symbol;
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }

            return formatted;
        } else {
            return "";
        }
    }

    /**
     * Returns false for a null code and for AED or KRW in any letter case, and true for every
     * other code.
     */
    public static boolean hasMinorUnit(Currency2 currency2) {
        String code = currency2.name;
        if (code == null) {
            return false;
        } else {
            return !code.equalsIgnoreCase("AED") && !code.equalsIgnoreCase("KRW");
        }
    }

    /**
     * Narrows each int in the resource array to a byte, keeping only the low 8 bits, so 200
     * becomes -56 and 256 becomes 0.
     */
    public static byte[] getSalt(Resources res) {
        int[] bytes = res.getIntArray(R.array.salt);
        byte[] rawBytes = new byte[bytes.length];

        for (int i = 0; i < bytes.length; ++i) {
            rawBytes[i] = (byte) bytes[i];
        }

        return rawBytes;
    }

    public static boolean isPastCutoffDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(1, 2019);
        calendar.set(5, 28);
        calendar.set(2, 11);
        Date endDate = calendar.getTime();
        Calendar calendarInstance = Calendar.getInstance();
        Date today = calendarInstance.getTime();
        boolean isPast = today.after(endDate);
        return isPast;
    }

    /**
     * Creates the database parent directory as a side effect, so the check can leave an empty
     * directory behind. Only the existence of the POI database file is tested; sku is used only
     * for the null check.
     */
    public static boolean isPackageFileReady(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String dbParentDir = appPaths.getDbParentDir();
            File dbParentDirFile = new File(dbParentDir + "/");
            dbParentDirFile.mkdirs();
            String poiDbName = AppPaths.getPoiDbName(context);
            File poiFile = new File(dbParentDir + "/" + poiDbName);
            boolean exists = poiFile.exists();
            return exists;
        }
    }

    /**
     * Null sku and any exception from the query both yield false, so callers cannot tell a failed
     * query from an unavailable guide.
     */
    public static boolean isGuideAvailable(String sku, TripDao tripDao) {
        if (sku == null) {
            return false;
        } else {
            try {
                boolean result = GuideQueries.matchesQuery(tripDao, sku, false, false, true);
                return result;
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
                return false;
            }
        }
    }

    /**
     * Same POI-file test as isFileInstalled. When the file exists, it also requires a Picture row
     * matching the sku, which opens the DAO only after the file is known to exist.
     */
    public static boolean isDataInstalled(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String dbParentDir = appPaths.getDbParentDir();
            File dbParentDirFile = new File(dbParentDir + "/");
            dbParentDirFile.mkdirs();
            String poiDbName = AppPaths.getPoiDbName(context);
            File poiFile = new File(dbParentDir + "/" + poiDbName);
            boolean exists = poiFile.exists();
            if (exists) {
                TripDao tripDao = TripDao.getInstance(context);
                exists = Picture.existsByFileName(sku, tripDao);
            }

            return exists;
        }
    }

    public static boolean isFileInstalled(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String dbParentDir = appPaths.getDbParentDir();
            File dbParentDirFile = new File(dbParentDir + "/");
            dbParentDirFile.mkdirs();
            String poiDbName = AppPaths.getPoiDbName(context);
            File poiFile = new File(dbParentDir + "/" + poiDbName);
            boolean exists = poiFile.exists();
            return exists;
        }
    }

    /**
     * An empty (zero-length) file counts as not present, which rejects files that were created but
     * never written.
     */
    public static boolean isNonEmptyFile(Context context, String fileName) {
        AppPaths appPaths = AppPaths.getInstance(context);
        String mapFilePath = appPaths.getMapFilePath(fileName);
        File mapFile = new File(mapFilePath);
        return mapFile.exists() && mapFile.length() > 0L;
    }

    /**
     * A blank id returns true without consulting the package manager. Otherwise the installed
     * packages are scanned for a case-insensitive name match, and the result is false if none
     * matches.
     */
    public static boolean isPackageInstalled(String packageId) {
        boolean result = AppUtils.isBlank(packageId);
        if (result) {
            return result;
        } else {
            NoOpInitListener listener = NoOpInitListener.INSTANCE;
            SKPackageManager skPackageManager = SKPackageManager.getInstance();
            SKPackage[] skPackages = skPackageManager.getInstalledPackages();

            for (SKPackage skPackage : skPackages) {
                String name = skPackage.getName();
                boolean isMatch = name.equalsIgnoreCase(packageId);
                if (isMatch) {
                    result = isMatch;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Returns a one-character glyph string for the transport type, compared without regard to
     * case. "Limo" and "Private car" share one glyph. Null and any unmatched type get the final
     * default glyph.
     */
    public static String getTransportIconCode(String transportType) {
        if ("Tram".equalsIgnoreCase(transportType)) {
            return "Ã";
        } else if ("Plane".equalsIgnoreCase(transportType)) {
            return "Ā";
        } else if ("Boat".equalsIgnoreCase(transportType)) {
            return "Ă";
        } else if ("Ferry".equalsIgnoreCase(transportType)) {
            return "Ȧ";
        } else if ("Bus".equalsIgnoreCase(transportType)) {
            return "Ä";
        } else if ("shuttle".equalsIgnoreCase(transportType)) {
            return "\ue601";
        } else if ("Car".equalsIgnoreCase(transportType)) {
            return "É";
        } else if ("Limo".equalsIgnoreCase(transportType)) {
            return "Ả";
        } else if ("Private car".equalsIgnoreCase(transportType)) {
            return "Ả";
        } else if ("Taxi".equalsIgnoreCase(transportType)) {
            return "Å";
        } else if ("Train".equalsIgnoreCase(transportType)) {
            return "Ǎ";
        } else {
            return "accommodation".equalsIgnoreCase(transportType) ? "J" : "Ë";
        }
    }

    /**
     * Only planes get the localized terminal label plus a trailing space, so callers can prefix a
     * terminal number unconditionally.
     */
    public static String getTerminalSuffix(String transportType, Context context) {
        if ("Plane".equalsIgnoreCase(transportType)) {
            return context.getString(R.string.Terminal) + " ";
        } else {
            return "";
        }
    }

    /**
     * Case-insensitive mapping to a drawable. Boat and Ferry share one icon, Bus and shuttle share
     * another, and Limo and Private car share a car icon. Train and Tram both map to train_large,
     * while null and any unmatched type get the smaller train drawable.
     */
    public static int getTransportIconRes(String transportType) {
        if ("Tram".equalsIgnoreCase(transportType)) {
            return R.drawable.train_large;
        } else if ("Plane".equalsIgnoreCase(transportType)) {
            return R.drawable.air;
        } else if ("Boat".equalsIgnoreCase(transportType)) {
            return R.drawable.ferry;
        } else if ("Ferry".equalsIgnoreCase(transportType)) {
            return R.drawable.ferry;
        } else if ("Bus".equalsIgnoreCase(transportType)) {
            return R.drawable.shuttle_large;
        } else if ("shuttle".equalsIgnoreCase(transportType)) {
            return R.drawable.shuttle_large;
        } else if ("Car".equalsIgnoreCase(transportType)) {
            return R.drawable.car_rental;
        } else if (!"Private car".equalsIgnoreCase(transportType) && !"Limo".equalsIgnoreCase(transportType)) {
            return "Taxi".equalsIgnoreCase(transportType) ? R.drawable.taxi_large : (!"Train".equalsIgnoreCase(transportType) ? R.drawable.train : R.drawable.train_large);
        } else {
            return R.drawable.car_large;
        }
    }

    public static String ensureHttps(String url) {
        if (AppUtils.isBlank(url)) {
            return url;
        } else {
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }

            return url;
        }
    }

    /**
     * Blank input and any exception both return the input unchanged.
     */
    public static String removeScheme(String url) {
        try {
            boolean blank = AppUtils.isBlank(url);
            if (blank) {
                return url;
            } else {
                if (url.startsWith("https://")) {
                    url = url.substring(0, 8);
                } else if (url.startsWith("http://")) {
                    url = url.substring(0, 7);
                }

                return url;
            }
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Formats the guide's last update time with a month-and-day style that omits the year. It
     * returns "" when the database or its context is missing or when formatting fails.
     */
    public static CharSequence getLastUpdateText(Database database) {
        if (database != null && database.context != null) {
            try {
                String timeStamp = AndroidUtils.getMediumDateNoYearFormat(database.context).format(GuideQueries.getLastUpdateTime(database, null));
                String text = database.context.getString(R.string.Last_update_tow_points__STRING, timeStamp);
                return text;
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The loop stops at the first missing file. A null sku is treated as not having the files.
     */
    public static boolean hasAllStreetFiles(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String routePath = appPaths.getRoutePath(sku);
            boolean allExist = true;

            for (String fileName : streetFileNames) {
                String filePath = routePath + "/" + fileName;
                File file = new File(filePath);
                allExist &= file.exists();
                if (!allExist) {
                    break;
                }
            }

            return allExist;
        }
    }

    /**
     * A sku without metro stations needs no metro files and returns true immediately. Otherwise
     * every city sku returned by the query must have all metro files. A null database or any
     * exception gives false, and the finally block closes the cursor on every exit path, including
     * the early return.
     */
    public static boolean areFilesReady(Context context, String sku, Database database) {
        TripUtils.class.getName();
        new Diagnostics();
        if (database == null) {
            return false;
        } else {
            boolean metroExists = true;
            Cursor sqlCursor = null;

            try {
                boolean hasStation = MetroLineMap.hasStation(sku, database);
                if (!hasStation) {
                    return true;
                }

                sqlCursor = City.queryCitySkus(database, sku);

                // A null cursor or one with no rows leaves metroExists true, so a station-bearing
                // sku with no city rows passes.
                while (sqlCursor != null && sqlCursor.moveToNext()) {
                    String cursorString = sqlCursor.getString(0);
                    boolean cityMetroExists = hasAllMetroFiles(context, cursorString);
                    metroExists &= cityMetroExists;
                    if (!metroExists) {
                        break;
                    }
                }
            } catch (Exception exce) {
                AndroidUtils.reportException(exce, false);
                return false;
            } finally {
                if (sqlCursor != null) {
                    sqlCursor.close();
                }

            }

            return metroExists;
        }
    }

    /**
     * Same early-stopping loop as hasAllStreetFiles, applied to the metro file list.
     */
    public static boolean hasAllMetroFiles(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String routePath = appPaths.getRoutePath(sku);
            boolean allExist = true;

            for (String fileName : metroFileNames) {
                String filePath = routePath + "/" + fileName;
                File file = new File(filePath);
                allExist &= file.exists();
                if (!allExist) {
                    break;
                }
            }

            return allExist;
        }
    }

    /**
     * Returns a two-element array: index 0 is whether every city has all street files and index 1
     * is whether every city has all metro files. Metro is reported true when the sku has no
     * station. A null DAO or any exception gives {false, false}.
     */
    public static boolean[] checkFilesStatus(Context context, TripDao tripDao, String sku) {
        TripUtils.class.getName();
        new Diagnostics();
        if (tripDao == null) {
            boolean[] status = new boolean[]{false, false};
            return status;
        } else {
            boolean streetsExist = true;
            boolean metroExists = true;
            Cursor sqlCursor = null;

            boolean[] status;
            try {
                boolean hasStation = MetroLineMap.hasStation(sku, tripDao);
                sqlCursor = City.queryCitySkus(tripDao, sku);

                while (sqlCursor != null && sqlCursor.moveToNext()) {
                    String cursorString = sqlCursor.getString(0);
                    // Once a flag turns false, its file checks are skipped for later cities, and
                    // the loop ends only when both flags are false. With no rows, both stay true.
                    if (streetsExist) {
                        boolean cityStreetExists = hasAllStreetFiles(context, cursorString);
                        streetsExist = cityStreetExists & streetsExist;
                    }

                    if (metroExists && hasStation) {
                        boolean cityMetroExists = hasAllMetroFiles(context, cursorString);
                        metroExists = cityMetroExists & metroExists;
                    }

                    if (!metroExists && !streetsExist) {
                        break;
                    }
                }

                status = new boolean[]{streetsExist, metroExists};
                return status;
            } catch (Exception exc) {
                AndroidUtils.reportException(exc, false);
                status = new boolean[]{false, false};
            } finally {
                // AndroidUtils.closeCursor runs on both the normal and the exception path. The
                // status assigned in the catch block is what the final return yields.
                AndroidUtils.closeCursor(sqlCursor);
            }

            return status;
        }
    }

    /**
     * Returns true as soon as the first file in the list exists, and false for a null sku.
     */
    public static boolean hasAnyStreetFile(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String routePath = appPaths.getRoutePath(sku);
            boolean allExist = true;

            for (String fileName : streetFileNames) {
                String filePath = routePath + "/" + fileName;
                File file = new File(filePath);
                allExist &= file.exists();
                if (allExist) {
                    return true;
                }
            }

            return allExist;
        }
    }

    /**
     * Same shape as hasAnyStreetFile, over the metro file list.
     */
    public static boolean hasAnyMetroFile(Context context, String sku) {
        if (sku == null) {
            return false;
        } else {
            AppPaths appPaths = AppPaths.getInstance(context);
            String routePath = appPaths.getRoutePath(sku);
            boolean allExist = true;

            for (String fileName : metroFileNames) {
                String filePath = routePath + "/" + fileName;
                File file = new File(filePath);
                allExist &= file.exists();
                if (allExist) {
                    return true;
                }
            }

            return allExist;
        }
    }

    /**
     * Inflates the toast into the activity's content root so layout parameters resolve against it.
     * A null activity is silently ignored, and failures are reported rather than thrown.
     */
    private static void showToast(Activity activity, String msg, int dur, String symbol) {
        if (activity == null) {
            return;
        }

        try {
            View view2 = activity.findViewById(android.R.id.content);
            ViewGroup content = (ViewGroup) view2;
            showToastView(activity, symbol, msg, content, dur);
        } catch (Exception exc) {
            AndroidUtils.reportException(exc, false);
        }

    }

    /**
     * Builds a Toast with a custom layout: an icon glyph and a message, each set to INVISIBLE (4)
     * when blank so the row keeps its layout space. The toast is centered (gravity 17) with no
     * offset.
     */
    private static void showToastView(Context context, String icon, String message, ViewGroup root, int duration) {
        try {
            Context appContext = context.getApplicationContext();
            String serviceName = "layout_inflater";
            Object layoutInflaterService = appContext.getSystemService(serviceName);
            LayoutInflater inflater = (LayoutInflater) layoutInflaterService;
            int layout = R.layout.mtrip_toast;
            // Passing false for attachToRoot only uses root for layout parameters; the view itself
            // is handed to the Toast.
            View view = inflater.inflate(layout, root, false);
            int iconView = R.id.iconIV;
            TextView iconTW = (TextView) view.findViewById(iconView);
            if (!AppUtils.isBlank(icon)) {
                iconTW.setText(icon);
            } else {
                iconTW.setVisibility(4);
            }

            int messageView = R.id.messageTV;
            TextView messageTW = (TextView) view.findViewById(messageView);
            if (!AppUtils.isBlank(message)) {
                messageTW.setText(message);
            } else {
                messageTW.setVisibility(4);
            }

            // Built on the application context, so the toast does not hold a reference to the
            // activity.
            Toast toast = new Toast(context.getApplicationContext());
            toast.setDuration(duration);
            toast.setGravity(17, 0, 0);
            toast.setView(view);
            toast.show();
        } catch (Exception exc) {
            AndroidUtils.reportException(exc, false);
        }

    }

    /**
     * Resource-id variant of showToast. The string is resolved in showMessage, so a bad id is
     * caught and reported there.
     */
    private static void showToastRes(Activity activity, int res, int dur, String symbol) {
        if (activity == null) {
            return;
        }

        try {
            View view2 = activity.findViewById(android.R.id.content);
            ViewGroup content = (ViewGroup) view2;
            TripUtils.showMessage(activity, symbol, res, content, dur);
        } catch (Exception exc) {
            AndroidUtils.reportException(exc, false);
        }
    }

    public static void showMessage(Context context, String icon, int resNumber, ViewGroup root, int duration) {
        try {
            String messageText = context.getString(resNumber);
            showToastView(context, icon, messageText, root, duration);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }

    }

    /**
     * Errors use duration 1, Toast.LENGTH_LONG, and the "}" glyph; notices below use 0,
     * LENGTH_SHORT, and "{".
     */
    public static void showErrorResource(Activity activity, int res) {
        TripUtils.showToastRes(activity, res, 1, "}");
    }

    public static void showErrorMessage(Activity activity, String msg) {
        TripUtils.showToast(activity, msg, 1, "}");
    }

    public static void showNotice(Activity activity, String msg) {
        TripUtils.showToast(activity, msg, 0, "{");
    }

    public static void showNoticeResource(Activity activity, int res) {
        TripUtils.showToastRes(activity, res, 0, "{");
    }

    /**
     * Without dates, the sort field is always popularityRank; with dates, it is trip_dates for
     * start-date sorting and ac_date otherwise.
     */
    public static String getSortField(boolean isStartDate, boolean showWithDate) {
        String fieldString = "popularityRank";
        if (showWithDate) {
            if (isStartDate) {
                fieldString = "trip_dates";
            } else {
                fieldString = "ac_date";
            }
        }

        return fieldString;
    }

    public static String getEmptyString() {
        String emptyString = "";
        return emptyString;
    }

    public static boolean isSupported() {
        return true;
    }

    public static String getDefaultSortField() {
        return "popularityRank";
    }

    /**
     * The journal id is appended only when positive, so a journal that has not been shared yields
     * the bare user folder path. A missing argument or any failure gives "".
     */
    public static String getJournalPath(JournalDao journalDao, Context context) {
        if (journalDao != null && context != null) {
            try {
                int journalId = journalDao.getMainJournalShareId();
                String folderPath = getUserFolderPath(context);
                if (journalId > 0) {
                    folderPath = folderPath + "/journal/" + journalId;
                }

                return folderPath;
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Builds a scheme-less path under the site's users folder from the stored user's URL value. A
     * null context or any failure, such as loadUser returning null, gives "".
     */
    public static String getUserFolderPath(Context context) {
        if (context == null) {
            return "";
        } else {
            try {
                AppPreferences preferences = AppPreferences.getInstance(context);
                PlaceInfo user = preferences.loadUser(context);
                String userPath = user.getUrl(context);
                String path = "guideapp.example/users/" + userPath;
                return path;
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
                return "";
            }
        }
    }

    /**
     * Mirrors getJournalPath for the main trip: the share id is appended only when positive, and
     * every failure path returns "".
     */
    public static String getItineraryPath(Database database) {
        try {
            if (database != null && database.context != null) {
                Trip mainTrip = Trip.loadMainTrip(database);
                int tripId = mainTrip.shareId;
                String path = getUserFolderPath(database.context);
                if (tripId > 0) {
                    path = path + "/itinerary/" + tripId;
                }

                return path;
            } else {
                return "";
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return "";
        }
    }

    // SQL expression giving the cosine of the angular distance between a POI and the given point.
    public static String buildPoiExpression(double latitude, double longitude) {
        // Expands the spherical law of cosines, cos d = sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ1−λ2), with
        // cos(λ1−λ2) written as cosλ1·cosλ2 + sinλ1·sinλ2, so the query only needs the precomputed
        // columns. The value is 1 at the point itself and falls as distance grows, so a descending
        // sort orders by nearness.
        double latRad = Math.toRadians(latitude);
        double lonRad = Math.toRadians(longitude);
        double cosLat = Math.cos(latRad);
        double sinLat = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        // Double string concatenation always uses '.' as the decimal separator, so the SQL stays
        // valid under any device locale.
        String expression = "(" + sinLat + "*ZPOI.ZSINLAT+" + cosLat + "*ZPOI.ZCOSLAT*(" + cosLon + "*ZPOI.ZCOSLON+" + sinLon + "*ZPOI.ZSINLON))";
        return expression;
    }

    public static void runGarbageCollection() {
        System.gc();
    }

    /**
     * The marker's content is the app version name; shouldCheckWiki checks only that the file
     * exists.
     */
    public static void writeDownloadMarker(Context context) {
        AppPaths appPaths = AppPaths.getInstance(context);
        String markerPath = appPaths.getWikiMarkerFile();
        String version = AndroidUtils.getAppVersionName(context);
        AppUtils.writeTextFile(markerPath, version);
    }

    /**
     * Writes the version name into a fixed-name marker file inside the pictures directory.
     */
    public static void writeDeleteMarker(Context context) {
        AppPaths appPaths = AppPaths.getInstance(context);
        String picturePath = appPaths.getPicturesDir() + "/pic.v1.do.not.delete.file";
        String version = AndroidUtils.getAppVersionName(context);
        AppUtils.writeTextFile(picturePath, version);
    }

    /**
     * With checkWiki false, it returns true when the per-sku secure key is present or the marker
     * file exists. With checkWiki true, it returns true only when the wiki directory lists more
     * than two entries. Any exception gives false.
     */
    public static boolean shouldCheckWiki(Context context, boolean checkWiki, String sku) {
        try {
            if (!checkWiki) {
                AppPreferences preferences = AppPreferences.getInstance(context);
                String prefName = "KY_DO_NOT_CHECK_WIKI_n" + sku;
                boolean userSetDoNotCheck = preferences.hasSecureKey(prefName);
                if (!userSetDoNotCheck) {
                    AppPaths appPaths = AppPaths.getInstance(context);
                    String markerPath = appPaths.getWikiMarkerFile();
                    File markerFile = new File(markerPath);
                    if (!markerFile.exists()) {
                        return false;
                    }
                }

                return true;
            } else {
                AppPaths appPaths = AppPaths.getInstance(context);
                String wikiDirPath = appPaths.getWikiDir();
                File wikiDirFile = new File(wikiDirPath);
                boolean exists = wikiDirFile.exists();
                if (exists) {
                    String[] wikiFiles = wikiDirFile.list();
                    if (wikiFiles != null && wikiFiles.length > 2) {
                        return true;
                    }
                }

                return false;
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }

    /**
     * Replaces spaces with underscores and lowercases using the default locale, so "New York"
     * becomes "new_york". Blank or null names are returned unchanged.
     */
    public static String normalizeName(String name) {
        if (!AppUtils.isBlank(name)) {
            name = name.replace(" ", "_").toLowerCase();
        }

        return name;
    }

    /**
     * Looks for the transport map file in the graphics directory. A blank map name, a missing
     * file, or any exception, such as a null database, all give false.
     */
    public static boolean isGuideFileExists(Database database) {
        try {
            String fileName = Picture.getTransportMapName(database);

            if (!AppUtils.isBlank(fileName)) {
                AppPaths appPaths = AppPaths.getInstance(database.context);
                String graphDir = appPaths.getGraphicsDir();
                File mapFile = new File(graphDir + "/" + fileName);
                return mapFile.exists();
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }

        return false;
    }

    /**
     * Fills ---token--- placeholders in order: device locale, language and currency, then user
     * fields, the caller's currency, the guide identifier, the preferred language, and finally
     * group ids. guideIdentifier must not be null, because String.replace throws on a null
     * replacement and nothing here catches it.
     */
    public static String buildUrlPlaceholders(Context context, String url, String currency, String guideIdentifier) {
        if (AppUtils.isBlank(url)) {
            return url;
        } else {
            Locale locale = Locale.getDefault();
            url = url.replace("---device_locale---", locale.toString());
            url = url.replace("---device_language---", locale.getLanguage());
            Currency localeCurrency = getCurrencyForLocale(locale);
            url = url.replace("---device_currency---", localeCurrency.getCurrencyCode());
            AppPreferences preferences = AppPreferences.getInstance(context);
            PlaceInfo user = preferences.loadUser(context);
            // The email, first-name and last-name tokens take the user's description, name and
            // color values respectively.
            url = url.replace("---user_email---", user.getDescription(context));
            url = url.replace("---user_firstname---", user.getName(context));
            url = url.replace("---user_lastname---", user.getColor(context));
            if (AppUtils.isBlank(currency)) {
                // A blank currency removes only "currency=---currency---", so separators stay:
                // "a=1&currency=---currency---&b=2" becomes "a=1&&b=2".
                url = url.replace("currency=---currency---", "");
            } else {
                url = url.replace("---currency---", currency);
            }

            url = url.replace("---guide_identifier---", guideIdentifier);
            // The ---language--- token is replaced only when a preferred locale is set, so it
            // stays in the URL otherwise. A blank language falls back to "en".
            Locale pref = preferences.locale;
            if (pref != null) {
                String language = pref.getLanguage();
                if (AppUtils.isBlank(language)) {
                    language = "en";
                }

                url = url.replace("---language---", language);
            }

            TripDao tripDao = TripDao.getInstance(context);
            if (!AppUtils.isBlank(url)) {
                // The group tokens are replaced only when group info loads. Otherwise ---acid---
                // and ---aoid--- remain in the URL.
                GroupInfo groupInfo = GroupInfo.load(tripDao);
                if (groupInfo != null) {
                    url = url.replace("---acid---", AppUtils.emptyIfNull(String.valueOf(groupInfo.shareId)));
                    url = url.replace("---aoid---", AppUtils.emptyIfNull(groupInfo.officeId));
                }
            }

            return url;
        }
    }

    /**
     * Currency.getInstance(Locale) throws for locales without a supported country, such as a
     * language-only locale. Those cases, and a null locale, fall back to the US currency, and the
     * locale is logged when it is non-null.
     */
    public static Currency getCurrencyForLocale(Locale locale) {
        try {
            Currency currency = Currency.getInstance(locale);
            return currency;
        } catch (Exception e) {
            if (locale != null) {
                AnalyticsLogger.logCurrency(locale.toString());
            }

            return Currency.getInstance(Locale.US);
        }
    }

    /**
     * -1 marks an unset bound. If either bound is unset and the trip has dates, the trip's dates
     * win. Two set bounds are used only when they differ by at least 60 ms, Date's unit. Otherwise
     * the trip's dates are used, and without them the range runs from now to the day-of-month
     * maximum at the last millisecond.
     */
    public static Date[] getDateRange(long oneStartDate, long oneEndDate, Trip trip) {
        Date sDate;
        Date eDate;
        if ((oneStartDate == -1L || oneEndDate == -1L) && trip != null && trip.hasDates()) {
            sDate = new Date(trip.getStartDate());
            eDate = new Date(trip.getEndDate());
            return new Date[]{sDate, eDate};
        } else {
            boolean exist;
            if (oneEndDate != -1L && oneStartDate != -1L && oneStartDate != oneEndDate && oneEndDate - oneStartDate >= 60L) {
                sDate = new Date(oneStartDate);
                eDate = new Date(oneEndDate);
            } else {
                // trip must be non-null on this path, since it is dereferenced without a check.
                exist = trip.hasDates();
                if (!exist) {
                    Calendar startDate = Calendar.getInstance();
                    sDate = startDate.getTime();
                    // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, set to 23,
                    // 59, 59 and 999. Field 5, DAY_OF_MONTH, is set to its maximum of 31.
                    startDate.set(11, startDate.getMaximum(11));
                    startDate.set(12, startDate.getMaximum(12));
                    startDate.set(13, startDate.getMaximum(13));
                    startDate.set(14, startDate.getMaximum(14));
                    startDate.set(5, startDate.getMaximum(5));
                    eDate = startDate.getTime();
                    return new Date[]{sDate, eDate};
                }

                sDate = new Date(trip.getStartDate());
                eDate = new Date(trip.getEndDate());
            }

            return new Date[]{sDate, eDate};
        }
    }

    /**
     * Returns today from 00:00:00.000 to 23:59:59.999 in the default time zone, using the same
     * Calendar field constants as getDateRange.
     */
    public static Date[] getFullDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, calendar.getMinimum(11));
        calendar.set(12, calendar.getMinimum(12));
        calendar.set(13, calendar.getMinimum(13));
        calendar.set(14, calendar.getMinimum(14));
        Date start = calendar.getTime();
        calendar.set(11, calendar.getMaximum(11));
        calendar.set(12, calendar.getMaximum(12));
        calendar.set(13, calendar.getMaximum(13));
        calendar.set(14, calendar.getMaximum(14));
        Date end = calendar.getTime();
        return new Date[]{start, end};
    }

    /**
     * ArrayList.remove(Object) drops only the first element equal to each entry, so a duplicate in
     * pois survives unless it is listed as many times as it appears. Passing an empty list is a
     * no-op.
     */
    public static void removeAll(ArrayList<PointOfInterest> pois, ArrayList<PointOfInterest> poisToRemove) {
        if (!poisToRemove.isEmpty()) {
            for (PointOfInterest poi : poisToRemove) {
                // getClass() forces a NullPointerException for a null entry before remove is
                // attempted.
                poi.getClass();
                pois.remove(poi);
            }

        }
    }
}
