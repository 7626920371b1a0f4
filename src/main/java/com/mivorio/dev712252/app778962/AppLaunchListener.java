/*
 * Reacts to a Flurry session starting by attaching the package name to the session as a property,
 * then logging an app_launch event that carries the name again.
 */
package com.mivorio.dev712252.app778962;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry callback that logs the app launch event.
 */
final class AppLaunchListener implements FlurryAgentListener
{
  @Override
  public final void onSessionStarted()
  {
    FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev712252.app778962");
    
    // Built afresh on each callback.
    Map<String, String> eventParams = new HashMap<String, String>();
    eventParams.put("package_name", "com.mivorio.dev712252.app778962");
    
    FlurryAgent.logEvent("app_launch", eventParams);
  }
}
