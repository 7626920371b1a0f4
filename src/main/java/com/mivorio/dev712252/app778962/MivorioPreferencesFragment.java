/*
 * Preference fragment that adds no preferences, since onCreatePreferences is left empty.
 */
package com.mivorio.dev712252.app778962;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
