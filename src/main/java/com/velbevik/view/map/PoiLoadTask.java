/*
 * Builds, off the main thread, the list of annotations to add or remove for one bounding box, then
 * applies that list on the main thread. doInBackground first walks the annotations already on the
 * map, marking some as hidden and collecting the ids to exclude from the queries. Depending on
 * zoom and settings, it then queries grouped area markers, every POI not yet excluded, or the POIs
 * of subjects shown on the map. It finishes by adding the fragment's selected pins and the current
 * day's POI. It reads the fragment's mapView and selection fields directly, and checks
 * shouldCancel between steps so that a cancelled run returns null or stops applying its list.
 */
package com.velbevik.view.map;

import android.database.Cursor;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.TripDao;
import com.velbevik.map.SKMapSurfaceViewIMap;
import com.velbevik.model.BalloonItem;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.SubjectItem;
import com.velbevik.osm.airport.BoundingBox;
import com.velbevik.osm.views.marker.MarkerViewFactory;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.map.BaseMapFragment;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * The result list mixes annotations to add with annotations flagged hidden for removal.
 */
final class PoiLoadTask extends BaseMapFragment.BaseLoadTask<Object, ArrayList<BalloonItem>> {

        /**
         * When true, every POI in the box is queried even if SHOW_FAVORITE is off.
         */
        final boolean forceShow;
        final AbstractMapFragment fragment;

        PoiLoadTask(AbstractMapFragment f, BoundingBox db,
                    boolean show, boolean det, boolean cs) {
            // The base class receives the box and the detail flag; the bounds and detailed fields
            // used below come from it.
            super(db, false, det);
            this.fragment = f;
            this.forceShow = show;
        }

