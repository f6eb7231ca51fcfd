/*
 * Lists the subjects that have points near one POI, identified by the poiId argument. prepareData
 * loads that POI on the background thread, and loadSubjects, createItemFragment and openMap all
 * read it afterwards. usesLocation is false, so canGoBack returns true and location updates do not
 * trigger loading; the base onViewCreated starts the load directly.
 */
package com.velbevik.view.fragment.nearby;

import android.database.Cursor;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.types.RouteType;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.view.fragment.guide.nearby.items.NearbyItemFragment;
import com.velbevik.view.fragment.guide.nearby.items.PlaceItemFragment;

import java.util.ArrayList;

/**
 * Nearby subjects around a {@link PointOfInterest} given by its poi id, one {@link NearbyItemFragment} page per subject.
 */

public final class NearbyPlaceFragment extends BaseNearbyFragment
{
    /**
     * Null until prepareData runs, and stays null when the id matches no POI.
     */
    private PointOfInterest poi;

    @Override
    protected final void openMap()
    {
        // Without a loaded POI the map is not opened.
        if (poi != null)
        {
            Navigator.openMapCenteredOn(RouteType.LOCATE_POI_FROM_POI_DETAIL_NEAR_BY_PLACE,getActivity(), poi.poiId);
        }
    }

    @Override
    protected final boolean prepareData()
    {
        poi = PointOfInterest.loadPoi(poiId, getDatabase());
        // Returns false when no POI matches. In that case loadSubjects fails on the null poi,
        // reports it and returns an empty list.
        return poi != null;
    }

    @Override
    protected final ArrayList<SubjectItem> loadSubjects()
    {
        ArrayList<SubjectItem> data = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            // The nearby-subject query is centered on the loaded POI.
            cursor = GuideSubject.getNearbySubjects(getDatabase(), getDatabase().context, poi, poi.poiId);
            // A null cursor ends the loop at once, leaving the list empty.
            while (cursor != null && cursor.moveToNext())
            {
                try
                {
                    SubjectItem item = new SubjectItem();
                    final int subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    final String webColor = cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR"));

                    final String symbol = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    final int color = !AppUtils.isBlank(webColor) ? AndroidUtils.parseColorSafe(webColor) :
                            AndroidUtils.getColorCompat(getActivity().getApplicationContext(), R.color.TGUltraLightGreyColor);

                    final String label = !AppUtils.isBlank(symbol) ? symbol : CommonStrings.EMPTY;

                    item.label = label;
                    item.color = color;
                    // categoryCount is read from the query and later passed to each page fragment.
                    item.categoryCount = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_COUNT"));
                    // The cursor's total row count, the same on every item; populateSubjects uses
                    // it as the tab's view id.
                    item.count = cursor.getCount();
                    item.subjectId = subjectId;
                    data.add(item);
                }
                catch (final Exception e)
                {
                    // A failing row is reported and skipped; later rows are still read.
                    AndroidUtils.reportException(e, false);
                }
            }
        }
        catch (final Throwable e)
        {
            AndroidUtils.reportException(e, false);
        }
        finally
        {
            AndroidUtils.closeCursor(cursor);
        }
        return data;
    }

    @Override
    final NearbyItemFragment createItemFragment(final SubjectItem subjectItem)
    {
        // Pages are only created after loading, so poi is set unless the lookup found nothing.
        return PlaceItemFragment.createFragment(subjectItem.subjectId, poi, poi.poiId, subjectItem.label,subjectItem.categoryCount);
    }

    @Override
    public final boolean canProceed()
    {
        return false;
    }

    @Override
    public final boolean usesLocation()
    {
        return false;
    }

    @Override
    public final boolean isDismissed()
    {
        return false;
    }
}
