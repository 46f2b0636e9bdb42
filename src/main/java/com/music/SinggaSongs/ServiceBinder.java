package com.music.SinggaSongs;

import android.os.Binder;

/**
 * Hands a bound client the service that made it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * Package-private, so only classes in this package can create a binder.
     */
    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
