/*
 * Holds the display state of one voyage: feature flags, dates, map availability, an image set and
 * the filtered menu. loadImages and loadMenu turn server JSON arrays into the images and the menu
 * list. Flags such as hasHotels, hasLayover or hasDocuments must be set before loadMenu runs,
 * because its filters read them. The menu is one final list that loadMenu clears and refills, and
 * getMenuItems hands that same list to callers.
 */
package com.velbevik.model.travel;

import android.content.Context;
import android.util.SparseArray;

import com.velbevik.model.GroupInfo;
import com.velbevik.view.fragment.ImageFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.velbevik.tools.AndroidUtils.isPackageInstalled;
import static com.velbevik.tools.AndroidUtils.parseUrlParams;
import static com.velbevik.tools.AppUtils.todayStartMillis;

public final class VoyageInfo {
    public String title;
    public String code;
    public String region;
    /**
     * hasEnded reads index 1 as the end date.
     */
    public Date[] dates;
    public boolean enabled;
    public boolean isActive;
    @Deprecated
    public GroupInfo user;
    public int type;
    public String folder;
    public int sortIndex;
    public boolean hasMessages;
    public String subtitle;
    public boolean hasAgency;
    public boolean hasFlights;
    public boolean hasServices;
    public boolean hasInsurance;
    public boolean hasDocuments;
    public boolean hasTours;
    public boolean hasHotels;
    public boolean hasTransfers;
    public boolean hasDeparture;
    public boolean hasLayover;
    public boolean hasShips;
    public int level;
    public boolean mapsEnabled;
    public org.mapsforge.geo.GeoCoordinate mapFile;
    /**
     * The map remains available while the start of today is not after this value.
     */
    public long mapsExpiry;
    private SparseArray<ImageFragment.ImageArguments> images;
    private final ArrayList<VoyageMenuItem> menuItems = new ArrayList<>();
    public boolean hasSettings = false;
    public boolean canAddItems;
    public boolean hasDescription;
    public boolean shouldUpdate;
    public boolean hasAncillaries;
    public int groupId;
    public boolean canCreateTravel;
    public boolean canEditItinerary;
    public boolean canOnlineCheckIn;
    public String smoochToken;
    public boolean isTourLeader;
    public String publicUrl;
    public String identifier;
    public int creatorId;
    public String travelType;

    public final boolean hasImages() {
        return images != null && images.size() > 0;
    }

    public final SparseArray<ImageFragment.ImageArguments> getImages() {
        return images;
    }

    /**
     * Builds a new set rather than editing the current one. Images are keyed by their position in
     * the array, so inactive entries leave gaps: active items at 0 and 2 give keys 0 and 2. A null
     * array yields an empty set, which hasImages reports as false.
     */
    public final void loadImages(final JSONArray jsonArray) {
        SparseArray<ImageFragment.ImageArguments> images = new SparseArray<>();
        for (int i = 0; (jsonArray != null && i < jsonArray.length()); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json.optBoolean("is_active")) {
                ImageFragment.ImageArguments image = new ImageFragment.ImageArguments();
                image.pictureName = json.optString("image_file_name");
                image.pictureUrl = json.optString("image_path");
                images.put(i, image);
            }
        }
        this.images = images;
    }

    public final void setImages(final SparseArray<ImageFragment.ImageArguments> images) {
        this.images = images;
    }

    /**
     * Rebuilds the menu: the list is cleared, a journal placeholder is added first when addJournal
     * is set, and hasSettings is reset before the scan. Each server item must pass isAvailable and
     * then every filter below, in order, before it is added.
     */
    public final void loadMenu(final JSONArray jsonArray, boolean addJournal, boolean showTravelBooking, final Context context,
                               final boolean isMessageAvailable, final boolean isLeader) {
        this.menuItems.clear();
        if (addJournal) this.menuItems.add(new VoyageMenuItem());
        hasSettings = false;
        for (int i = 0; (jsonArray != null && i < jsonArray.length()); i++) {
            final VoyageMenuItem item = new VoyageMenuItem(jsonArray.optJSONObject(i));
            final boolean isAvailable = item.isAvailable(context);
            if (isAvailable) {
                // The settings entry only sets hasSettings here; it still goes through the filters
                // below and is listed if it passes them.
                if ("mtrip://settings".equalsIgnoreCase(item.url) && !hasSettings) {
                    hasSettings = isAvailable;
                }
                // This item is kept only when its URL parameters include both username and url.
                if (item.isSchipholSso()) {
                    HashMap<String, String> params = parseUrlParams(item.url);
                    boolean contains = !params.containsKey("username") || !params.containsKey("url");
                    if (contains) {
                        continue;
                    }
                }
                if (!isLeader && item.isExploreMap()) {
                    continue;
                }
                // Tour leader entries need both hotels and transfers on the voyage.
                if (item.isTourLeader() && (!hasHotels || !hasTransfers)) {
                    continue;
                }
                if (!hasLayover && item.isGuideDocuments()) {
                    continue;
                }
                if (!hasDocuments && item.isAddVoyageItems()) {
                    continue;
                }
                if (!hasDeparture && item.isAboutTrip()) {
                    continue;
                }
                // journal items from the server are never listed
                if (item.isJournal()) {
                    continue;
                }
                if (!showTravelBooking && item.isBookingOptions()) {
                    continue;
                }
                if (item.isConcur() && !isPackageInstalled("com.concur.breeze", context)){
                    continue;
                }
                // With no message available and two available message agency items in the array,
                // the contact item is added twice; with none, it is left out.
                if (item.isContact()) {
                    if (isMessageAvailable) {
                        this.menuItems.add(item);
                    } else {
                        // the contact item is added for each available message agency item
                        for (int j = 0; j < jsonArray.length(); j++) {
                            VoyageMenuItem messageAgencyItem = new VoyageMenuItem(jsonArray.optJSONObject(j));
                            if (messageAgencyItem.isAvailable(context) && messageAgencyItem.isMessageAgency()) {
                                this.menuItems.add(item);
                            }
                        }
                    }
                } else {
                    this.menuItems.add(item);
                }
            }
        }
    }

    public final boolean hasMenuItems() {
        return menuItems != null && menuItems.size() > 0;
    }

    public final ArrayList<VoyageMenuItem> getMenuItems() {
        return menuItems;
    }

    /**
     * Returns the first listed message agency item, or null when loadMenu kept none.
     */
    public final VoyageMenuItem findMessageAgencyItem() {
        for (VoyageMenuItem item : menuItems) {
            if(item != null && item.isMessageAgency()){
                return item;
            }
        }
        return null;
    }

    /**
     * The voyage has ended only when an end date exists and lies before the current time; missing
     * or too-short dates count as not ended.
     */
    public final boolean hasEnded() {
        if (dates != null && dates.length >= 2 && dates[1] != null) {
            final boolean hasEnded = dates[1].before(new Date());
            if (hasEnded) return hasEnded;
        }
        return false;
    }

    /**
     * Requires maps to be enabled and a valid map file, then compares the expiry against the start
     * of today.
     */
    public final boolean isMapAvailable() {
        if (!mapsEnabled || mapFile == null || !mapFile.isValid()) {
            return false;
        }
        final long todayStartMillis = todayStartMillis();
        return todayStartMillis <= mapsExpiry;
    }
}
