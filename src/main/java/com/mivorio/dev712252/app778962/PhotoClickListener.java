package com.mivorio.dev712252.app778962;

/**
 * Receives taps on a photo of the gallery grid.
 */
public interface PhotoClickListener {
    /**
     * Called once per tap with the tapped photo's position.
     */
    void onPhotoClick(int position);
}
