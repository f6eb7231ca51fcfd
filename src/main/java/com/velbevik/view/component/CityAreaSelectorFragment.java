package com.velbevik.view.component;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velbevik.dao.TripDao;
import com.velbevik.model.City;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseInAppActivity;
import com.velbevik.view.fragment.dialog.AncillaryCleaner;

import java.util.ArrayList;

/**
 * The guide home's city picker, for guides that filter by city: the guide's cities and city areas
 * (BoundingBox.loadGuideList), the main one selected; picking another makes it the main city and
 * reloads the screen.
 */
public final class CityAreaSelectorFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	private final ArrayList<AncillaryCleaner.GuideEntry> entries = new ArrayList<AncillaryCleaner.GuideEntry>();
	private int selected;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return new Spinner(inflater.getContext());
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final TripDao dao = TripDao.getInstance(getContext());
		new AsyncTask<Void, Void, ArrayList<AncillaryCleaner.GuideEntry>>() {
			@Override
			protected ArrayList<AncillaryCleaner.GuideEntry> doInBackground(final Void... params) {
				return BoundingBox.loadGuideList(false, dao);
			}

			@Override
			protected void onPostExecute(final ArrayList<AncillaryCleaner.GuideEntry> result) {
				if (getActivity() == null) {
					return;
				}
				final ArrayList<String> names = new ArrayList<String>();
				for (final AncillaryCleaner.GuideEntry entry : result) {
					if (!entry.guide) {
						// The first main city comes back marked free.
						if (entry.free) {
							selected = entries.size();
						}
						entries.add(entry);
						names.add(entry.tile);
					}
				}
				final Spinner spinner = (Spinner) view;
				spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
				spinner.setSelection(selected, false);
				spinner.setOnItemSelectedListener(CityAreaSelectorFragment.this);
			}
		}.execute();
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (position == selected) {
			return;
		}
		selected = position;
		final Context context = getContext();
		if (City.setMainCity(TripDao.getInstance(context), entries.get(position).modelId)) {
			SettingsManager.fromContext(context).setCurrentBounds(null);
			((BaseInAppActivity) getActivity()).recreateActivity();
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}
}
