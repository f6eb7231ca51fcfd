/*
 * Orders points of interest with nulls first, then selected items first, then by updatedAt
 * ascending with null dates first, and finally by name.
 */
package com.velbevik.view.sort;

import com.velbevik.model.PointOfInterest;

import java.util.Comparator;

public final class ItineraryItemComparator implements Comparator {
    @Override
    public final int compare(Object o, Object t1) {
        PointOfInterest s = (PointOfInterest) o;
        PointOfInterest s1 = (PointOfInterest) t1;
        if (s == null && s1 == null) return 0;
        if (s1 == null) return 1;
        if (s == null) return -1;
        // Example: selected against unselected gives -1, the reverse gives 1; when both or neither
        // are selected the comparison falls through to the dates.
        if (s.selected && !s1.selected) return -1;
        if (!s.selected) {
            int i = s1.selected ? 1 : 0;
            if (i != 0) return i;
        }
        if (s.updatedAt == null && s1.updatedAt == null) return 0;
        if (s.updatedAt == null) return -1;
        if (s1.updatedAt == null) return 1;
        int i = s.updatedAt.after(s1.updatedAt) ? 1 : 0;
        if (i != 0) return i;
        if (s.updatedAt.before(s1.updatedAt)) return -1;
        return s.name.compareTo(s1.name);
    }
}
