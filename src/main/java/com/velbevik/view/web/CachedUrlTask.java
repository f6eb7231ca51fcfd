/*
 * Checks off the UI thread whether a wiki page for a point of interest is stored on disk and, if
 * it is, shows the description's bottom bar and wires its details button to open that page.
 * doInBackground builds a file URL from the language and POI id. onPostExecute then runs on the UI
 * thread and touches views only when the fragment still has a view and a URL was found.
 */
package com.velbevik.view.web;

import android.os.AsyncTask;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

import java.io.File;
import java.util.Locale;

/**
 * Raw AsyncTask: the background result travels as Object and is cast back to String in
 * onPostExecute.
 */
final class CachedUrlTask extends AsyncTask {

	final PoiDescriptionFragment fragment ;
	final String language ;
	final int poiId ;
	final View bottomBar ;
	final View root ;

	CachedUrlTask(final PoiDescriptionFragment fragment, final String language, final int poiId, final View bottomBar, final View root) {
		this.fragment = fragment;
		this.language = language;
		this.poiId = poiId;
		this.bottomBar = bottomBar;
		this.root = root;
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		return buildCachedUrl();
	}

	@Override
	protected final void onPostExecute(Object o) {
		final String cachedUrl = (String) o;
		// A null view means the fragment's layout is gone while the task ran, so no views are
		// touched.
		boolean hide =  fragment.getView() == null;
		// A null or blank URL means no stored page, so the bar keeps the GONE state the fragment
		// set.
		if (!hide && bottomBar != null && !AppUtils.isBlank(cachedUrl)) {
			bottomBar.setVisibility(View.VISIBLE);
			root.findViewById(R.id.seeMoreDetailBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseWebViewDialog.openUrlDialog(fragment.getChildFragmentManager(), fragment.getArguments().getInt("id") + 1, cachedUrl, true, false);
				}
			});
		}
	}

	private	String buildCachedUrl() {
		try {
			// The file name is the lowercased language plus the id, e.g. "EN" and 42 give en_42
			// inside the wiki directory.
			String fileName = language.toLowerCase(Locale.getDefault())
					+ "_" + poiId;
			File filePath = new File(AppPaths.getInstance(
					fragment.getContext()).getWikiDir()
					+ "/" + fileName);
			if (filePath.exists()) {

				String wikiPages = "file://"
						+ AppPaths.getInstance(fragment.getContext())
								.getWikiDir() + "/";

				// The whole URL is lowercased, directory path included.
				return (wikiPages + fileName).toLowerCase(Locale.getDefault());
			}
		}catch (Exception e) {
			AndroidUtils.reportException(e, false);
		}
			return null;
	}
}
