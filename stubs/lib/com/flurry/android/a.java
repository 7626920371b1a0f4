// Stand-in for Flurry's obfuscated com.flurry.android.a (FlurryAgent): nothing is sent; whether it
// is initialized, the events and the ended sessions are kept in memory and read back through the
// static getters (version and session properties go nowhere, as nothing is sent).
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a {
    /** The options the app hands to init as b-h; a is the listener. */
    public static final class a_2 {
        public static b a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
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
    private static int sessionsEnded;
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

    /** Sets the version name (it would go with the sessions sent; nothing is sent). */
    public static void a(String versionName) {}

    /** Adds a session property (it would go with the sessions sent; nothing is sent). */
    public static void a(String name, String value) {}

    /** Logs an event with its parameters. */
    public static synchronized void a(String eventName, Map<String, String> params) {
        events.add(new Event(eventName, params == null ? Collections.<String, String>emptyMap() : params));
    }

    /** Init: starts a new record for this app process and tells the listener. */
    public static void a(b listener, boolean b, int c, long d, boolean e, boolean f, boolean g, boolean h,
            Context context, String key) {
        synchronized (a.class) {
            initialized = true;
            sessionsEnded = 0;
            events.clear();
        }
        if (listener != null) {
            listener.a();
        }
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
