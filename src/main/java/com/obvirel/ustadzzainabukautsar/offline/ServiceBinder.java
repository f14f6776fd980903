package com.obvirel.ustadzzainabukautsar.offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients; they reach the service through serviceRef. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
