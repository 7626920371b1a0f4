// Stand-in for the support library's android.support.v4.app.FragmentManager: wraps the
// activity's framework FragmentManager, which does the work.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
