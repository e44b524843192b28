package com.Dordatra.dirchihaja;

import android.os.Binder;

/**
 * The Binder that hands a bound service to its clients in this process.
 */
public class CacheBinder<T> extends Binder {

    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    /**
     * The very object given in, for clients in this process to cast.
     */
    public T getService() {
        return service;
    }
}
