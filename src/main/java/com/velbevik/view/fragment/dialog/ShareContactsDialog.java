/*
 * Dialog that lists a booking's email, phone and website as tappable rows and passes the tapped
 * row to AndroidUtils.handleContactLink. show copies the three values into a nested argument
 * bundle. createCursor rebuilds them into a MatrixCursor with one row per non-blank value, which
 * ContactCursorAdapter renders as a title and an icon text. A tap reads the row's type and value,
 * hands them on, and dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.entity.BookingInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;

public class ShareContactsDialog extends BaseCursorDialogFragment {


    /**
     * Values travel in the fragment arguments under "KY_DATA", so createCursor can rebuild them
     * after the fragment is recreated; a dialog already under this tag is removed first.
     */
    public static void show(FragmentManager fm, BookingInfo contactDetails, String title) {
        BaseDialogFragment.removeExistingDialog(fm, ShareContactsDialog.class.toString());
        ShareContactsDialog fragment = new ShareContactsDialog();
        Bundle args = new Bundle();
        Bundle bundle = new Bundle();

        bundle.putString("email", contactDetails.email);
        bundle.putString("phone", contactDetails.phone);
        bundle.putString("webSite", contactDetails.website);
        args.putBundle("KY_DATA", bundle);
        args.putString(KEY_TITLE_KEY, title);
        fragment.setArguments(args);
        fragment.show(fm, ShareContactsDialog.class.toString());
    }


    @Override
    protected final Cursor createCursor() {
        // CursorAdapter needs the "_id" column; "type" and "value" drive the click, and "title"
        // and "icon" drive the display.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "type", "value", "title", "icon"});
        BookingInfo contactDetails = new BookingInfo();
        Bundle bundle = getArguments().getBundle("KY_DATA");
        contactDetails.email = bundle.getString("email");
        contactDetails.phone = bundle.getString("phone");
        contactDetails.website = bundle.getString("webSite");

        // Blank values are skipped, so a booking with only a phone yields a single row; each type
        // keeps its fixed _id (0, 1 or 2) whatever rows precede it.
        boolean empty = AppUtils.isBlank(contactDetails.email);
        if (!empty) {
            cursor.addRow(new Object[]{0, "email", contactDetails.email, getString(R.string.Email), "2"});
        }
        empty = AppUtils.isBlank(contactDetails.phone);
        if (!empty) {
            cursor.addRow(new Object[]{1, "phone", contactDetails.phone, getString(R.string.Phone), "/"});
        }
        empty = AppUtils.isBlank(contactDetails.website);
        if (!empty) {
            cursor.addRow(new Object[]{2, "webSite", contactDetails.website, getString(R.string.Website), "Q"});
        }

        return cursor;
    }

    @Override
    protected final android.widget.BaseAdapter createAdapter() {
        return new ContactCursorAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to the tapped position, so the column reads
        // below come from that row.
        Cursor cursor = (Cursor) ((ResourceCursorAdapter) adapter).getItem(position);
        if (cursor != null) {
            final String type = cursor.getString(cursor.getColumnIndex("type"));
            final String value = cursor.getString(cursor.getColumnIndex("value"));
            getArguments().getString(KEY_TITLE_KEY);
            AndroidUtils.handleContactLink(type, value, (BaseMtripActivity) getActivity());
        }
        // Dismisses whether or not a row was found.
        dismiss();
    }

    @Override
    protected final int getRequestCode() {
        return 10493;
    }

    private static final String KEY_TITLE_KEY = "title_key";

    /**
     * Built once per inflated row and stored as the view's tag, so bindView can reuse the lookups
     * and the dark grey text colour.
     */
    static final class ViewHolder {
        public final TextView titleView;
        public final TextView iconView;

        public ViewHolder(View view) {
            Context context = view.getContext();
            titleView = (TextView) view.findViewById(R.id.itemBtn1);
            int color = AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
            titleView.setTextColor(color);
            iconView = (TextView) view.findViewById(R.id.iconITV);
            iconView.setTextColor(color);
        }
    }

    private final class ContactCursorAdapter extends ResourceCursorAdapter {

        private int titleColumn;
        private int iconColumn;

        private ContactCursorAdapter() {
            // Starts with no cursor and the application context; column indexes stay unset until a
            // cursor arrives through changeCursor or swapCursor.
            super(ShareContactsDialog.this.getActivity().getApplicationContext(), R.layout.list_view_v3_item, null, 0);
            updateColumnIndexes(null);
        }

        /**
         * A null cursor keeps the previously resolved indexes.
         */
        private void updateColumnIndexes(Cursor cursor) {
            if (cursor == null) {
                return;
            }
            titleColumn = cursor.getColumnIndex("title");
            iconColumn = cursor.getColumnIndex("icon");
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View result = LayoutInflater.from(context).inflate(R.layout.list_view_v3_item, parent, false);
            result.setTag(new ViewHolder(result));
            return result;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Relies on titleColumn and iconColumn having been resolved from the current cursor.
            holder.titleView.setText(cursor.getString(titleColumn));
            holder.iconView.setText(cursor.getString(iconColumn));
        }

        @Override
        public final void changeCursor(Cursor cursor) {
            // Indexes are refreshed before the superclass swaps in the cursor and triggers a
            // rebind, so bindView never reads with stale column positions.
            updateColumnIndexes(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public final Cursor swapCursor(Cursor cursor) {
            updateColumnIndexes(cursor);
            return super.swapCursor(cursor);
        }
    }
}
