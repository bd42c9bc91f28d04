/*
 * Reuses AudioCacheSaver's foreground start and save, but replaces work. It finds the map of a
 * named cache file, marks KEY as cached at PATH and writes the map back to that file. The test
 * downloadForAnotherCacheFileIsRecordedThere runs this path after the current cache file changed
 * during a download.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one (action SET_DOWNLOADED):
 * KEY becomes cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * in the file, else a new one), which is then written to that file. It broadcasts SAVED with the
 * extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	@Override
	Intent work(Intent intent) {
		String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.KEY");
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			// A registered map is changed in place, so whoever holds it sees the change. A map
			// loaded here is never registered and serves only this save.
			if(map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch(FileNotFoundException e) {
					// A missing file starts an empty map, so the first download recorded for a
					// cache file creates that file.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.PATH"));
			map.setCached(key, true);
			save(this, filename, map);
			return result("SAVED", intent);
		} catch(IOException | RuntimeException e) {
			// Any failure, including one in save, gives ERROR. Because result copies every extra,
			// the broadcast still carries KEY.
			return result("ERROR", intent);
		}
	}
}
