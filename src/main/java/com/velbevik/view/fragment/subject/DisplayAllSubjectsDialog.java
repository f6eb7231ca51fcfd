/*
 * Shows favorite subjects from the trip database as a checkable list and writes each selection
 * change back to the subject table. A tap on a row and the display-all toggle both write to the
 * database on a background AsyncTask. Back on the main thread, each one restarts loader 3 to
 * reread the rows and notifies a SubjectsChangedListener parent fragment or activity. The loader
 * turns cursor rows into SelectableSubject items for the base class's adapter, and location
 * handling is switched off.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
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

public class DisplayAllSubjectsDialog extends SubjectListFragment {
    /**
     * Any dialog already registered under this class's tag is removed before a new one is shown,
     * so at most one instance is on screen.
     */
    public static void show(final FragmentManager fm) {
        BaseDialogFragment.removeExistingDialog(fm, DisplayAllSubjectsDialog.class.toString());
        DisplayAllSubjectsDialog dialog = new DisplayAllSubjectsDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, DisplayAllSubjectsDialog.class.toString());
    }

    /**
     * Implemented by the parent fragment or, failing that, the hosting activity to learn that
     * stored subject selections changed; the parent fragment takes precedence.
     */
    public interface SubjectsChangedListener {
        void onSubjectsChanged();
    }

    /**
     * Left empty because location is never allowed for this dialog.
     */
    @Override
    public final void onLocationResult(final int requestCode, final int resultCode,
            final Location location) {
    }

    @Override
    public final boolean isLocationAllowed() {
        return false;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long id) {
        // A detached fragment has no context for the database or preferences, so the tap is
        // ignored.
        final boolean isGone = isActivityGone();
        if (isGone) {
            return;
        }
        // The database write runs off the main thread; the tapped position i is captured and
        // looked up in the adapter inside the background task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(final Void[] params) {
                try {
                    if (adapter != null) {
                        final SelectableSubject subject = adapter.getItem(i);
                        if (subject != null) {
                            // Toggling a single subject leaves display-all mode, so the stored
                            // flag is cleared before the row is flipped.
                            AppPreferences.getInstance(getContext()).putBoolean("DISPLAY_ALL_PARAM", false);
                            subject.selected = !subject.selected;
                            // Example: an unselected row with id 42 becomes selected, and the
                            // statement sets ZISSELECTEDBYUSER=1 where zidmtrip=42.
                            TripDao.getInstance(getContext())
                                    .execSQL("update zsubject set ZISSELECTEDBYUSER=" +
                                            (subject.selected ? 1 : 0) +
                                            " where zidmtrip=" + subject.id);
                        }
                    }
                } catch (Exception e) {
                    // Failures are reported but not rethrown; onPostExecute still runs and reloads
                    // whatever the database now holds.
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(final Void aVoid) {
                super.onPostExecute(aVoid);
                // The fragment may have been detached while the write ran, so in that case the
                // reload and the callback are skipped.
                if (!isActivityGone()) {
                    // Restarting loader 3 rereads the rows, so the list shows the stored selection
                    // and not only the in-memory flip.
                    getLoaderManager().restartLoader(3, null, DisplayAllSubjectsDialog.this);
                    //noinspection Duplicates
                    if (getParentFragment() instanceof SubjectsChangedListener) {
                        ((DisplayAllSubjectsDialog.SubjectsChangedListener)
                                getParentFragment()).onSubjectsChanged();
                    } else if (getActivity() instanceof SubjectsChangedListener) {
                        ((DisplayAllSubjectsDialog.SubjectsChangedListener) getActivity()).onSubjectsChanged();
                    }
                }
            }
        }.execute();
    }

    @Override
    public Loader<ArrayList<SelectableSubject>> onCreateLoader(final int id, final Bundle args) {
        // Loader bound to the activity that rereads favorite subjects each time loader 3 is
        // started or restarted.
        return new AsyncTaskLoader<ArrayList<SelectableSubject>>(getActivity()) {
            @Override
            public final ArrayList<SelectableSubject> loadInBackground() {
                return loadSubjects();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh query on every start instead of delivering a cached result.
                forceLoad();
            }

            private ArrayList<SelectableSubject> loadSubjects() {
                final ArrayList<SelectableSubject> subjects = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final Database trip = TripDao.getInstance(DisplayAllSubjectsDialog.this.getContext());
                    cursor = GuideSubject.getFavoriteSubjects(trip, false);

                    // Walks the cursor until it is exhausted; a null cursor yields an empty list.
                    subject_loop:
                    while (true) {
                        if ((cursor == null) || !cursor.moveToNext()) {
                            break;
                        }
                        try {
                            final int id = cursor.getInt(cursor.getColumnIndex(
                                    "ZSUBJECT_ZIDMTRIP"));
                            // Rows with an id of 900000 or more are left out of the list.
                            if (id >= 900000) {
                                continue subject_loop;
                            }
                            final String mainColor = cursor.getString(cursor.getColumnIndex(
                                    "ZA_MAINCOLOR"));
                            final String symbol = cursor.getString(cursor.getColumnIndex(
                                    "ZSYMBOL"));
                            final SelectableSubject subjectItem = new SelectableSubject();
                            // A blank or null symbol falls back to the shared default symbol.
                            subjectItem.name = AppUtils.isBlank(symbol) ? CommonStrings.DEFAULT_SYMBOL : symbol;
                            subjectItem.translation = cursor.getString(cursor.getColumnIndex(
                                    "ZSUBJECT_TRANSLATION"));
                            subjectItem.id = id;
                            // An unparseable color string throws, and the per-row catch drops just
                            // that row while the loop moves on.
                            subjectItem.color = Color.parseColor(mainColor);
                            subjectItem.textColor = Color.WHITE;
                            // Only a stored value of exactly 1 marks the row as selected; 0 or any
                            // other value leaves it unselected.
                            subjectItem.selected = 1 ==
                                    cursor.getInt(cursor.getColumnIndex(
                                            "ZIS_SELECTED_BY_USER"));
                            subjects.add(subjectItem);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // The cursor is closed even when the query or the iteration throws, and the
                    // list built so far is still returned.
                    AndroidUtils.closeCursor(cursor);
                }
                return subjects;
            }
        };
    }

    /**
     * Flips display-all and applies it to every subject at once: true selects all rows and false
     * clears them all.
     */
    @Override
    final void toggleDisplayAll() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(final Void[] params) {
                try {
                    // The flag is flipped on the background thread, and both the preference and
                    // the table are written from the new value.
                    displayAll = !displayAll;
                    AppPreferences.getInstance(getContext()).putBoolean("DISPLAY_ALL_PARAM", displayAll);
                    // The statement has no where clause, so every row of zsubject gets the same
                    // value.
                    TripDao.getInstance(getContext()).execSQL("update zsubject set " +
                            "ZISSELECTEDBYUSER=" + (displayAll ? 1 : 0));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(final Void aVoid) {
                super.onPostExecute(aVoid);
                // Here listeners are notified before loader 3 is restarted, the reverse of the
                // order used after a single tap.
                if (!isActivityGone()) {
                    //noinspection Duplicates
                    if (getParentFragment() instanceof SubjectsChangedListener) {
                        ((DisplayAllSubjectsDialog.SubjectsChangedListener)
                                getParentFragment()).onSubjectsChanged();
                    } else if (getActivity() instanceof SubjectsChangedListener) {
                        ((DisplayAllSubjectsDialog.SubjectsChangedListener) getActivity()).onSubjectsChanged();
                    }
                    getLoaderManager().restartLoader(3, null, DisplayAllSubjectsDialog.this);
                }
            }
        }.execute();
    }
}
