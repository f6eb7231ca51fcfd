/*
 * Shows a centered list dialog of the group's contact entries (phones, then emails, then
 * websites), plus an optional row for messaging the agency, and routes a tap to the matching
 * action. loadItems builds ContactItem rows from the stored group contacts and the main voyage,
 * and createAdapter wraps that list in ContactAdapter. On click, the adapter passes the row's type
 * and method to AndroidUtils.handleContactLink. For the talk_to_us row, it first reloads the main
 * voyage on a background task, then opens the agency screen and dismisses the dialog.
 */
package com.velbevik.view.fragment.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.VoyageImporter;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GroupInfo;
import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;
import com.velbevik.model.travel.VoyageMenuItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.RecyclerListDialogFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Silences the lint warning for the anonymous AsyncTask created in ContactViewHolder.onClick,
 * which keeps references to this fragment while it runs.
 */
@SuppressLint("StaticFieldLeak")
public class ContactMenuDialog extends RecyclerListDialogFragment<ContactMenuDialog.ContactItem> {

    /**
     * Any dialog already registered under the same tag is removed through
     * BaseDialogFragment.removeExistingDialog before a fresh instance is shown under that tag. The
     * argument bundle stays empty because loadItems reads everything from storage.
     */
    public static void showContactMenu(FragmentManager fm) {
        final String tag = ContactMenuDialog.class.toString();
        BaseDialogFragment.removeExistingDialog(fm, tag);
        final ContactMenuDialog menu = new ContactMenuDialog();
        final Bundle args = new Bundle();
        menu.setArguments(args);
        menu.show(fm, tag);
    }

    @Override
    protected final RecyclerView.Adapter createAdapter(ArrayList<ContactItem> dataList) {
        return new ContactAdapter(dataList);
    }

    /**
     * Rows come in a fixed order: every phone, then every email, then every website from the
     * group's contact JSON, then the agency row if the main voyage has one. Ids start at 1 and
     * rise by one per contact row. For example, two phones and one email get ids 1, 2 and 3, and
     * the agency row gets 4. A missing group, contact object or array contributes no rows, so the
     * list can be empty.
     */
    @Override
    public final ArrayList<ContactItem> loadItems() {
        final ArrayList<ContactItem> list = new ArrayList<>();

        int id = 1;

        final GroupInfo group = GroupInfo.load(TripDao.getInstance(getContext()));
        final JSONObject contacts = group != null ? group.groupContacts : null;
        if (contacts != null) {
            JSONArray phones = contacts.optJSONArray("phone");
            // The null check sits in the loop condition, so an absent array gives zero iterations.
            // Only the first entry of each kind gets the section heading text and showTitle=true,
            // which onBindViewHolder uses to show the heading and icon once per section.
            for (int i = 0; phones != null && i < phones.length(); i++) {
                JSONObject phone = phones.optJSONObject(i);
                // Arguments map to title, method, label, type, icon, id and showTitle.
                // contact_method becomes the value handed to handleContactLink on tap, and
                // contact_label the label line shown for phones. optString yields an empty string
                // for a missing key, so blank fields are hidden at bind time.
                list.add(new ContactItem(i == 0 ? getString(R.string.Phone) : "", phone.optString("contact_method"), phone.optString("contact_label"), "phone", "/", id++, i == 0));
            }

            JSONArray emails = contacts.optJSONArray("email");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                JSONObject email = emails.optJSONObject(i);
                list.add(new ContactItem(i == 0 ? getString(R.string.Email) : "", email.optString("contact_method"), email.optString("contact_label"), "email", "\u00f6", id++, i == 0));
            }

            JSONArray weblinks = contacts.optJSONArray("website");
            for (int i = 0; weblinks != null && i < weblinks.length(); i++) {
                JSONObject weblink = weblinks.optJSONObject(i);
                list.add(new ContactItem(i == 0 ? getString(R.string.Website) : "", weblink.optString("contact_method"), weblink.optString("contact_label"), "website", "Q", id++, i == 0));
            }
        }

        // The agency row exists only when the main voyage offers a message-agency menu item. Its
        // name is the visible text and its method and label are empty. showTitle is true so its
        // symbol is drawn as the icon.
        VoyageInfo voyageInfo = VoyageQueries.getMainVoyage(TripDao.getInstance(getContext()));
        VoyageMenuItem msgAgency = voyageInfo != null ? voyageInfo.findMessageAgencyItem() : null;
        if (msgAgency != null) {
            // id is passed without incrementing because no row follows.
            list.add(new ContactItem(msgAgency.name, "", "", "talk_to_us", msgAgency.symbol, id, true));
        }

        return list;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    protected final boolean usesDefaultLayoutManager() {
        return true;
    }

    /**
     * Adapter over the list from loadItems. A null list gives a count of 0, and getItem then
     * returns null for every position.
     */
    private final class ContactAdapter extends RecyclerView.Adapter {
        private final ArrayList<ContactItem> items;

        private ContactAdapter(ArrayList<ContactItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater comes from the host activity, so rows can only be created while the
            // fragment is attached.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.item_group_contact_menu, parent, false);
            return new ContactViewHolder(convertView);
        }

        /**
         * Holds the four text views of one row. position is written by onBindViewHolder and read
         * by onClick to find the row's item, because a holder is reused for different positions as
         * the list scrolls.
         */
        final class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView contentView;
            final TextView sectionTitleView;
            final TextView titleView;
            final TextView iconView;

            public int position;

            public ContactViewHolder(View itemView) {
                super(itemView);

                contentView = (TextView) itemView.findViewById(R.id.group_contact_item_content_tv);
                sectionTitleView = (TextView) itemView.findViewById(R.id.group_contact_section_title_Tv);
                titleView = (TextView) itemView.findViewById(R.id.group_contact_item_title_tv);
                iconView = (TextView) itemView.findViewById(R.id.iconITV);

                itemView.setOnClickListener(this);
            }

