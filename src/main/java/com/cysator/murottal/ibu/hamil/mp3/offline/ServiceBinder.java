/*
 * Wraps a service object in a Binder so that a client bound in the same process can get the object
 * back through getService.
 */
package com.cysator.murottal.ibu.hamil.mp3.offline;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
