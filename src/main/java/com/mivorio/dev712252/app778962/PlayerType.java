package com.mivorio.dev712252.app778962;

/**
 * How the audio player gets its data. Streaming is the only kind the app has.
 */
public enum PlayerType {
    /**
     * The only constant, so every player is of this type.
     */
    STREAM
}
