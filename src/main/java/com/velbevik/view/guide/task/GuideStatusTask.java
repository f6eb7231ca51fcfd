/*
 * Checks on a background thread whether the device has location, camera and compass support and
 * passes the result to GuideActivityFragment.updateAugmentedRealityButton on the main thread. The
 * fragment is held weakly, and both loadStatus and onPostExecute give up when it is gone or its
 * activity is finishing.
 */
package com.velbevik.view.guide.task;

import android.content.Context;
import android.os.AsyncTask;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.guide.GuideActivityFragment;

import java.lang.ref.WeakReference;

public final class GuideStatusTask extends AsyncTask<Object, Void, Object> {
    /**
     * Weak so that a running task does not keep a closed fragment in memory.
     */
    WeakReference<GuideActivityFragment> fragmentRef;

    public GuideStatusTask(GuideActivityFragment guideActivityFragment) {
        this.fragmentRef = new WeakReference<>(guideActivityFragment);
    }

    private Object[] loadStatus() {
        try {
            GuideActivityFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            if (fragment.isActivityFinishing()) {
                return null;
            }
            Context applicationContext = fragment.getActivity().getApplicationContext();
            // Slot 0 always holds an empty string; slot 1 is true only when location, camera and
            // compass support are all present.
            Object[] objArr = new Object[2];
            objArr[0] = "";
            boolean hasLocationAndCamera = AndroidUtils.hasLocationAndCamera(applicationContext);
            objArr[1] = hasLocationAndCamera && AndroidUtils.hasCompass(applicationContext);
            return objArr;
        } catch (Exception e) {
            // Errors give a null result, which onPostExecute treats as nothing to update.
            AndroidUtils.reportException(e, false);
            return null;
        }
    }

    protected final Object doInBackground(Object[] objArr) {
        return loadStatus();
    }

    protected final void onPostExecute(Object obj) {
        Object[] objArr = (Object[]) obj;
        super.onPostExecute(objArr);
        if (this.fragmentRef != null && objArr != null) {
            GuideActivityFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                boolean isActivityFinishing = fragment.isActivityFinishing();
                if (!isActivityFinishing) {
                    fragment.updateAugmentedRealityButton(objArr);
                }
            }
        }
    }
}
