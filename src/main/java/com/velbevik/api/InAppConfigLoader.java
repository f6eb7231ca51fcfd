/*
 * Supplies the store's guide catalogue: the "Non-Consumables" section of a decrypted JSON
 * configuration, which maps guide keys to guide data. loadConfig picks the source of the text. It
 * uses the encrypted copy cached at the getCameraLogDir path if one exists, otherwise a download
 * from the data server, otherwise the bundled asset through loadBundledConfig, which also writes
 * the asset into that cache. The public loaders turn entries into Guide objects, filter them and
 * sort them with ListEntryComparator. The cache file is shared state, and deleting it forces the
 * next load to download again.
 */
package com.velbevik.api;

import android.content.Context;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.core.GuideFilter;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideQueries;
import com.velbevik.model.Guide;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.sort.ListEntryComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The class <b>InAppConfigLoader</b>: loads the store configuration (inAppConfig.dat). A cached
 * copy in the app files is used when present; otherwise the file is downloaded, and the bundled
 * mapping file serves as a fallback. The information about guides to display in the Store is
 * stored in this file.
 */
public class InAppConfigLoader {

	private static JSONObject loadBundledConfig(Context context) {
		InAppConfigLoader.class.getName();
		new Diagnostics();
		try {
			final InputStream ismapping = context.getAssets().open("data/mapping_file");
			String mapping_file = AppUtils.readStreamText(ismapping);
			// The key comes from three string resources through decryptDes and is then used by
			// aesDecrypt. loadConfig uses this same pipeline for cached and downloaded text.
			final String inAppConfig = AppUtils.aesDecrypt(AppUtils.decryptDes(context.getString(R.string.PLWEFOJRGINGERA_sk),
					context.getString(R.string.PLWEFOJRGINGERA_em), context.getString(R.string.PLWEFOJRGINGERA_ss)),
					mapping_file);
			final String cachePath = AppPaths.getInstance(context).getCameraLogDir();
			new File(new File(cachePath).getParent()).mkdirs();
			new File(cachePath).createNewFile();
			// The asset text is written to the cache path while still encrypted, so the next
			// loadConfig call reads it as a local copy.
			AppUtils.saveText(cachePath, mapping_file);
			return new JSONObject(inAppConfig).getJSONObject("Non-Consumables");
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
			// On failure this returns null. loadAllGuides and loadGuidesFor then return an empty
			// list, and findGuide returns null.
			return null;
		}
	}

	public static String buildStoreUrl(String configStoreFile, String source, Context context) {
		String configStoreUrl;
		// an absolute URL is used as it is
		if (source != null && source.startsWith("http")) {
			configStoreUrl = source;
		} else {
			// graphics come from the update server
			String storePath = "";
			if ("graphics".equalsIgnoreCase(source)) {
				storePath = "https://update.guideservice.example/graphics/" + configStoreFile;
			} else {
				storePath = "https://iosdata.guidedata.example/" + context.getString(R.string.app_name).toLowerCase(Locale.getDefault()) + "/Store" + "/" + configStoreFile;
			}
			configStoreUrl = storePath;
		}
		return configStoreUrl;
	}

	/**
	 *  Loads the guide dataSource {inAppConfig .dat} from the cached copy or the server
	 *  and returns its decoded "Non-Consumables" section.
	 */
	private static JSONObject loadConfig(int retriesCount, boolean useBundledFallback, String configStoreFile, Context context, String allGuidesName) {

		// The loop runs until something is returned. An exception in any step is reported,
		// increases retriesCount and restarts the round, beginning again with the cache check.
		while (true) {
			try {
				String storeConfigCopyPath = AppPaths.getInstance(context).getCameraLogDir();
				File cachedStoreConfigFile = new File(storeConfigCopyPath);
				String configRaw = null;

				// let's check if we have a local file already
				if ((cachedStoreConfigFile.exists() && (cachedStoreConfigFile.isFile()))) {
					// local file exists
					try {
						// A cached copy that reads and decrypts wins over everything else, even on
						// later rounds. If it fails, the error is reported and control falls
						// through to the download path.
						configRaw = AppUtils.readStreamText(new FileInputStream(storeConfigCopyPath));
						AppUtils.saveText(storeConfigCopyPath, configRaw);
						return new JSONObject(AppUtils.aesDecrypt(AppUtils.decryptDes(context.getString(R.string.PLWEFOJRGINGERA_sk),
								context.getString(R.string.PLWEFOJRGINGERA_em),
								context.getString(R.string.PLWEFOJRGINGERA_ss)), configRaw)).getJSONObject("Non-Consumables");
					} catch (Exception e) {
						AndroidUtils.reportException(e, false);
					}
				}
				// Starting from 1, retriesCount passes 3 after three failed download rounds (1, 2,
				// 3). From the fourth round on, the bundled asset is returned.
				if (retriesCount > 3) {
					return loadBundledConfig(context);
				}
				boolean isConnected = AndroidUtils.isNetworkConnected(context);
				if (!isConnected) {
					return loadBundledConfig(context);
				}

				// When useBundledFallback is false, the bundled asset is returned without any
				// download.
				if (!useBundledFallback) {
					return loadBundledConfig(context);
				}

				String configStoreUrl = "https://iosdata.guidedata.example/" + configStoreFile + "/in_app/inAppConfig.dat";
				// The whole parent directory of the cache file is deleted before downloading, so a
				// failed download leaves no cached copy for the next round.
				AppUtils.deleteDirectory(cachedStoreConfigFile.getParentFile());
				configRaw = Downloader.downloadText(configStoreUrl, context);

				if (AppUtils.isBlank(configRaw)) {
					// A blank download recurses with the count raised by one. isConnected is
					// always true at this point, so the count always grows and the recursion stops
					// at the retry limit.
					return loadConfig(retriesCount + (isConnected ? 1 : 0),useBundledFallback, configStoreFile, context, allGuidesName);
				}

				cachedStoreConfigFile.getParentFile().mkdirs();
				cachedStoreConfigFile.createNewFile();

				// now we can update the saved version
				AppUtils.saveText(storeConfigCopyPath, configRaw);
				String DecryptedText = AppUtils.aesDecrypt(AppUtils.decryptDes(context.getString(R.string.PLWEFOJRGINGERA_sk),
						context.getString(R.string.PLWEFOJRGINGERA_em),
						context.getString(R.string.PLWEFOJRGINGERA_ss)), configRaw);
				return new JSONObject(DecryptedText).getJSONObject("Non-Consumables");

			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
				retriesCount++;

			}
		}
	}

