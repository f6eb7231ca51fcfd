/*
 * Serves as the base for dialog-style fragments that show subjects as a checkable list with a
 * display-all button. Loader 3 starts once the activity exists, and subclasses supply the loader
 * and the click handling. Each finished load replaces the adapter, and SubjectAdapter draws rows
 * with colors resolved in onCreate. The display-all flag is read from preferences when the view is
 * created and flipped by subclasses through toggleDisplayAll.
 */
package com.velbevik.view.fragment.subject;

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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class SubjectListFragment extends BaseLocationFragment
        implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener {

    /**
     * Mirrors the DISPLAY_ALL_PARAM preference once the view exists; subclasses flip it in
     * toggleDisplayAll.
     */
    protected boolean displayAll = true;

    private ListView listView;
    /**
     * Replaced on each finished load and set to null on reset or destroy, so users must null-check
     * it.
     */
    protected SubjectAdapter adapter;
    private int selectedColor;
    private int unselectedColor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved once here and used by the adapter for the title color of selected and
        // unselected rows.
        selectedColor = AndroidUtils.getColorCompat(getContext(), R.color.TGDarkGreyColor);
        unselectedColor = AndroidUtils.getColorCompat(getContext(), R.color.ultraLightGreyColor);
    }

    /**
     * Called by DisplayAllClickListener when the display-all button is pressed.
     */
    abstract void toggleDisplayAll();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses id 3, the same id that subclasses pass to restartLoader and that onDestroy passes
        // to destroyLoader.
        getLoaderManager().initLoader(3, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loader and drops the view references, so no later load result reaches a
        // destroyed fragment.
        getLoaderManager().destroyLoader(3);
        adapter = null;
        listView = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_browser_check_in_mode_options_dialog, container);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Read here rather than in onCreate, so the stored preference overrides the field's
        // default; a missing key gives true.
        displayAll = AppPreferences.getInstance(getContext()).getBoolean("DISPLAY_ALL_PARAM", true);
        view.findViewById(R.id.displayAllBtn).setOnClickListener(new DisplayAllClickListener(this));
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Skipped when the view is already gone or the activity is detached.
        if ((listView == null) || isActivityGone()) {
            return;
        }
        listView.setAdapter(null);
        adapter = null;
    }

    /**
     * Wraps each delivered list in a new adapter. The raw loader type means the data is cast
     * unchecked to a list of SelectableSubject, and a result arriving after the view or activity
     * is gone is dropped.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        //noinspection unchecked
        final ArrayList<SelectableSubject> result = (ArrayList<SelectableSubject>) data;
        if ((listView == null) || isActivityGone()) {
            return;
        }
        // The adapter gets the application context, while its default text color is read from the
        // fragment's context.
        adapter = new SubjectAdapter(result, getActivity().getApplicationContext());
        listView.setAdapter(adapter);
    }

    /**
     * Inflates and binds subject rows, reusing views through a holder kept in each row view's tag.
     */
    protected final class SubjectAdapter extends ArrayAdapter<SelectableSubject> {
        private final int defaultTextColor;

        public SubjectAdapter(final List<SelectableSubject> subjects, final Context ctx) {
            super(ctx, 0, 0, subjects);
            defaultTextColor = AndroidUtils.getColorCompat(SubjectListFragment.this.getContext(),
                    R.color.TGDarkGreyColor);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final long getItemId(final int i) {
            // The row id is the subject id, so item-click callbacks receive it as their id
            // argument.
            final SelectableSubject item = getItem(i);
            return item.id;
        }

        @Override
        public final View getView(final int position, final View convertView,
                final ViewGroup parent) {
            final View view;
            final SubjectViewHolder holder;
            // A new row view is inflated only when no recycled view is offered; recycled views
            // already carry their holder in the tag.
            if (convertView == null) {
                final LayoutInflater mLInflater = (LayoutInflater) parent.getContext()
                        .getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mLInflater.inflate(R.layout.list_view_v3_item_navigation_subject_selection,
                        parent, false);
                holder = new SubjectViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SubjectViewHolder) view.getTag();
            }
            final SelectableSubject subject = getItem(position);
            holder.iconView.setText(subject.name);
            holder.titleView.setText(subject.translation);
            holder.iconView.setBackgroundColor(subject.color);
            holder.iconView.setTextColor(subject.textColor);
            holder.titleView.setTextColor(defaultTextColor);
            // Replaces the default color set just above: selected subjects get the darker color
            // and unselected ones the lighter.
            holder.titleView.setTextColor(subject.selected ? selectedColor : unselectedColor);
            holder.checkBox.setChecked(subject.selected);
            // INVISIBLE keeps the checkbox's space, so titles stay aligned between selected and
            // unselected rows.
            holder.checkBox.setVisibility(subject.selected ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    /**
     * A SubjectItem with a mutable selected flag, loaded from ZIS_SELECTED_BY_USER and flipped in
     * memory on tap.
     */
    public static final class SelectableSubject extends SubjectItem {
        public boolean selected;

        public SelectableSubject() {
        }
    }

    /**
     * Caches the three child views, which are looked up once per inflated row.
     */
    private static final class SubjectViewHolder {
        public TextView iconView;
        public TextView titleView;
        public ToggleButton checkBox;

        public SubjectViewHolder(final View view) {
            iconView = view.findViewById(R.id.iconITV);
            titleView = view.findViewById(R.id.itemBtn1);
            checkBox = view.findViewById(R.id.checkVisiteIV);
        }
    }
}
