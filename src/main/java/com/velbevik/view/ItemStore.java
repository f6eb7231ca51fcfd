package com.velbevik.view;

/**
 * Storage of saved items.
 */
public interface ItemStore {

    /**
     * Inserts or updates a saved item.
     */
    boolean upsertItem(String title, String imagePath, String htmlContent, boolean received);

    /**
     * Checks whether an item is already stored.
     */
    boolean containsItem(String receivedLink, String htmlContent, String title);

}
