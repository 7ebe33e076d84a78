/*
 * Holds the service weakly, so clients must allow get() to return null once the service has been
 * collected.
 */
package com.miritix.sfisoncwane;

import android.os.Binder;
import java.lang.ref.WeakReference;

/** The binder a bound service returns: it gives its clients the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
