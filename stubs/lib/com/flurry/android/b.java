// Stand-in for Flurry's obfuscated listener com.flurry.android.b (FlurryAgentListener):
// a() is called when the session starts.
package com.flurry.android;

public interface b {
    void a();
}
