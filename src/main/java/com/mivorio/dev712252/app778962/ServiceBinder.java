package com.mivorio.dev712252.app778962;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it gives them the service instance itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() returns null
     * once the service is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
