/*
 * Holds static download steps that each fetch one kind of offline content for a DownloadItem's
 * sku: wallpaper, documents, trip database, wiki, pictures, map, street routes, metro data and
 * weather. They work through Downloader, OfflineDataManager, DatabaseManager or WeatherLoader.
 * Outcomes go to AnalyticsLogger.logDownloadEvent under a key made of a content prefix plus the
 * sku, along with the success flag and whether the task or cancel object is still active.
 * Exceptions are caught and passed to AndroidUtils.reportException. saveDescriptions writes POI
 * JSON into the POI, ZDESCRIPTION and ZUSER_POI_RELATIONS data, and SyncScheduler also calls it
 * inside a transaction.
 */
package com.velbevik.dao.services.sync;

import android.content.ContentValues;
import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.api.Downloader;
import com.velbevik.api.InAppConfigLoader;
import com.velbevik.core.AppPaths;
import com.velbevik.core.OfflineDataManager;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.poi.PoiDao;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.model.AbstractTask;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.PointOfInterest;
import com.velbevik.net.ProgressCallback;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.fragment.weather.WeatherLoader;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadTasks {

    /**
     * The file name is the sku with AppPaths' header suffix, and the file is stored under that
     * name in the graphics directory. The store URL is built from the same name and the "graphics"
     * section.
     */
    public static boolean downloadWallpaper(
            final DownloadItem item,
            final ProgressCallback progress,
            final Context ctx) {
        boolean ok = false;
        try {
            final String url = InAppConfigLoader.buildStoreUrl(AppPaths.getInstance(ctx).withHeaderSuffix(item.sku), "graphics", ctx);
            final String fileName = AppPaths.getInstance(ctx).withHeaderSuffix(item.sku);
            final String outPath = AppPaths.getInstance(ctx).getGraphicsDir() + "/" + fileName;
            Downloader.saveFileFromUrl(url, outPath, ctx);
            ok = true;
            return true;
        } catch (final Exception err) {
            // a failed wallpaper download is still logged as done
            ok = true;
            AndroidUtils.reportException(err, false);
        } finally {
            // Runs after the early return at 213 as well, so exactly one event is logged per call.
            AnalyticsLogger.logDownloadEvent(
                    "Wallpaper_" + item.sku, ok,
                    progress.isActive(), ctx);
        }
        return true;
    }

    /**
     * Reads a JSON array from the wiki config path for id -1. Each entry with a "url" is saved in
     * the graphics directory as "doc_<id>"; an entry {"id":5,"url":...} becomes doc_5. If the
     * config file is missing, the method stores the document flag and succeeds without
     * downloading. Any exception makes the result false and is reported with true.
     */
    public static boolean downloadDocument(
            final DownloadItem item,
            final CancelCheck cancel,
            final TripDao db) {
        final Context ctx = db.context;
        boolean ok = false;
        try {
            SettingsManager.isDevBuild();
            final File wiki = new File(AppPaths.getInstance(ctx).getWikiConfPath(-1));
            final boolean exists = wiki.exists();
            if (!exists) {
                // exists is false here, so the flag ends up false, the same value stored after a
                // completed loop.
                AppPreferences.setUserDocFlag(ctx, -1, exists);
                ok = true;
                return true;
            }
            final String data = AppUtils.readUtf8Text(new FileInputStream(wiki));
            final JSONArray arr = new JSONArray(data);
            final String dir = AppPaths.getInstance(ctx).getGraphicsDir();
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject o = arr.getJSONObject(i);
                if (o.has("url")) {
                    final String fileName = "doc_" + o.optInt("id");
                    final String url = o.optString("url");
                    final String outPath = dir + "/" + fileName;
                    final File f = new File(outPath);
                    // Only files that are missing or zero-length are fetched, so repeated runs
                    // skip documents already stored with content.
                    if ((!f.exists() || f.length() <= 0)
                            && !AppUtils.isBlank(fileName)
                            && !AppUtils.isBlank(url)) {
                        Downloader.saveFileFromUrl(url, outPath, ctx);
                    }
                }
            }
            AppPreferences.setUserDocFlag(ctx, -1, false);
            ok = true;
        } catch (final Exception ex) {
            AndroidUtils.reportException(ex, true);
            ok = false;
        } finally {
            AnalyticsLogger.logDownloadEvent(
                    "Document_" + item.sku, ok,
                    cancel.isActive(), ctx);
        }
        return ok;
    }

    /**
     * A null array returns at once. A null cancel runs every entry and reports no progress; a
     * non-null cancel stops the loops as soon as it is inactive. Each entry becomes a
     * PointOfInterest whose city, share and category ids are taken from the JSON before saving. A
     * Throwable anywhere is reported and stops processing of the remaining entries.
     */
    public static void saveDescriptions(
            final JSONArray poiJson,
            final TripDao db,
            final int progressWeight,
            final int progressOffset,
            final CancelCheck cancel) {
        if (poiJson == null) {
            return;
        }
        try {
            final ContentValues cv = new ContentValues();
            final int count = poiJson.length();
            int done = 0;
            final String title = db.context.getString(R.string.Extracting_data);
            // Reused for every progress report as {weight, position}.
            final double[] pct = {progressWeight, progressOffset};
            for (int i = 0; i < count && (cancel == null || cancel.isActive()); i++) {
                final JSONObject o = poiJson.optJSONObject(i);
                final int categoryId = o.optInt("category_id");
                final int shareId = o.optInt("id");
                final PointOfInterest poi = new PointOfInterest(o);
                poi.cityId2 = o.optInt("city_id");
                poi.shareId = shareId;
                poi.categoryId = categoryId;
                PointOfInterest.save(poi, false, false, db.context);
                final String desc = o.optString("description");
                // The same ContentValues is reused for each entry, so it is cleared to keep the
                // previous POI's columns out of this write.
                cv.clear();
                if (!AppUtils.isBlank(desc)) {
                    cv.put("ZTEXTHTML", desc);
                    AppUtils.isBlank("en");
                    cv.put("ZLANGUAGE", "en");
                    cv.put("zpoiidshare", shareId);
                    TripDao.setTimestamps(true, cv);
                    // Updates the row by share id first. Only when no row matched does it add
                    // ZCREATEDAT and insert, so the creation time is set for new rows only.
                    final int rows = db.update("ZDESCRIPTION", "ZDESCRIPTION.zpoiidshare=" + shareId, cv);
                    if (rows <= 0) {
                        cv.put("ZCREATEDAT", AppUtils.currentSeconds());
                        db.insert("ZDESCRIPTION", cv);
                    }
                } else {
                    // A blank description removes any stored description for this share id.
                    ArticleDescription.deleteDescriptions(-1, -1, shareId, null, db);
                }
                final JSONArray relArr = o.optJSONArray("user_poi_relations");
                if (relArr != null) {
                    final int relCount = relArr.length();
                    // Existing relations are deleted before re-adding, and the list order becomes
                    // the stored position: the third entry is saved with position 3. A cancel
                    // during the loop leaves only the earlier relations stored.
                    db.delete("ZUSER_POI_RELATIONS", "ZPOI_SHARE_ID=" + shareId);
                    for (int j = 0; j < relCount && (cancel == null || cancel.isActive()); j++) {
                        final JSONObject rel = relArr.optJSONObject(j);
                        final int modelId = rel.optInt("model_id");
                        PoiDao.saveRelation(shareId, modelId, j + 1, db);
                    }
                }
                if (cancel != null) {
                    pct[0] = progressWeight;
                    // The position is read before done is incremented. With offset 0 and three
                    // entries, the reports are 0, 1 and 2.
                    pct[1] = progressOffset + done;
                    done++;
                    cancel.updateProgress(pct, title, null);
                }
            }
        } catch (final Throwable err) {
            AndroidUtils.reportException(err, false);
        }
    }

    /**
     * ok starts true. A pending item skips the database update, because || short-circuits;
     * otherwise DatabaseManager.update runs with the locale language, the import directory, the
     * item flags and progress {20, 1}. If that fails, the method returns false. On success, the
     * result becomes that of removeCity. Exceptions are reported only for a non-quiet item with
     * internet reachable, and quiet items log no event.
     */
    public static boolean downloadTrip(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx) {
        boolean ok = false;
        final AppPreferences prefs = AppPreferences.getInstance(ctx);
        try {
            ok = true;
            final DatabaseManager dbMgr = DatabaseManager.getInstance(ctx);
            ok &= item.isPending() || dbMgr.update(
                    new String[]{prefs.locale.getLanguage()},
                    item.sku,
                    AppPaths.getInstance(ctx).getImportDir(),
                    item.preload,
                    SettingsManager.isDevBuild(),
                    item.quiet,
                    !item.fullSync,
                    task, item, new double[]{20.0, 1.0});
            if (!ok) {
                return false;
            }
            ok = OfflineDataManager.removeCity(item.sku, ctx);
        } catch (final Exception err) {
            ok = false;
            final boolean report = item != null && !item.quiet && AndroidUtils.isInternetReachable(ctx);
            AndroidUtils.reportException(err, report);
        } finally {
            if (!item.quiet) {
                AnalyticsLogger.logDownloadEvent(
                        (item.preload ? "trip_db_pre_" : "trip_db_") + item.sku, ok,
                        task.isActive(), ctx);
            }
        }
        return ok;
    }

    /**
     * On success, it stores a secure flag keyed "KY_DO_NOT_CHECK_WIKI_n" plus the sku, and writes
     * the download marker when TripUtils.shouldCheckWiki allows it. Errors are reported according
     * to internet reachability.
     */
    public static boolean downloadWiki(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx) {
        boolean ok = false;
        try {
            ok = OfflineDataManager.downloadWiki(ctx, task, item);
            if (ok) {
                final AppPreferences prefs = AppPreferences.getInstance(ctx);
                prefs.putBooleanSecure("KY_DO_NOT_CHECK_WIKI_n" + item.sku, ok);
                if (TripUtils.shouldCheckWiki(ctx, ok, item.sku)) {
                    TripUtils.writeDownloadMarker(ctx);
                }
            }
        } catch (final Exception err) {
            ok = false;
            AndroidUtils.reportException(err, AndroidUtils.isInternetReachable(ctx));
        } finally {
            AnalyticsLogger.logDownloadEvent(
                    "wiki_" + item.sku, ok,
                    task.isActive(), ctx);
        }
        return !ok ? false : true;
    }

    /**
     * A failure or exception is logged as false in finally. A success marks the city installed and
     * logs ok together with reachability, so each call logs one event.
     */
    public static boolean downloadPicture(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx) {
        AppPreferences.getInstance(ctx);
        boolean ok = false;
        try {
            ok = OfflineDataManager.downloadPicturesArchive(item.sku, item.preload, ctx, task, item);
        } catch (final Exception err) {
            AndroidUtils.reportException(err, false);
        } finally {
            if (!ok) {
                AnalyticsLogger.logDownloadEvent(
                        (item.preload ? "picture_pre_" : "picture_") + item.sku, false,
                        task.isActive(), ctx);
            }
        }
        if (ok) {
            OfflineDataManager.markCityInstalled(item.sku, ctx);
            final String logKey = (item.preload ? "picture_pre_" : "picture_") + item.sku;
            final boolean logOk = ok && AndroidUtils.isInternetReachable(ctx);
            AnalyticsLogger.logDownloadEvent(logKey, logOk, task.isActive(), ctx);
        }
        return true;
    }

    /**
     * Success needs both the map download and TripUtils.isNonEmptyFile for the sku. The event key
     * includes lang: sku "x" with lang 2 gives "map_x_2".
     */
    public static boolean downloadMap(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx,
            final int lang) {
        boolean ok = false;
        try {
            new ArrayList<>();
            AppPaths.getInstance(ctx);
            ok = OfflineDataManager.downloadMap(ctx, task, item);
            if (ok) {
                ok = TripUtils.isNonEmptyFile(ctx, item.sku);
            }
        } catch (final Exception err) {
            ok = false;
            AndroidUtils.reportException(err, true);
        } finally {
            AnalyticsLogger.logDownloadEvent(
                    "map_" + item.sku + "_" + lang + "", ok,
                    task.isActive(), ctx);
        }
        return ok;
    }

    public static boolean downloadStreet(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx) {
        boolean ok = false;
        try {
            ok = OfflineDataManager.downloadStreetRoutes(item.sku, ctx, task, item);
        } catch (final Exception err) {
            AndroidUtils.reportException(err, true);
            ok = false;
        } finally {
            AnalyticsLogger.logDownloadEvent(
                    "street_" + item.sku, ok, task.isActive(), ctx);
        }
        return ok;
    }

    /**
     * If TripUtils reports the files as ready, no download happens and the result is true. An
     * exception leaves ok false.
     */
    public static boolean downloadMetro(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx) {
        boolean ok = false;
        try {
            final TripDao db = TripDao.getInstance(ctx);
            if (TripUtils.areFilesReady(ctx, item.sku, db)) {
                ok = true;
                return true;
            }
            ok = OfflineDataManager.downloadRouteData(item.sku, ctx, task, item);
        } catch (final Exception err) {
            AndroidUtils.reportException(err, true);
        } finally {
            AnalyticsLogger.logDownloadEvent(
                    "metro_" + item.sku, ok,
                    task.isActive(), ctx);
        }
        return ok;
    }

    /**
     * The load counts as successful when WeatherLoader returns a non-null result.
     */
    public static boolean downloadWeather(
            final DownloadItem item,
            final AbstractTask task,
            final Context ctx) {
        boolean ok = false;
        try {
            final TripDao db = TripDao.getInstance(ctx);
            ok = WeatherLoader.loadWeatherData(null, db, item.sku, ctx) != null;
        } catch (final Exception err) {
            AndroidUtils.reportException(err, true);
        } finally {
            AnalyticsLogger.logDownloadEvent(
                    "weather_" + item.sku, ok,
                    task.isActive(), ctx);
        }
        return true;
    }

    /**
     * Returns offset + 2 + the key's hashCode, plus 300 for primary or 400 otherwise, with a null
     * key treated through emptyIfNull. For key "a" (hash 97), primary and offset 10: 10 + 99 + 300
     * = 409. The int sums wrap on overflow.
     */
    public static Integer hashKey(
            final String key,
            final boolean primary,
            final int offset) {
        final int c = 2 + AppUtils.emptyIfNull(key).hashCode();
        return offset + c + (primary ? 300 : 400);
    }

    /**
     * Reads the asset "data_default_size" and returns its "default" object. A missing asset, bad
     * JSON or a missing key is reported with true and yields null.
     */
    public static JSONObject loadDefaultSize(final Context ctx) {
        try {
            final String data = AppUtils.readText(ctx.getAssets().open("data_default_size"));
            final JSONObject root = new JSONObject(data);
            return root.getJSONObject("default");
        } catch (final Exception err) {
            AndroidUtils.reportException(err, true);
        }
        return null;
    }
}
