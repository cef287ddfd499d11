package com.mivorio.dev898491.app1027826;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind: bound clients reach the running service through it. */
public class ServiceBinder<S extends Service> extends Binder {
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
