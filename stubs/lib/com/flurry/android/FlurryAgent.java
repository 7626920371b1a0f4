// Stand-in for Flurry's com.flurry.android.FlurryAgent: nothing is sent; whether a session is
// active, the events and the ended sessions are kept in memory and read back through the static
// getters (version and session properties go nowhere, as nothing is sent).
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    /** The init options; of them only the listener matters here, as nothing is logged or sent. */
    public static class Builder {
        private FlurryAgentListener listener;

        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /** Init: starts a new record for this app process and tells the listener. */
        public void build(Context context, String apiKey) {
            synchronized (FlurryAgent.class) {
                initialized = true;
                sessionsEnded = 0;
                events.clear();
            }
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }

    /** One logged event: its name and its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }
    }

    private static boolean initialized;
    private static int sessionsEnded;
    private static final List<Event> events = new ArrayList<>();

    private FlurryAgent() {}

    /** Whether tracking is active: true once init has run. */
    public static synchronized boolean isSessionActive() {
        // Stays true after onEndSession here, while Flurry's reports whether a session is
        // currently running.
        return initialized;
    }

    /** Ends the current session. */
    public static synchronized void onEndSession(Context context) {
        sessionsEnded++;
    }

    /** Sets the version name (it would go with the sessions sent; nothing is sent). */
    public static void setVersionName(String versionName) {}

    /** Adds a session property (it would go with the sessions sent; nothing is sent). */
    public static void addSessionProperty(String name, String value) {}

    /** Logs an event with its parameters. */
    public static synchronized void logEvent(String eventName, Map<String, String> params) {
        events.add(new Event(eventName, params == null ? Collections.<String, String>emptyMap() : params));
    }

    public static synchronized int getSessionsEnded() {
        return sessionsEnded;
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Forgets everything, as if the app had not started. */
    public static synchronized void reset() {
        initialized = false;
        sessionsEnded = 0;
        events.clear();
    }
}
