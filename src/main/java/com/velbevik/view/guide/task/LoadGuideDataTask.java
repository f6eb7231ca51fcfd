/*
 * Prepares the guide data for a city, optionally narrowed to one group, and then chooses where to
 * navigate. loadData runs in the background: it calls TripClauses.queryPois for the city, updates
 * the selection flags through TripClauses and returns three values; onPostExecute reads them on
 * the main thread and opens either the coupon list or the activity dialog. The fragment is held
 * weakly, and both steps stop when it is gone or its activity is finishing.
 */
package com.velbevik.view.guide.task;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.TripClauses;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class LoadGuideDataTask extends AsyncTask<Void, Void, Object[]> {
    private final int cityId;
    private final WeakReference<GuideActivityFragment> fragmentRef;
    private final int groupId;

    public LoadGuideDataTask(GuideActivityFragment guideActivityFragment, int groupId, int cityId) {
        this.fragmentRef = new WeakReference<>(guideActivityFragment);
        this.groupId = groupId;
        this.cityId = cityId;
    }

    // Result: [0] more than one row found, [1] selected group ids, [2] group has content
    private Object[] loadData() {
        Cursor cursor = null;
        try {
            GuideActivityFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // Past this check finishing is always false, so every later use of it, including the
            // queryPois argument and the fallback values below, means false.
            boolean finishing = fragment.isActivityFinishing();
            if (finishing) {
                return null;
            }
            TripDao dao = fragment.getDatabase();
            cursor = TripClauses.queryPois(this.cityId, finishing, dao);
            // With a positive groupId the city's subject selection is updated with 0 and then that
            // one group is selected; otherwise it is updated with 1 and no single group is set.
            if (this.groupId > 0) {
                TripClauses.updateSelectedBySubject(this.cityId, 0, dao);
                TripClauses.setSelected(true, this.groupId, dao);
            } else {
                TripClauses.updateSelectedBySubject(this.cityId, 1, dao);
            }
            Object[] objArr = new Object[3];

            // E.g. a cursor of 5 rows gives true, and a cursor of 1 row gives false.
            objArr[0] = cursor.getCount() > 1 ? true : finishing;
            objArr[1] = Arrays.asList(Integer.valueOf(this.groupId));
            // True when no group was given, or when hasPoisInCategory finds points for the given
            // group in this city.
            objArr[2] = (this.groupId <= 0 || TripClauses.hasPoisInCategory(this.cityId, this.groupId, dao)) ? true : finishing;
            return objArr;
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        } finally {
            // Runs on every exit path, including errors, so the cursor opened by queryPois is
            // closed before the result is returned.
            AndroidUtils.closeCursor(cursor);
        }
    }

    protected final Object[] doInBackground(Void... params) {
        return loadData();
    }

    protected final void onPostExecute(Object[] objArr) {
        super.onPostExecute(objArr);
        // The length check accepts only the three-slot result that loadData builds.
        if (this.fragmentRef != null && objArr != null && objArr.length == 3) {
            GuideActivityFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                boolean isActivityFinishing = fragment.isActivityFinishing();
                if (!isActivityFinishing) {
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        List list = (List) objArr[1];
                        // Both flags must be true to open the coupon list: groupId 0 with 5 rows
                        // goes there, while groupId 7 with a single row, or with no points in
                        // group 7, shows the activity dialog.
                        if (Boolean.valueOf(objArr[0].toString()).booleanValue() && Boolean.valueOf(objArr[2].toString()).booleanValue()) {
                            Navigator.openCouponList(activity, this.cityId, list);
                        } else {
                            Navigator.showActivityDialog(this.cityId, fragment.getChildFragmentManager());
                        }
                    }
                }
            }
        }
    }
}
