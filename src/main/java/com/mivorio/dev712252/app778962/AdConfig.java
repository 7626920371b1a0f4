package com.mivorio.dev712252.app778962;

/**
 * Where an ad may be placed on a screen.
 */
public final class AdConfig {
    /**
     * CONTENT is the only placement, and refresh always shows banners with it.
     */
    public enum Placement {
        CONTENT
    }
}
