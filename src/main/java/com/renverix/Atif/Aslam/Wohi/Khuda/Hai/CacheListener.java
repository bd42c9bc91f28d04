/*
 * The contract that AudioCacheService implements and CacheBinder returns to bound clients. The
 * test boundClientReachesCache uses it to set status, progress and the cached flag, and to start a
 * download.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

/**
 * What a bound client reaches through CacheBinder: the items of the current cache, keyed by their
 * audio URI.
 */
public interface CacheListener {
	interface StatusListener {
		/**
		 * Called by AudioCacheMap.setStatus only when an item's status actually changes.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	boolean download(String key);
	boolean isTracked(String key);
	boolean hasFile(String key);
	CacheItem getCacheItem(String key);
	String getFilePath(String key);
	String getFileName(String key);
	String getCacheDirectory();
	void setStatus(String key, CacheItem.Status status);
	void setProgressStatus(String key, int percentProcessed, CacheItem.Status status);
	void setProgress(String key, int percent);
	void setCached(String key, boolean cached);
}