        @Override
        protected final ArrayList<BalloonItem> doInBackground(Object... params) {

            Diagnostics dx = new Diagnostics();

            final ArrayList<BalloonItem> toDraw = new ArrayList<>(200);

            try {

                // Comma-separated ids of annotations already handled. The trailing comma is
                // stripped before the ids go to the exclusion query.
                final StringBuilder ids = new StringBuilder(200);

                // The settings are reloaded so that SHOW_FAVORITE is read fresh on this thread.
                fragment.settings.reload();
                AndroidUtils.noOp();
                AndroidUtils.noOp();

                final TripDao dao = fragment.getDatabase();

                final PointOfInterest currentPoi = PointOfInterest.loadForCurrentDay(dao);

                final List<SKAnnotation> annotationsInCache = ((SKMapSurfaceViewIMap) fragment.mapView).getAllAnnotations();

                final int zoom = ((SKMapSurfaceViewIMap) fragment.mapView).getZoomLevel();
                // Example: zoom 12 with detail on and alerts off gives groups_mode false and
                // show_details true, so every cached balloon in the loop below is hidden. At zoom
                // 8 with alerts on, groups_mode is true.
                final boolean groups_mode = SettingsManager.fromContext(fragment.getActivity().getApplicationContext()).alertsEnabled
                        && zoom < 9;
                final boolean show_details = (detailed && zoom < 16) || groups_mode;

                // marks cached annotations for removal and collects the ids already placed on the map
                for (SKAnnotation annotation : annotationsInCache) {

                    boolean validRange = false;

                    if (shouldCancel) return null;

                    // The current day's POI is drawn separately at the end. A selectable cached
                    // copy is flagged hidden but is not queued.
                    if (currentPoi != null && currentPoi.poiId == annotation.getUniqueID()) {

                        if (annotation instanceof BalloonItem) {
                            BalloonItem item = (BalloonItem) annotation;
                            if (item.selectable) item.hidden = true;
                        }

                    } else {

                        final SKCoordinate newZoomLevelLocation = annotation.getLocation();
                        final double lat = newZoomLevelLocation.getLatitude();
                        final double lng = newZoomLevelLocation.getLongitude();

                        // The box is half-open and runs the opposite way on each axis. Example: a
                        // latitude equal to maxLatitude counts as outside, while a longitude equal
                        // to maxLongitude counts as inside.
                        if (lat < bounds.maxLatitude && lat >= bounds.minLatitude &&
                                lng > bounds.minLongitude && lng <= bounds.maxLongitude) {
                            validRange = true;
                        }

                        // Outside groups mode, area markers are queued for removal. Their ids are
                        // not excluded, so the queries below may return their ids again.
                        if (!groups_mode && annotation instanceof BalloonItem) {
                            BalloonItem i = (BalloonItem) annotation;
                            if (i.cityArea) {
                                i.hidden = true;
                                toDraw.add(i);
                                continue;
                            }
                        }

                        // In detailed mode the two selected pins are skipped here; the block near
                        // the end adds them again with big views.
                        if (detailed && ((fragment.selectedMarker != null && fragment.selectedMarker.poiId == annotation.getUniqueID()) ||
                                (fragment.secondMarker != null && fragment.secondMarker.poiId == annotation.getUniqueID()))) {
                            continue;
                        }

                        // A balloon outside the box, or any balloon while details are shown, is
                        // queued for removal. Its id is still excluded, so the POI query below
                        // does not return it.
                        if ((!validRange || show_details) && annotation instanceof BalloonItem) {
                            final BalloonItem item = (BalloonItem) annotation;
                            item.hidden = true;
                            toDraw.add(item);
                        }
                        ids.append(annotation.getUniqueID()).append(",");
                    }
                }

                // Excluded so the POI query does not duplicate the marker added at the end.
                if (currentPoi != null) ids.append(currentPoi.poiId).append(",");

                if (shouldCancel) return null;

                // Groups mode replaces POIs with one marker per bounding-box row; the POI queries
                // below are skipped.
                if (groups_mode) {
                    Cursor c = null;
                    try {
                        if (fragment.isStateInvalid()) return null;
                        c = PoiQueries.openBoundingBoxCursor(dao);
                        while (c != null && c.moveToNext() && !shouldCancel) {

                            int id = c.getInt(c.getColumnIndex("ZBOUNDINGBOX_ZMODELID"));

                            final double llat = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLATITUDE"));
                            final double llng = c.getDouble(c.getColumnIndex("ZBOUNDINGBOX_ZCENTERLONGITUDE"));

                            final View mv = ((SKMapSurfaceViewIMap) fragment.mapView).getSparseMarkerView(id, c.getString(c.getColumnIndex("ZBOUNDINGBOX_TILE")));

                            // The marker id is the negated model id, for example model 42 becomes
                            // -42, while itemId keeps 42.
                            BalloonItem m = UiHelper.createMarker(-id, llat, llng, false, mv);
                            m.itemId = id;
                            // Rows whose model type is "city_area", in any letter case, are
                            // flagged so that a later run outside groups mode removes them.
                            m.cityArea = "city_area".equalsIgnoreCase(c.getString(c.getColumnIndex("ZBOUNDINGBOX_ZMODELTYPE")));
                            toDraw.add(m);
                        }
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                    } finally {
                        AndroidUtils.closeCursor(c);
                    }
                }

                // The columns are read by position. Column 0 is the id, columns 1 and 2 are
                // latitude and longitude, and columns 3, 6 and 7 feed getMarkerView, with 6 parsed
                // as a color.
                if ((fragment.settings.getBoolean("SHOW_FAVORITE", false) || forceShow) && !groups_mode) {

                    // every poi in the box except the ones collected above
                    Cursor c2 = null;
                    try {
                        if (fragment.isStateInvalid()) return null;
                        c2 = PoiQueries.queryPoisExcludingIds(AppUtils.removeTrailingSeparator(",", ids.toString()), bounds, dao);
                        while (c2 != null && c2.moveToNext() && !shouldCancel) {
                            toDraw.add(UiHelper.createMarker(c2.getInt(0),
                                    c2.getDouble(1), c2.getDouble(2), false,
                                    ((SKMapSurfaceViewIMap) fragment.mapView).getMarkerView(c2.getInt(3), AndroidUtils.parseColorSafe(c2.getString(6)), c2.getString(7))));
                        }
                    } catch (Exception e) {
                        AndroidUtils.reportException(e, false);
                    } finally {
                        AndroidUtils.closeCursor(c2);
                    }

                } else {

                    // This query runs only when details are off. With details on, the cached
                    // balloons were all hidden in the loop above and nothing but the selected pins
                    // is added back.
                    if (!groups_mode && !fragment.isStateInvalid() && !shouldCancel && !show_details) {

                        Cursor c1 = null;
                        try {
                            // Collects the trip ids of subjects shown on the map. The first cursor
                            // is closed before c1 is reused, so the finally block closes the POI
                            // cursor.
                            c1 = GuideSubject.getSubjectsOnMap(dao);
                            final ArrayList<Integer> ids1 = new ArrayList<>();
                            while (c1 != null && c1.moveToNext())
                                ids1.add(c1.getInt(c1.getColumnIndex("ZSUBJECT_ZIDMTRIP")));
                            AndroidUtils.closeCursor(c1);
                            final BoundingBox db = bounds;
                            c1 = PoiQueries.queryPoisBySubjects(db, ids1, dao);

                            while (c1 != null && c1.moveToNext()) {

                                final int poiId = c1.getInt(0);
                                if ((detailed && fragment.selectedMarker != null && fragment.selectedMarker.poiId == poiId) ||
                                        (detailed && fragment.secondMarker != null && fragment.secondMarker.poiId == poiId)) {
                                    continue;
                                }

                                // The currently selected annotation is redrawn with the big marker
                                // view and the others with the normal view. Both use the detail
                                // flag.
                                if (fragment.selectedAnnotation == null || poiId != fragment.selectedAnnotation.getUniqueID()) {
                                    final BalloonItem m1 = UiHelper.createMarker(poiId,
                                            c1.getDouble(1), c1.getDouble(2), detailed,
                                            ((SKMapSurfaceViewIMap) fragment.mapView).getMarkerView(c1.getInt(3), AndroidUtils.parseColorSafe(c1.getString(5)), c1.getString(6)));
                                    toDraw.add(m1);
                                } else {
                                    final BalloonItem m1 = UiHelper.createMarker(poiId,
                                            c1.getDouble(1), c1.getDouble(2), detailed,
                                            ((SKMapSurfaceViewIMap) fragment.mapView).getBigMarkerView(c1.getInt(3), AndroidUtils.parseColorSafe(c1.getString(5)), c1.getString(6)));
                                    toDraw.add(m1);
                                }
                            }
                            AndroidUtils.noOp();
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        } finally {
                            AndroidUtils.closeCursor(c1);
                        }
                    }
                    if (shouldCancel) return null;
                }

                // In detailed mode the selected, second and location pins are added as big
                // markers. Each contains check relies on BalloonItem.equals.
                if (groups_mode == false && fragment.isStateInvalid() == false && shouldCancel == false && detailed == true) {

                    if (fragment.selectedMarker != null) {
                        final BalloonItem m = UiHelper.createMarker(fragment.selectedMarker.poiId,
                                fragment.selectedMarker.getLatitude(), fragment.selectedMarker.getLongitude(), false,
                                ((SKMapSurfaceViewIMap) fragment.mapView).getBigMarkerView(fragment.selectedMarker.subjectId, fragment.selectedMarker.color, fragment.selectedMarker.symbol));

                        if (!toDraw.contains(m))
                            toDraw.add(m);

                    }

                    if (fragment.secondMarker != null) {
                        final BalloonItem m = UiHelper.createMarker(fragment.secondMarker.poiId,
                                fragment.secondMarker.getLatitude(), fragment.secondMarker.getLongitude(), false,
                                ((SKMapSurfaceViewIMap) fragment.mapView).getBigMarkerView(fragment.secondMarker.subjectId, fragment.secondMarker.color, fragment.secondMarker.symbol));

                        if (!toDraw.contains(m))
                            toDraw.add(m);
                    }

                    if (fragment.selectedLocation != null) {
                        final BalloonItem m = UiHelper.createMarker(fragment.selectedLocation.poiId,
                                fragment.selectedLocation.getLatitude(), fragment.selectedLocation.getLongitude(), false,
                                ((SKMapSurfaceViewIMap) fragment.mapView).getBigMarkerView(fragment.selectedLocation.category, fragment.selectedLocation.priority, fragment.selectedLocation.description));

                        if (!toDraw.contains(m))
                            toDraw.add(m);
                    }
                }

                if (shouldCancel) return null;

                // The current day's POI uses a view built from its subject's icon and label. It is
                // left out when no subject item is found.
                if (currentPoi != null) {
                    final SubjectItem subjectItem = GuideSubject.loadSubjectItem(currentPoi.subjectId, dao);
                    if (subjectItem != null) {
                        final View mvRoute = MarkerViewFactory.createMarkerView(subjectItem.iconRes,
                                (subjectItem).label, fragment.getActivity().getApplicationContext(), null, R.layout.marker_layout);
                        final BalloonItem m = UiHelper.createMarker(currentPoi.poiId, currentPoi.getLatitude(), currentPoi.getLongitude(), false, mvRoute);
                        toDraw.add(m);
                    }
                }

            } catch (Exception e) {
                // Any failure is reported, and whatever was collected up to that point is still
                // returned.
                AndroidUtils.reportException(e, false);
            }

            return toDraw;
        }

        @Override
        protected final void onPostExecute(ArrayList<BalloonItem> v) {
            super.onPostExecute(v);

            AndroidUtils.noOp();

            // Null comes from a run that was cancelled or found the fragment state invalid, so the
            // map is left untouched.
            if (v == null) {
                AndroidUtils.noOp();
                return;
            }
            AndroidUtils.noOp();
            for (BalloonItem m : v) {
                AndroidUtils.noOp();
                // A cancel while applying stops part-way, leaving the earlier items already added
                // or removed.
                if (shouldCancel) {
                    break;
                }
                if (m.hidden) {
                    ((SKMapSurfaceViewIMap) fragment.mapView).removeAnnotation(m.getUniqueID());
                    AndroidUtils.noOp();
                } else {
                    ((SKMapSurfaceViewIMap) fragment.mapView).addAnnotationWithSettings(m, SKAnimationSettings.ANIMATION_NONE);
                    AndroidUtils.noOp();
                }
            }
        }
    }
