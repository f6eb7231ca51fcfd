/*
 * Shows a list dialog of destinations parsed from a delimited string argument and reports the one
 * picked. loadData parses the KY_DATA argument through parseItems, and onLoadFinished either picks
 * a lone entry at once or hands the list to the base class. From that list createAdapter builds a
 * DestinationAdapter whose DestinationViewHolder rows bind a title and an image and handle taps. A
 * pick goes through notifySelected to a SelectionListener on the parent fragment or, failing that,
 * the activity, together with the ids stored by showDialog. The dialog is then dismissed.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.dialog.RecyclerListFragment;

import java.util.ArrayList;

/**
 * Lets the user pick one of the destinations passed in the arguments; when there is
 * only one, it is picked right away.
 */
public class DestinationPickerDialog extends RecyclerListFragment {

    @Override
    protected final RecyclerView.Adapter createAdapter(Object items) {
        // items is the list parseItems returned from loadData.
        ArrayList<Destination> destinations = (ArrayList<Destination>) items;
        return new DestinationAdapter(destinations);
    }

    @Override
    protected final Object loadData() {
        return parseItems();
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        ArrayList<Destination> items = (ArrayList<Destination>) data;

        //Skip the user needing to make a selection here if there is only one to select
        if (items != null && items.size() == 1) {
            notifySelected(items.get(0));
            dismiss();
            // Returning here skips the base class handling, so no list is shown for a lone entry.
            return;
        }

        // A null or empty result, and any list of two or more, goes to the base class.
        super.onLoadFinished(loader, items);
    }

    public static void showDialog(FragmentManager fragmentManager, String locationsData, int voyageId, int dayNumber, int destinationId, String customTitle) {
        // Removes a dialog already shown under the same tag, so repeated calls leave a single
        // picker open.
        removeExistingDialog(fragmentManager, DestinationPickerDialog.class.toString());

        DestinationPickerDialog dialog = new DestinationPickerDialog();
        Bundle args = new Bundle();
        // These keys are read back in parseItems and notifySelected; view_id carries destinationId
        // and travel_type carries the custom title.
        args.putString("KY_DATA", locationsData);
        args.putInt("voyage_id", voyageId);
        args.putInt("day_number", dayNumber);
        args.putInt("view_id", destinationId);
        args.putString("travel_type", customTitle);
        dialog.setArguments(args);

        dialog.show(fragmentManager, DestinationPickerDialog.class.toString());
    }

    protected final class DestinationAdapter extends RecyclerView.Adapter {

        /**
         * May be null; getItemCount and getItem then report no items.
         */
        private final ArrayList<Destination> items;

        private DestinationAdapter(ArrayList<DestinationPickerDialog.Destination> items) {
            this.items = items;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            DestinationViewHolder destinationHolder = (DestinationViewHolder) holder;

            final DestinationPickerDialog.Destination data = items.get(position);
            destinationHolder.nameView.setText(data.title);
            // number and imageKey only affect the image of ghost_city entries.
            destinationHolder.bindImage(data.key, data.number, data.imageKey);
        }

        @Override
        public final int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        public final DestinationPickerDialog.Destination getItem(final int position) {
            // Out-of-range positions return null rather than throwing, and onClick checks for
            // that.
            if (items != null && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new DestinationViewHolder(inflater.inflate(R.layout.list_view_item_rounded_picture, parent, false));
        }
    }

    public final class DestinationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final CircleImageView imageView;
        public TextView nameView;

        public DestinationViewHolder(View cellView) {
            super(cellView);
            cellView.setOnClickListener(this);

            nameView = (TextView) cellView.findViewById(R.id.itemBtn1);
            imageView = (CircleImageView) cellView.findViewById(R.id.travelImg);
            imageView.setNoImageIcon("~");

            imageView.setImageCallBack(new ImageCallback() {
                @Override
                public boolean onImageFailed() {
                    // Returns false in both branches; when isActivityFinishing() is true, the default picture
                    // is not set.
                    final boolean bypass = isActivityFinishing();
                    if (bypass) return false;

                    //Fall back to the default destination picture
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(AndroidUtils.getBitmapFromResource(getResources(), R.drawable.default_destination_bkg));
                    return bypass;
                }

                @Override
                public void onImageLoaded() {

                }
            });
        }

