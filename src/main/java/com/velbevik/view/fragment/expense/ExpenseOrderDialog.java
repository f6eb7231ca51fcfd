/*
 * Shows a list dialog for choosing the order of the expense list and reports the choice to a
 * listener. show puts the current key's label resource id into the arguments, and onCreateView
 * reads it back through ExpenseSortKey.fromId to mark the current row. Rows follow
 * ExpenseSortKey.values() order, which is what lets a click position map straight back to a key.
 */
package com.velbevik.view.fragment.expense;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velbevik.model.expense.ExpenseSortKey;
import com.velbevik.view.adapter.ItemListAdapter;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/** Chooses how the expense list is grouped; the current order is checked. */
public class ExpenseOrderDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	public interface ExpenseOrderListener {
		void onOrderChanged(ExpenseSortKey order);
	}

	/**
	 * The tag is the class's toString, so removeExistingDialog and show use the same tag for this
	 * dialog.
	 */
	public static void show(FragmentManager fm, ExpenseSortKey current) {
		removeExistingDialog(fm, ExpenseOrderDialog.class.toString());
		final ExpenseOrderDialog dialog = new ExpenseOrderDialog();
		final Bundle args = new Bundle();
		args.putInt("KY_DATA", current.labelResId);
		dialog.setArguments(args);
		dialog.show(fm, ExpenseOrderDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ExpenseSortKey current = ExpenseSortKey.fromId(getArguments().getInt("KY_DATA"));
		final List<ListEntry> entries = new ArrayList<ListEntry>();
		for (ExpenseSortKey key : ExpenseSortKey.values()) {
			// The fourth argument is true only for the key that equals the current one; the label
			// resource id also serves as the row id.
			entries.add(new ListEntry("", getString(key.labelResId), key.labelResId, key == current));
		}
		final ListView list = new ListView(getContext());
		list.setAdapter(new ItemListAdapter(entries, true, getContext()));
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This indexing holds only while rows are added in values() order, as in onCreateView.
		final ExpenseSortKey order = ExpenseSortKey.values()[position];
		// The parent fragment is asked first, then the activity; if neither implements the
		// listener, the choice is dropped but the dialog still closes.
		if (getParentFragment() instanceof ExpenseOrderListener) {
			((ExpenseOrderListener) getParentFragment()).onOrderChanged(order);
		} else if (getActivity() instanceof ExpenseOrderListener) {
			((ExpenseOrderListener) getActivity()).onOrderChanged(order);
		}
		dismiss();
	}
}
