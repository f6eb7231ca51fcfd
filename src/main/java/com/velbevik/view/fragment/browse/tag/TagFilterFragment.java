/*
 * A dialog lists the tags that filter a subject's points of interest, reads them from the trip
 * database and lets the user toggle them in place. show() passes the subject, the pass-tour flag,
 * a tag and a POI id through the fragment arguments. onCreate reads back the flag and the POI id,
 * and onCreateLoader combines them with the inherited subjectId to build a TagListLoader.
 * Selecting a tag writes its flipped state to ztag, range edits go to preferences, and the
 * display-all button resets the selection and restarts loader 0. Each of these changes then asks
 * the list callback to refresh.
 */
package com.velbevik.view.fragment.browse.tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.dao.Database;
import com.velbevik.dao.SqlFragments;
import com.velbevik.dao.TripDao;
import com.velbevik.dao.TripQueries;
import com.velbevik.model.TagSelector;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;

public class TagFilterFragment extends BrowseListFragment {

	/**
	 * POI id from the arguments: -1 through the short show overload, or 0 if there are no
	 * arguments. Only values above zero switch the loader to the POI-relation query.
	 */
	int poiSkipLine;
	boolean isPassTour;

	/**
	 * Passes -1 as the POI, so the loader queries by subject or pass tour instead of by related
	 * POI.
	 */
	public static void show(FragmentManager ft, int kyCurrentSubject, boolean isPassTour, int tagToDisplay) {
		show(ft,kyCurrentSubject, isPassTour, tagToDisplay, -1);
	}

	public static void show(FragmentManager ft, int kyCurrentSubject, boolean isPassTour, int tagToDisplay, int poi) {
		// Removing any dialog already shown under the same tag keeps at most one instance on
		// screen.
		BaseDialogFragment.removeExistingDialog(ft, TagFilterFragment.class.toString());

		TagFilterFragment frag = new TagFilterFragment();
		Bundle args = new Bundle();
		args.putInt("KY_CURRENT_SUBJECT", kyCurrentSubject);
		args.putBoolean("is_pass_tour",isPassTour);
		args.putInt("tag_id_mtrip",tagToDisplay);
		args.putInt("poi_for_skip_the_line",poi);
		frag.setArguments(args);
		frag.show(ft, TagFilterFragment.class.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			isPassTour = arguments.getBoolean("is_pass_tour");
			// Bundle.getInt yields 0 when the key is absent, which the loader treats the same as
			// -1.
			poiSkipLine = arguments.getInt("poi_for_skip_the_line");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.displayAllBtn).setOnClickListener(new DisplayAllClickListener(this));
	}

	@Override
	protected final void onItemSelectionChanged(TagItem tag) {
		ListCallback callback = getCallback();

		if (tag != null) {
			boolean isChecked = !tag.selected;
			int tagId = tag.id;
			Database database = TripDao.getInstance(getContext());
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put("ZISSELECTED", ! isChecked ? 0 : 1);
				// The row is matched by concatenating the tag id into the where clause. A failure
				// is only reported, and the refresh below still runs.
				database.update("ztag", "zidmtrip=" + tagId, updateValues );
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			}
		}
		
