/*
 * Mutable holder of a selection flag, an Article2 and a position.
 */
package com.velbevik.view.fragment.travel.state;

import com.velbevik.model.Article2;

public final class TravelState {
    public boolean selected;
    public Article2 day;
    public int position = 0;
}
