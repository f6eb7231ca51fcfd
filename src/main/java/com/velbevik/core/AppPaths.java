/*
 * Works out, once per process, the app's directory and file paths under its internal files
 * directory, its database directory and its external directory. The constructor creates each
 * directory as it derives it. Most getters then join these stored roots with names, ids or keys.
 * getInstance keeps the first AppPaths built, so the Context passed on the first call decides
 * every path, and later contexts are ignored.
 */
package com.velbevik.core;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.model.City;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;

import java.util.Locale;

/** Filesystem layout and on-disk path helpers. */
public final class AppPaths {

    private static AppPaths instance;
    /**
     * The directory fields hold the strings returned by AppUtils.ensureDirectory, while
     * wikiConfFile, usctConfFile, grabConfFile and headerImageName are only names built from them.
     */
    private final String databaseDir, weatherCacheDir, pictureDir, tempDir, wikiConfFile, usctConfFile, mtripDir, dbParentDir, cameraLogDir, dataFolderName, journalPicDir, receiptPicDir, expansionDir, pdfTempDir, headerImageName, arPictureSuffix, grabConfFile, crTestFile;

    private AppPaths(Context context) {
        // Climbs two levels up from the database file to reach the app's data directory. For
        // /data/data/app/databases/test.db, the parent file is .../databases, its parent is
        // /data/data/app, and the result is /data/data/app/files.
        databaseDir = context.getDatabasePath("test.db").getParentFile().getParent() + "/files"; AppUtils.ensureDirectory(databaseDir);
        // The path ends in a name prefix rather than a slash, so getWeatherCachePath appends keys
        // directly to weather_cache_.
        weatherCacheDir = AppUtils.ensureDirectory(databaseDir + "/weather/weather_cache_");
        pictureDir = AppUtils.ensureDirectory(databaseDir + "/picture");
        tempDir = AppUtils.ensureDirectory(databaseDir + "/temp"); wikiConfFile = tempDir + "/WIKI_CONF"; usctConfFile = tempDir + "/W_USCT_CONF_NEW";
        mtripDir = AppUtils.ensureDirectory(AndroidUtils.getAppExternalDir(context) + "/mtrip");
        dbParentDir = AppUtils.ensureDirectory(context.getDatabasePath("test.db").getParent());
        cameraLogDir = AppUtils.ensureDirectory(pictureDir + "/log_cam_test_14907783");
        dataFolderName = context.getString(R.string.dataName) + "V3";
        journalPicDir = AppUtils.ensureDirectory(mtripDir + "/data/user_journal_pic");
        receiptPicDir = AppUtils.ensureDirectory(mtripDir + "/data/user_receipt_pic");
        expansionDir = AppUtils.ensureDirectory(AndroidUtils.getAppExternalDir(context) + "/expansion");
        pdfTempDir = AppUtils.ensureDirectory(AndroidUtils.getAppExternalDir(context) + "/temp/pdf");
        headerImageName = "_header_img" + (AndroidUtils.isTabletDevice(context.getResources()) ? "@2x" : "") + ".jpg";
        arPictureSuffix = "_ar_picture";
        // This must come after mtripDir is assigned, because getDataDir builds on mtripDir. If
        // moved earlier, these paths would start with "null".
        AppUtils.ensureDirectory(getMapDir()); AppUtils.ensureDirectory(getCameraDir()); AppUtils.ensureDirectory(getGraphicsDir());
        grabConfFile = tempDir + "/GRAB_CONF";
        crTestFile = AppUtils.ensureDirectory(AndroidUtils.getAppExternalDir(context) + "/temp/test") + "/cr_test";
    }

    public final String getMapDir() { return getDataDir() + "/map"; }
    public final String getCameraDir() { return getDataDir() + "/camera"; }
    public final String getGraphicsDir() { return getDataDir() + "/graphics"; }
    public final String getDataDir() { return mtripDir + "/data"; }

    /**
     * The lazily built instance is cached in a static field, and the context is only read on the
     * first call.
     */
    public static AppPaths getInstance(Context ctx) { if (instance == null) instance = new AppPaths(ctx); return instance; }

    public static String getPoiDbName(Context context) { return "poi_db_main_" + context.getString(R.string.schemaVervion); }

