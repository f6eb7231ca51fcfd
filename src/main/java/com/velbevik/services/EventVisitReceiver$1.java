package com.velbevik.services;

import android.content.Intent;

/**
 * Any intent whose action is this component's package plus ".action.EVR", ignoring case, counts as
 * equal. Otherwise the default comparison applies.
 */
class EventVisitReceiver$1 extends Intent {
    @Override
    public boolean filterEquals(Intent other) {
        // A null intent is never equal.
        if (other == null)
            return false;
        else if (getComponent() != null) {
            final boolean r = (getComponent().getPackageName() + ".action.EVR").equalsIgnoreCase(other.getAction());
            if (r)
                return r;
        }
        return super.filterEquals(other);
    }
}