        /**
         * Using the given destination data, initiate retrieval of the image representing a
         * destination
         */
        public final void bindImage(final String destination, final int ghostIndex, final String imageType) {

            final Context context = getContext();

            if ("ghost_city".equalsIgnoreCase(destination)) {
                // Ghost cities share one key, so the entry number picks the file: number 3 gives
                // the name ghost_city_3 before withHeaderSuffix, loaded with the entry's own image
                // type.
                String filePath = AppPaths.getInstance(context).withHeaderSuffix(destination + "_" + ghostIndex);
                ImageLoader.load(filePath, imageType, imageView, AppPaths.getInstance(context).getGraphicsDir());
                return;
            }

            // Other destinations use their key with the fixed graphics type; a blank key passes an
            // empty path.
            String header = !AppUtils.isBlank(destination) ? AppPaths.getInstance(context).withHeaderSuffix(destination) : "";
            ImageLoader.load(header, "graphics", imageView, AppPaths.getInstance(context).getGraphicsDir());
        }

        @Override
        public final void onClick(View v) {
            // Clicks are ignored while isActivityFinishing() returns true or before the list exists.
            if (isActivityFinishing() || recyclerView == null) {
                return;
            }

            // A negative position means the holder is not bound to an item, so the tap is dropped.
            int position = getAdapterPosition();
            if (position < 0) {
                return;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            DestinationPickerDialog.Destination entry = ((DestinationAdapter) adapter).getItem(position);
            if (entry == null) {
                return;
            }

            // The pick is reported before the dialog closes.
            notifySelected(entry);
            dismiss();
        }
    }

    /**
     * Splits KY_DATA on _#_ into entries and each entry on ---###--- into key, title, number and
     * image key. Entries whose field count differs from DestinationQueries.retryCount are skipped,
     * and an entry equal to one already kept is dropped, so the first occurrence wins. Any
     * exception, such as a missing KY_DATA, is reported, and the entries parsed so far are
     * returned.
     */
    private ArrayList<DestinationPickerDialog.Destination> parseItems() {
        final ArrayList<DestinationPickerDialog.Destination> destinations = new ArrayList<>();

        try {
            String[] locs = getArguments().getString("KY_DATA").split("_#_");
            for (String ls : locs) {
                String[] ld = ls.split("---###---");
                if (ld.length == DestinationQueries.retryCount) {
                    final DestinationPickerDialog.Destination destination = new DestinationPickerDialog.Destination(ld[0], ld[1], AppUtils.parseInt(ld[2]), ld[3]);
                    // contains calls the new entry's equals, so the new entry's key is the one
                    // that passes through AppUtils.removeDiacritics.
                    if (!destinations.contains(destination)) {
                        destinations.add(destination);
                    }
                }
            }

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }

        return destinations;
    }

    private void notifySelected(final DestinationPickerDialog.Destination entry) {
        Bundle bundle = getArguments();

        // Both branches pass the same values. showDialog puts no destination_pk, so that argument
        // reads as Bundle.getInt's default of 0. With no listener on either side, the pick is
        // dropped.
        if (getParentFragment() instanceof SelectionListener) {
            ((SelectionListener) getParentFragment())
                    .onDestinationSelected(bundle.getInt("view_id"), entry.key, true,
                            entry.number, bundle.getInt("voyage_id"),
                            bundle.getInt("day_number"), bundle.getInt("destination_pk"), bundle.getString("travel_type"));

        } else if (getActivity() instanceof SelectionListener) {
            ((SelectionListener) getActivity())
                    .onDestinationSelected(bundle.getInt("view_id"), entry.key, true,
                            entry.number, bundle.getInt("voyage_id"),
                            bundle.getInt("day_number"), bundle.getInt("destination_pk"), bundle.getString("travel_type"));
        }
    }

    /**
     * Every call from this dialog passes true for fromSpinner.
     */
    public interface SelectionListener {
        void onDestinationSelected(int position, String key, boolean fromSpinner, int number, int tripId, int dayNumber, int destinationPk, String customTitle);
    }

    public static final class Destination {

        /**
         * The destination key, used in building the image paths
         */
        public String key;

        /**
         * The actual destination title
         */
        public String title;

        /**
         * The number that comes after the destination key for ghost cities
         */
        public int number;

        /**
         * The image type used when loading the picture of a ghost city
         */
        public String imageKey;

        public Destination(String key, String title, int number, String imageKey) {
            this.key = key;
            this.title = title;
            this.number = number;
            this.imageKey = imageKey;
        }

        @Override
        public final boolean equals(Object o) {
            if (o != null && o instanceof Destination) {
                final Destination that = (Destination) o;
                // Only this side's key passes through AppUtils.removeDiacritics before the
                // case-insensitive compare.
                boolean match = AppUtils.removeDiacritics(this.key).equalsIgnoreCase(that.key);

                if (match && "ghost_city".equalsIgnoreCase(this.key)) {
                    // Two ghost_city entries must also share the number: numbers 1 and 2 count as
                    // distinct, while two entries numbered 1 count as one.
                    match = this.number == that.number;
                }

                return match;
            }
            return false;
        }
    }
}
