/*
 * Click handler that asks the TransportFlightDialog to open the flight at the position fixed when
 * the listener was created, so each clicked view targets its own index.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

final class TravelIndexClickListener implements View.OnClickListener {
    private final TransportFlightDialog dialog;
    private final int position;

    public TravelIndexClickListener(TransportFlightDialog dialog, int position) {
        super();
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.openNextFlight(this.position);
    }
}
