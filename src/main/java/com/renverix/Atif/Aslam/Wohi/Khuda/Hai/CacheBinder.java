/*
 * Holds the service it was made with and hands it back to a bound client, which casts the IBinder
 * to CacheBinder and calls getService.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.os.Binder;

/**
 * The binder that AudioCacheService.onBind gives, so that a client bound in the same process can
 * reach the service.
 */
public class CacheBinder<T extends CacheListener> extends Binder {
	private final T service;

	public CacheBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
