package com.weltavik.sdfasfawetqads;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A client in the same
 * process reaches the service through serviceRef.
 */
public class ServiceBinder extends Binder {

	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<>(service);
	}
}
