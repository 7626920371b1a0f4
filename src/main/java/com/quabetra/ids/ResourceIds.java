/*
 * Holds a fixed integer resource id constant for data binding.
 */
package com.quabetra.ids;

public final class ResourceIds {

    public static final class DataBindingIds {
        public static final int dataBinding = 2131296359;
    }
}
