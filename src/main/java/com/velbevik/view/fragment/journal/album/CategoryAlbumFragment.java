/*
 * Reuses the photo browser of PoiPhotoFragment for the pictures of one category, read from the
 * arguments. It hides the take-picture button and replaces the share action. Sharing checks that
 * the current picture exists, then asks for storage permission and acts on the returned code.
 */
package com.velbevik.view.fragment.journal.album;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.PhotoDao;
import com.velbevik.model.Picture;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poi.photo.PoiPhotoFragment;

public final class CategoryAlbumFragment extends PoiPhotoFragment {
    @Override
    public final Cursor getPictureCursor() {
        // When the argument is missing, -1 is passed to queryForCategory as the category id.
        return Picture.queryForCategory(getArguments().getInt("current_category_key", -1), getDatabase());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logActivityView("BrowseCategoryAlbum");
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Album browsing only shows stored pictures, so the capture button is hidden.
        view.findViewById(R.id.takePictureBtn).setVisibility(View.GONE);
        view.findViewById(R.id.shareIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // A missing file for the current path shows the No_Pictures message and stops
                // before any permission request.
                final boolean shareable = PhotoDao.pictureExists(getCurrentPicturePath(), getActivity().getApplicationContext());
                if (!shareable) {
                    Navigator.showOkMessageDialog((BaseMtripActivity) getActivity(), getString(R.string.No_Pictures));
                    return;
                }
                // result code of the storage permission check
                int i = requestStoragePermission(9090);
                // 1149 shows a confirm dialog whose text asks the user to turn on storage in the
                // settings, with request code 1447 and no extra data. 1140 returns without
                // sharing, and any other value shares the current picture at once.
                switch (i) {
                    case 1149:
                        Navigator.showConfirmDialog(getChildFragmentManager(), getString(R.string.Cancel), getString(R.string.Settings), getString(R.string.Please_turn_on__Storage__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)), 1447, null);
                        return;
                    case 1140:
                        return;
                    default:
                        ShareHelper.sharePhoto((BaseMtripActivity) getActivity(), getCurrentPicturePath());
                        return;
                }
            }
        });
    }
}
