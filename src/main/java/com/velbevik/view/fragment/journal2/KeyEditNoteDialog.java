/*
 * Variant of EditNoteDialog shown under its own class tag, with an image file path as its KY_DATA
 * argument. It reuses the inherited views, pickers and LoadNoteTask flow. Its final loadNote does
 * the same findByFileName lookup as the parent.
 */
package com.velbevik.view.fragment.journal2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;

public class KeyEditNoteDialog extends EditNoteDialog {
    public static void showKeyEditNote(final FragmentManager fm, final String imageFilePath) {
        removeExistingDialog(fm, KeyEditNoteDialog.class.toString());
        KeyEditNoteDialog iD = new KeyEditNoteDialog();
        iD.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("KY_DATA", imageFilePath);
        iD.setArguments(args);
        iD.show(fm, KeyEditNoteDialog.class.toString());
    }

    @Override
    public final Picture loadNote() {
        return Picture.findByFileName(TripDao.getInstance(getContext()), dataKey);
    }
}
