/*
 * Binds each row of a caller-supplied cursor to a tile holder. The row's subject id, type,
 * category id and label are copied into holder fields, which the holder's click handler then uses.
 * The adapter moves the cursor only to bind and never closes it, and it reports zero tiles once
 * the cursor is null or closed. Clicks go to the ActionListener, which may be null.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.FontCache;

/**
 * The guide home tiles, one per row of GuideSubject.buildScreenItemCursor: the name on the
 * subject colour with its symbol. The geofence tile toggles alerts; every other tile asks for
 * its action.
 */
public final class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.TileHolder> {

    public interface ActionListener {
        void onActivated();

        void onActionRequested(int pk, String label, String subjectTitle, int animationType);
    }

    private final Cursor cursor;
    private final ActionListener listener;
    private final Context context;

    public GuideAdapter(final Cursor cursor, final ActionListener listener, final Context context) {
        this.cursor = cursor;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        // A closed cursor counts as empty, so a list refreshed after the caller closes it shows no
        // tiles instead of failing.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public final TileHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_subject_tile_row, parent, false));
    }

    @Override
    public final void onBindViewHolder(final TileHolder holder, final int position) {
        // The shared cursor is positioned on this tile's row before any column is read.
        cursor.moveToPosition(position);
        holder.subjectId = cursor.getInt(cursor.getColumnIndex("SUBJECT_ID_MTRIP_1"));
        holder.type = cursor.getString(cursor.getColumnIndex("SUBJECT_TYPE"));
        holder.categoryId = cursor.getInt(cursor.getColumnIndex("ARTICLE_CATGORY_MTRIP"));
        holder.label = cursor.getString(cursor.getColumnIndex("SUBJECT_1"));
        if ("weather".equalsIgnoreCase(holder.type)) {
            // this row carries the string id of its title, not the title
            holder.label = context.getString(cursor.getInt(cursor.getColumnIndex("SUBJECT_1")), "");
        }
        holder.nameView.setText(holder.label);
        // Background and icon colours are stored in the row as int colour values; the icon colour
        // is used for both the symbol and the name.
        holder.itemView.setBackgroundColor(cursor.getInt(cursor.getColumnIndex("subject_bkg_1")));
        final int iconColor = cursor.getInt(cursor.getColumnIndex("SUBJECT_ICON_COLOR1"));
        holder.symbolView.setText(cursor.getString(cursor.getColumnIndex("SUBJECT_SYMBOLE")));
        // The symbol text is drawn with the subject symbol font from FontCache.
        holder.symbolView.setTypeface(FontCache.getMtripSubjectsFont(context));
        holder.symbolView.setTextColor(iconColor);
        holder.nameView.setTextColor(iconColor);
    }

    /**
     * This is an inner class so it can reach the adapter's listener. Its fields are overwritten on
     * each bind, so a recycled holder reports the row it last showed.
     */
    final class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView symbolView;
        int subjectId;
        int categoryId;
        String type;
        String label;

        TileHolder(final View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.titleNameTV);
            symbolView = (TextView) view.findViewById(R.id.symbolTV);
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(final View view) {
            if (listener == null) {
                return;
            }
            if ("GEOFENCE".equalsIgnoreCase(type)) {
                listener.onActivated();
            } else {
                // The arguments fill pk, label, subjectTitle and animationType in order with the
                // subject id, the label, the row's type and its category id.
                listener.onActionRequested(subjectId, label, type, categoryId);
            }
        }
    }
}