    public final String withArSuffix(String s) { return s + arPictureSuffix; }
    public final String withHeaderSuffix(String s) { return s + headerImageName; }

    public final String getTempDir() { return tempDir; }

    public final String getImportDir() { return tempDir + "/imp"; }

    /**
     * The file sits in a folder named after it. getKmlPath("abc", 3, 7) gives
     * tempDir/suggested/abc/kml_abc_3_7.
     */
    public final String getKmlPath(String name, int first, int second) { String d = tempDir + "/suggested/" + name; return d + "/kml_" + name + "_" + first + "_" + second; }

    public final String getWeatherCachePath(String key) { return weatherCacheDir + key; }

    public final String getCameraLogDir() { return cameraLogDir; }

    /**
     * getWikiConfPath(4) yields tempDir/WIKI_CONF_4, one config file per id.
     */
    public final String getWikiConfPath(int id) { return wikiConfFile + "_" + id; }

    public final String getUsctConfFile() { return usctConfFile; }

    public final String getDbParentDir() { return dbParentDir; }

    public final String getDatabaseDir() { return databaseDir; }

    public final String getMtripDir() { return mtripDir; }

    /**
     * A null or empty name falls back to the data directory itself, not the map directory. Other
     * names are lowercased with the default locale, so "Abc" maps to data/map/abc.
     */
    public final String getMapDirFor(String name) { if (name != null && name.length() > 0) return getMapDir() + "/" + name.toLowerCase(Locale.getDefault()); return getDataDir(); }

    /**
     * Only the text after the last dot is dropped, and only when that dot is not the first
     * character: "pic.v2.jpg" becomes "pic.v2", while ".jpg" stays whole.
     */
    public final String getJournalPicPath(String fileName) { String d = fileName; if (d != null && d.lastIndexOf(".") > 0) d = d.substring(0, d.lastIndexOf(".")); return journalPicDir + "/" + d; }

    public final String getJournalPicDir() { return journalPicDir; }

    public final String getReceiptPicPath(int entryId, int groupId, String fileName) { return getReceiptPicFolder(entryId, groupId) + "/" + fileName; }

    /**
     * The group id comes before the entry id: entry 5 in group 2 lands in receiptPicDir/2/5.
     */
    public final String getReceiptPicFolder(int entryId, int groupId) { return receiptPicDir + "/" + groupId + "/" + entryId; }

    public final String getReceiptPicDir() { return receiptPicDir; }

    /**
     * Only the appended "/name.map" part is lowercased, so the data directory keeps its case.
     * "Abc" gives data/abc.map.
     */
    public final String getDataMapFile(String name) { return getDataDir() + ("/" + name + ".map").toLowerCase(); }

    public final String getMapFilePath(String name) { return getMapDir() + ("/" + name + ".map").toLowerCase(); }

    public final String getDataRoot() { return getDataDir(); }

    public final String getPdfTempDir() { return pdfTempDir; }
    public final String getExpansionDir() { return expansionDir; }

    /**
     * A null database gives null. Otherwise the city SKU found for the lowercased app name picks
     * the route file.
     */
    public final String getRouteFilePath(Database db) {
        if (db != null) {
            // The returned instance is discarded; only the call itself runs before the static
            // getAppNameLower lookup.
            AppSettings.getInstance(db.context);
            return getRoutePath(City.getCitySku(db, AppSettings.getAppNameLower()));
        }
        return null;
    }

    public final String getRoutePath(String sku) { return databaseDir + "/route_" + sku; }

    public final String getWikiDir() { return getDataDir() + "/wiki"; }
    public final String getGraphicsRoot() { return getGraphicsDir(); }
    /**
     * Unlike getPicturesDir, this sits directly under mtripDir with the lowercased name as a
     * folder. The name must not be null, since toLowerCase is called on it.
     */
    public final String getPicturesDirFor(String name) { return mtripDir + "/" + name.toLowerCase() + "/data/pictures"; }
    public final String getPicturesDir() { return getDataDir() + "/pictures"; }

    public final String getWikiMarkerFile() { return getWikiDir() + "/wiki.v1.do.not.delete.file"; }
}
