/*
 * Shows discovery subjects from the trip database as a checkable list and stores each selection
 * change in the subject table. Unlike the background variant, taps and the display-all toggle
 * write to the database directly on the calling thread. After each write it restarts loader 3 and
 * notifies a DisplayAllListener parent fragment or activity. The loader turns cursor rows into
 * SelectableSubject items for the base class's adapter, and location handling is disabled.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.util.ArrayList;

public class DisplayAllToggleDialog extends SubjectListFragment {
    /**
     * Any dialog already shown under this class's tag is removed first, keeping a single instance
     * on screen.
     */
    public static void show(final FragmentManager fm) {
        BaseDialogFragment.removeExistingDialog(fm, DisplayAllToggleDialog.class.toString());
        DisplayAllToggleDialog dialog = new DisplayAllToggleDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, DisplayAllToggleDialog.class.toString());
    }

    /**
     * Implemented by the parent fragment or, failing that, the hosting activity to hear that the
     * selections or display-all mode changed.
     */
    public interface DisplayAllListener {
        void onDisplayAllChanged();
    }

    @Override
    public final void onLocationResult(final int requestCode, final int resultCode, final Location location) {
    }

    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long id) {
        // A detached fragment cannot reach preferences or the database, so the tap does nothing.
        final boolean isGone = isActivityGone();
        if (isGone) {
            return;
        }
        if (adapter != null) {
            final SelectableSubject subject = adapter.getItem(i);
            if (subject != null) {
                // isGone is always false past the guard above, so this stores false and leaves
                // display-all mode whenever one subject is toggled.
                AppPreferences.getInstance(getContext()).putBoolean("DISPLAY_ALL_PARAM", isGone);
                subject.selected = !subject.selected;
                // The write happens synchronously on the thread that delivered the click.
                final Database database = TripDao.getInstance(getContext());
                try {
                    // Example: toggling a selected row with id 7 writes ZISSELECTEDBYUSER=0 where
                    // zidmtrip=7.
                    database.execSQL("update zsubject set ZISSELECTEDBYUSER=" +
                            ((subject.selected) ? 1 : 0
                            ) + " where zidmtrip=" + subject.id);
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                // Loader 3 is restarted so the list is rebuilt from the database, not only from
                // the flipped item.
                getLoaderManager().restartLoader(3, null, this);
            }
        }
        // Listeners are notified on every tap past the guard, even when the adapter or the item
        // was null and nothing was written.
        if (getParentFragment() instanceof DisplayAllListener) {
            ((DisplayAllListener) getParentFragment()).onDisplayAllChanged();
        } else if (getActivity() instanceof DisplayAllListener) {
            ((DisplayAllListener) getActivity()).onDisplayAllChanged();
        }
    }

    @Override
    public Loader<ArrayList<SelectableSubject>> onCreateLoader(final int id, final Bundle args) {
        return new AsyncTaskLoader<ArrayList<SelectableSubject>>(getActivity()) {
            @Override
            public final ArrayList<SelectableSubject> loadInBackground() {
                return loadSubjects();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            private ArrayList<SelectableSubject> loadSubjects() {
                final ArrayList<SelectableSubject> subjects = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final Database trip = TripDao.getInstance(DisplayAllToggleDialog.this.getContext());
                    // Uses the discovery-items query; the row mapping below matches the favorites
                    // variant.
                    cursor = GuideSubject.getDiscoveryItems(trip);

                    subject_loop:
                    while (true) {
                        if ((cursor == null) || !cursor.moveToNext()) {
                            break;
                        }
                        try {
                            final int id = cursor.getInt(cursor.getColumnIndex(
                                    "ZSUBJECT_ZIDMTRIP"));
                            // Ids of 900000 or more are skipped.
                            if (id >= 900000) {
                                continue subject_loop;
                            }
                            final String mainColor = cursor.getString(cursor.getColumnIndex(
                                    "ZA_MAINCOLOR"));
                            final String symbol = cursor.getString(cursor.getColumnIndex(
                                    "ZSYMBOL"));
                            final SelectableSubject subjectItem = new SelectableSubject();
                            // A blank or null symbol is replaced by the default symbol.
                            subjectItem.name = AppUtils.isBlank(symbol) ? CommonStrings.DEFAULT_SYMBOL : symbol;
                            subjectItem.translation = cursor.getString(cursor.getColumnIndex(
                                    "ZSUBJECT_TRANSLATION"));
                            subjectItem.id = id;
                            // A color string that cannot be parsed throws, and the inner catch
                            // silently drops that row.
                            subjectItem.color = Color.parseColor(mainColor);
                            subjectItem.textColor = Color.WHITE;
                            // Only a stored 1 counts as selected.
                            subjectItem.selected = 1 ==
                                    cursor.getInt(cursor.getColumnIndex(
                                            "ZIS_SELECTED_BY_USER"));
                            subjects.add(subjectItem);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // Runs on both success and failure; a partial list is returned if the
                    // iteration stopped early.
                    AndroidUtils.closeCursor(cursor);
                }
                return subjects;
            }
        };
    }

    @Override
    final void toggleDisplayAll() {
        // The new value is stored in preferences and applied to every zsubject row, so all
        // subjects become selected or all become unselected.
        displayAll = !displayAll;
        AppPreferences.getInstance(getContext()).putBoolean("DISPLAY_ALL_PARAM", displayAll);
        final Database database = TripDao.getInstance(getContext());
        try {
            database.execSQL(
                    " update zsubject set ZISSELECTEDBYUSER=" + (displayAll ? 1 : 0));
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
        // In this class the reload is requested before listeners are notified.
        getLoaderManager().restartLoader(3, null, this);
        if (getParentFragment() instanceof DisplayAllListener) {
            ((DisplayAllListener) getParentFragment()).onDisplayAllChanged();
        } else if (getActivity() instanceof DisplayAllListener) {
            ((DisplayAllListener) getActivity()).onDisplayAllChanged();
        }
    }
}
