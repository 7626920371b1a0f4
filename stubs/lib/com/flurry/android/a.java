// Stand-in for Flurry's obfuscated com.flurry.android.a (FlurryAgent): nothing is sent; what the
// app gives it (version, api key, session properties, events, ended sessions) is kept in memory
// and read back through the static getters.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a {
    /** Builder options (FlurryAgent.Builder): b log enabled, c log level, d continue-session
     * millis, e capture uncaught exceptions, f-h further switches; a is the listener. */
    public static final class a_2 {
        public static b a;
        public boolean b;
        public int c = 5;
        public long d = 10000L;
        public boolean e = true;
        public boolean f;
        public boolean g;
        public boolean h;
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
    private static String version;
    private static String apiKey;
    private static int sessionsEnded;
    private static final Map<String, String> sessionProperties = new LinkedHashMap<>();
    private static final List<Event> events = new ArrayList<>();

    private a() {}

    /** Whether tracking is active: true once init has run. */
    public static synchronized boolean a() {
        return initialized;
    }

    /** Ends the current session. */
    public static synchronized void b() {
        sessionsEnded++;
    }

    /** Sets the version name. */
    public static synchronized void a(String versionName) {
        version = versionName;
    }

    /** Adds a session property. */
    public static synchronized void a(String name, String value) {
        sessionProperties.put(name, value);
    }

    /** Logs an event with its parameters. */
    public static synchronized void a(String eventName, Map<String, String> params) {
        events.add(new Event(eventName, params == null ? Collections.<String, String>emptyMap() : params));
    }

    /** Init: records the api key, starts a new record for this app process and tells the listener. */
    public static void a(b listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean f, boolean g, boolean h, Context context, String key) {
        synchronized (a.class) {
            apiKey = key;
            initialized = true;
            sessionsEnded = 0;
            sessionProperties.clear();
            events.clear();
        }
        if (listener != null) {
            listener.a();
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized String getVersion() {
        return version;
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized int getSessionsEnded() {
        return sessionsEnded;
    }

    public static synchronized Map<String, String> getSessionProperties() {
        return new LinkedHashMap<>(sessionProperties);
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** Forgets everything, as if the app had not started. */
    public static synchronized void reset() {
        initialized = false;
        version = null;
        apiKey = null;
        sessionsEnded = 0;
        sessionProperties.clear();
        events.clear();
    }
}
