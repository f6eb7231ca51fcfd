/*
 * Adapts a list of AutocompletePrediction items for an address field: a Filter clears and refills
 * the predictions list in publishResults, and getCount, getItem and getPrediction all read that
 * same list, so what the view shows changes only when a filter pass publishes.
 */
package com.velbevik.view.fragment.accommodation;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions of an address field. The places client answers no predictions here, so the
 * list stays empty and the typed text is kept as it is.
 */
public class PlaceAdapter extends ArrayAdapter<AutocompletePrediction> {

	private final GoogleApiClient apiClient;
	private final AutocompleteFilter filter;
	private final List<AutocompletePrediction> predictions = new ArrayList<>();

	public PlaceAdapter(Context context, GoogleApiClient apiClient, AutocompleteFilter filter) {
		super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
		this.apiClient = apiClient;
		this.filter = filter;
	}

	@Override
	public int getCount() {
		return predictions.size();
	}

	@Override
	public AutocompletePrediction getItem(int position) {
		// Unlike getPrediction, an out-of-range position here throws IndexOutOfBoundsException
		// from the list.
		return predictions.get(position);
	}

	public AutocompletePrediction getPrediction(int position) {
		// Example: with 2 predictions, positions 0 and 1 return items while -1 or 2 return null.
		return position >= 0 && position < predictions.size() ? predictions.get(position) : null;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// This runs on the filter's worker thread and returns a new empty list each pass,
				// so results.count is 0.
				List<AutocompletePrediction> found = new ArrayList<>();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread; clearing first means a null result leaves the list empty
				// instead of keeping old predictions.
				predictions.clear();
				if (results != null && results.values != null) {
					predictions.addAll((List<AutocompletePrediction>) results.values);
				}
				notifyDataSetChanged();
			}

		};
	}
}
