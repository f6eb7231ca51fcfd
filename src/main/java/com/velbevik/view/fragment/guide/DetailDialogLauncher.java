/*
 * Opens a full-screen dialog that hosts an airport guide fragment as a child. show stores the
 * airport and flight details in the arguments, and onViewCreated adds an AirportGuideFragment that
 * receives that same bundle. The inner fragment loads the guide subjects found around a center
 * point as its pages. It forwards map requests to the enclosing dialog when that dialog implements
 * the guide host interface.
 */
package com.velbevik.view.fragment.guide;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.airport.AirportGate;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.guide.subject.GuideFragment;
import com.velbevik.view.fragment.guide.subject.GuideListFragment;

import org.mapsforge.geo.GeoCoordinate;

import java.util.ArrayList;

/**
 * The airport guide of a flight, full screen: its subjects as tabs, each with the places nearest
 * the user or the gate.
 */
public class DetailDialogLauncher extends BaseDialogFragment {

    /**
     * The returnTransport flag is stored under "is_arrival" and previousFlightId under
     * "previous_flight_id"; the child fragment reads these keys.
     */
    public static void show(final FragmentManager fm, final String airportIata, final String flightState, final String estimatedGate,
                            final String date, final String gate, final String terminal, final boolean returnTransport, final int previousFlightId) {
        removeExistingDialog(fm, DetailDialogLauncher.class.toString());
        final DetailDialogLauncher dialog = new DetailDialogLauncher();
        // The style is set before show so the dialog opens with the full-screen theme.
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putString("iata", airportIata);
        args.putString("flight_state", flightState);
        args.putString("estimated_departureGate", estimatedGate);
        args.putString("date", date);
        args.putString("gate", gate);
        args.putString("terminal", terminal);
        args.putBoolean("is_arrival", returnTransport);
        args.putInt("previous_flight_id", previousFlightId);
        dialog.setArguments(args);
        dialog.show(fm, DetailDialogLauncher.class.toString());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ground_transportation_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the dialog is re-created, a guide already restored under this tag is kept, so a
        // second one is not stacked in the container.
        if (getChildFragmentManager().findFragmentByTag(AirportGuideFragment.class.toString()) == null) {
            final AirportGuideFragment fragment = new AirportGuideFragment();
            // The child receives the dialog's own arguments, so it reads the iata, gate and
            // terminal keys written by show.
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, AirportGuideFragment.class.toString()).commit();
        }
    }

    /** The subjects with places in the airport, each page listing them; map requests go to the host. */
    public static final class AirportGuideFragment extends BaseGuideListFragment {

        @Override
        public boolean isGateLinked() {
            // The guide counts as gate-linked only when the estimated departure gate is non-blank.
            return !AppUtils.isBlank(getArguments().getString("estimated_departureGate"));
        }

        @Override
        protected ArrayList<SubjectItem> loadSubjects() {
            final ArrayList<SubjectItem> items = new ArrayList<>();
            // The center is the inherited airportArea's center when it is set, otherwise the one
            // from BoundingBox.selectedCenter.
            final GeoCoordinate center = airportArea != null ? airportArea.getCenter() : BoundingBox.selectedCenter(getTripDao());
            Cursor cursor = null;
            try {
                cursor = GuideSubject.getPoiSubjectsInBounds(getTripDao(), center);
                // A null cursor gives no subjects, so no pages.
                while (cursor != null && cursor.moveToNext()) {
                    final SubjectItem item = new SubjectItem();
                    item.subjectId = cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP"));
                    item.title = cursor.getString(cursor.getColumnIndex("ZSUBJECT_TRANSLATION"));
                    item.label = cursor.getString(cursor.getColumnIndex("ZSYMBOL"));
                    // The main color string is read through parseColorSafe instead of a plain
                    // color parse.
                    item.color = AndroidUtils.parseColorSafe(cursor.getString(cursor.getColumnIndex("ZA_MAINCOLOR")));
                    item.categoryCount = cursor.getInt(cursor.getColumnIndex("ZCATEGORY_COUNT"));
                    items.add(item);
                }
            } finally {
                // Runs even when a column read throws, so the cursor is always closed.
                AndroidUtils.closeCursor(cursor);
            }
            return items;
        }

        @Override
        GuideFragment createSubjectFragment(final SubjectItem subjectItem) {
            // Each tab page is a GuideListFragment for that subject's id.
            return GuideListFragment.newInstance(subjectItem.subjectId);
        }

        @Override
        public boolean isDismissed() {
            // True while the fragment is being removed or once it is no longer attached, so work
            // that finishes late can tell the page is gone.
            return isRemoving() || !isAdded();
        }

        @Override
        public void showDefaultCenter() {
            // Only a parent implementing GuideFragmentHost is asked to move the map; otherwise the
            // request is dropped.
            if (getParentFragment() instanceof GuideFragment.GuideFragmentHost) {
                ((GuideFragment.GuideFragmentHost) getParentFragment()).showDefaultCenter();
            }
        }

        @Override
        public void centerOn(final GeoCoordinate point) {
            if (getParentFragment() instanceof GuideFragment.GuideFragmentHost) {
                ((GuideFragment.GuideFragmentHost) getParentFragment()).centerOn(point);
            }
        }

        /** A gate picked elsewhere becomes the gate the pages measure from. */
        @Override
        public void onGateSelected(final AirportGate gate) {
            // The gate is stored before refreshPages so the rebuilt pages use it.
            gateInfo = gate;
            refreshPages();
        }
    }
}
