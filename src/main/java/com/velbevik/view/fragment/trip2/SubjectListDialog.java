/*
 * Lets the user pick a guide subject from a list. Once the activity is created, a loader reads
 * subjects from the database in the background into SubjectItem objects. onLoadFinished wraps them
 * in a SubjectAdapter whose item ids are subject ids. A tap passes that id to the first
 * SubjectSelectionListener found on the activity, the parent fragment or the grandparent fragment,
 * then dismisses the dialog. The adapter and list view are cleared with the view, and the loader
 * callbacks check for that before using them.
 */
package com.velbevik.view.fragment.trip2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class SubjectListDialog extends BaseLocationFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

	public static void open(FragmentManager fm) {
		BaseDialogFragment.removeExistingDialog(fm, SubjectListDialog.class.toString());
		final SubjectListDialog dialog = new SubjectListDialog();
		dialog.setArguments(new Bundle());
		dialog.show(fm, SubjectListDialog.class.toString());
	}

	/**
	 * Set only when loading finishes while the list view exists; null before that and after the
	 * view is destroyed.
	 */
	protected SubjectAdapter adapter;
	private ListView listView;

	/**
	 * Implemented by the activity or an enclosing fragment to receive the chosen subject id.
	 */
	public interface SubjectSelectionListener {
		public void onSubjectSelected(int subjectId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.list_view_v3, container);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter = null;
		listView = null;
	}

	@Override
	public final void onLocationResult(int resultCode, int what, Location location) {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps that arrive after the activity is gone are ignored, and the dialog is not
		// dismissed.
		if (isActivityGone()) {
			return;
		}
		// The id argument is the subject id from SubjectAdapter.getItemId, narrowed back to int.
		// If no listener is found, the choice is dropped but the dialog still closes.
		if (getActivity() instanceof SubjectSelectionListener) {
			((SubjectSelectionListener) getActivity()).onSubjectSelected((int) id);
		} else {
			final Fragment parentFragment = getParentFragment();
			if (parentFragment != null) {
				if (parentFragment instanceof SubjectSelectionListener) {
					((SubjectSelectionListener) parentFragment)
							.onSubjectSelected((int) id);
				} else if (parentFragment.getParentFragment() instanceof SubjectSelectionListener) {
					((SubjectSelectionListener) parentFragment.getParentFragment())
							.onSubjectSelected((int) id);
				}
			}
		}
		dismiss();
	}

	@Override
	public Loader onCreateLoader(int arg0, Bundle arg1) {
		return new AsyncTaskLoader<ArrayList<SubjectItem>>(getActivity()) {

			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				// forceLoad runs loadSubjects every time loading starts; no earlier result is kept
				// and delivered instead.
				forceLoad();
			}

			@Override
			public final ArrayList<SubjectItem> loadInBackground() {
				return loadSubjects();
			}

			private ArrayList<SubjectItem> loadSubjects() {
				final ArrayList<SubjectItem> items = new ArrayList<SubjectItem>();
				Cursor cursor = null;
				try {
					cursor = GuideSubject.getSortKeyCursor(
							TripDao.getInstance(SubjectListDialog.this.getContext()),
							3);
					// A null cursor ends the loop at once and yields an empty list.
					while (cursor != null && cursor.moveToNext()) {
						try {
							final int subjectId = cursor.getInt(cursor
									.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
							// Subjects with ids of 900000 or more are left out of the list.
							if (subjectId >= 900000) {
								continue;
							}
							final String mainColor = cursor.getString(cursor
									.getColumnIndex("ZA_MAINCOLOR"));
							String text = cursor.getString(cursor
									.getColumnIndex("ZSYMBOL"));
							if (AppUtils.isBlank(text)) {
								text = CommonStrings.DEFAULT_SYMBOL;
							}
							final String title = cursor
									.getString(cursor
											.getColumnIndex("ZSUBJECT_TRANSLATION"));
							final SubjectItem item = new SubjectItem();
							item.symbol = text;
							item.title = title;
							item.subjectId = subjectId;
							// parseColor throws on a null or malformed color. The inner catch
							// reports the error and drops only this row, so the other rows are
							// kept.
							item.backgroundColor = Color.parseColor(mainColor);
							item.textColor = Color.WHITE;
							items.add(item);
						} catch (Exception e) {
							AndroidUtils.reportException(e, false);
						}
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				} finally {
					// Closed in finally so that the cursor is released even when the query or a
					// row fails.
					AndroidUtils.closeCursor(cursor);
				}
				return items;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader arg0, Object arg1) {
		final ArrayList<SubjectItem> items = (ArrayList<SubjectItem>) arg1;
		// The load can finish after the view is gone, and in that case the result is discarded.
		if (listView != null && !isActivityGone()) {
			adapter = new SubjectAdapter(items, getContext());
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		if (listView != null && !isActivityGone()) {
			listView.setAdapter(null);
			adapter = null;
		}
	}

	@Override
	public final boolean isLocationAllowed() {
		return false;
	}

	private static final class SubjectViewHolder {
		public final TextView iconText;
		public final TextView titleText;
		public final ToggleButton visitedToggle;

		public SubjectViewHolder(View view) {
			super();
			iconText = (TextView) view.findViewById(R.id.iconITV);
			titleText = (TextView) view.findViewById(R.id.itemBtn1);
			visitedToggle = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
		}

	}

	public final class SubjectAdapter extends ArrayAdapter<SubjectItem> {

		private final int textColor;

		public SubjectAdapter(List<SubjectItem> items, Context context) {
			// getView inflates its own row layout, so the zero resource ids given here are not
			// used for rows.
			super(context, 0, 0, items);
			// Resolved once per adapter and applied to every title.
			textColor = AndroidUtils.getColorCompat(SubjectListDialog.this.getContext(), R.color.TGDarkGreyColor);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final long getItemId(int position) {
			// Makes the click id equal to the subject id, which onItemClick forwards to the
			// listener.
			return getItem(position).subjectId;
		}

		@Override
		public final View getView(int position, View v, ViewGroup parent) {
			final SubjectViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, and new rows get a new holder
			// attached.
			if (v == null) {
				final LayoutInflater li = (LayoutInflater) parent.getContext()
						.getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.list_view_v3_item_navigation_subject, parent,
						false);
				holder = new SubjectViewHolder(v);
				v.setTag(holder);
			} else {
				holder = (SubjectViewHolder) v.getTag();
			}

			final SubjectItem item = getItem(position);
			holder.iconText.setText(item.symbol);
			holder.titleText.setText(item.title);
			holder.iconText.setBackgroundColor(item.backgroundColor);
			holder.iconText.setTextColor(item.textColor);
			holder.titleText.setTextColor(textColor);
			return v;
		}

	}

}
