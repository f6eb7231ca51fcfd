/*
 * Fills a ListView from loader 0 through a TagAdapter, and on each tap hands the tag to
 * onItemSelectionChanged before flipping selected and redrawing. Subclasses supply both abstract
 * hooks and onCreateLoader, which this class leaves out of its LoaderCallbacks. getCallback lets
 * them reach the list to refresh.
 */
package com.velbevik.view.fragment.browse.tag;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aruba.guide.R;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the tags of a subject ("KY_CURRENT_SUBJECT") with their selection. Loader 0
 * fills the list; a tap reports the tag with its state before the tap, then flips it.
 */
public abstract class BrowseListFragment extends BaseDialogFragment
		implements LoaderManager.LoaderCallbacks<ArrayList<BrowseListFragment.TagItem>>, AdapterView.OnItemClickListener {

	/** The list that the filter narrows: it reloads on refresh. */
	public interface ListCallback {
		void refresh();
	}

	public static class TagItem extends ListEntry {

		public TagItem(final String name, final int id, final boolean selected) {
			// The ListEntry is built with an empty first string; the adapter later shows the
			// entry's subtitle field.
			super("", name, id, selected);
		}

		@Override
		public boolean equals(final Object o) {
			// Two tags are equal when their ids match, whatever their names or selection, and
			// hashCode returns the id so equal tags hash alike.
			return o instanceof TagItem && ((TagItem) o).id == id;
		}

		@Override
		public int hashCode() {
			return id;
		}
	}

	/**
	 * -1 stays when the dialog has no arguments or none hold KY_CURRENT_SUBJECT.
	 */
	protected int subjectId = -1;
	private ListView listView;
	private ArrayAdapter<TagItem> adapter;

	protected abstract void onItemSelectionChanged(TagItem tag);

	protected abstract void saveRange(TagItem selectedTag, int minRange, int maxRange);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			subjectId = getArguments().getInt("KY_CURRENT_SUBJECT", -1);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.guide_browser_check_in_mode_options_dialog, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Started once the activity exists; initLoader reuses a running loader 0, so a recreated
		// view gets the loaded list again through onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loader 0 is destroyed and the views dropped; a callback that still arrives stops at the
		// listView null check.
		getLoaderManager().destroyLoader(0);
		adapter = null;
		listView = null;
	}

	/** The parent fragment first, then the activity; null when neither lists. */
	public final ListCallback getCallback() {
		if (getParentFragment() instanceof ListCallback) {
			return (ListCallback) getParentFragment();
		}
		return getActivity() instanceof ListCallback ? (ListCallback) getActivity() : null;
	}

	@Override
	public void onLoadFinished(final Loader<ArrayList<TagItem>> loader, final ArrayList<TagItem> data) {
		if (listView == null || isActivityFinishing()) return;
		// Each load builds a new adapter over the loader's list, so flips made by taps live in
		// those TagItem objects until the next load.
		adapter = new TagAdapter(getActivity(), data);
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(final Loader<ArrayList<TagItem>> loader) {
		if (listView == null || isActivityFinishing()) return;
		listView.setAdapter(null);
		adapter = null;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// tag is the adapter's own object, so the flip changes what the list shows; the hook still
		// sees the old value, e.g. selected true when the tap deselects.
		final TagItem tag = adapter.getItem(position);
		onItemSelectionChanged(tag);
		tag.selected = !tag.selected;
		adapter.notifyDataSetChanged();
	}

	private static final class TagAdapter extends ArrayAdapter<TagItem> {

		TagAdapter(final Context context, final List<TagItem> tags) {
			// Resource 0 is never inflated by the base class because getView below inflates its
			// own row layout.
			super(context, 0, tags);
		}

		@Override
		public long getItemId(final int position) {
			// Makes the id argument of onItemClick the tag's id.
			return getItem(position).id;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_checked_only, parent, false);
				convertView.setTag(new BrowseListFragment2.ViewHolder(convertView));
			}
			final BrowseListFragment2.ViewHolder holder = (BrowseListFragment2.ViewHolder) convertView.getTag();
			final TagItem tag = getItem(position);
			holder.titleView.setText(tag.subtitle);
			holder.checkBox.setChecked(tag.selected);
			return convertView;
		}
	}
}
