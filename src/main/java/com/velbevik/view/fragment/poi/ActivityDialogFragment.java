/*
 * Opens a full-screen dialog whose content is a PoiBrowserFragment. Each show overload builds the
 * four common keys through args, then adds its own keys. All of them end in the private show,
 * which first removes any dialog under this class's tag, so these calls keep only one open. On
 * first creation, onActivityCreated fills in a missing subject from the POI and hands this
 * dialog's argument Bundle to the child. On re-creation it adds no child.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.view.fragment.dialog.BaseDialogFragment2;

/**
 * Full-screen dialog hosting a {@link PoiBrowserFragment}: the POI pager of one browse mode. The
 * child shares this dialog's arguments, which PoiPagerFragment.onCreate reads.
 */
public class ActivityDialogFragment extends BaseDialogFragment2 {

	/** key: the search text, value: the sort field (KEY_FILTER), panel: the municipality. */
	public static void show(final FragmentManager fm, final int mode, final int poiId, final int subjectId, final int position, final String key, final String value, final String panel) {
		final Bundle args = args(mode, poiId, subjectId, position);
		args.putString("mess", key);
		args.putString("KEY_FILTER", value);
		args.putString("current_municipality_key", panel);
		show(fm, args);
	}

	public static void show(final FragmentManager fm, final int mode, final int poiId, final int subjectId, final boolean mapMode, final int position) {
		final Bundle args = args(mode, poiId, subjectId, position);
		args.putBoolean("KY_MAP_MODE", mapMode);
		show(fm, args);
	}

	/** A row of a list: filter is the list's sort key, so the pager keeps the list's order. */
	public static void show(final FragmentManager fm, final int mode, final int poiId, final int subjectId, final int position, final boolean mapMode, final String filter) {
		final Bundle args = args(mode, poiId, subjectId, position);
		args.putBoolean("KY_MAP_MODE", mapMode);
		args.putString("KEY_FILTER", filter);
		show(fm, args);
	}

	public static void show(final FragmentManager fm, final int mode, final int poiId, final int subjectId, final int position, final int menuPoiId, final int sharePoiId) {
		final Bundle args = args(mode, poiId, subjectId, position);
		args.putInt("ID_M_POI_KEY", menuPoiId);
		args.putInt("ID_SHARE_POI", sharePoiId);
		show(fm, args);
	}

	public static void show(final FragmentManager fm, final int mode, final int poiId, final String message, final boolean mapMode, final int position) {
		// No subject is known here, so -1 is stored, and onActivityCreated looks it up when the
		// POI id is positive.
		final Bundle args = args(mode, poiId, -1, position);
		args.putBoolean("KY_MAP_MODE", mapMode);
		args.putString("mess", message);
		show(fm, args);
	}

	/** A trip item: mode 21000; a template trip's items come from the suggestions. */
	public static void show(final FragmentManager fm, final int poiId, final int subjectId, final int position, final boolean fromSuggestions) {
		final Bundle args = args(21000, poiId, subjectId, position);
		args.putBoolean("IS_FROM_SUGGES", fromSuggestions);
		show(fm, args);
	}

	public static void show(final FragmentManager fm, final int poiId, final int mode, final int sharePoiId) {
		// Stores subject -1 and position 0; the subject is then filled in like any other form
		// without one.
		final Bundle args = args(mode, poiId, -1, 0);
		args.putInt("ID_SHARE_POI", sharePoiId);
		show(fm, args);
	}

	/**
	 * Every form writes these four keys, and each overload adds its own keys after them.
	 */
	private static Bundle args(final int mode, final int poiId, final int subjectId, final int position) {
		final Bundle args = new Bundle();
		args.putInt("mode_poi_dialog", mode);
		args.putInt("ID_POI_KEY", poiId);
		args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
		args.putInt("CURRENT_POSITION_POI", position);
		return args;
	}

	private static void show(final FragmentManager fm, final Bundle args) {
		removeExistingDialog(fm, ActivityDialogFragment.class.getName());
		final ActivityDialogFragment dialog = new ActivityDialogFragment();
		// Style 0 is DialogFragment.STYLE_NORMAL, and the theme gives the full-screen look.
		dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
		dialog.setArguments(args);
		dialog.show(fm, ActivityDialogFragment.class.getName());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poi_dialog, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A restored dialog gets its child back from the child fragment manager, so adding one
		// again here would stack a second browser.
		if (savedInstanceState == null) {
			final Bundle args = getArguments();
			// Forms without a subject take the POI's own: the pager leaves without one.
			if (args.getInt("SUBJECT_ID_MTRIP_1") == -1 && args.getInt("ID_POI_KEY") > 0) {
				// For example, the message form with POI 42 stores subject -1, and POI 42's
				// subject replaces it here before the child reads the Bundle.
				args.putInt("SUBJECT_ID_MTRIP_1", PointOfInterest.getPoiSubjectId(args.getInt("ID_POI_KEY"), TripDao.getInstance(getActivity().getApplicationContext())));
			}
			final PoiBrowserFragment fragment = new PoiBrowserFragment();
			// Passes this dialog's own argument Bundle, which already holds the subject written
			// above.
			fragment.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
