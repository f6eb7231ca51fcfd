/*
 * A dialog that lists an "All cities" row followed by the municipalities of a subject, and reports
 * the tapped city to a listener. The list view is wired in `onViewCreated`, the loader starts in
 * `onActivityCreated`, and the loaded rows are wrapped in a fresh adapter in `onLoadFinished`. The
 * parent fragment, or failing that the activity, acts as `CityFilterListener`: it supplies the
 * currently selected city used to check a row, and it receives the chosen city before the dialog
 * dismisses.
 */
package com.velbevik.view.fragment.browse.tag;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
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
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter Poi by city
 */
public class CityFilterDialogFragment extends BaseLocationFragment implements LoaderManager.LoaderCallbacks<ArrayList<CityFilterDialogFragment.CityItem>>, AdapterView.OnItemClickListener {

	/**
	 * `code` holds the raw municipality value and is empty for the "All cities" row. The display
	 * text passed to the superclass is read back as `subtitle`.
	 */
	public static final class CityItem extends ListEntry {
		String code;

		/**
		 * The loader gives every row the same id, the hash of the current city, so `getItemId`
		 * cannot tell rows apart.
		 */
		public CityItem(final String code, final String text, final int id, final boolean selected) {
			super("", text, id, selected);
			this.code = code;
		}
	}

	public static interface CityFilterListener {

		String getSelectedCity();

		void onCitySelected(final String currentCity);

	}

	/**
	 * Resource and text view ids are 0 because `getView` inflates its own layout rather than
	 * relying on the superclass.
	 */
	public final class CityAdapter extends ArrayAdapter<CityItem> {

		public CityAdapter(final List<CityItem> objects, final Context context) {
			super(context, 0, 0, objects);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final long getItemId(final int position) {
			final CityItem row = getItem(position);
			return row.id;
		}

		@Override
		public final View getView(final int position, View result, final ViewGroup parent) {
			final ViewHolder viewHolder;
			if (result == null) {
				final Context context = parent.getContext().getApplicationContext();
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = inflater.inflate(R.layout.list_view_v3_item_checked_only, parent, false);
				viewHolder = new ViewHolder(result);
				result.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) result.getTag();
			final CityItem row = getItem(position);
			if (row != null) {
				viewHolder.label.setText(row.subtitle);
				viewHolder.visitedToggle.setChecked(row.selected);
				// These colours are set in `onViewCreated`, which runs before the loader is
				// started and therefore before any adapter exists.
				viewHolder.label.setTextColor( row.selected ? selectedColor : unselectedColor);
				viewHolder.visitedToggle.setVisibility( row.selected ? View.VISIBLE: View.INVISIBLE );
			}
			return result;
		}

		@Override
		public final boolean isEnabled(final int position) {
			return true;
		}
	}

	public static final class ViewHolder {

		public TextView label;
		private final ToggleButton visitedToggle;

		/**
		 * The initial dark grey text colour is overwritten by `getView` for every bound row.
		 */
		public ViewHolder(final View view) {
			this.label = (TextView) view.findViewById(R.id.itemBtn1);
			label.setTextColor(AndroidUtils.getColorCompat(view.getContext(), R.color.TGDarkGreyColor));
			this.visitedToggle = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
		}
	}

	int selectedColor;
	int unselectedColor;

	private ListView listView;
	private ArrayAdapter<CityItem> adapter;

	@Override
	public final boolean isLocationAllowed() {
		return false;
	}

	@Override
	public final void onLocationResult(final int resultCode, final int requestCode, final Location mLastLocation) {
		
	}

