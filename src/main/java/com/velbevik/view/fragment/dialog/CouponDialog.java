/*
 * show stores the subject id in the arguments, onCreateDialog queries that subject's categories
 * into a cursor listed by its ZCATEGORY_ZNAME column, and a tap reads the tapped row's category id
 * and passes it with the subject id to Callback.loadGuideTask on the parent fragment, or else on
 * the activity.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.TripClauses;

/**
 * The coupon categories of a coupon subject; picking one hands it, with the subject, to the host.
 */
public class CouponDialog extends BaseDialogFragment {

    public interface Callback {
        void loadGuideTask(int categoryId, int subjectId);
    }

    public static void show(final FragmentManager fm, final int subjectId) {
        // A CouponDialog already shown under the same tag is closed first, so only one is on
        // screen.
        removeExistingDialog(fm, CouponDialog.class.toString());
        final CouponDialog dialog = new CouponDialog();
        final Bundle args = new Bundle();
        args.putInt("ID_SUBJECT_KEY", subjectId);
        dialog.setArguments(args);
        dialog.show(fm, CouponDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // getInt gives 0 when the key is absent.
        final int subjectId = getArguments().getInt("ID_SUBJECT_KEY");
        // The query runs on the UI thread while the dialog is being built.
        final Cursor categories = TripClauses.queryCategoryList(TripDao.getInstance(getContext()), subjectId);
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.Coupons)
                .setCursor(categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // which is the tapped row's position, so moving there makes the getInt
                        // below read that row.
                        categories.moveToPosition(which);
                        final int categoryId = categories.getInt(categories.getColumnIndex("ZCATEGORY_ZIDMTRIP"));
                        // When neither host implements Callback, the choice is dropped.
                        if (getParentFragment() instanceof Callback) {
                            ((Callback) getParentFragment()).loadGuideTask(categoryId, subjectId);
                        } else if (getActivity() instanceof Callback) {
                            ((Callback) getActivity()).loadGuideTask(categoryId, subjectId);
                        }
                    }
                }, "ZCATEGORY_ZNAME").create();
    }
}