    @SuppressWarnings("unused")
	public static ArrayList<Guide> loadAllGuides(boolean loadFresh, String configStoreFile, Context context) {
		ArrayList<Guide> firstLetterCurrItems = new ArrayList<>();
		try {
			if (loadFresh) {
				// Deleting the cache file makes loadConfig download the configuration again.
				new File(AppPaths.getInstance(context).getCameraLogDir()).delete();
			}
			JSONObject jsonObject = loadConfig(1, true, configStoreFile, context, context.getString(R.string.app_name));
			if (jsonObject != null) {
				// The Your Guides and Available Guides header entries are added at most once each,
				// when the first owned or the first not-owned guide is seen. Their final position
				// is set by ListEntryComparator.
				final Guide yourGuides = new Guide();
				yourGuides.isSelected = true;
				yourGuides.isHidden = false;
				yourGuides.shortName = context.getString(R.string.Your_Guides);
				final Guide availableGuides = new Guide();
				availableGuides.isHidden = true;
				availableGuides.isSelected = false;
				availableGuides.shortName = context.getString(R.string.Available_Guides);

				final ArrayList<Guide> guides = new ArrayList<>();

				// then parse each json object and get the key
				Iterator<String> settingsItr = jsonObject.keys();

				while (settingsItr.hasNext()) {
					boolean isNow = false;

					String key = settingsItr.next().toString();
					JSONObject guide = jsonObject.optJSONObject(key);
					Guide currentGuide = new Guide(key, guide, -1, context);
					// sortPriority takes the guide's download status from the trip database.
					currentGuide.sortPriority = GuideQueries.getDownloadStatus(currentGuide.shortName, TripDao.getInstance(context));
					isNow = guide.optBoolean("hidden");
					if (currentGuide.isFree) {
						currentGuide.isFree = true;
						AppPreferences.setCityAreaNameTranslated(currentGuide.getCleanKey(), "3", context);
					}

					if (currentGuide.isOwned) {
						if (!firstLetterCurrItems.contains(yourGuides)) {
							firstLetterCurrItems.add(yourGuides);
						}
					} else {
						if (!firstLetterCurrItems.contains(availableGuides)) {
							firstLetterCurrItems.add(availableGuides);
						}
					}

					// hidden guides are only listed when owned
                    if (!isNow || currentGuide.isOwned) {
                        firstLetterCurrItems.add(currentGuide);
                    }
				}
			}
			Collections.sort(firstLetterCurrItems, new ListEntryComparator());
		} catch (Exception e2) {
			// Any exception stops the loop, and the items gathered so far are returned unsorted.
			AndroidUtils.reportException(e2, false);
		}
		return firstLetterCurrItems;
	}

	public static ArrayList<Guide> loadGuidesFor(Context context, String configStoreFile, String allGuidesName) {
		final ArrayList<Guide> items = new ArrayList<>();
		try {
			final JSONObject jsonObject = loadConfig(1, true, configStoreFile,
					context, allGuidesName);
			if (jsonObject != null) {
				Iterator<String> settingsItr = jsonObject.keys();
				while (settingsItr.hasNext()) {
					String key = settingsItr.next().toString();
					// Blank keys are skipped, and a guide is kept only when
					// GuideFilter.isAvailable accepts its short name.
					if (AppUtils.isBlank(key)) {
						continue;
					}
					JSONObject guide = jsonObject.optJSONObject(key);
					final Guide currentGuide = new Guide(key, guide, 10, context);
					if (GuideFilter.isAvailable(context, currentGuide.shortName)) {
						items.add(currentGuide);
					}
				}
			}
			Collections.sort(items, new ListEntryComparator());
		} catch (Exception e2) {
			AndroidUtils.reportException(e2, false);
		}
		return items;
	}

	public static Guide findGuide(String keyGuide, String configStoreFile, Context context, String allGuidesName) {
		Guide currentGuide = null;
		try {
			final JSONObject jsonObject = loadConfig(1, true, configStoreFile,
					context, allGuidesName);
			// Returns null when the key is absent, when the configuration could not be loaded, or
			// when building the Guide throws.
			if (jsonObject != null && jsonObject.has(keyGuide)) {
				JSONObject guide = jsonObject.getJSONObject(keyGuide);
				currentGuide = new Guide(keyGuide, guide);
			}
		} catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
		return currentGuide;
	}

}
