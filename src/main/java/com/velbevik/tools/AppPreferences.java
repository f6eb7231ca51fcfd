/*
 * Holds app-wide preferences and device facts in one lazily built singleton. getInstance builds it
 * from the first non-null Context, and the constructor reads screen metrics, density, rotation,
 * the tablet flag and the saved language once. Every typed getter and setter delegates to the
 * licenseChecker object, which is built first, and passes a trailing boolean: false for the plain
 * methods and true for the Secure ones. loadUser and saveUser cache the user account in
 * userAccount, and logout and reload drop that cache. Static helpers wrap single keys, many
 * suffixed with the lowercased app name or a caller tag, and many catch exceptions, report them
 * and return a fallback.
 */
package com.velbevik.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.aruba.guide.R;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.model.DestinationQueries;
import com.velbevik.model.LanguageQueries;
import com.velbevik.model.PlaceInfo;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.services.UserReviewReceiver;
import com.velbevik.view.BaseInAppActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Final with a private constructor, so getInstance is the only way to get the shared object.
 * Fields read in the constructor are snapshots taken once per process.
 */
public final class AppPreferences
{
    /**
     * Null until the first getInstance call with a non-null Context. Once set it is never
     * replaced, so later contexts are ignored.
     */
    private static AppPreferences instance;
    /**
     * Pixel size of 150 density-independent units, truncated to an int: density 1.5 gives 225 and
     * density 2.0 gives 300.
     */
    public final int iconSize150;
    public final int densityDpi;
    public final float density;
    /**
     * One line holding the OS version, incremental build, API level, device, model and product,
     * built once in the constructor.
     */
    public final String deviceInfo;
    /**
     * Always at least one integer digit and exactly two decimals, so 5 prints as 5.00 and 3.14159
     * as 3.14.
     */
    public final DecimalFormat twoDecimalFormat = new DecimalFormat("#####0.00");
    /**
     * No decimals: 7.4 prints as 7.
     */
    public final DecimalFormat wholeNumberFormat = new DecimalFormat("#####0");
    /**
     * Up to two decimals with no trailing zeros: 2.5 prints as 2.5 and 5.0 as 5.
     */
    public final DecimalFormat compactFormat = new DecimalFormat("#.##");
    /**
     * Backing store for every get and put below. It is built first in the constructor because the
     * locale step already reads through getStringOr.
     */
    private final com.android.vending.licensing.c licenseChecker;
    /**
     * Filled once in the constructor in a fixed order. getDeepLinks hands out this same list, so a
     * change made by one caller is seen by every other caller.
     */
    private final ArrayList<String> deepLinks = new ArrayList<String>();
    private final boolean isTablet;
    public boolean isMtripApp;
    /**
     * Display rotation read once at construction. It is public and not final, so it changes only
     * when a caller writes it.
     */
    public int rotation; 
    /**
     * 300 is both the initial value and the lower bound applied in the constructor.
     */
    public int screenWidth = 300;
    public int screenHeight = 300;
    private final boolean hasLargeScreen;
    /**
     * Cache for loadUser. It starts empty, so the first loadUser reads every field from the store.
     */
    private PlaceInfo userAccount = new PlaceInfo();
    /**
     * Computed once when the class loads, before any instance exists.
     */
    public static final int buildVariant = AndroidUtils.getCpuCoreCount();
    /**
     * Derived from the stored langKey through parseLocale. setLanguage, setLocale, updateLanguage
     * and reload each rewrite it.
     */
    public Locale locale;
    
    /**
     * Order matters here: the store must exist before the locale read, and one display object
     * feeds both the metrics and the rotation.
     */
    private AppPreferences(Context context)
    {
        Resources resources = context.getResources();
        // Mode 0 opens the named preferences file private to the app.
        SharedPreferences securePrefs = context.getSharedPreferences(context.getString(R.string.user_private_pref), 0);
        // The third argument joins the android_id secure setting, the app name twice, a literal,
        // the package name and AndroidUtils.getFlightNotificationId. Changing any part yields a
        // different argument on the same device.
        licenseChecker = new com.android.vending.licensing.c(securePrefs, 
            new com.android.vending.licensing.a_2(
                        TripUtils.getSalt(resources), 
                        context.getPackageName(), 
                        Settings.Secure.getString(context.getContentResolver(), "android_id") + 
                        context.getString(R.string.app_name) + context.getString(R.string.app_name) + 
                        "mtrip" + context.getPackageName() +  
                        AndroidUtils.getFlightNotificationId(context),
                        context.getString(R.string.algo)));
        isTablet = AndroidUtils.isTabletDevice(resources);
        // Metrics are read once here, so later rotations do not update screenWidth or
        // screenHeight.
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Clamped to at least 300 pixels: a reported 240 becomes 300, and 1920 stays 1920.
        screenHeight = Math.max(300, metrics.heightPixels);
        screenWidth = Math.max(300, metrics.widthPixels);
        density = metrics.density;
        densityDpi = metrics.densityDpi; 
        // An empty stored value makes parseLocale return the device default locale.
        locale = parseLocale(getStringOr("langKey", ""));
        hasLargeScreen = AndroidUtils.hasNoHardKeyboard(resources);
        rotation = display.getRotation();
        // isMtripApp is true only when the package contains "com.velbevik" but not
        // "com.velbevik.guides". For example, "com.velbevik.app" gives true and "com.velbevik.guides.paris"
        // gives false.
        isMtripApp = context.getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik");
        isMtripApp &= !context.getPackageName().toLowerCase(Locale.getDefault()).contains("com.velbevik.guides");
        iconSize150 = (int)(150 * metrics.density);
        deviceInfo = " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")  OS API Level: " + Build.VERSION.SDK_INT + " Device: " + Build.DEVICE + " Model (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        // The ArrayList keeps insertion order, so each link's index stays stable for callers.
        deepLinks.add("mtrip://load_guides");
        deepLinks.add("mtrip://message_agency");
        deepLinks.add("mtrip://guide_documents");
        deepLinks.add("mtrip://agency_info");
        deepLinks.add("concurmobile://");
        deepLinks.add("mtrip://booking_options");
        deepLinks.add("mtrip://journal");
        deepLinks.add("mtrip://schiphol_sti");
        deepLinks.add("mtrip://elegantresorts_24help");
        deepLinks.add("mtrip://explore_map");
        deepLinks.add("mtrip://add_voyage_items");
        deepLinks.add("mtrip://about_trip");
        deepLinks.add("mtrip://schiphol_sso");
        deepLinks.add("mtrip://settings");
        deepLinks.add("mtrip://share");
        deepLinks.add("mtrip://and_doc");
        deepLinks.add("mtrip://tour_leader");
        deepLinks.add("mtrip://expense");
        deepLinks.add("mtrip://share_no_social_network");
        deepLinks.add("mtrip://deeplink");
        deepLinks.add("mtrip://contact");
        deepLinks.add("mtrip://schiphol_umbrella_sso");
        deepLinks.add("mtrip://umbrella_sso");
        deepLinks.add("mtrip://import_trip");
    }
    
