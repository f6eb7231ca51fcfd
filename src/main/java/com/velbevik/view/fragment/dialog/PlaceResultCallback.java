/*
 * Receives the Places lookup started by AddPoiDialog's name autocomplete, writes the place's
 * coordinates into the dialog and tags the name field with its LatLng, then hands a PlaceInfo2 to
 * PlaceLoadTask for the remaining fields.
 */
package com.velbevik.view.fragment.dialog;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.model.PlaceInfo2;

final class PlaceResultCallback implements ResultCallback {

    final AddPoiDialog dialog;

    PlaceResultCallback(AddPoiDialog paramAddPoiDialog)
    {
        dialog = paramAddPoiDialog;
    }

    @Override
    public final void onResult(Result result) {
        PlaceBuffer places = (PlaceBuffer)result;
        boolean status = places.getStatus().isSuccess();
        // A failed lookup releases the buffer and leaves the dialog untouched.
        if (!status) {
            places.release();
            return;
        }

        final Place place = places.get(0);
        PlaceInfo2 placeInfo2 = new PlaceInfo2(place);
        LatLng latLng = place.getLatLng();
        this.dialog.latitude = latLng.latitude;
        this.dialog.longitude = latLng.longitude;
        this.dialog.nameField2.setTag(latLng);

        // The PlaceInfo2 is built from the Place before the buffer is released below.
        new PlaceLoadTask(this, placeInfo2).execute(new String[] {place.getId()});
        places.release();
    }
}
