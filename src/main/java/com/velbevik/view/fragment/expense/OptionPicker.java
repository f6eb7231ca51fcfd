/*
 * Shows a list dialog of either expense categories or payment modes, chosen by the row id in the
 * arguments, and reports the picked option. onCreateView reads rows from the database into options
 * and into the adapter's entries in the same order, so a click position indexes options directly.
 * The answer carries the row id it was opened for, so one listener can serve both rows.
 */
package com.velbevik.view.fragment.expense;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.expense.ExpenseDao;
import com.velbevik.model.expense.ExpenseOption;
import com.velbevik.model.expense.ExpenseSync;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.adapter.ItemListAdapter;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an expense category (row R.id.changeExpenseCategory) or a payment method (any other row);
 * the answer names the row it was asked for.
 */
public class OptionPicker extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	public interface OptionListener {
		void onOptionSelected(int resourceId, ExpenseOption selectedItem);
	}

	/**
	 * Kept in the same order as the adapter's entries; onItemClick relies on that.
	 */
	private final List<ExpenseOption> options = new ArrayList<ExpenseOption>();

	public static void show(FragmentManager fm, int resourceId, int selectedId) {
		removeExistingDialog(fm, OptionPicker.class.toString());
		final OptionPicker dialog = new OptionPicker();
		final Bundle args = new Bundle();
		args.putInt("MODE_KEY", resourceId);
		args.putInt("KY_DATA", selectedId);
		dialog.setArguments(args);
		dialog.show(fm, OptionPicker.class.toString());
	}

	private boolean isCategory() {
		// Only an exact match with R.id.changeExpenseCategory means category mode; any other id
		// lists payment modes.
		return getArguments().getInt("MODE_KEY") == R.id.changeExpenseCategory;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final TripDao db = TripDao.getInstance(getContext());
		// Defaults to -1 when the argument is absent.
		final int selectedId = getArguments().getInt("KY_DATA", -1);
		final boolean category = isCategory();
		// The category query binds its two placeholders in order, ZVOYAGEID to -1 and ZACTIVE to
		// 1, keeps only relations whose category id is above zero, and sorts by name ascending.
		final Cursor c = category
				? db.rawQuery("select ZEXPENSECATEGORIES.ZIDMTRIP as ZEXPENSECATEGORIES_ZIDMTRIP, ZEXPENSECATEGORIES.zname as ZEXPENSECATEGORIES_ZNAME, ZEXPENSECATEGORIES.zsymbol as ZEXPENSECATEGORIES_ZSYMBOL from ZPMCRELATION"
						+ " join ZEXPENSECATEGORIES on ZEXPENSECATEGORIES.ZIDMTRIP=ZPMCRELATION.ZEXPENSECATEGORY where ZPMCRELATION.ZEXPENSECATEGORY>0 and ZPMCRELATION.ZVOYAGEID=? and ZPMCRELATION.ZACTIVE=? order by ZEXPENSECATEGORIES_ZNAME asc", new String[]{"-1", "1"})
				: ExpenseDao.queryPaymentModes(db);
		final List<ListEntry> entries = new ArrayList<ListEntry>();
		// Cleared so that a re-created view does not append a second copy of the rows.
		options.clear();
		try {
			// A null cursor gives an empty list instead of failing.
			while (c != null && c.moveToNext()) {
				// The selected id is passed to the reader, which sets the option's selected flag
				// used for the row.
				final ExpenseOption option = category ? ExpenseSync.readCategory(c, selectedId) : ExpenseSync.readPaymentMode(c, selectedId);
				options.add(option);
				entries.add(new ListEntry(option.symbol, option.displayName, option.id, option.selected));
			}
		} finally {
			// Runs even when reading a row throws, so the cursor is closed on every path.
			AndroidUtils.closeCursor(c);
		}
		final ListView list = new ListView(getContext());
		list.setAdapter(new ItemListAdapter(entries, true, getContext()));
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The same row id the picker was opened with is passed back, letting the listener tell a
		// category from a payment mode.
		final int resourceId = getArguments().getInt("MODE_KEY");
		if (getParentFragment() instanceof OptionListener) {
			((OptionListener) getParentFragment()).onOptionSelected(resourceId, options.get(position));
		} else if (getActivity() instanceof OptionListener) {
			((OptionListener) getActivity()).onOptionSelected(resourceId, options.get(position));
		}
		dismiss();
	}
}
