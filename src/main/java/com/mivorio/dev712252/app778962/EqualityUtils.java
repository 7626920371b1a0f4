package com.mivorio.dev712252.app778962;

/**
 * Null-safe equality test.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        // a is tested for null first, so b may be null either way.
        return a == null ? b == null : a.equals(b);
    }
}
