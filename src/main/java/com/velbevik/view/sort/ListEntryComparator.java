/*
 * Orders guides with selected first, then hidden guides after owned ones and before unowned ones,
 * then owned before unowned, then by title with accents ignored and null titles first.
 */
package com.velbevik.view.sort;

import com.velbevik.model.Guide;

import java.text.Normalizer;
import java.util.Comparator;

public final class ListEntryComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Guide g1 = (Guide) first;
        Guide g2 = (Guide) second;
        // A selected g1 returns -1 without checking g2, so it sorts ahead even when g2 is also
        // selected.
        int i = g1.isSelected ? 1 : 0;
        if (i != 0) return -1;
        i = g2.isSelected ? 1 : 0;
        if (i != 0) return i;
        if (g1.isHidden) {
            return g2.isOwned ? 1 : -1;
        } else if (g2.isHidden) {
            return g1.isOwned ? -1 : 1;
        } else if (g1.isOwned && !g2.isOwned) {
            return -1;
        } else if (g2.isOwned && !g1.isOwned) {
            return 1;
        } else if (g2.localTitle == null && g1.localTitle == null) {
            return 0;
        } else if (g2.localTitle == null) {
            return 1;
        } else if (g1.localTitle == null) {
            return -1;
        } else {
            // NFD splits accented letters into base letter plus mark, and the regex strips the
            // marks, so "Évora" compares as "Evora"; String.compareTo keeps the comparison
            // case-sensitive.
            return Normalizer.normalize(g1.localTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "")
                    .compareTo(Normalizer.normalize(g2.localTitle, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
        }
    }
}
