/*
 * Lets the user pick one subject of a given discovery level and reports the choice to a
 * SubjectPickListener. showForType stores the level under KY_DATA, and the loader reads it back to
 * query subjects by type. The loader builds SubjectItem rows with color, symbol and position. A
 * tap notifies the parent fragment if it listens, otherwise the activity, and then dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.velbevik.dao.Database;
import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.SubjectItem;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.CommonStrings;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.trip2.SubjectListDialog;

import java.util.ArrayList;

public class SubjectPickerDialog extends SubjectListDialog {

    /**
     * Receives the picked subject id; the parent fragment takes precedence over the activity.
     */
    public interface SubjectPickListener {
        void onSubjectPicked(int subjectId);
    }

    /**
     * A tapped item of this type is not reported to the listener.
     */
    public final static class SubjectPickerItem extends SubjectItem {
    }

    /**
     * Removes any dialog already under this class's tag and then shows one for the given level;
     * the loader reads the level back from KY_DATA.
     */
    public static void showForType(final FragmentManager fm, final String discoveryLevel) {
        BaseDialogFragment.removeExistingDialog(fm, SubjectPickerDialog.class.toString());
        final SubjectPickerDialog dialog = new SubjectPickerDialog();
        final Bundle args = new Bundle();
        dialog.setArguments(args);
        args.putBoolean("facebook-session", true);
        args.putString("KY_DATA", discoveryLevel);
        dialog.show(fm, SubjectPickerDialog.class.toString());
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long id) {
        // Taps on a detached fragment are ignored without dismissing.
        if (isActivityGone()) {
            return;
        }
        // For any other item, the id passed in by the list is cast to int and handed to the
        // listener.
        if (getParentFragment() instanceof SubjectPickListener) {
            if (adapter.getItem(i) instanceof SubjectPickerItem) {
                getParentFragment();
            } else {
                ((SubjectPickListener) getParentFragment()).onSubjectPicked((int) id);
            }
        } else if (getActivity() instanceof SubjectPickListener) {
            if (adapter.getItem(i) instanceof SubjectPickerItem) {
                getActivity();
            } else {
                ((SubjectPickListener) getActivity()).onSubjectPicked((int) id);
            }
        }
        // The dialog closes after any tap that passes the guard, whether or not a listener was
        // found.
        dismiss();
    }

    @Override
    public Loader<ArrayList<SubjectItem>> onCreateLoader(final int id, final Bundle args) {
        return new AsyncTaskLoader<ArrayList<SubjectItem>>(getActivity()) {
            @Override
            public final ArrayList<SubjectItem> loadInBackground() {
                return loadSubjects();
            }

            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            private ArrayList<SubjectItem> loadSubjects() {
                final ArrayList<SubjectItem> subjects = new ArrayList<>();
                Cursor cursor = null;
                try {
                    final Database trip = TripDao.getInstance(SubjectPickerDialog.this.getContext());
                    // The level comes from the arguments set in showForType and is read on every
                    // load.
                    final String discoveryLevel = getArguments().getString("KY_DATA");
                    cursor = GuideSubject.getSubjectsByType(trip, discoveryLevel);
                    // Stops on a null cursor or when the rows run out.
                    while ((cursor != null) && cursor.moveToNext()) {
                        try {
                            final int id = cursor.getInt(cursor.getColumnIndex(
                                    "ZSUBJECT_ZIDMTRIP"));
                            // Ids of 900000 or more are skipped.
                            if (id >= 900000) {
                                continue;
                            }
                            final String mainColor = cursor.getString(cursor.getColumnIndex(
                                    "ZA_MAINCOLOR"));
                            final String symbol = cursor.getString(cursor.getColumnIndex(
                                    "ZSYMBOL"));
                            final SubjectItem subjectItem = new SubjectItem();
                            // A blank or null symbol falls back to the default symbol.
                            subjectItem.name = AppUtils.isBlank(symbol) ? CommonStrings.DEFAULT_SYMBOL : symbol;
                            subjectItem.translation = cursor.getString(cursor.getColumnIndex(
                                    "ZSUBJECT_TRANSLATION"));
                            subjectItem.id = id;
                            // An invalid color string throws; the inner catch reports the error
                            // and drops just that row.
                            subjectItem.color = Color.parseColor(mainColor);
                            subjectItem.textColor = Color.WHITE;
                            // Unlike the other loaders, this one also keeps each row's ZPOSITION.
                            subjectItem.position = cursor.getInt(cursor.getColumnIndex("ZPOSITION"));
                            subjects.add(subjectItem);
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                    }
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                } finally {
                    // Closed on every path, and whatever was collected is returned.
                    AndroidUtils.closeCursor(cursor);
                }
                return subjects;
            }
        };
    }
}
