package com.velbevik.view.component.sections;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.adapter.decorator.ItemDecorationProvider;
import com.velbevik.view.component.list.StickyCursorAdapter;

/**
 * Enhanced CursorAdapter implementation that supports cursor position dislocation managing sections
 */
public abstract class SectionedCursorAdapter<VH extends RecyclerView.ViewHolder> extends StickyCursorAdapter<VH> implements ItemDecorationProvider<VH> {

    /**
     * Flag that "logically" tell if current cursor has sections/groups information
     */
    private boolean hasSections;

    /**
     * Negative, so they stay apart from the 0 and 1001 that getItemViewType returns for headers
     * and rows. -1 is left free as the cache-miss marker used in isSectionHeader.
     */
    public static final int VIEW_TYPE_SECTION = -1000;
    public static final int VIEW_TYPE_EMPTY = -1001;
    public static final int VIEW_TYPE_NORMAL = -1002;
    public static final int VIEW_TYPE_FOOTER = -1003;

    /**
     * Each implementation is responsible to provide how many type of views, apart of empty
     * views, section header views, list can recycle/reuse based on cursor needs
     */
    private int viewTypeCount;

    /**
     * Current calculated section count
     */
    private int sectionCount;

    /**
     * Flag to active empty view support in list
     */
    private boolean emptyEnabled = false;
    private boolean sectioned = false;
    private boolean footerEnabled = false;
    private SparseArray<Section> sections;

    /**
     * Cache used by {@link #resolveSectionType(int)} method to improve
     * recycling efficiency
     */
    private final SparseIntArray viewTypeCache = new SparseIntArray();

    /**
     * Class constructor.
     * 
     * @param viewTypes
     *            value to be returned by method {@link #getViewTypeCount()}
     */
    public SectionedCursorAdapter(final Cursor c, final int viewTypes) {
        super(c);
        viewTypeCount = viewTypes;
        sections = new SparseArray<>();
        sectionCount = 0;
    }

    /**
     * class constructor. view type count will be fixed to 1
     */
    public SectionedCursorAdapter() {
        this(null, 1);
        viewTypeCount = 1;
    }

    /**
     * Changes current list of sections of current cursor
     * 
     * @param sections
     *            list of {@link Section} object.
     */
    public final void setSections(final SparseArray<Section> sections) {
        // The old array is emptied in place, so a caller still holding it sees it cleared. The
        // type cache is cleared too, because header positions depend on the sections.
        if (this.sections != null) {
            this.sections.clear();
        }
        if (viewTypeCache != null) {
            viewTypeCache.clear();
        }
        // Stored as given, not copied. setSectioned must be called after this, because it only
        // turns on when the array is non-empty.
        this.sections = sections;
    }

    public final void setFooterEnabled(boolean footer) {
        footerEnabled = footer;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is checked first, so the last position is a footer even if a header would
        // fall there.
        return isFooterPosition(position) ? VIEW_TYPE_FOOTER :
                isHeader(position) ? 0 : 1001;
    }

    private boolean isFooterPosition(int position) {
        // Relies on getItemCount already counting the footer slot.
        return footerEnabled && position == getItemCount() - 1;
    }

    /**
     * The header of section i sits at the sum of the item counts of earlier sections, plus i.
     * Example: counts 3 and 2 put headers at 0 and 4, with rows at 1-3 and 5-6. Any position that
     * is not a header is a normal row.
     */
    private int resolveSectionType(final int position) {
        int dislocation = 0;
        for (int i = 0; i < sections.size(); i += 1) {
            final Section sect = sections.valueAt(i);
            final int itemCount = sect.itemCount;
            final int sectStart = sect.startPosition;
            if (position == dislocation + i) {
                // A section with no items gives an empty view only when empty support is on.
                return emptyEnabled && itemCount <= 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_SECTION;
            }
            if (sectStart > position || i == sections.size() - 1) {
                break;
            }
            dislocation += itemCount;
        }
        return VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Without headers or a footer, adapter and cursor positions match, so the parent binds.
        // Otherwise the subclass gets the cursor unmoved, with the adapter position, and must map
        // it itself.
        if (!sectioned && !footerEnabled) {
            super.onBindViewHolder(holder, position);
        } else {
            Cursor c = getCursor();
            onBindViewHolder(holder, c, position);
        }
    }

    /**
     * returns the current valid cursor item id
     */
    @Override
    public long getItemId(int position) {
        if (footerEnabled && position == getItemCount() - 1) {
            return -4004252;
        }

        if (isHeader(position)) {
            // Header ids count down from Integer.MAX_VALUE by the index of the section keyed at
            // this position.
            return Integer.MAX_VALUE - sections.indexOfKey(position);
        }

        // Rows use the cursor row id once the header slots are subtracted.
        return super.getItemId(toCursorPosition(position));
    }

    @Override
    public int getItemCount() {
        // One slot per cursor row, one per section header and one for the footer. Example: 10
        // rows, 3 sections and a footer give 14.
        int size = super.getItemCount();
        return !sectioned ? size + (footerEnabled ? 1 : 0) :
            size + sectionCount + (footerEnabled ? 1 : 0);
    }

