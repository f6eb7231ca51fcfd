/*
 * Lists booking types for the main voyage in a recycler dialog and reports the tapped type's key
 * to a listener. loadData calls buildBookingTypes, which fills tripEmail and forwardInfo and
 * returns the items; createAdapter wraps that list. The adapter uses a forward-email layout for
 * the item keyed "forward_email" and a navigation row for the others. Tapping a row notifies
 * OnBookingTypeSelectedListener on the parent fragment, else the activity, then dismisses; tapping
 * the forward address copies it to the clipboard on a background task.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.SubjectItem;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Prompts the user to select a booking type.
 */
public class BookingTypeDialog extends RecyclerListFragment {

    /**
     * Forward address from GroupInfo, or empty when no group exists; set in buildBookingTypes and
     * read by the forward-email holder and its click.
     */
    private String tripEmail;
    /**
     * Email of the loaded user, shown in the forward-email instructions.
     */
    private String forwardInfo;

    @Override
    protected final RecyclerView.Adapter createAdapter(Object data) {
        // Unchecked cast: data must be the list that loadData builds.
        final ArrayList<BookingTypeItem> bookingTypeData = (ArrayList<BookingTypeItem>)data;
        BookingTypeAdapter adapter = new BookingTypeAdapter(bookingTypeData);

        return adapter;
    }