            /**
             * Does nothing when position falls outside the list. Every type except talk_to_us goes
             * straight to handleContactLink, and the dialog stays open afterwards.
             */
            @Override
            public final void onClick(View view) {
                ContactItem item = getItem(position);
                if (item != null) {
                    if ("talk_to_us".equalsIgnoreCase(item.type)) {
                        new AsyncTask() {
                            @Override
                            protected final Object doInBackground(Object[] objects) {
                                return loadTravelInfo();
                            }

                            @Override
                            protected final void onPostExecute(Object result) {
                                // result is null when loadTravelInfo caught an exception. It is
                                // only passed to super, so navigation proceeds whether or not the
                                // load succeeded.
                                super.onPostExecute((VoyageInfo) result);

                                // Checked after the background load returns. When isActivityFinishing() is
                                // true, there is no navigation and no dismiss.
                                boolean busy = isActivityFinishing();
                                if (!busy) {
                                    // An exception from VoyageImporter.stubSetup is reported but
                                    // does not stop the navigation and dismiss that follow.
                                    try {
                                        getActivity();
                                        VoyageImporter.stubSetup();
                                    } catch (Exception e) {
                                        AndroidUtils.reportException(e, busy);
                                    }

                                    Navigator.openYourAgency((BaseMtripActivity) getActivity());
                                    dismiss();
                                }
                            }

                            // Runs on the background thread. Any exception from the query is
                            // reported and turns into a null result instead of ending the task.
                            private VoyageInfo loadTravelInfo() {
                                VoyageInfo voyageInfo = null;
                                try {
                                    voyageInfo = VoyageQueries.getMainVoyage(TripDao.getInstance(getContext()));
                                } catch (Exception e) {
                                    AndroidUtils.reportException(e, false);
                                }
                                return voyageInfo;
                            }
                        }.execute();
                    } else {
                        AndroidUtils.handleContactLink(item.type, item.method, (BaseMtripActivity) getActivity());
                    }
                }
            }
        }

        /**
         * Phone rows show up to three lines (section heading, label, number), each hidden when
         * blank. Other types hide the heading and label and put title in the content line.
         * Visibility is set in both branches because a recycled holder otherwise keeps the state
         * of its previous row.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContactItem item = getItem(position);
            if (item == null) {
                return;
            }

            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            viewHolder.position = position;

            boolean isPhone = "phone".equalsIgnoreCase(item.type);
            if (isPhone) {
                if (AppUtils.isBlank(item.title)) {
                    viewHolder.sectionTitleView.setVisibility(View.GONE);
                } else {
                    viewHolder.sectionTitleView.setVisibility(View.VISIBLE);
                    viewHolder.sectionTitleView.setText(item.title);
                }

                if (AppUtils.isBlank(item.label)) {
                    viewHolder.titleView.setVisibility(View.GONE);
                } else {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(item.label);
                }

                if (AppUtils.isBlank(item.method)) {
                    viewHolder.contentView.setVisibility(View.GONE);
                } else {
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    viewHolder.contentView.setText(item.method);
                }
            } else {
                viewHolder.sectionTitleView.setVisibility(View.GONE);
                viewHolder.titleView.setVisibility(View.GONE);
                if (AppUtils.isBlank(item.title)) {
                    viewHolder.contentView.setVisibility(View.GONE);
                } else {
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    viewHolder.contentView.setText(item.title);
                }
            }

            // The icon shows only on a section's first row (showTitle) with a non-blank icon.
            // INVISIBLE rather than GONE keeps the space the icon view occupies on the other rows.
            if (item.showTitle && !AppUtils.isBlank(item.icon)) {
                viewHolder.iconView.setVisibility(View.VISIBLE);
                viewHolder.iconView.setText(item.icon);
            } else {
                viewHolder.iconView.setVisibility(View.INVISIBLE);
            }

            // The agency symbol comes from the voyage menu and is drawn with the ancillaries font;
            // contact icons use the main icon font. The typeface is set on every bind so a
            // recycled holder never keeps the wrong one.
            if ("talk_to_us".equalsIgnoreCase(item.type)) {
                viewHolder.iconView.setTypeface(FontCache.getMtripAncillariesFont(getMenuDialog().getContext()));
            } else {
                viewHolder.iconView.setTypeface(FontCache.getMtripFont(getMenuDialog().getContext()));
            }
        }

        /**
         * Returns the id assigned in loadItems, or -1 for a position outside the list.
         */
        @Override
        public final long getItemId(int position) {
            ContactItem item = getItem(position);
            return item != null ? item.id : -1;
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * Bounds-checks the position so callers get null instead of an IndexOutOfBoundsException.
         */
        private ContactItem getItem(int position) {
            return position >= 0 && items != null && position < items.size() ? items.get(position) : null;
        }

        private ContactMenuDialog getMenuDialog() {
            return ContactMenuDialog.this;
        }
    }

    /**
     * Row data, set once in the constructor. type selects both the click action and the bind
     * layout ("phone", "email", "website" or "talk_to_us"). method is the value handed to
     * handleContactLink. title is the section heading (empty after a section's first row) or the
     * agency name. showTitle marks a section's first row and gates the icon.
     */
    public static final class ContactItem {
        final String title;
        final String icon;
        final String method;
        final String label;
        final String type;
        final boolean showTitle;
        final int id;

        ContactItem(String title, String method, String label, String type, String icon, int id, boolean showTitle) {
            this.method = method;
            this.label = label;
            this.type = type;
            this.id = id;
            this.showTitle = showTitle;

            this.title = title;
            this.icon = icon;
        }
    }
}
