/*
 * A plain mutable record that AudioCacheMap creates, updates under its own lock and writes out
 * field by field.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

/**
 * One entry of an AudioCacheMap: the audio URI it is kept under, the path of its file, whether
 * that file is downloaded, its status and its progress in percent.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	/**
	 * Empty until a path is set.
	 */
	public String path = "";
	public boolean cached;
	public Status status = Status.READY;
	public int progress;

	public CacheItem(String key) {
		this.key = key;
	}

	/**
	 * The item that lookups give for an unknown key, so that callers never get null.
	 */
	public static CacheItem empty() {
		// Each call makes a new item, so changing the result affects no map.
		return new CacheItem("");
	}
}