		// The refresh also runs when tag is null, so a null selection just redraws the list.
		if (callback != null) {
			callback.refresh();
		}
	}
	
	@Override
	public Loader<ArrayList<TagItem>> onCreateLoader(int id, Bundle args) {
		return new TagListLoader(isPassTour,subjectId,poiSkipLine,getContext());
	}
	
	@Override
	protected final void saveRange(BrowseListFragment.TagItem selectedTag, int minRange, int maxRange) {
		AppPreferences prefs = AppPreferences.getInstance(getContext());
		// The ids -100 and -101 choose which pair of preference keys stores the range. Any other
		// id stores nothing but still triggers the refresh.
		if (selectedTag.id == -100) {
			prefs.putLong("CURR_MIN_NOF", minRange);
			prefs.putLong("CURR_MAX_NOF", maxRange);
			
		} else if (selectedTag.id == -101) {
			prefs.putLong("CURR_MIN_SQ", minRange);
			prefs.putLong("CURR_MAX_SQ", maxRange);
		}
		
		ListCallback callback = getCallback();
		if (callback == null) {
			return;
		}
		callback.refresh();
	}

	// Resets the tag selection, reloads the list and notifies the callback.
	void displayAll() {
		// With no callback attached, the method does nothing, not even the selection reset.
		ListCallback callback = getCallback();
		if (callback != null) {
			TagSelector.updateTagSelection(subjectId, isPassTour, poiSkipLine, TripDao.getInstance(getContext()), null);
			// Restarting loader 0 makes onCreateLoader build a fresh TagListLoader, so the list
			// re-reads the selection state that TagSelector just wrote.
			getLoaderManager().restartLoader(0, null, this);
			callback.refresh();
		}
	}
	
	/**
	 * Copies the pass-tour flag, subject and POI id at construction. A change to any of them takes
	 * effect only through a new loader from restartLoader.
	 */
	static final class TagListLoader extends AsyncTaskLoader<ArrayList<TagItem>> {
		private final boolean isPassTour;
		private final int subjectId;
		private final int poiId;

		public TagListLoader(boolean isPassTour, int subjectId, int poiSkipLine, Context context) {
			super(context);
			this.isPassTour = isPassTour;
			this.subjectId = subjectId;
			this.poiId = poiSkipLine;
		}

		@Override
		protected final void onStartLoading() {
			super.onStartLoading();
			// Forcing a load on every start means no earlier result is reused, and the query runs
			// again each time the loader starts.
			forceLoad();
		}
		
		@Override
		public final ArrayList<TagItem> loadInBackground() {
			return loadTags();
		}

		/**
		 * Builds the list from rows whose columns are 0 name, 1 tag id and 2 selection flag. On an
		 * exception it returns the tags collected so far, possibly none.
		 */
		private ArrayList<TagItem> loadTags() {
			Cursor cursorFirstTag = null;
			getClass().getName();
			new Diagnostics();
			ArrayList<TagItem> tagsArray = new ArrayList<TagItem>();
			try {
				Database database = TripDao.getInstance(getContext());
				// This query is not filtered by subjectId. It takes the tags of active, non-hidden
				// POIs linked by ZPOIRELATION to poiId, limited to rows whose zmodeltag.ztag is
				// 202, and groups them by the pair of tag columns.
				if(poiId > 0) {
					cursorFirstTag = database.rawQuery(" SELECT "
							+ TripQueries.coalesceTwo("TAGTRANSLATIONIDSHARE.zname", "(" + TripQueries.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
							+ " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN zmodeltag ON (CASE WHEN zmodeltag.ZMODELIDSHARE > 0 THEN zmodeltag.ZMODELIDSHARE = zpoi.zidshare  ELSE zmodeltag.zmodelid = zpoi.zidmtrip END) AND zmodeltag.zmodeltype = 'poi'   left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip  AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare  AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
							+ SqlFragments.tagIdClause("MODELTAGTO.ztag") + SqlFragments.tagIdShareClause("MODELTAGTOIDSHARE.ztag")
							+ " WHERE  zguide.zisselected=1  AND ZTAGCONFITEM.ztag >0  AND zsubject.zisactive = 1  AND TAGTO.zidmtrip>0  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOIRELATION.ztopoi ="
							+ poiId
							+ " AND zmodeltag.ztag =202 GROUP BY MODELTAGTO.ztag, MODELTAGTOIDSHARE.ztag  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
							null);
				} else {
					
					// For a pass tour, the category query from TagSelector supplies the cursor,
					// which must use the same column order of name, id and flag.
					if (isPassTour) {
						cursorFirstTag = TagSelector.queryTagCategories(subjectId, database);
					} else {
						// The display name falls back from the shared translation to the
						// translation and then to the raw tag name. Rows are grouped by whichever
						// tag column is positive, so a tag reached by both POI id and shared id
						// appears once, sorted by name ignoring case.
						cursorFirstTag = database.rawQuery(" SELECT "
								+ TripQueries.coalesceTwo("TAGTRANSLATIONIDSHARE.zname", "(" + TripQueries.coalesceTwo("TAGTRANSLATION.zname", "TAGTO.zname") + ")")
								+ " AS ZCATEGORYTRANSLATION_zname , TAGTO.zidmtrip , TAGTO.ZISSELECTED FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN zmodeltag MODELTAGTO ON MODELTAGTO.zmodelid=zpoi.zidmtrip AND MODELTAGTO.zmodeltype='poi'  LEFT JOIN zmodeltag MODELTAGTOIDSHARE ON MODELTAGTOIDSHARE.ZMODELIDSHARE=zpoi.zidshare AND MODELTAGTOIDSHARE.zmodeltype='poi'  left join ZTAGCONFITEM on ZTAGCONFITEM.ztagconf=zguide.ztagconf and (ZTAGCONFITEM.ztag= MODELTAGTO.ztag or ZTAGCONFITEM.ztag= MODELTAGTOIDSHARE.ztag)  LEFT JOIN ztag TAGTO ON MODELTAGTO.ztag=TAGTO.zidmtrip OR MODELTAGTOIDSHARE.ztag=TAGTO.zidmtrip "
								+ SqlFragments.tagIdClause("MODELTAGTO.ztag") + SqlFragments.tagIdShareClause("MODELTAGTOIDSHARE.ztag")
								+ " WHERE zguide.zisselected=1  and ZTAGCONFITEM.ztag >0    and TAGTO.zidmtrip>0  AND zsubject.zidmtrip="
								+ subjectId
								+ " AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (MODELTAGTO.ztag>0 OR MODELTAGTOIDSHARE.ztag>0) GROUP BY CASE WHEN MODELTAGTO.ztag>0 THEN MODELTAGTO.ztag ELSE MODELTAGTOIDSHARE.ztag END  order by ZCATEGORYTRANSLATION_zname COLLATE NOCASE asc",
								null);
					}
				}
				// A null cursor skips the loop, and the loop ends when moveToNext finds no further
				// row.
				while (cursorFirstTag != null) {
					if (!cursorFirstTag.moveToNext()) {
						break;
					}
					TagItem tag;
					int id = cursorFirstTag.getInt(1);
					String name = cursorFirstTag.getString(0);
					boolean isSelected = cursorFirstTag.getInt(2) == 1;
					tag = new TagItem(name, id, isSelected);

					// A tag that TagItem.equals judges to be a duplicate is dropped, so the first
					// row wins and the sort order of the query is kept.
					if (!tagsArray.contains(tag)) {
						tagsArray.add(tag);
					}
				}
			} catch (Exception e) {
				AndroidUtils.reportException(e, false);
			} finally {
				// Runs on both the normal and the failing path, so the cursor is released before
				// the list is returned.
				AndroidUtils.closeCursor(cursorFirstTag);
			}
			return tagsArray;
		}
	}
}
