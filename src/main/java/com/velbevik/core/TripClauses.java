package com.velbevik.core;

import java.util.Comparator;

/**
 * Order of the file names of a picture folder listing, as Collections.sort gives it, for the
 * binary searches of the picture sync.
 */
final class TripClauses implements Comparator<String> {

    static final TripClauses comparator = new TripClauses();

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
