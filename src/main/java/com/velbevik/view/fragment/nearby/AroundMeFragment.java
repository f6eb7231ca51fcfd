/*
 * Lists the subjects that have points around the user's last known location, as one pager page per
 * subject. onCreate seeds lastLocation from LocationProvider. Because shouldLoadOnViewCreated
 * returns false, the base fragment does not load by itself. Instead, onViewCreated starts the load
 * at once when a location is already known, and otherwise onLocationUpdated starts it on the first
 * new location. The subject query runs on LoadItemsTask's background thread through loadSubjects.
 * The map button records a map mode before opening the map.
 */
package com.velbevik.view.fragment.nearby;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.types.RouteType;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.tools.MapUtils;
import com.velbevik.view.fragment.guide.nearby.items.NearbyItemFragment;
import com.velbevik.view.fragment.guide.nearby.items.AroundMeItemFragment;

import java.util.ArrayList;

/**
 * Nearby subjects around the user's current location, one {@link NearbyItemFragment} page per subject.
 * <p/>
 * Loads the subjects once a new location is handled.
 */

public final class AroundMeFragment extends BaseNearbyFragment
{

    /**
     * Set in onCreate from whether the device has a compass; usesLocation returns it, so it also
     * decides whether canGoBack can block going back.
     */
    private boolean locationEnabled;

    @Override
    public final void onLocationUpdated(final int requestCode, final int anchorViewId, final Location location)
    {
        // While the activity finishes, location updates are ignored entirely.
        if (isActivityFinishing())
        {
        } else
        {
            // A fix at the same place as the stored one is dropped, so neither the base handler
            // nor a second load runs for a repeated fix.
            final boolean isSameLocation = MapUtils.isSameLocation(lastLocation, location);
            if (!isSameLocation)
            {
                // Stored before the base call, so the base handler finds lastLocation already
                // equal and only syncs LocationHolder when the holder's location differs.
                lastLocation = location;
                // Until LoadItemsTask marks the fragment loaded, a new fix also builds the views
                // and starts the subject load; once loaded, only the base handler runs.
                if (!loaded)
                {
                    super.onLocationUpdated(requestCode, anchorViewId, location);
                    setupViews();
                    checkConnection();
                    showDialog(93);
                }
                else
                {
                    super.onLocationUpdated(requestCode, anchorViewId, location);
                }
            }
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The base onViewCreated skipped setupViews because shouldLoadOnViewCreated is false here,
        // so loading starts in this branch or waits for a location.
        if (lastLocation != null)
        {
            // Feeds the stored location through the base handler with request code -1 and anchor
            // id 3992 so LocationHolder matches it before loading.
            super.onLocationUpdated(-1, 3992, lastLocation);
            setupViews();
            checkConnection();
        }
        else
        {
            // No location yet: page 93 is shown, and loading waits until onLocationUpdated
            // receives a fix.
            showPage(93);
        }
    }

    @Override
    protected final void openMap()
    {
        // The map mode for the around-me route type is saved to preferences before the map view is
        // opened with that same route type.
        AppPreferences.setMapModeFor(2, RouteType.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME.id, getActivity().getApplicationContext());
        Navigator.openMapView(getActivity(),true,RouteType.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_AROUND_ME);
    }

    /**
     * Runs on the background thread of LoadItemsTask. It returns a list on every path, not null:
     * with no location, an empty cursor or an early failure the list is empty, and on a later
     * failure it holds the rows read so far.
     */
    @Override
    protected final ArrayList<SubjectItem> loadSubjects()
    {
        final ArrayList<SubjectItem> items = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            if (lastLocation != null)
            {
                // Queries the subjects with points in the bounds around the stored location,
                // passed as a mapsforge GeoCoordinate.
                cursor = GuideSubject.getPoiSubjectsInBounds(getDatabase(),
                        new org.mapsforge.geo.GeoCoordinate(lastLocation));
                if (cursor != null && cursor.getCount() > 0)
                {
                    while (cursor.moveToNext())
                    {
                        try
                        {
                            SubjectItem item = new SubjectItem();
                            final int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                            final String webColor = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));

                            final String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                            // A blank main color falls back to the light grey used for unselected
                            // tabs; otherwise the web color string is parsed.
                            final int color = !AppUtils.isBlank(webColor) ? AndroidUtils.parseColorSafe(webColor) :
                                    AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor);

                            final String label = !AppUtils.isBlank(symbol) ? symbol : CommonStrings.EMPTY;

                            item.label = label;
                            item.color = color;
                            // count is the cursor's total row count, so every item gets the same
                            // value; for example, 5 rows give count 5 on all five items.
                            // populateSubjects uses it as the tab's view id.
                            item.count = cursor.getCount();
                            item.subjectId = subjectId;
                            items.add(item);
                        }
                        catch (final Exception e)
                        {
                            // A row that fails is reported and skipped, and the loop goes on with
                            // the next row.
                            AndroidUtils.reportException(e, false);
                        }
                    }
                }
            }
        }
        catch (final Throwable e)
        {
            AndroidUtils.reportException(e, false);
        }
        finally
        {
            // Runs on every exit path, including after a caught failure.
            AndroidUtils.closeCursor(cursor);
        }

        return items;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        locationEnabled = AndroidUtils.hasCompass(getActivity().getApplicationContext());
        // Seeding the last known fix here lets onViewCreated load straight away instead of waiting
        // for an update.
        lastLocation = LocationProvider.getInstance().getLastLocation();
    }

    @Override
    public final void updateScale(float scale)
    {
        try
        {
            // True only when the subjects are loaded, a location exists and location access is
            // granted. The base updateScale dereferences adapter, which exists only after loading,
            // so otherwise the scale is dropped.
            boolean locationLoadAvailable = !loaded || lastLocation == null ||
                    !AndroidUtils.hasLocationAccess(getActivity().getApplicationContext()) ? false : loaded;

            if (locationLoadAvailable) super.updateScale(scale);

        }
        catch (Exception e)
        {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    public final boolean usesLocation() {return locationEnabled;}

    @Override
    final NearbyItemFragment createItemFragment(SubjectItem subjectItem)
    {
        return AroundMeItemFragment.createFragment(subjectItem.subjectId, subjectItem.label,subjectItem.categoryCount);
    }

    /**
     * Makes the base onViewCreated skip setupViews; loading is driven by location instead.
     */
    @Override
    public final boolean shouldLoadOnViewCreated() {return false;}

    @Override
    public final boolean isDismissed() { return false;}

}
