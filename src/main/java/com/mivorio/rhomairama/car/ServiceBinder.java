package com.mivorio.rhomairama.car;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a leaked binder does not
 * keep the service alive.
 */
public class ServiceBinder<T extends ServiceHolder> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