	@Override
	public void onLoadFinished(final Loader<ArrayList<CityItem>> arg0, final ArrayList<CityItem> result) {
		// Results that arrive after the view or activity is gone are dropped. Otherwise each load
		// replaces the adapter entirely.
		if (listView != null && !isActivityGone()) {
			adapter = new CityAdapter(result, getActivity().getApplicationContext());
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onLoaderReset(final Loader<ArrayList<CityItem>> arg0) {
		if (listView != null && !isActivityGone()) {
			listView.setAdapter(null);
			adapter = null;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_view_v3, container);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.selectedColor = AndroidUtils.getColorCompat(getContext(), R.color.TGDarkGreyColor);
		this.unselectedColor = AndroidUtils.getColorCompat(getContext(), R.color.ultraLightGreyColor);

		listView = (ListView) view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * The subject id is stored under the key that the loader later reads. An existing dialog is
	 * looked up by the same tag used for `show`.
	 */
	public static void showCityDialog(FragmentManager fm, int currentSubject) {
		BaseDialogFragment.removeExistingDialog(fm, CityFilterDialogFragment.class.toString());
		final CityFilterDialogFragment confirmDeleteDati = new CityFilterDialogFragment();
		Bundle args = new Bundle();
		args.putInt("KY_CURRENT_SUBJECT", currentSubject);
		confirmDeleteDati.setArguments(args);
		confirmDeleteDati.show(fm, CityFilterDialogFragment.class.toString());
		
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The toggle on `selected` is not redrawn, because the dialog is dismissed at the end of
		// this method.
		CityItem item =  adapter.getItem(position);
		item.selected = !item.selected;
		String selectedCity = "";
		// The "All cities" row has a blank code and reports an empty string. Any other row reports
		// its display text, so a municipality matching the none string is reported as the Others
		// text, not its raw value.
		if (!AppUtils.isBlank(item.code)) {
			selectedCity = ((CityItem)item).subtitle;
		}
		// If neither the parent fragment nor the activity implements the listener, nothing is
		// reported, but the dialog still closes.
		if (getParentFragment() instanceof CityFilterListener) {
			((CityFilterListener) getParentFragment()).onCitySelected(selectedCity);
		} else if (getActivity() instanceof CityFilterListener) {
			((CityFilterListener) getActivity()).onCitySelected(selectedCity);
		}
		
		dismiss();
	}
	
	@Override
	public Loader<ArrayList<CityItem>> onCreateLoader(final int id, final Bundle args) {
		// `onStartLoading` always calls `forceLoad`, so each start queries the database again
		// rather than reusing earlier results.
		return new AsyncTaskLoader<ArrayList<CityItem>>(getActivity()) {

			@Override
			public final ArrayList<CityItem> loadInBackground() {
				return loadCities();
			}

			private ArrayList<CityItem> loadCities() {
				ArrayList<CityItem> cities = new ArrayList<CityItem>();
				
				try {
					// When the parent fragment is not a listener, the activity is cast without a
					// check. A failed cast is caught by the outer handler, and an empty list is
					// returned.
					CityFilterListener listener = (getParentFragment() instanceof CityFilterListener) ? (CityFilterListener) getParentFragment() :  (CityFilterListener) getActivity();
					String currentCity = listener.getSelectedCity();
					Cursor cursor = null;
					try {
						// The "All cities" row is selected when the current city is blank. A null
						// current city throws here, is reported, and leaves the list empty.
						cities.add(new CityItem("", getString(R.string.All_cities), currentCity.hashCode(), AppUtils.isBlank(currentCity)));
						
						cursor = PointOfInterest.queryMunicipalities(TripDao.getInstance(getContext()), getArguments().getInt("KY_CURRENT_SUBJECT"));
						while (cursor != null && cursor.moveToNext()) {
							String municipality = cursor.getString(0);
							// Only the first column of each cursor row is read. For example, with
							// current city "oslo", a municipality "Oslo" is selected because the
							// comparison ignores case.
							cities.add(new CityItem(municipality, getString(R.string._none_).equalsIgnoreCase(municipality) ? getString(R.string.Others) : municipality, currentCity.hashCode(), municipality.equalsIgnoreCase(currentCity)));
						}
					} catch (Exception e) {
						AndroidUtils.reportException(e, false);
					} finally {
						// The cursor is closed even when reading fails partway, and any rows
						// already added are still returned.
						if (cursor != null)
							cursor.close();
					}
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
				}
				
				return cities;
			}

			@Override
			protected final void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Id 0 matches the id passed to `initLoader`.
		getLoaderManager().destroyLoader(0);
	}
	
}
