package com.velbevik.services;

import android.content.Intent;

/**
 * With a component set, a different action is never equal. Otherwise a matching positive VOYAGE_ID
 * is enough.
 */
class EventVisitReceiver$2 extends Intent {
    @Override
    public boolean filterEquals(Intent intent) {
        if (intent == null)
            return false;
        else if (getComponent() != null) {
            final boolean r = (getComponent().getPackageName() + ".action.EVR").equalsIgnoreCase(intent.getAction());
            if (!r)
                return r;
        }
        final int voyageId = intent.getIntExtra("VOYAGE_ID", -1);
        // The -1 default and the > 0 check send intents without a positive VOYAGE_ID to the
        // default comparison.
        if (voyageId > 0 && voyageId == getIntExtra("VOYAGE_ID", -1))
            return true;
        return super.filterEquals(intent);
    }
}
