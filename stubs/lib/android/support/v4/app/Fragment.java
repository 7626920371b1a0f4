// Stand-in for the support library's android.support.v4.app.Fragment: a framework Fragment, so
// the framework FragmentManager runs its real lifecycle.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
