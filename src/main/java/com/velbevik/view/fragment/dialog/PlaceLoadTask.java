/*
 * Background step of a Places pick: it turns the PlaceInfo2 built by PlaceResultCallback into a
 * PointOfInterest, then copies its address2, phone, email and description into the owning
 * AddPoiDialog's fields on the UI thread. The name field and coordinates are set by the callback,
 * not here.
 */
package com.velbevik.view.fragment.dialog;

import android.os.AsyncTask;

import com.velbevik.model.PlaceInfo2;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;

final class PlaceLoadTask extends AsyncTask<String, Void, PointOfInterest> {

    final PlaceResultCallback resultCallback;
    final PlaceInfo2 placeInfo;

    PlaceLoadTask(PlaceResultCallback paramAddPoiDialog, PlaceInfo2 paramPlaceInfo)
    {
        resultCallback = paramAddPoiDialog;
        placeInfo = paramPlaceInfo;
    }

    protected final PointOfInterest doInBackground(String... ps) {
        return loadPlaceAsPoi();
    }

    protected final void onPostExecute(PointOfInterest pointOfInterest) {
        super.onPostExecute(pointOfInterest);
        // A null result from a failed conversion leaves every field as it was.
        if (pointOfInterest != null) {
            this.resultCallback.dialog.addressField.setText(pointOfInterest.address2);
            this.resultCallback.dialog.phoneField.setText(pointOfInterest.phone);
            this.resultCallback.dialog.nameField.setText(pointOfInterest.email);
            this.resultCallback.dialog.descriptionField.setText(pointOfInterest.description);
        }
    }

    /**
     * Tags the PlaceInfo2 with "poi" and a random description before converting it; being the same
     * object the caller passed, it is changed for the caller too. Any exception is reported and
     * yields null.
     */
    private PointOfInterest loadPlaceAsPoi() {
        try {
            PlaceInfo2 place = placeInfo;
            place.tag = "poi";
            place.description = AppUtils.randomUuid();
            return new PointOfInterest(place);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }
}
