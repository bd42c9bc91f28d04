/*
 * The base of the cache's worker services. onStartCommand counts the intent and runs work on the
 * AsyncTask thread pool. Back on the main thread, it broadcasts the result and stops the service
 * once the count drops to zero. Subclasses supply work and build their broadcasts with result.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A started service that runs the work of each intent off the main thread, broadcasts locally the
 * result that the work gives, and stops itself when no work is left. Its broadcasts are named
 * after the class: "com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.DOWNLOADED".
 */
abstract class WorkerService extends Service {
	/**
	 * Changed only in onStartCommand and onPostExecute, both on the main thread, so it needs no
	 * lock.
	 */
	private int running;

	/**
	 * Runs off the main thread and gives the broadcast that tells how the work ended.
	 */
	abstract Intent work(Intent intent);

	/**
	 * The broadcast of the given name with all the extras that the work was started with.
	 */
	final Intent result(String name, Intent intent) {
		Intent bi = new Intent(getClass().getName() + ".broadcast." + name);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra sends FILENAME, KEY or autoplay data back to the listener without
		// each worker naming them.
		bi.putExtras(intent);
		return bi;
	}

	final void broadcast(Intent bi) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		running++;
		new AsyncTask<Void, Void, Intent>() {
			@Override
			protected Intent doInBackground(Void... params) {
				return work(intent);
			}

			@Override
			protected void onPostExecute(Intent result) {
				broadcast(result);
				if(--running == 0) {
					// Also called for services that never went foreground; for AudioCacheSaver,
					// this drops its notification.
					stopForeground(true);
					stopSelf();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// With START_NOT_STICKY, a killed process does not get its intents redelivered, so
		// unfinished work is not retried.
		return START_NOT_STICKY;
	}
}
