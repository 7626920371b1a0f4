// Stand-in for Flurry's listener com.flurry.android.FlurryAgentListener: onSessionStarted() is
// called when the session starts.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
