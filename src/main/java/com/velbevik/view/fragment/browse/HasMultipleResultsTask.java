/*
 * Counts discovery items off the UI thread. When the fragment's activity is not finishing, it
 * shows the display button layout only if more than one item exists.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import com.velbevik.model.GuideSubject;
import com.velbevik.tools.AndroidUtils;

final class HasMultipleResultsTask extends AsyncTask<Void, Void, Boolean> {
	final GeofenceBrowserListFragment fragment;
	
	HasMultipleResultsTask(GeofenceBrowserListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return hasMultipleResults();
	}
	
	private Boolean hasMultipleResults() {
		Cursor c = null;
		
		try {

			c = GuideSubject.getDiscoveryItems(fragment.getDatabase());
			
			return (c != null && c.getCount() > 1);
		} catch (Exception e) {
			return false;
		} finally {
			// Runs on every path, including both returns above.
			AndroidUtils.closeCursor(c);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean hasMultipleRet) {
		super.onPostExecute(hasMultipleRet);
		
		final boolean isFinishing = this.fragment.isActivityFinishing();
		
		if (!isFinishing && this.fragment.displayButtonLayout != null) {
			this.fragment.displayButtonLayout.setVisibility(hasMultipleRet ? View.VISIBLE : View.GONE);
		}
	}
}