    /**
     * Maps a language string to a Locale. Blank input gives the device default. The spellings nn,
     * nb_NO, no and nb, in any case, give Locale no_NO. The device's own language gives the device
     * default locale, which keeps its country, and anything else becomes a language-only Locale.
     * On a French device, FR returns the device locale, de returns Locale de and nb returns no_NO.
     * Any exception falls back to Locale en.
     */
    private static Locale parseLocale(String lang) 
    {
        try
        { 
            boolean isNn = AppUtils.isBlank(lang);
                    
            if (isNn)
            {
                return Locale.getDefault();
            }
            // The flag is reused to test the four Norwegian spellings, each OR-ed in so that any
            // match wins.
            isNn = "nn".equalsIgnoreCase(lang);
            isNn |= "nb_NO".equalsIgnoreCase(lang);
            isNn |= "no".equalsIgnoreCase(lang);
            isNn |= "nb".equalsIgnoreCase(lang);
            if (isNn)
            {
                return new Locale("no", "NO");
            }
            else
            if (lang.equalsIgnoreCase(Locale.getDefault().getLanguage()))
            {
                return Locale.getDefault();
            }
            
            return new Locale(lang);
        }
        catch (Exception e)
        {}
        
        return new Locale("en");
    }

    /**
     * Signs the user out in steps. It removes the notification binding, deletes the logo images
     * and account keys, clears the temp directory and refreshes destinations. For a user with a
     * positive rank it then runs trip cleanup and resets the language. It returns false only when
     * clearing the temp directory or refreshing destinations throws, and then userAccount keeps
     * its cached account. A null db skips the destination refresh and leaves updateLanguage on
     * English.
     */
    public final boolean logout(Context context, com.velbevik.dao.Database db)
    {
        try
        {
            // A failure here is reported and does not stop the logout.
            com.velbevik.api.NotificationBinding.deleteBinding(context);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
        if (licenseChecker != null)
        {
            // Loaded before the keys are removed, so the old rank is still known for the cleanup
            // step below.
            PlaceInfo oldUser = loadUser(context);
            
            File graphicsDir = new File(com.velbevik.core.AppPaths.getInstance(context).getGraphicsDir());
            // Deletes each file in the graphics directory whose name contains
            // picture_app_logo_img; other files stay.
            for (File file : graphicsDir.listFiles())
            {
                if (file.getName().contains("picture_app_logo_img"))
                {
                    file.delete();
                }
            }
            
            // The keys go to licenseChecker.a as a single array, the one-argument form that
            // removeSecureKeysAll also uses.
            licenseChecker.a
            (
                    new String[]
            		{
            			"ZEMAIL",
                        "ZNAME",
                        "ZSECRETKEY",
                        "ZURLLL",
                        "ZTYPE",
                        "royalty",
                        "ZIDSHARE",
                        "ZWEBAPPLOGIN",
                        "ZWEBAPPPASSWORD",
                        "ZWEBPAGE",
                        "fmane",
                        "lmane",
                        "logo",
                        "logo2x",
                        "toptenpoi",
                        "KEY_HAS_NOTIF_SENDED"
            		}
            );
            
            try 
            {
                // Deleting the temp directory and refreshing destinations share one try block. A
                // failure in either ends the logout with false before the rank-based cleanup runs.
                File tempDir = new File(com.velbevik.core.AppPaths.getInstance(context).getTempDir());
                AppUtils.deleteDirectory(tempDir);
                if (db != null)
                {
                    DestinationQueries.refreshDestinations(db);
                }
            }
            catch (Exception e)
            {
                AndroidUtils.reportException(e, false);
                return false;
            }
            try
            {
                // Rank-based cleanup runs only for a stored user id above 0, so the -1 default
                // from loadUser skips it.
                if ((oldUser != null) &&
                    (oldUser.rank > 0))
                {
                    new StringBuilder("user_").append(oldUser.rank);
                    // Goes through getInstance rather than this, which is the same object once the
                    // singleton exists.
                    getInstance(context).removeKey("first_notif"); 
                    com.velbevik.cleanup.TripCleaner.cleanUp(context);
                    // Resets the locale from db. Errors in these steps are reported, and logout
                    // still returns true.
                    updateLanguage(context, db);
                }
            }
            catch (Exception e)
            {
            	AndroidUtils.reportException(e, false);
            }
        }
        // Dropping the cache makes the next loadUser read from the store.
        userAccount = new PlaceInfo();
        return true;
    }
    
    /**
     * Plain read with an empty-string default. It passes false as the last argument, as every
     * non-Secure accessor does.
     */
    public final String getString(String key)
    {
        return licenseChecker.b(key, "", false);
    }
    
    public final String getStringOr(String key, String defValue)
    {
        return licenseChecker.b(key, defValue, false);
    }
 
    /**
     * The float and long accessors call the two-argument forms of b and a, without the trailing
     * flag the other types take.
     */
    public final float getFloat(String key, float defValue)
    {
        return licenseChecker.b(key, defValue);
    }
    
    public final void putFloat(String key, float value)
    {
        licenseChecker.a(key, value);
    }

    public final void putInt(String key, int value) 
    {
        licenseChecker.a(key, value, false);
    }

    public final int getInt(String key, int defValue) 
    {
    	return licenseChecker.b(key, defValue, false);
    }

    public final boolean getBoolean(String key, boolean defValue)
    {
        return licenseChecker.b(key, defValue, false);
    }
    
    /**
     * Private twin of putBoolean; the static helpers in this class call it directly.
     */
    private void putBooleanPref(String key, boolean value)
    {
        licenseChecker.a(key, value, false);
    }
    
    public final void putBoolean(String key, boolean value)
    {
        putBooleanPref(key, value);
    }
    
    public final boolean getBooleanPref(String key)
    {
        return getBoolean(key, false);
    } 
    
    /**
     * Same call shape as getInt but with true as the last argument. Pair it with putSecureInt,
     * which also passes true.
     */
    public final int getSecureInt(String key, int defValue) 
	{
        return licenseChecker.b(key, defValue, true);
	}

	public final void putSecureInt(String key, int value) 
	{
		licenseChecker.a(key, value, true);
	}

	private String getSecureString(String key, String defValue) 
	{
		return licenseChecker.b(key, defValue, true);
	}
 
	public final void putSecureString(String key, String value) 
	{
        licenseChecker.a(key, value, true);
	}
	
	/**
	 * Passes false ahead of the keys, while removeSecureKeysAll uses the one-argument form of a.
	 */
	private void removeSecureKeys(String... keys)
	{
        licenseChecker.a(false, keys);
	}
	
	public final void removeSecureKeysAll(String... keys)
	{
        licenseChecker.a(keys);
	}
	
	/**
	 * Public wrapper over removeSecureKeys, so it sends the false flag.
	 */
	public final void removeKeys(String... keys)
	{
		removeSecureKeys(keys);
	}
	
	/**
	 * Removes one key with the false flag; removeSecureKey below sends true.
	 */
	public final void removeKey(String key)
	{
        licenseChecker.a(key, false);
	}
	
	public final void clearAll()
	{
        licenseChecker.a();
	}
	
	/**
	 * setFbSharePicName, getFbSharePicName and clearFbSharePicName all use the fb_share_pic_name
	 * key with the true flag.
	 */
	public final void setFbSharePicName(String val)
	{
        putSecureString("fb_share_pic_name", val);
	}
	
	public final void clearFbSharePicName()
	{
        removeSecureKey("fb_share_pic_name");
	}
	
	public final void removeSecureKey(String key)
	{
        licenseChecker.a(key, true);
	}
	
	/**
	 * The setter, getShouldShareOnFb and clearShouldShareOnFb all use the exact key
	 * sould_share_on_fb. Renaming it in one place would stop the others from finding the value.
	 */
	public final void setShouldShareOnFb(int val)
	{
        putSecureInt("sould_share_on_fb", val);
	}
	
	public final void clearShouldShareOnFb()
	{
        removeSecureKey("sould_share_on_fb");
	}
	
	/**
	 * Reads the boolean stored under key with the true flag; an unset key yields false.
	 */
	public final boolean hasSecureKey(String key)
	{
        return licenseChecker.b(key, false, true);
	}
	
	public final String getFbSharePicName()
    {
        return getSecureString("fb_share_pic_name", "");
    }
	
	public final void putLong(String key, long value) 
	{
        licenseChecker.a(key, value);
	}

	/**
	 * Returns 0 when the key is unset.
	 */
	public final long getLongPref(String key)  
	{
		return getLong(key, 0);
	}
	
	public final int getIntValue(String key)  
	{
		return getInt(key, 0);
	}
	
	public final long getLong(String key, long defValue) 
	{
        return licenseChecker.b(key, defValue);
	}

    public final int getShouldShareOnFb()
    {
        return getSecureInt("sould_share_on_fb", 0);
    }

    public final boolean hasKey(String key)
    {
        return licenseChecker.a(key);
    }
	
    /**
     * Reads through getSecureString, so it passes the true flag and returns an empty string when
     * the key is unset.
     */
    public final String getStringPref(String key)
    {
        return getSecureString(key, "");
    }
    
    /**
     * Writes the raw language under both UFT_WEROIGER2 and langKey, reparses locale, stores the
     * locale's language code through LanguageQueries, and passes null to the three SettingsManager
     * format setters. With nb, both keys hold nb, locale becomes no_NO and LanguageQueries gets
     * no.
     */
    public final void setLanguage(String language, Context context)
    {
        putString("UFT_WEROIGER2", language);
        putString("langKey", language);
        locale = parseLocale(language);
        SettingsManager settings = SettingsManager.fromContext(context);
        LanguageQueries.setUserLanguage(com.velbevik.dao.TripDao.getInstance(context), locale.getLanguage());
        settings.setDistanceFormat(null);
        settings.setDecimalFormat(null);
        settings.setUnitSettings(null);
    }

    public final boolean isTabletLayout()
    {
        return isTablet;
    }
    
    public final void putBooleanSecure(String key, boolean value)
    {
        licenseChecker.a(key, value, true);
    }  
    
    /**
     * Writes both language keys as setLanguage does but touches no database or settings. If the
     * current locale already has this language, ignoring case, it is returned unchanged and keeps
     * its country: with locale no_NO, NO returns the same object, while nb does not match and is
     * reparsed to no_NO.
     */
    public final Locale setLocale(String language)
    {
        putString("UFT_WEROIGER2", language);
        putString("langKey", language);
        if ((locale != null) && locale.getLanguage().equalsIgnoreCase(language))
        {
            return locale;
        }
        locale = parseLocale(language);
        return locale;
    }
    
    public final ArrayList<String> getDeepLinks()
    {
        return deepLinks;
    }

    public final boolean hasLargeScreenLayout()
    {
        return hasLargeScreen;
    }

    public final void putString(String key, String val)
    {
        licenseChecker.a(key, val, false);
    }
    
    /**
     * Returns the cached or stored rank. An account with no stored ZIDSHARE reads the -1 default,
     * so it also gives -1.
     */
    public static int getUserId(Context context)
    {
        PlaceInfo user = AppPreferences.getInstance(context).loadUser(context);
        if (user != null)
        {
            return user.rank;
        }
        return -1;
    }
    
    /**
     * Returns the shared userAccount object, not a copy, so callers that change it, such as
     * setUserName, change the cache before saving. When the cache check fails, each field is read
     * with the true flag and an empty default and set on the same object. That object keeps any
     * rank it already had if ZIDSHARE does not parse.
     */
    public final PlaceInfo loadUser(Context context)
    {
        // The cached account is reused once it holds a secret key and a display name
        if ((userAccount != null) && 
            (!AppUtils.isBlank(userAccount.getAddress(context))) && 
            (!AppUtils.isBlank(userAccount.symbol)))
        {
            AndroidUtils.noOp();
            return userAccount;
        }
        AndroidUtils.noOp();
        // Keys map to setters as in saveUser: ZSECRETKEY feeds the address, fmane the name and
        // lmane the color.
        userAccount.setDescription(licenseChecker.b("ZEMAIL", "", true), context);
        userAccount.symbol = licenseChecker.b("ZNAME", "", true);
        userAccount.setAddress(licenseChecker.b("ZSECRETKEY", "", true), context);
        userAccount.setEmail(licenseChecker.b("ZURLLL", "", true), context);
        userAccount.setName(licenseChecker.b("fmane", "", true), context);
        userAccount.setColor(licenseChecker.b("lmane", "", true), context);
        userAccount.setCategory(licenseChecker.b("royalty", "", true), context);
        // Defaults to -1, so an unsaved account gets rank -1. A non-numeric value is reported, and
        // the rank keeps its earlier value.
        String tmpId = licenseChecker.b("ZIDSHARE", "-1", true);
        if ((tmpId != null) && (tmpId.length() > 0))
        {
            try
            {
                userAccount.rank = Integer.valueOf(tmpId).intValue();
            }
            catch (Exception e)
            {
                AndroidUtils.reportException(e, false);
            }
        }
        userAccount.subtitle = licenseChecker.b("ZWEBAPPLOGIN", "", true);
        userAccount.setPhone(licenseChecker.b("ZWEBAPPPASSWORD", "", true), context);
        userAccount.title = licenseChecker.b("ZWEBPAGE", "", true);
        userAccount.setColor(licenseChecker.b("lmane", "", true), context);
        userAccount.setUrl(licenseChecker.b("toppoiname", "", true), context);
        userAccount.setImageUrl(licenseChecker.b("toptenpoi", "", true), context);
        // Builds a fallback display name from the first name in fmane and the last name in lmane,
        // joined by a space, or uses the royalty value when both are blank. fmane Ana with lmane
        // Lee gives Ana Lee, and fmane Ana alone gives Ana with a trailing space.
        if (AppUtils.isBlank(userAccount.symbol))
        {
            String firstName = userAccount.getName(context);
            String lastName = userAccount.getColor(context);
            if (AppUtils.isBlank(firstName) && AppUtils.isBlank(lastName))
            {
                userAccount.symbol = userAccount.getCategory(context);
            }
            else
            {
                userAccount.symbol = firstName + " " + lastName;
            }
        }
        return userAccount;
    }
    
    /**
     * Makes placeInfo the cache and writes thirteen fields with the true flag. The same object
     * stays referenced, so later edits by the caller show up in loadUser without another save.
     * Subtitle and title go through string concatenation, so a null there is stored as the text
     * null.
     */
    public final PlaceInfo saveUser(PlaceInfo placeInfo, Context context)
    {
        userAccount = placeInfo;
        licenseChecker.a("ZEMAIL", placeInfo.getDescription(context), true);
        licenseChecker.a("ZNAME", placeInfo.symbol, true);
        licenseChecker.a("ZSECRETKEY", placeInfo.getAddress(context), true);
        licenseChecker.a("ZURLLL", placeInfo.getEmail(context), true);
        // Written as text so that loadUser can parse it back with Integer.valueOf: rank 42 is
        // stored as 42.
        licenseChecker.a("ZIDSHARE", "" + placeInfo.rank, true);
        licenseChecker.a("ZWEBAPPLOGIN", "" + placeInfo.subtitle, true);
        licenseChecker.a("ZWEBAPPPASSWORD", placeInfo.getPhone(context), true);
        licenseChecker.a("ZWEBPAGE", "" + placeInfo.title, true);
        licenseChecker.a("fmane", placeInfo.getName(context), true);
        licenseChecker.a("lmane", placeInfo.getColor(context), true);
        licenseChecker.a("royalty", placeInfo.getCategory(context), true);
        licenseChecker.a("toppoiname", placeInfo.getUrl(context), true);
        licenseChecker.a("toptenpoi", placeInfo.getImageUrl(context), true);
        return placeInfo;
    }
    
    /**
     * True only when a positive code was saved and it differs from the running one. Saved 12 with
     * current 13 gives true, saved -1 on a fresh install gives false, and saved 13 with current 13
     * gives false.
     */
    public static boolean hasVersionChanged(Context context)
    {
        int savedVersion = getInstance(context).getInt("app_version_code", -1);
        return (savedVersion != AndroidUtils.getVersionCode(context)) && (savedVersion > 0);
    }
    
    /**
     * Edits the cached account in place and saves every field, not only the name; always returns
     * true.
     */
    public static boolean setUserName(String userName, Context context)
    {
        PlaceInfo user = AppPreferences.getInstance(context).loadUser(context);
        user.symbol = userName;
        AppPreferences.getInstance(context).saveUser(user, context);
        return true;
    }
    
    /**
     * The value is stored through setImageUrl, so saveUser writes it under toptenpoi; always
     * returns true.
     */
    public static boolean setFirstName(String firstName, Context context)
    {
        PlaceInfo user = AppPreferences.getInstance(context).loadUser(context);
        user.setImageUrl(firstName, context);
        AppPreferences.getInstance(context).saveUser(user, context);
        return true;
    }
    
    /**
     * Same test as hasVersionChanged, on the key app_version_code plus text. It pairs with
     * saveVersionFor called with the same suffix.
     */
    public static boolean hasVersionChangedFor(Context context, String text)
    {
        int savedVersion = getInstance(context).getInt("app_version_code" + text, -1);
        return (savedVersion != AndroidUtils.getVersionCode(context)) && (savedVersion > 0);
    }
    
    public static boolean isFreeGuideV4(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("IS_FREE_GUIDE_V4", false);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }
    
    /**
     * True until resetMigration stores 0; the -1 default on a fresh store counts as needing it.
     */
    public static boolean needsMigration(Context context)
    {
        return getInstance(context).getInt("need_migration", -1) != 0;
    }
    
    /**
     * Secure int under the key plus tag s, with default 0; returns -1 only when the read throws.
     */
    public static int getMapMode(String s, Context context)
    {
        try
        {
            return getInstance(context).getSecureInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + s, 0);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    /**
     * When unset, the default is Celsius everywhere except where the device country matches US.
     */
    public static boolean usesCelsius(Context context)
    {
        return getInstance(context).getBoolean("IS_CELSIUS_TEMPERATURE_UNIT", !(Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry())));
    }
    
    /**
     * Each migration counts as done only when its own value is stored: 10 here, 12 for
     * needsMigration3 and 18 for needsMigration4, each written by the matching markMigration
     * method.
     */
    public static boolean needsMigration2(Context context)
    {
        return getInstance(context).getInt("need_migration2", -1) != 10;
    }
    
    public static boolean isDistanceFlag2(Context context)
    {
        return getInstance(context).getBoolean("distance_unit_key2", false);
    }
    
    /**
     * Same default as usesCelsius: metric unless the device country is US.
     */
    public static boolean usesMetricUnits(Context context)
    {
        return getInstance(context).getBoolean("distance_unit_key", !(Locale.getDefault().getCountry().equalsIgnoreCase(Locale.US.getCountry())));
    }
    
    /**
     * True while app_version_code is unset, that is, before saveVersionCode runs.
     */
    public static boolean isFirstLaunch(Context context)
    {
        return getInstance(context).getInt("app_version_code", -1) == -1;
    }
    
    public static boolean isDistanceFlag3(Context context)
    {
        return getInstance(context).getBoolean("distance_unit_key3", false);
    }
    
    public static boolean needsMigration3(Context context)
    {
        return getInstance(context).getInt("need_migration3", -1) != 12;
    }
    
    public static boolean needsMigration4(Context context)
    {
        return getInstance(context).getInt("need_migration4", -1) != 18;
    }
    
    /**
     * Stores 0, the value needsMigration treats as done.
     */
    public static void resetMigration(Context context)
    {
        getInstance(context).putInt("need_migration", 0);
    }
    
    public static void markMigration2Done(Context context)
    {
        getInstance(context).putInt("need_migration2", 10);
    }
    
    public static void markMigration3Done(Context context)
    {
        getInstance(context).putInt("need_migration3", 12);
    }
    
    public static void markMigration4Done(Context context)
    {
        getInstance(context).putInt("need_migration4", 18);
    }
    
    public static boolean isUserAskSync(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("USER_ASK_SYNC", false);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }
    
    /**
     * Builds the singleton on the first call with a non-null ctx, and ignores ctx after that. A
     * null ctx before then returns null, and helpers that read through the result throw unless
     * they catch exceptions.
     */
    public static AppPreferences getInstance(Context ctx)
    {
        if ((instance == null) && (ctx != null))
        {
            instance = new AppPreferences(ctx);
        }
        return instance;
    }
    
    /**
     * Defaults to true when unset, but returns false if the read throws.
     */
    public static boolean isAutoSyncEnabled(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("PREF_AUTO_SYNC_JN", true);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }
    
    /**
     * True only when both the address from ZSECRETKEY and the url from toppoiname are longer than
     * two characters. Null counts as empty, so ab or a missing value gives false.
     */
    public static boolean hasUserCredentials(Context context)
    {
        try
        {
            PlaceInfo user = AppPreferences.getInstance(context).loadUser(context);
            String email = AppUtils.emptyIfNull(user.getAddress(context));
            String username = AppUtils.emptyIfNull(user.getUrl(context));
            boolean result = (email.length() > 2) && (username.length() > 2);
            return result;
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }
    
    /**
     * Stores 105, the only value isDbDone accepts; the -1 default reads as not done.
     */
    public static void markDbDone(Context context)
    {
        getInstance(context).putInt("n_db_done", 105);
    }
    
    public static boolean isDbDone(Context context)
    {
        return getInstance(context).getInt("n_db_done", -1) == 105;
    }
    
    public static boolean isUserAskSyncJ(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("USER_ASK_SYNC_J", false);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }
    
    /**
     * The key is m_user_doc_ plus the id, so user 7 uses m_user_doc_7.
     */
    public static void setUserDocFlag(Context context, int userId, boolean value)
    {
        getInstance(context).putBooleanPref("m_user_doc_" + userId, value);
    }
    
    /**
     * Per-index float under U_INTENSITY_ plus the index, with default 2.5; setIntensity writes the
     * same key.
     */
    public static float getIntensity(Context context, int index)
    {
        return getFloatPref(context, "U_INTENSITY_" + index, 2.5F);
    }
    
    /**
     * Returns defValue both when the key is unset and when the read throws.
     */
    public static float getFloatPref(Context context, String key, float defValue)
    {
        try
        {
            return getInstance(context).getFloat(key, defValue);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return defValue;
        }
    }
    
    /**
     * The value is stored as text and parsed here, and only 1 gives true. An unset key reads as -1
     * and gives false. Text that is not a number is reported and also gives false.
     */
    public static boolean isAlwaysShowAccommodation(String s, Context context)
    {
        int value;
        try
        {
            value = Integer.valueOf(getInstance(context).getSecureString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + s, "-1"));
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
        return value == 1;
    }
    
    /**
     * Same scheme as isAlwaysShowAccommodation, but the stored text must be 3.
     */
    public static boolean isListPoiAroundMe(String s, Context context)
    {
        int value;
        try
        {
            value = Integer.valueOf(getInstance(context).getSecureString("KY_LIST_POI_AROUND_ME" + s, "-1"));
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
        return value == 3;
    }
    
    public static boolean setIntensity(Context context, int index, float value)
    {
        return setFloatPref(context, "U_INTENSITY_" + index, value);
    }
    
    public static boolean setFloatPref(Context context, String key, float val)
    {
        getInstance(context).putFloat(key, val);
        return true;
    }
    
    public static boolean setIntPref(Context context, String key, int value)
    {
        getInstance(context).putInt(key, value);
        return true;
    }
    
    /**
     * Returns 0 when the key is unset.
     */
    public static int getIntPref(Context context, String key)
    {
        return getIntPrefOr(context, key, 0);
    }
    
    public static int getIntPrefOr(Context context, String key, int defValue)
    {
        try
        {
            return getInstance(context).getInt(key, defValue);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return defValue;
        }
    }
    
    public static boolean isEnabled()
    {
        return true;
    }
    
    public static int getSchemaVersion()
    {
        return 3;
    }
    
    public static int getMinorVersion()
    {
        return 4;
    }
    
    public static String getDeveloperEmail()
    {
        return "developer@company.example";
    }
    
    /**
     * Writes the key that getMapMode reads; both sides use the true flag.
     */
    public static void setMapMode(String s, int value, Context context)
    {
        getInstance(context).putSecureInt("KY_MAP_MODE_WITH_USER_POI_ALWAYS_2" + s, value);
    }
    
    public static void setAlwaysShowAccommodation(String s, String value, Context context)
    {
        try
        {
            getInstance(context).putSecureString("KY_MAP_MODE_ALWAYS_SHOW_ACCOMODATION" + s, value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Same parsing scheme as isAlwaysShowAccommodation, but only stored text 2 gives true.
     */
    public static boolean isLocatePrivatePoi(String s, Context context)
    {
        int value;
        try
        {
            value = Integer.valueOf(getInstance(context).getSecureString("KY_MAP_MODE_LOCATE_PRIVATE_POI" + s, "-1"));
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
        return value == 2;
    }
    
    public static void setListPoiAroundMe(String s, String value, Context context)
    {
        try
        {
            getInstance(context).putSecureString("KY_LIST_POI_AROUND_ME" + s, value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Removes KEY_ROUTE_MODIFY_BY_USER before storing. The start point setter and both start
     * coordinate setters do the same.
     */
    public static void setEndPoiId(int poiId, Context context)
    {
        try
        {
            getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            // The lowercased app name is appended to the key, so each app name keeps its own end
            // point.
            getInstance(context).putInt("end_poi_id" + AppSettings.getInstance(context).getAppNameLower(), poiId);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Returns 0 when unset and -1 only when the read throws.
     */
    public static int getEndPoiId(Context context)
    {
        try
        {
            return getInstance(context).getInt("end_poi_id" + AppSettings.getInstance(context).getAppNameLower(), 0);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    public static void setStartPoiId(int poiId, Context context)
    {
        try
        {
            getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            getInstance(context).putInt("start_poi_id" + AppSettings.getInstance(context).getAppNameLower(), poiId);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static int getStartPoiId(Context context)
    {
        try
        {
            return getInstance(context).getInt("start_poi_id" + AppSettings.getInstance(context).getAppNameLower(), 0);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    /**
     * Per-app-name flag written with the false flag; isGeoLocEnabled reads it with default false.
     */
    public static void setGeoLocEnabled(boolean value, Context context)
    {
        try
        {
            getInstance(context).putBooleanPref("IS_GEO_LOC" + AppSettings.getInstance(context).getAppNameLower(), value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static boolean isGeoLocEnabled(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("IS_GEO_LOC" + AppSettings.getInstance(context).getAppNameLower(), false);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
    }
    
    public static void setStreetUserEntry(int userId, Context context)
    {
        try
        {
            getInstance(context).putInt("street_user_entry" + AppSettings.getInstance(context).getAppNameLower(), userId);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static int getStreetUserEntry(Context context)
    {
        try
        {
            return getInstance(context).getInt("street_user_entry" + AppSettings.getInstance(context).getAppNameLower(), 0);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    public static void setSecondBtnChecked(boolean value, Context context)
    {
        try
        {
            getInstance(context).putBooleanPref("is_second_btn_checked" + AppSettings.getInstance(context).getAppNameLower(), value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static boolean isSecondBtnChecked(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("is_second_btn_checked" + AppSettings.getInstance(context).getAppNameLower(), false);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
        
    }
    
    public static boolean isGmapReset(Context context)
    {
        try
        {
            return getInstance(context).getBoolean("RESET_GMAP", false);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return false;
        }
        
    }
    
    public static void setGmapReset(Context context, boolean value)
    {
        try
        {
            getInstance(context).putBooleanPref("RESET_GMAP", value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * The key is com.velbevik.map.mode plus the index plus the app name. With index 2 it matches
     * the key getMapMode2 reads, so setMapModeFor(2, ...) is the value getMapMode2 sees.
     */
    public static void setMapModeFor(int markerIndex, int value, Context context)
    {
        try
        {
            getInstance(context).putInt("com.velbevik.map.mode" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static int getMapMode2(Context context, int defValue)
    {
        try
        {
            return getInstance(context).getInt("com.velbevik.map.mode2" + AppSettings.getInstance(context).getAppNameLower(), defValue);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return defValue;
        }
    }
    
    public static void setCurrentDirection(int value, Context context)
    {
        try
        {
            getInstance(context).putInt("current_direction" + AppSettings.getInstance(context).getAppNameLower(), value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static int getCurrentDirection(Context context)
    {
        try
        {
            return getInstance(context).getInt("current_direction" + AppSettings.getInstance(context).getAppNameLower(), 0);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    /**
     * Stored as a float through putFloat; getStartLat reads it back from the same key.
     */
    public static void setStartLat(float value, Context context)
    {
        try
        {
            getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            getInstance(context).putFloat("start_lat" + AppSettings.getInstance(context).getAppNameLower(), value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Removes both start coordinate keys in one removeSecureKeys call.
     */
    public static void clearStartCoords(Context context)
    {
        try
        {
            getInstance(context).removeSecureKeys("start_lat" + AppSettings.getInstance(context).getAppNameLower(), "start_lon" + AppSettings.getInstance(context).getAppNameLower());
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Returns -500 when unset, a value outside any valid latitude, so callers can tell the value
     * is missing; returns -1 when the read throws.
     */
    public static float getStartLat(Context context)
    {
        try
        {
            return getInstance(context).getFloat("start_lat" + AppSettings.getInstance(context).getAppNameLower(), -500);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    public static void setStartLon(float value, Context context)
    {
        try
        {
            getInstance(context).removeKey("KEY_ROUTE_MODIFY_BY_USER");
            getInstance(context).putFloat("start_lon" + AppSettings.getInstance(context).getAppNameLower(), value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static float getStartLon(Context context)
    {
        try
        {
            return getInstance(context).getFloat("start_lon" + AppSettings.getInstance(context).getAppNameLower(), -500);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    /**
     * Stored with the true flag under KY_HAS_CITY_AREA_NAME_TRANSLATED plus tag. Exceptions are
     * reported, and the value is then not written.
     */
    public static void setCityAreaNameTranslated(String tag, String value, Context context)
    {
        try
        {
            getInstance(context).putSecureString("KY_HAS_CITY_AREA_NAME_TRANSLATED" + tag, value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static void clearRouteState(Context context)
    {
        com.velbevik.dao.TripDao.getInstance(context);
        AppSettings.getInstance(context);
        com.velbevik.dao.services.sync.ContentSyncTasks.isUpdateAllowed();
    }
    
    /**
     * Narrowed from double to float, so precision drops to about seven significant digits.
     */
    public static void setMapLatitude(double value, int markerIndex, Context context)
    {
        try
        {
            getInstance(context).putFloat("com.velbevik.osm.views.latitude" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), (float)value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Same fallbacks as getStartLat: -500 when unset and -1 when the read throws.
     */
    public static float getMapLatitude(int markerIndex, Context context)
    {
        try
        {
            return getInstance(context).getFloat("com.velbevik.osm.views.latitude" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), -500);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    public static void setMapLongitude(double value, int markerIndex, Context context)
    {
        try
        {
            getInstance(context).putFloat("com.velbevik.osm.views.longitude" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), (float)value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static float getMapLongitude(int markerIndex, Context context)
    {
        try
        {
            return getInstance(context).getFloat("com.velbevik.osm.views.longitude" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), -500);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    /**
     * Writes -1 under zoom22 plus the app name, the same key getMapZoom2 reads for index 2.
     */
    public static void resetZoom22(Context context)
    {
        try
        {
            getInstance(context).putInt("com.velbevik.osm.views.zoom22" + AppSettings.getInstance(context).getAppNameLower(), -1);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static int getMapZoom2(int markerIndex, Context context)
    {
        try
        {
            return getInstance(context).getInt("com.velbevik.osm.views.zoom2" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), 0);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
            return -1;
        }
    }
    
    /**
     * Removes the zoom, latitude and longitude keys for one index in a single call.
     */
    public static void clearMapView(int markerIndex, Context context)
    {
        try
        {
            getInstance(context).removeSecureKeys("com.velbevik.osm.views.zoom2" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), "com.velbevik.osm.views.latitude" + markerIndex + AppSettings.getInstance(context).getAppNameLower(), "com.velbevik.osm.views.longitude" + markerIndex + AppSettings.getInstance(context).getAppNameLower());
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Shortcut for setUserAskSync(context, true); isUserAskSync then reads true.
     */
    public static void requestUserSync(Context context)
    {    	
        setUserAskSync(context, true);
    }
    
    public static void setUserAskSync(Context context, boolean userAskSync)
    {
        try
        {
            getInstance(context).putBooleanPref("USER_ASK_SYNC", userAskSync);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static void requestUserSyncJ(Context context)
    {
        setUserAskSyncJ(context, true);
    }
    
    public static void setUserAskSyncJ(Context context, boolean userAskSync)
    {
        try
        {
            getInstance(context).putBooleanPref("USER_ASK_SYNC_J", userAskSync);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Makes three receiver calls in a fixed order: cancel the review, cancel all check-ins, then
     * schedule a visit.
     */
    public static void initReceivers(Context context)
    {
        UserReviewReceiver.cancelReview(context);
        CheckingFlightReceiver.cancelAllCheckIns(context);
        EventVisitReceiver.scheduleVisit(context);
    }
    
    /**
     * Counterpart of isAutoSyncEnabled; writes with the false flag like the other boolean setters.
     */
    public static void setAutoSyncEnabled(Context context, boolean value)
    {
        try
        {
            getInstance(context).putBooleanPref("PREF_AUTO_SYNC_JN", value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Unlike parseLocale, blank input gives en rather than the device default. The four Norwegian
     * spellings collapse to no, and anything else, such as pt_BR, is returned unchanged.
     */
    public static String normalizeLanguage(String lang)
    {
        if ((lang == null) || (lang.length() <= 0))
        {
            return "en";
        }
        boolean tmp = "nn".equalsIgnoreCase(lang);
        tmp |= "nb_NO".equalsIgnoreCase(lang);
        tmp |= "no".equalsIgnoreCase(lang);
        tmp |= "nb".equalsIgnoreCase(lang);
        if (tmp)
        {
            return "no";
        }
        return lang;
    }
    
    /**
     * Returns the singleton's locale. If getInstance yields null, the field access throws and
     * English is returned instead.
     */
    public static Locale getCurrentLocale(Context context)
    {
        try
        {
            return AppPreferences.getInstance(context).locale;
        }
        catch (Exception e)
        {
        }
        try
        {
            return new Locale("en");
        }
        catch (Exception e)
        {
        }
        return new Locale("en");
    }
    
    /**
     * Blank lang does nothing. Otherwise the language is stored through setLanguage, and then a
     * Locale built straight from lang is applied to the resources. So nb is applied as nb while
     * the stored locale becomes no_NO.
     */
    static void applyLanguage(String lang, Context context)
    {
        try
        {
            if (AppUtils.isBlank(lang))
            {
                return;
            }
            getInstance(context).setLanguage(lang, context);
            BaseInAppActivity.applyLocale(new Locale(lang), context.getResources());
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    public static void setFreeGuideV4(Context context, boolean value)
    {
        try
        {
            getInstance(context).putBooleanPref("IS_FREE_GUIDE_V4", value);
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }
    
    /**
     * Stores the running version code under app_version_code plus suffix, so hasVersionChangedFor
     * with the same suffix stays false until the code changes again.
     */
    public static void saveVersionFor(Context context, String suffix)
    {
        getInstance(context).putInt("app_version_code" + suffix, AndroidUtils.getVersionCode(context));
    }
    
    /**
     * After this runs, isFirstLaunch returns false, and hasVersionChanged stays false until the
     * version code changes.
     */
    public static void saveVersionCode(Context context)
    {
        getInstance(context).putInt("app_version_code", AndroidUtils.getVersionCode(context));
    }
    
    /**
     * Picks a language from db for the current locale's normalized language. It falls back to en
     * when db is null, the query throws or the result is blank, then sets locale and both language
     * keys. A sync is requested when the new locale's language differs from the stored text. For
     * example, if nb is chosen, locale becomes no_NO, whose language no differs from the stored
     * nb, so SyncLauncher.requestSyncAction7 runs.
     */
    public static void updateLanguage(Context context, com.velbevik.dao.Database db)
    {
        String preferredLang = null;
        if (db != null)
        {
            try
            {
                preferredLang = LanguageQueries.getDefaultLanguage(db, AppPreferences.normalizeLanguage(getCurrentLocale(context).getLanguage()));
            }
            catch (Exception e)
            {
                AndroidUtils.reportException(e, false);
            }
        }
        if (AppUtils.isBlank(preferredLang))
        {
            preferredLang = "en";
        }
        // This local named instance shadows the static field of the same name; both refer to the
        // singleton here.
        AppPreferences instance = getInstance(context);
        instance.locale = parseLocale(preferredLang);
        instance.putString("langKey", preferredLang);
        instance.putString("UFT_WEROIGER2", preferredLang);
        try
        {
            String currentLathetLang = AppPreferences.getCurrentLocale(context).getLanguage();
            if (!AppUtils.isBlank(currentLathetLang) && !currentLathetLang.equalsIgnoreCase(getInstance(context).getStringOr("UFT_WEROIGER2", "")))
            {
                SyncLauncher.requestSyncAction7(context);
            }
        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }

    /** Drops the cached account and re-reads the stored language, so the next reads see what was stored. */
    public final void reload()
    {
        userAccount = new PlaceInfo();
        // With no langKey stored, the empty default makes this the device default locale.
        locale = parseLocale(getStringOr("langKey", ""));
    }
}
