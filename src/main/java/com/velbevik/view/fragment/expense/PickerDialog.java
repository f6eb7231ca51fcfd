/*
 * Shows a list dialog of all currencies loaded from the database and reports the picked one.
 * onCreateView loads the currencies, builds one row per currency in the same order, and checks the
 * row whose id matches the id given to show. A click position is used as an index into that loaded
 * list.
 */
package com.velbevik.view.fragment.expense;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velbevik.dao.TripDao;
import com.velbevik.model.Currency2;
import com.velbevik.view.adapter.ItemListAdapter;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/** Picks the expense's currency among those the data holds; the current one is checked. */
public class PickerDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	public interface PickerListener {
		void onCurrencySelected(Currency2 currency);
	}

	/**
	 * Filled in onCreateView; onItemClick indexes it by position, so it must match the adapter's
	 * row order.
	 */
	private List<Currency2> currencies;

	public static void show(FragmentManager fm, int selectedId) {
		removeExistingDialog(fm, PickerDialog.class.toString());
		final PickerDialog dialog = new PickerDialog();
		final Bundle args = new Bundle();
		// Missing from the arguments, the id reads back as -1.
		args.putInt("KY_DATA", selectedId);
		dialog.setArguments(args);
		dialog.show(fm, PickerDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currencies = Currency2.loadAll(TripDao.getInstance(getContext()));
		final int selectedId = getArguments().getInt("KY_DATA", -1);
		final List<ListEntry> entries = new ArrayList<ListEntry>();
		for (Currency2 currency : currencies) {
			// The row text is the name alone when longName is null, otherwise both are joined:
			// name "EUR" with longName "Euro" gives "EUR - Euro".
			entries.add(new ListEntry(currency.symbol, currency.longName == null ? currency.name : currency.name + " - " + currency.longName, currency.id, currency.id == selectedId));
		}
		final ListView list = new ListView(getContext());
		list.setAdapter(new ItemListAdapter(entries, true, getContext()));
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Currency2 currency = currencies.get(position);
		// The parent fragment is asked first, then the activity; with neither, the pick is ignored
		// but the dialog still closes.
		if (getParentFragment() instanceof PickerListener) {
			((PickerListener) getParentFragment()).onCurrencySelected(currency);
		} else if (getActivity() instanceof PickerListener) {
			((PickerListener) getActivity()).onCurrencySelected(currency);
		}
		dismiss();
	}
}
