/*
 * Full-screen dialog that shows a point of interest's HTML description, wraps it for right-to-left
 * display in Arabic, and starts a background check for a stored wiki page. showDescription builds
 * the base arguments and adds the POI id under its own key. onViewCreated reads that id back,
 * hides the bottom bar, and hands the view to CachedUrlTask, which may make the bar visible later.
 */
package com.velbevik.view.web;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class PoiDescriptionFragment extends BaseWebViewDialog {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AnalyticsLogger.logActivityView("Description");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Hidden first so the bar appears only if the background task finds a stored page.
		final View bottomBar = view.findViewById(R.id.bottomBarRL);;
		try {
			bottomBar.setVisibility(View.GONE);

			int poiId = getArguments().getInt("ID_POI_KEY", -1);
			// A missing id defaults to -1, so a dialog opened without an id, or with id 0, never
			// starts the task.
			if (poiId <= 0) return;
			// Requires the hosting activity to be a BaseMtripActivity; a failed cast or null is
			// caught below and leaves the bar hidden.
			String language = ((BaseMtripActivity) getActivity()).getPreferences().locale.getLanguage();
			new CachedUrlTask(this, language, poiId, bottomBar, view).execute();
		
		} catch (Exception e) {
			bottomBar.setVisibility(View.GONE);
		}
	  	
	}
	
	@Override
	protected final int getLayoutResId() {
		return R.layout.web_view_description_activity;
	}
	
	@Override
	protected final void loadContent(String description, String poiName, Boolean hideHeader) {
		String language = ((BaseMtripActivity) getActivity()).getPreferences().locale.getLanguage();
		// Only Arabic counts as right-to-left, compared without regard to case.
		boolean rtl = language != null && language.equalsIgnoreCase("ar");
		if (rtl & description != null) {
			description =  "<p style=\"direction: rtl;\">" + description  + "</p>";
		}
		super.loadContent(description, poiName, hideHeader);
	}

	public static void showDescription(FragmentManager fragmentManager, String description, String title, int poiId) {

		// Every description dialog shares this tag, and it is passed to removeExistingDialog
		// before show uses it.
		String dialogId = PoiDescriptionFragment.class.toString() + "-" + 1;
		BaseDialogFragment.removeExistingDialog(fragmentManager, dialogId);
		
		PoiDescriptionFragment dialogFragment = new PoiDescriptionFragment();
		dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle bundle = createArguments(-1, null, false, description, title, true, -18, null, false, -1, false, false, null, true);
		// The POI id is stored separately because only this subclass reads it, in onViewCreated.
		bundle.putInt("ID_POI_KEY", poiId);
		dialogFragment.setArguments(bundle);
		dialogFragment.show(fragmentManager, dialogId);
	
	}

}
