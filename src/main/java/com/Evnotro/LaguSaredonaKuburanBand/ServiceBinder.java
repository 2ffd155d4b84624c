package com.Evnotro.LaguSaredonaKuburanBand;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // A client holding the binder does not keep the service alive; get() may return null once
        // the service is collected.
        serviceReference = new WeakReference<>(service);
    }
}
