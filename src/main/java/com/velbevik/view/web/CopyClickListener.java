/*
 * Click listener for the copy button that opens TransportDialog for the dialog's stored transport
 * id, or -1 when absent, through the activity's support fragment manager.
 */
package com.velbevik.view.web;

import android.view.View;

import com.velbevik.view.fragment.menu.TransportDialog;

final class CopyClickListener implements View.OnClickListener {
    private final BaseWebViewDialog webFragment;

    public CopyClickListener(BaseWebViewDialog webFragment) {
        this.webFragment = webFragment;
    }

    @Override
    public final void onClick(View view) {
        TransportDialog.showForTransport(webFragment.getActivity().getSupportFragmentManager(), webFragment.getArguments().getInt("TRANSPORT_ID", -1));
    }
}