    @Override
    protected final Object loadData() {
        ArrayList<BookingTypeItem> bookingTypeData = buildBookingTypes();

        return bookingTypeData;
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation.
     */
    public static void show(FragmentManager fragmentManager) {
        // Replaces any dialog under this tag unconditionally; showIfNotShown is the variant that
        // keeps an existing one.
        BaseDialogFragment.removeExistingDialog(fragmentManager, BookingTypeDialog.class.toString());

        BookingTypeDialog dialog = new BookingTypeDialog();
        dialog.setArguments(new Bundle());

        dialog.show(fragmentManager, BookingTypeDialog.class.toString());
    }

    /**
     * @param fragmentManager a fragment manager used in the dialog creation.
     */
    public static void showIfNotShown(FragmentManager fragmentManager) {
        try {
            // A fragment already under this tag means a dialog is present, so nothing new is
            // shown.
            final Fragment fragment = fragmentManager.findFragmentByTag(BookingTypeDialog.class.toString());

            if (fragment != null) {
                return;
            }
        } catch (Exception ex) {
            // A failed lookup is reported but the dialog is still shown below.
            AndroidUtils.reportException(ex, false);
        }

        BaseDialogFragment.removeExistingDialog(fragmentManager, BookingTypeDialog.class.toString());

        BookingTypeDialog dialog = new BookingTypeDialog();
        dialog.setArguments(new Bundle());

        dialog.show(fragmentManager, BookingTypeDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The white background is applied only if recyclerView is already set when the dialog is
        // built.
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(Color.WHITE);
        }

        return dialog;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (recyclerView != null) {
            // Detaches the adapter on loader reset, except while the activity is finishing.
            if (!isActivityFinishing()) {
                recyclerView.setAdapter(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        tripEmail = null;
        forwardInfo = null;
    }

    private ArrayList<BookingTypeItem> buildBookingTypes() {
        final ArrayList<BookingTypeItem> items = new ArrayList<>();

        int row = 1; // Positing based on 1.
        Cursor cursor = null;

        // A failed activity cast or any other exception here is reported, and the items gathered
        // so far are returned, possibly none.
        try {
            final Context context = getContext();
            final BaseMtripActivity activity      = (BaseMtripActivity)getActivity();
            final TripDao dao = TripDao.getInstance(activity.getApplicationContext());
            final VoyageInfo voyage = VoyageQueries.getMainVoyage(dao);

            // The forward-email row needs tours or flights plus non-blank trip and user emails;
            // when added it takes position 1.
            if (voyage != null && (voyage.hasTours || voyage.hasFlights)) {
                final GroupInfo group = GroupInfo.load(TripDao.getInstance(getContext()));

                tripEmail = group == null ? "" : group.forwardEmail;
                forwardInfo = activity.getPreferences().loadUser(context).getEmail(context);

                if (!AppUtils.isBlank(tripEmail) && !AppUtils.isBlank(forwardInfo)) {
                    // Its title is never drawn, because onBindViewHolder skips the forward-email
                    // view type.
                    items.add(new BookingTypeItem("forward_email", getString(R.string.Accommodation), row, context));

                    row += 1;
                }
            }

            if (voyage != null && voyage.hasTours) {
                items.add(new BookingTypeItem("accommodation", getString(R.string.Accommodation), row, context));

                row += 1;
            }

            // Flights add three consecutive rows. Example: tours, flights and both emails give
            // forward 1, accommodation 2, plane 3, car 4, train 5; flights alone give plane 1, car
            // 2, train 3.
            if (voyage != null && voyage.hasFlights) {
                items.add(new BookingTypeItem("Plane", getString(R.string.Flight), row, context));
                items.add(new BookingTypeItem("Car", getString(R.string.Car_rental), row + 1, context));
                items.add(new BookingTypeItem("Train", getString(R.string.Train), row + 2, context));
            }
        } catch (Exception ex) {
            AndroidUtils.reportException(ex, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }

        return items;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.recycler_view_dialog;
    }

    /**
     * Handles event when a booking type is selected.
     */
    public interface OnBookingTypeSelectedListener {
        /**
         * @param type The booking type
         */
        void onBookingTypeSelected(String type);
    }

    /**
     * The booking type data
     */
    public static final class BookingTypeItem extends SubjectItem {
        /**
         * Drives both the view-type choice and the key sent to the listener.
         */
        String key;
        String title;
        boolean enabled;

        /**
         * The icon code is derived from the key by TripUtils; every item starts enabled and
         * buildBookingTypes never disables one.
         */
        public BookingTypeItem(String key, String title, int position, Context context) {
            super();

            this.position = position;
            this.key = key;
            this.title = title;
            this.icon = TripUtils.getTransportIconCode(key);
            this.textColor = AndroidUtils.getColorCompat(context, R.color.darkGreyColor);
            this.iconColor = AndroidUtils.getColorCompat(context, R.color.mainColor);
            this.enabled = true;
        }
    }

    protected final class BookingTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Resolved once when the adapter is built; enabled titles use the dark color, disabled
         * titles the light one.
         */
        private final int darkTextColor;
        private final int lightTextColor;
        private final List<BookingTypeItem> items;

        private BookingTypeAdapter(List<BookingTypeItem> data) {
            this.items = data;

            darkTextColor = AndroidUtils.getColorCompat(getContext(), R.color.darkGreyColor);
            lightTextColor = AndroidUtils.getColorCompat(getContext(), R.color.lightGreyColor);
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = (LayoutInflater)getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Type 1 comes from getItemViewType for the forward-email key; every other item uses
            // type 2.
            if (viewType == 1) {
                return new ForwardEmailViewHolder(inflater.inflate(
                        R.layout.forward_email_layout, parent, false));
            } else {
                return new NavItemViewHolder(inflater.inflate(
                        R.layout.list_view_v3_item_navigation, parent, false));
            }
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final int viewType = getItemViewType(position);

            // The forward-email holder filled its texts in its constructor from tripEmail and
            // forwardInfo as they were then, so binding leaves it unchanged.
            if (viewType == 1) {
                // Do nothing...
            } else {
                final NavItemViewHolder viewHolder = (NavItemViewHolder) holder;
                final BookingTypeItem item = getItemAt(position);

                if (item != null) {
                    // Stored on the holder so a click reports the key of the item currently bound,
                    // which changes when the holder is recycled.
                    viewHolder.bookingTypeKey = item.key;

                    viewHolder.iconView.setEnabled(item.enabled);
                    viewHolder.titleView.setEnabled(item.enabled);
                    viewHolder.iconView.setTextColor(item.iconColor);

                    if (item.enabled) {
                        viewHolder.titleView.setTextColor(darkTextColor);
                    } else {
                        viewHolder.titleView.setTextColor(lightTextColor);
                    }

                    viewHolder.iconView.setText(item.icon);
                    viewHolder.titleView.setText(item.title);
                }
            }
        }

        @Override
        public final int getItemViewType(int position) {
            final BookingTypeItem item = getItemAt(position);
            int viewType = 2;

            if (item != null) {
                // Case-insensitive match; a missing item falls back to type 2.
                final boolean isForwardEmailItem = "forward_email".equalsIgnoreCase(item.key);

                viewType = isForwardEmailItem ? 1 : 2;
            }

            return viewType;
        }

        @Override
        public final int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        private BookingTypeItem getItemAt(int position) {
            BookingTypeItem item = null;

            // Positions at or past the end yield null instead of throwing.
            if (items != null && position < items.size()) {
                item = items.get(position);
            }

            return item;
        }

        private final class ForwardEmailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView emailView;
            public TextView userEmailView;

            public ForwardEmailViewHolder(View view) {
                super(view);

                emailView = (TextView) view.findViewById(R.id.emailTV);
                emailView.setText(tripEmail);
                emailView.setOnClickListener(this);

                final TextView forwardInsView = (TextView) view.findViewById(R.id.forwardInsTv);
                // Formatted with an empty argument, so the address itself appears only in
                // emailView.
                forwardInsView.setText(getString(R.string.Forward_your_confirmation_email_to_STRING, ""));

                userEmailView = (TextView) view.findViewById(R.id.userEmailTV);
                userEmailView.setText(getString(R.string.Please_make_sure_to_send_it_from_STRING__and_that_the_booking_dates_fall_within_the_trip_dates,
                        forwardInfo));
            }

            @Override
            public final void onClick(final View view) {
                // Returns without copying when tripEmail is blank.
                final boolean isEmail = AppUtils.isBlank(tripEmail);

                if (isEmail) {
                    return;
                }

                final ClipboardManager clipboard = (ClipboardManager)getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                // onPreExecute disables the tapped view, doInBackground copies on a worker thread,
                // and onPostExecute re-enables it with a notice only on success while the activity
                // is not finishing; otherwise the view stays disabled.
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] params) {
                        return copyToClipboard();
                    }

                    // Returns true after setting the clip, or false after reporting the exception.
                    private Boolean copyToClipboard() {
                        final Boolean result;

                        try {
                            final ClipData clip = ClipData.newPlainText("text", tripEmail);

                            clipboard.setPrimaryClip(clip);

                            result = true;
                        } catch (Exception ex) {
                            AndroidUtils.reportException(ex, false);

                            return false;
                        }

                        return result;
                    }

                    @Override
                    protected final void onPostExecute(Object o) {
                        final Boolean result = (Boolean) o;

                        super.onPostExecute(result);

                        // result is true inside this branch, so setEnabled(result) re-enables the
                        // view.
                        if (!isActivityFinishing() && result != null && result) {
                            TripUtils.showNoticeResource(getActivity(), R.string.Email_has_been_copied_to_your_clipboard);

                            view.setEnabled(result);
                        }
                    }

                    @Override
                    protected final void onPreExecute() {
                        super.onPreExecute();

                        // Disable the button.
                        view.setEnabled(false);
                    }
                }.execute();
            }
        }

        /**
         * Handles booking item click
         */
        private final class NavItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public String bookingTypeKey;
            public TextView iconView;
            public TextView titleView;

            public NavItemViewHolder(View view) {
                super(view);

                view.setOnClickListener(this);
                view.setBackgroundResource(R.drawable._list_view_item_bkg_selector);

                iconView = (TextView)view.findViewById(R.id.iconITV);
                iconView.setTypeface(FontCache.getMtripFont(getContext()));
                iconView.setBackgroundColor(Color.TRANSPARENT);

                titleView = (TextView)view.findViewById(R.id.itemBtn1);
            }

            @Override
            public final void onClick(View view) {
                try {
                    // The return inside try still runs the finally block, so every tap dismisses
                    // the dialog: blank key, no listener or a throwing listener alike.
                    final boolean isBlankKey = AppUtils.isBlank(bookingTypeKey);

                    if (isBlankKey) {
                        return;
                    }

                    // The parent fragment is tried before the activity, so a key reaches at most
                    // one listener.
                    if (getParentFragment() instanceof OnBookingTypeSelectedListener) {
                        ((OnBookingTypeSelectedListener)getParentFragment())
                                .onBookingTypeSelected(bookingTypeKey);
                    } else if (getActivity() instanceof OnBookingTypeSelectedListener) {
                        ((OnBookingTypeSelectedListener)getActivity())
                                .onBookingTypeSelected(bookingTypeKey);
                    }
                } catch (Exception ex) {
                    AndroidUtils.reportException(ex, false);
                } finally {
                    dismiss();
                }
            }
        }
    }
}
