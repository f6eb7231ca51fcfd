/*
 * Offers a list of subjects from the subject-screen query and is opened with a facebook-session
 * flag in its arguments. Its loader reads the cursor on a background thread and skips high ids and
 * several content types. Each remaining row becomes a SubjectItem with the subject's color and
 * symbol. Displaying the list and handling clicks come from SubjectListDialog.
 */
package com.velbevik.view.fragment.subject;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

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

public class FacebookSubjectDialog extends SubjectListDialog {

    /**
     * Replaces any dialog already shown under this class's tag, then shows a fresh one.
     */
    public static void show(final FragmentManager fm) {
        BaseDialogFragment.removeExistingDialog(fm, FacebookSubjectDialog.class.toString());
        FacebookSubjectDialog dialog = new FacebookSubjectDialog();
        Bundle args = new Bundle();
        dialog.setArguments(args);
        // The flag goes into the same Bundle instance that was just passed to setArguments.
        args.putBoolean("facebook-session", true);
        dialog.show(fm, FacebookSubjectDialog.class.toString());
    }

    @Override
    public Loader<ArrayList<SubjectItem>> onCreateLoader(final int id, final Bundle args) {
        // Loader tied to the activity; each start forces a fresh query rather than reusing a
        // cached result.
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
                    final Database trip = TripDao.getInstance(FacebookSubjectDialog.this.getContext());
                    // Queries subject-screen items, passing the argument 2 as is.
                    cursor = GuideSubject.getSubjectScreenItems(trip, 2);

                    subject_loop:
                    while (true) {
                        if ((cursor == null) || !cursor.moveToNext()) {
                            break;
                        }
                        try {
                            final int id = cursor.getInt(cursor.getColumnIndex(
                                    "ZSUBJECT_ZIDMTRIP"));
                            // ZTYPE decides which rows are left out.
                            final String wrap = cursor.getString(
                                    cursor.getColumnIndex("ZTYPE"));
                            // A row is skipped when its id is 900000 or more, or when ZTYPE equals
                            // any of the seven listed types ignoring case; a null ZTYPE passes,
                            // because equalsIgnoreCase returns false for null.
                            if (
                            (id >= 900000)
                            || "coupon".equalsIgnoreCase(wrap)
                                    || "tour".equalsIgnoreCase(wrap)
                                    || "activity".equalsIgnoreCase(wrap)
                                    || "event".equalsIgnoreCase(wrap)
                                    || "practical_info".equalsIgnoreCase(wrap)
                                    || "picture".equalsIgnoreCase(wrap)
                                    || "advertising".equalsIgnoreCase(wrap)
                                    ) {
                                continue subject_loop;
                            }
                            final String mainColor = cursor.getString(cursor.getColumnIndex(
                                    "ZA_MAINCOLOR"));
                            final String symbol = cursor.getString(cursor.getColumnIndex(
                                    "ZSYMBOL"));
                            final SubjectItem subjectItem = new SubjectItem();
                            // Blank or null symbols are replaced by the default symbol.
                            subjectItem.name = AppUtils.isBlank(symbol) ? CommonStrings.DEFAULT_SYMBOL : symbol;
                            subjectItem.translation = cursor.getString(cursor.getColumnIndex(
                                    "ZSUBJECT_TRANSLATION"));
                            subjectItem.id = id;
                            // A bad color string throws; the inner catch reports the error and
                            // skips the row while the loop continues.
                            subjectItem.color = Color.parseColor(mainColor);
                            subjectItem.textColor = Color.WHITE;
                            subjects.add(subjectItem);
                        } catch (Exception e) {
                            AndroidUtils.reportException(e, false);
                        }
                    }
                } catch (Exception e) {
                    // A failure while opening or walking the query is reported, and an empty or
                    // partial list is returned.
                    AndroidUtils.reportException(e, false);
                } finally {
                    AndroidUtils.closeCursor(cursor);
                }
                return subjects;
            }
        };
    }
}
