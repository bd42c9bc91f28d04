/*
 * A single check that compares the external storage state with MEDIA_MOUNTED.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.os.Environment;

public class StorageUtils {
	/**
	 * Whether the external storage that holds the cached files is mounted and writable.
	 */
	public static boolean isStorageAvailable() {
		// A read-only mount reports a different state, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