    /**
     * overrides {@code swapCursor} reading the section count of the new
     * cursor and updating the {@link #hasSections} flag
     */
    @Override
    public Cursor swapCursor(final Cursor newCursor) {
        // manages section counter
        if (sectioned) {
            // The count comes from the SECTION_COUNT column of the current row. A null or empty
            // cursor, or a missing column, gives 0; negative values are clamped to 0.
            int tempSectionCount = 0;
            // check current cursor for sections
            if (sectioned && newCursor != null && newCursor.getCount() > 0) {
                // cursor is prepared, check if not moved, move to first position
                if (newCursor.getPosition() == -1) {
                    // A cursor that was already moved is read where it stands; only an unmoved one
                    // is put on its first row.
                    newCursor.moveToFirst();
                }

                final int column = newCursor.getColumnIndex("SECTION_COUNT");
                if (column != -1) {
                    tempSectionCount = newCursor.getInt(column);
                    tempSectionCount = Math.max(0, tempSectionCount);
                }
            }

            sectionCount = Math.max(0, tempSectionCount);
            // Refreshed only while sectioned; otherwise the previous count is kept.
            hasSections = sectionCount > 0 ? sectioned : false;
        }

        return super.swapCursor(newCursor);
    }

    /**
     * check if given or converted position is one of the list of section
     * positions
     * 
     * @param position
     *            element adapter position
     * @return true if passed position is a section header, false otherwise
     */
    @Override
    public final boolean isHeader(int position) {
        if (!sectioned || isFooterPosition(position)) return false;

        //optimize cache checks

        int type = viewTypeCache.get(position, -1);
        // -1 marks a miss. The cache is keyed by adapter position and is cleared only by
        // setSections and clearSections.
        if (type == -1) {
            type = resolveSectionType(position);
            viewTypeCache.put(position, type);
        }

        if (type == VIEW_TYPE_EMPTY && !emptyEnabled) {
            return false;
        }

        // Anything that is not a normal row counts as a header, including empty sections when they
        // are allowed.
        return type == VIEW_TYPE_NORMAL ? sectioned && false : sectioned && true;
    }

    @Override
    public final int getSpanCount() {
        return viewTypeCount;
    }

    @Override
    public final int getPositionInSection(int mappedPosition) {
        return toCursorPosition(mappedPosition);
    }

    @Override
    public final boolean hasHeaders() {
        return sectioned;
    }

    /**
     * sets the section flag; it stays off when sections are not supported
     * or no sections are set
     *
     * @param val
     */
    public final void setSectioned(boolean val) {
        // Stays false when sections are unsupported or none are set, whatever value is passed.
        val = val && supportsSections() && sections != null && sections.size() > 0;
        sectioned = val;
    }

    /**
     * @param position cursor position
     * @return the id of the cursor row at the given position, -1001 if the cursor can't be moved there
     */
    @Override
    public final long getSectionKey(int position) {
        Cursor c = getCursor();
        AndroidUtils.noOp();
        // Moves the shared cursor, so callers relying on its position must reposition it. Returns
        // -1001 when the position is out of range.
        boolean done = c.moveToPosition(position);
        if (!done) return -1001;
        return getCursorId(c);
    }

    protected abstract long getCursorId(Cursor c);

    protected boolean supportsSections() {
        return true;
    }

    @Override
    public final int toCursorPosition(int dislocated) {
        if (!sectioned) {
            return dislocated;
        }

        // Subtracts the number of headers that come before the position. Example: with counts 3
        // and 2, adapter 5 gives cursor 3; the header at 4 also gives 3, the first row of its
        // section.
        int cursorPosition = dislocated;
        int dislocation = 0;
        final int size = sections.size();
        for (int i = 0; i < size; i++) {
            final Section sect = sections.get(i);
            final int itemCount = sect.itemCount;
            final int sectStart = sect.startPosition;

            // dislocation holds the item count of all the previous sections
            if (dislocated == dislocation + i || sectStart > dislocated) {
                cursorPosition = dislocated - i;
                break;
            }
            if (i == size - 1) {
                // Past the last header, all size headers come before the position.
                cursorPosition = dislocated - i - 1;
                break;
            }
            dislocation += itemCount;
        }

        return cursorPosition;
    }

    @Override
    public final long getSectionKeyAt(int position) {
        return getSectionKey(position);
    }

    @Override
    public final void clearSections() {
        if (sections != null) {
            sections.clear();
        }
        if (viewTypeCache != null) {
            viewTypeCache.clear();
        }
    }

    /**
     * Special {@link android.support.v7.widget.RecyclerView.ViewHolder} to use
     * for sections with {@link StaggeredGridLayoutManager.LayoutParams} for
     * spanning header views on all layout columns
     */
    public static final class FullSpanViewHolder extends RecyclerView.ViewHolder {

        /**
         * Class constructor. {@link StaggeredGridLayoutManager.LayoutParams}
         * will be automatically passed to layout parameters and views will be
         * set to span on FULL columns
         * 
         * @param itemView
         *            the inflated item view
         */
        public FullSpanViewHolder(final View itemView) {
            super(itemView);
            // Replaces any layout params the view had. Full span only takes effect under
            // StaggeredGridLayoutManager.
            final StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setFullSpan(true);
            itemView.setLayoutParams(lp);
        }
    }

    /**
     * Simple class to model a section
     * 
     */
    public static final class Section {
        /**
         * Number of items in this section
         */
        int itemCount;
        /**
         * Start position of this section
         */
        int startPosition;

        /**
         * Class constructor
         * 
         * @param itemCount
         * @param startPosition
         */
        public Section(final int itemCount, final int startPosition) {
            super();
            this.itemCount = itemCount;
            this.startPosition = startPosition;
        }
    }

}
