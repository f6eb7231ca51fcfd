/*
 * Loads the picture of an EditNoteDialog off the main thread and then sets up the dialog. It
 * writes the picture, the date and time formats, the text of the views and the save handler
 * straight into the dialog's fields. A failed or empty load dismisses the dialog.
 */
package com.velbevik.view.fragment.journal2;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.aruba.guide.R;
import com.velbevik.model.Picture;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.FontCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class LoadNoteTask extends AsyncTask<Void, Void, Picture> {
    /**
     * Shared with the UI thread: onPostExecute writes into this dialog's fields.
     */
    final EditNoteDialog dialog;

    LoadNoteTask(final EditNoteDialog iD) {
        super();
        dialog = iD;
    }

    @Override
    protected final Picture doInBackground(final Void... voids) {
        // Runs in the background; the wrapper turns any exception into null.
        return loadNote();
    }

    @Override
    protected final void onPostExecute(final Picture pic) {
        super.onPostExecute(pic);
        boolean detached = dialog.isActivityFinishing();
        // nothing to show once the dialog is closing
        if (!detached) {
            // close the dialog when the note could not be loaded
            if (pic == null) {
                dialog.dismiss();
                return;
            }
            dialog.note = pic;
            Context context = dialog.getContext();
            // The current moment, used when the note has no date and by the fallback formatting.
            Date date = Calendar.getInstance().getTime();
            try {
                // Passed to formatDateWithFormat alongside the short date and time formats of the
                // context.
                String pattern = "EEEE MMM. d H:mm";
                dialog.dateFormat = AndroidUtils.getShortDateFormat(context);
                dialog.timeFormat = AndroidUtils.getShortTimeFormat(context);

                if (dialog.note.getDate() != null) {
                    dialog.dateView.setText(AndroidUtils.formatDateWithFormat(pattern, dialog.note.getDate(), dialog.dateFormat, context));
                    dialog.timeView.setText(String.format(" - %s", AndroidUtils.formatDateWithFormat(pattern, dialog.note.getDate(), dialog.timeFormat, context)));
                } else {
                    // The note has no date, so the current date and time are shown.
                    dialog.dateView.setText(dialog.dateFormat.format(date));
                    dialog.timeView.setText(String.format(" - %s", dialog.timeFormat.format(date)));
                }
            } catch (Exception e2) {
                // If any formatting step throws, both views fall back to the current time, written
                // with fixed patterns in the app locale.
                Locale currentLocale = AppPreferences.getCurrentLocale(context);
                dialog.dateView.setText(new SimpleDateFormat("EEEE MMM. d", currentLocale).format(date));
                dialog.timeView.setText(String.format(" - %s", new SimpleDateFormat("H:mm", currentLocale).format(date)));
            }

            final EditText noteText = (EditText) dialog.getView().findViewById(R.id.noteET);
            // A null caption leaves the field as the layout defines it.
            if (dialog.note.caption != null) {
                noteText.setText(dialog.note.caption);
            }
            noteText.setTypeface(FontCache.getOpenSansRegular(context));

            dialog.getView().findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (dialog.note != null) {
                        // The parent fragment takes priority. The activity is asked only when the
                        // parent is not a listener, and with neither nothing is saved.
                        if (dialog.getParentFragment() instanceof EditNoteDialog.NoteSaveListener) {
                            ((EditNoteDialog.NoteSaveListener) dialog.getParentFragment()).saveComment(dialog.dataKey, noteText.getText().toString(), dialog.note.getTimeMillis());
                        } else if (dialog.getActivity() instanceof EditNoteDialog.NoteSaveListener) {
                            ((EditNoteDialog.NoteSaveListener) dialog.getActivity()).saveComment(dialog.dataKey, noteText.getText().toString(), dialog.note.getTimeMillis());
                        }
                    }
                    // Runs on every tap, so the dialog closes whether or not a listener saved the
                    // note.
                    dialog.dismiss();
                }
            });
        }
    }

    private com.velbevik.model.Picture loadNote() {
        try {
            return dialog.loadNote();
        } catch (Exception e) {
            // Failures are reported and turned into null, which makes onPostExecute dismiss the
            // dialog.
            AndroidUtils.reportException(e, false);
            return null;
        }

    }
}
