package com.evretec.retro.ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so that a client holding the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
