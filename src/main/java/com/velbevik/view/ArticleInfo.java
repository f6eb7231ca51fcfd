package com.velbevik.view;

/**
 * Provides basic operations for article details.
 */
public interface ArticleInfo {

    /**
     * Returns a headline.
     */
    String getCaption();
    
    /**
     * Returns an address.
     */
    @Deprecated
    String getAddress();
    
    /**
     * Returns a subtitle.
     */
    @Deprecated
    String getSubtitle();
    
    /**
     * Returns an article location.
     */
    @Deprecated
    String getLocation();

}
