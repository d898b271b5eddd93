package com.LanvaTro.dirchihaja;

import android.os.Binder;

/** Binder handed to local clients of a service, giving them the service itself. */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
