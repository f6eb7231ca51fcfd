package com.velbevik.view;

/**
 * Receives analytics events.
 */
public interface ItemStore {

    /**
     * Sends an analytics event; noMtrip skips packages outside the app's own.
     */
    boolean sendAnalyticsEvent(String category, String action, String label, boolean noMtrip);

    /**
     * Sends an analytics event.
     */
    boolean sendAnalyticsEvent(String category, String action, String label);

}
