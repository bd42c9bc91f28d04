/*
 * A worker service that turns a stored cache file into a live AudioCacheMap. work reads the file
 * through load, hands the map to AudioCacheService.registerCacheMap under the same name, and
 * returns the outcome as a broadcast. AudioCacheUpdater also calls load directly.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers it
 * under that name and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one
 * ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends WorkerService {
	@Override
	Intent work(Intent intent) {
		String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
		try {
			AudioCacheService.registerCacheMap(filename, load(this, filename));
			return result("LOADED", intent);
		} catch(FileNotFoundException e) {
			return result("FILE_NOT_FOUND", intent);
		} catch(IOException | RuntimeException e) {
			return result("ERROR", intent);
		}
	}

	static AudioCacheMap load(Context context, String filename) throws IOException {
		try(InputStream in = context.openFileInput(filename)) {
			return AudioCacheMap.read(in);
		}
	}
}
