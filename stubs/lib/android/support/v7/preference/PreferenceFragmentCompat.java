// Stand-in for the support library's android.support.v7.preference.PreferenceFragmentCompat: a
// fragment that asks its subclass for its preferences in onCreate (no root key is given).
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }
}
