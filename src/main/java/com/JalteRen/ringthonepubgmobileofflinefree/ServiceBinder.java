/*
 * Wraps a service object in a Binder, so a client in the same process can reach it after binding
 * without keeping the service from being collected.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their local clients. It holds the
 * service weakly, so a client reads it with serviceRef.get(), which may be null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
