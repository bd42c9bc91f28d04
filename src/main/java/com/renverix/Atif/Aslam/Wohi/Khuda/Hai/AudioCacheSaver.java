/*
 * A foreground worker that saves one registered AudioCacheMap. onStartCommand puts up the
 * notification before passing the intent to WorkerService. work looks the map up with
 * AudioCacheService.getCacheMap and calls save, which writes through AtomicFile. AudioCacheUpdater
 * inherits both the foreground start and save.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and broadcasts
 * SAVED, or ERROR, with FILENAME. A failed write leaves the old file whole. It is started with
 * startForegroundService, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends WorkerService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on every start, before the work is queued. WorkerService calls stopForeground
		// when its last task ends.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	Intent work(Intent intent) {
		String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			// With no map registered under the name, work falls through to ERROR without touching
			// the file.
			if(map != null) {
				save(this, filename, map);
				return result("SAVED", intent);
			}
		} catch(IOException | RuntimeException e) {
			// reported below
		}
		return result("ERROR", intent);
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// startWrite sets the old file aside, finishWrite closes out and commits the new file, and
		// failWrite discards the new file and brings back the old one. This is why write only
		// flushes.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try {
			map.write(out);
			file.finishWrite(out);
		} catch(IOException e) {
			file.failWrite(out);
			throw e;
		}
	}
}
