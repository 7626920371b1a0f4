package com.mivorio.dev712252.app778962;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/****************************************************************
 * This is a wrapper for Flurry Analytics.
 ****************************************************************/
public final class Analytics
{
  /**
   * Logs a page view event.
   */
  public static void logPageView(final String activityClassName)
  {
    // Nothing is built or sent unless tracking is active.
    if (FlurryAgent.isSessionActive())
    {      
      // Send and track a custom event in the current session.
      final Map<String, String> eventParams = new HashMap<String, String>();
      eventParams.put("package_name", "com.mivorio.dev712252.app778962");
      
      // Null or empty names are left out rather than sent as a blank value.
      if (activityClassName != null && !activityClassName.equals(""))
      {
        eventParams.put("activity_type", activityClassName);
      }
      
      // Every page view carries the package name, plus the activity name when one is given.
      FlurryAgent.logEvent("page_view", eventParams);
    }
  }
  
  /**
   * Returns true if analytics are being tracked.
   */
  public static boolean isTrackingEnabled()
  {
    return FlurryAgent.isSessionActive();
  }
  
  /**
   * Ends the current analytics session.
   */
  public static void endSession()
  {
    // Ending is skipped when tracking is inactive.
    if (FlurryAgent.isSessionActive())
    {
      FlurryAgent.onEndSession(MivorioApplication.getAppContext());
    }
  }
  
  /**
   * Logs an ad view event.
   */
  public static void logBannerAd()
  {
    if (FlurryAgent.isSessionActive())
    {      
      // Send and track a custom event in the current session.
      final Map<String, String> eventParams = new HashMap<String, String>();
      eventParams.put("package_name", "com.mivorio.dev712252.app778962");
      // Carries only the package name, with no activity detail.
      FlurryAgent.logEvent("banner_ad", eventParams);
    }
  }  
}
