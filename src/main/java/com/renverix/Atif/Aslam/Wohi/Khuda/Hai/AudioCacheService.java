/*
 * Keeps one active audio cache map, registered under currentFilename, starts downloads into it,
 * and saves and loads it through separate loader and saver services. It reaches those services and
 * the file downloader only through local broadcasts. Four registered receivers turn their results
 * into cache status updates and send AudioCache broadcasts to clients. loaderFilename and
 * saverFilename track the one load and one save in flight, and queuedSaveFilename holds a load
 * that waits for a save of the same file. activeDownloads counts foreground requests; when it
 * reaches zero the service saves, if lastChangeTime is newer than lastSaveTime, and leaves the
 * foreground.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Capacity argument passed to every AudioCacheMap this service creates, whether in the field
	 * initializer, in onCreate or in setCurrentFile.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	// Broadcasts:
	// DOWNLOADING - a file download has been started
	// DOWNLOADED - file download has completed and the cache is being updated
	// ERROR - a file download error has occured or an error has occurred loading/saving the cache
	// CANCELLED - loading or saving the cache was cancelled

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Handles loader results. A plain load is acted on only while its file is still current,
		 * and its cancel or error only while it matches loaderFilename. Merge-and-delete results
		 * are handled whatever load is tracked.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// Merging a file into itself is skipped, so a merge-and-delete load of the
						// current file changes nothing and broadcasts nothing.
						if(!filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if(map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								// Skips the merge when the registry already returns the active
								// map, so a map is never merged into itself.
								if(map != cacheMap) {
									if(cacheMap != null) map.merge(cacheMap);
								}
								cacheMap = map;
								// The merged map is registered under the current name, not the
								// loaded one, so the next save writes the combined entries to the
								// current file.
								registerCacheMap(currentFilename, cacheMap);

								// delete file
								File file = getFileStreamPath(filename);
								// The merged source file is deleted from storage in the
								// background, and the callback ignores whether that worked.
								String path = file.getAbsolutePath();
								if(file.exists()) new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
									@Override
									public void onDeleted(boolean success) {
									}
								}).execute(path);

								// Once it is marked in preferences and dropped from the registry,
								// isNotFound reports the source file and getCacheMap no longer
								// returns its map.
								markNotFound(AudioCacheService.this, filename);
								if(cacheMaps != null) cacheMaps.remove(filename);
								merged = true;
							}
						}
						if(merged) {
							// Stamping a change makes hasChangedSinceSave true, so the next
							// saveIfChanged writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentFilename)) {
						// loaderFilename still equals filename here, so if setCurrentFile finds no
						// map, its startLoader call is skipped. Clearing loaderFilename before
						// this call would start the same load again.
						setCurrentFile(filename, true);
						// A load that was queued behind a save of this same file is covered by the
						// load that just finished, so the queue is cleared.
						if(filename.equals(queuedSaveFilename)) queuedSaveFilename = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loaderFilename = "";
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancel is reported only for the load this service is tracking; cancels for
				// other files are dropped.
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				if(filename != null && filename.equals(loaderFilename)) {
					broadcastCancelled(filename);
					loaderFilename = "";
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				// For merge-and-delete, a missing source file is only recorded as not found.
				// Nothing is broadcast and the tracked load is left alone.
				if(intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if(filename != null && filename.equals(loaderFilename)) {
					broadcastError();
					loaderFilename = "";
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored; only an error for the tracked
				// plain load is broadcast.
				if(!intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.MERGE_AND_DELETE", false)) {
					if(filename != null && filename.equals(loaderFilename)) {
						broadcastError();
						loaderFilename = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File the loader was last started for, or empty when no load is tracked. startLoader skips a
	 * request for this same name.
	 */
	private String loaderFilename;
	/**
	 * A load asked for while the same file was being saved. The saver receiver starts it after
	 * SAVED, CANCELLED or ERROR, so it runs whatever the save's outcome.
	 */
	private String queuedSaveFilename = "";
	/**
	 * Both stamps start at 0, so a new instance reports no unsaved change until a status change,
	 * load or merge sets lastChangeTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Handles saver results for the tracked saverFilename only. Each of the three outcomes clears
	 * the tracked save and starts any queued load, and only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				if(filename != null && filename.equals(saverFilename)) {
					// Stamped when the result arrives, so any change stamped earlier, including
					// one made while the save ran, counts as saved.
					lastSaveTime = System.currentTimeMillis();

					// broadcast SAVED intent
					Intent bi = new Intent();
					bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME", filename);
					localBroadcast.sendBroadcast(bi);

                    // Cleared before the queued load starts, because startLoader defers any load
                    // whose file equals saverFilename; in the other order the load would be queued
                    // again.
                    saverFilename = "";
					if(queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
						startLoader(queuedSaveFilename);
						queuedSaveFilename = "";
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				if(filename != null && filename.equals(saverFilename)) {
					broadcastCancelled(filename);
                    saverFilename = "";
					if(queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
						startLoader(queuedSaveFilename);
						queuedSaveFilename = "";
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
				if(filename != null && filename.equals(saverFilename)) {
					broadcastError();
                    saverFilename = "";
					if(queuedSaveFilename != null && queuedSaveFilename.length() > 0) {
						startLoader(queuedSaveFilename);
						queuedSaveFilename = "";
					}
				}
			}
		}
	}

	/**
	 * File currently being saved, or empty. startSaver will not start a second save of the same
	 * file while it is set.
	 */
	private String saverFilename;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Name the active map is registered under, and the tag each new download carries, which lets
	 * the downloader receiver tell results for this cache from results for other cache files.
	 */
	String currentFilename = "";

	LocalBroadcastManager localBroadcast;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Attached to every map this service adopts; it turns the map's delete results into DELETED or
	 * ERROR broadcasts carrying the key and path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(final String key, final String path, boolean success) {
			if(success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field order matters: deleteListener is declared above, so it is already set when this
	 * initializer runs.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private CacheListener.StatusListener listener;
	/**
	 * Each status change stamps lastChangeTime, so it counts toward the next conditional save,
	 * then goes out as a STATUS_CHANGE broadcast carrying the status name and key.
	 */
	private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent bi = new Intent();
			bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.STATUS_CHANGE");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.STATUS", status.name());
			bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILE", key);
			localBroadcast.sendBroadcast(bi);

			if(listener != null) listener.onStatusChanged(key, status);
		}
	};
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys with a download started or reported here; set back to null rather than left empty, so
	 * every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	/**
	 * Foreground requests not yet finished. Each startDownload call adds one, each result or early
	 * return takes one, and the count is clamped at zero. Example: two downloads give 2; the first
	 * DOWNLOADED leaves 1 and the notification stays; the second reaches 0, saves and stops the
	 * foreground.
	 */
	private int activeDownloads;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new CacheBinder wrapping this service.
		return new CacheBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; this one is low importance, with no badge,
		// lights or vibration, and is hidden on the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// create NotificationChannel for O devices
			NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}

		// A null or AudioCacheMap.EMPTY map is replaced by a fresh one before the status listener
		// is attached.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		cacheMap.statusListener = statusListener;

		// create and register FileDownloaderReceiver
		if(downloaderReceiver == null) {
			// Each receiver is created and registered once per instance; the null checks pair with
			// the unregister-and-null steps in onDestroy.
			IntentFilter filter = new IntentFilter("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcast.registerReceiver(downloaderReceiver, filter);
		}

		// create and register AudioCacheSaverReceiver
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcast.registerReceiver(saverReceiver, filter);
			saverFilename = "";
		}

		// create and register AudioCacheLoaderReceiver
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcast.registerReceiver(loaderReceiver, filter);
			loaderFilename = "";
		}

		// create and register AudioCacheUpdaterReceiver
		if(updaterReceiver == null) {
			// The updater reports back about downloads it recorded for cache files other than the
			// current one.
			IntentFilter filter = new IntentFilter("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcast.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// unregister FileDownloaderReceiver
		if(downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// unregister AudioCacheSaverReceiver
		if(saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
            saverFilename = "";
		}

		// unregister AudioCacheLoaderReceiver
		if(loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loaderFilename = "";
		}

		// unregister AudioCacheUpdaterReceiver
		if(updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are unregistered, so this instance never sees the result of
		// this save. saverFilename was cleared above, so startSaver does not skip the save even if
		// an earlier save of the same file was in flight.
		saveIfChanged();

		// The map can stay in the static registry after this instance ends, so its listeners are
		// cleared to stop it calling back into a destroyed service.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.START")) {
			// nothing to do, the service is now running
		} else if(action.equals("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
			// An empty name falls back to the current file. If both are empty, startSaver receives
			// the empty name and starts nothing.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// if only save if changed and we have not made any changes, then do nothing
			if(!intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if(action.equals("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.LOAD_CACHE")) {
			// load the cache
			String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME");
			// An explicit filename wins and is made current first, so that the LOADED branch
			// adopts it. With no filename and no current file, startLoader receives null or empty
			// and does nothing.
			if(filename != null && filename.length() != 0) setCurrentFile(filename, false);
			if((filename != null && filename.length() != 0) || currentFilename == null || currentFilename.length() <= 0) {
				startLoader(filename);
			} else {
				startLoader(currentFilename);
			}
		} else if(action.equals("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if(action.equals("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.DOWNLOAD")) {
			// start a new download
			startDownload(intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI"),
					intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY_INTENT"));
		} else if(action.equals("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.DELETE")) {
			// delete the cached file
			deleteCache(intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI"));
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start requests are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Finishes downloads that the updater recorded into another cache file: it fires any autoplay
	 * intent, then does the same pending and foreground bookkeeping as the downloader receiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.PATH");
					// send the autoplay intent if requested
					if(intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY", false)) {
						PendingIntent pi = intent.getParcelableExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY_INTENT");
						if(pi != null) {
							try {
								pi.send();
							} catch(PendingIntent.CanceledException e) {
								// error - do nothing
							}
						}
					}

					// Only keys this instance counted as pending take back an active download;
					// other keys just get the DOWNLOADED broadcast.
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// The last counted download to finish clamps the count at zero, saves any
						// changes and removes the foreground notification.
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.KEY");
				// Cancels and errors for keys that are not pending are ignored here, so the count
				// is never taken back twice for one key.
				if(key != null && key.length() > 0 && isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Saves under currentFilename; while that is empty, startSaver ignores the request.
	 */
	private void saveIfChanged() {
		if(hasChangedSinceSave()) saveCache(currentFilename);
	}

	/**
	 * The AUDIO_CACHE_FILENAME extra is the cache file a download was tagged with in
	 * startDownload. Events are acted on when that tag is the current file or the current map
	 * already holds the key; otherwise only a DOWNLOADED result is handed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = filename != null && filename.equals(currentFilename);
			if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI");
				// A DOWNLOADING report also marks the key pending, which a set ignores when
				// startDownload already added it.
				if(key != null && key.length() > 0 && (currentCache || cacheMap.contains(key))) {
					String path = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					addPendingDownload(key);
					Intent bi = new Intent();
					bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.DOWNLOADING");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI", key);
					bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH", path);
					localBroadcast.sendBroadcast(bi);
				}
			}
			if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(currentCache || cacheMap.contains(key)) {
						String path = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH");
						// The file is marked cached before the status changes, so listeners told
						// DOWNLOADED already see it as present.
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

						// send the autoplay intent if requested
						if(intent.getBooleanExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY", false)) {
							PendingIntent pi = intent.getParcelableExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY_INTENT");
							if(pi != null) {
								try {
									pi.send();
								} catch(PendingIntent.CanceledException e) {
									// error - do nothing
								}
							}
						}

						// end foreground and broadcast download complete
						boolean cancelForeground = currentCache || isPending(key);
						// cancelForeground was computed before the key leaves the pending set,
						// because isPending is false once it has been removed.
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						if(cancelForeground) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if(!currentCache) {
						// the download belongs to another cache file, so let the updater record it there
						String path = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH");
						// A result tagged with another cache file goes to the updater even when
						// the current map also holds the key, so both caches record it.
						if(filename != null && !filename.isEmpty() && path != null && !path.isEmpty()) {
							Intent ui = new Intent("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All the downloader's extras are copied, so the autoplay flag and
							// intent travel with the request; startForegroundService is used
							// because the updater is started from a background service.
							ui.putExtras(intent.getExtras());
							ui.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUDIO_CACHE_FILENAME", filename);
							ui.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.KEY", key);
							ui.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, ui);
						}
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI");
				if(key != null && key.length() > 0 && (currentCache || cacheMap.contains(key))) {
					long progress = intent.getLongExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.PROGRESS_BYTES", 0);
					long length = intent.getLongExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH");
					if(path != null) {
						// Keeps only the file name for display, for example "/cache/audio/a1.mp3"
						// becomes "a1.mp3"; a backslash is searched only when no slash is present.
						int pos = path.lastIndexOf('/');
						if(pos < 0) pos = path.lastIndexOf('\\');
						if(pos >= 0) path = path.substring(pos+1);
					} else path = "";
					// Both byte counts are narrowed to int, so they are shown as given only while
					// below 2^31 bytes.
					Notification notification = getNotificationBuilder().setContentText(path)
							.setProgress((int)length, (int)progress, false).build();
					// Uses the same id as startForeground, so progress updates replace the one
					// foreground notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(currentCache || cacheMap.contains(key)) {
						// Same bookkeeping as DOWNLOADED except that nothing is broadcast; the
						// status change itself still reaches clients through STATUS_CHANGE.
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						boolean cancelForeground = currentCache || isPending(key);
						if(cancelForeground) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(currentCache || cacheMap.contains(key)) {
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						// A downloader message goes out in the FILE extra of the ERROR broadcast,
						// while broadcastErrorMessage puts the message in ERROR_MESSAGE and the
						// key in FILE.
						String message = intent.getStringExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.ERROR_MESSAGE");
						if(message != null && message.length() > 0) {
							Intent bi = new Intent();
							bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.ERROR");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILE", message);
							localBroadcast.sendBroadcast(bi);
						} else broadcastError();
						boolean cancelForeground = currentCache || isPending(key);
						if(cancelForeground) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private void addPendingDownload(String key) {
		// The set is created lazily, pairing with the null-when-empty rule that the receivers
		// apply on removal.
		if(pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(key);
	}
	final void broadcastDownloaded(String key, String path) {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.DOWNLOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI", key);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(bi);
	}
	/**
	 * An empty FILE extra marks an error that names no file.
	 */
	final void broadcastError() {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILE", "");
		localBroadcast.sendBroadcast(bi);
	}
	private void broadcastAlreadyInCache(String key, String path) {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.ALREADY_IN_CACHE");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI", key);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(bi);
	}
	final void broadcastDeleted(String key, String path) {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.DELETED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI", key);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH", path);
		localBroadcast.sendBroadcast(bi);
	}
	final void broadcastErrorMessage(String key, String message) {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.ERROR_MESSAGE", message);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILE", key);
		localBroadcast.sendBroadcast(bi);
	}
	final void broadcastLoaded(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.LOADED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(bi);
	}
	final void broadcastCancelled(String filename) {
		Intent bi = new Intent();
		bi.setAction("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.CANCELLED");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(bi);
	}
	private void startForegroundNotification(Notification notification) {
		// Each call counts one active download; startDownload takes it back when it starts none.
		// Repeated startForeground calls with the same id update the one notification.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	final boolean isPending(String key) {
		// Safe to call with a null key or with no pending set; both give false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so each later update changes the same builder; startDownload
		// resets the content text to empty for every new request. The channel id matches the
		// channel made in onCreate.
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final void startLoader(String filename) {
		// Empty names and a repeat of the tracked load are ignored; a load of a different file
		// replaces loaderFilename.
		if(filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
			// A load of the file being saved waits until the save ends.
			if(filename.equals(saverFilename)) {
				queuedSaveFilename = filename;
				return;
			}
			// start loader process
			Intent li = new Intent(this, AudioCacheLoader.class);
			li.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME", filename);
			loaderFilename = filename;
			startService(li);
			// The new load covers any queued load for the same file.
			if(filename.equals(queuedSaveFilename)) queuedSaveFilename = "";
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// Ignores a missing name or map, and a second save of the file already being saved.
		if(filename != null && filename.length() > 0 && map != null && !filename.equals(saverFilename)) {
			// start saver process
			Intent si = new Intent(this, AudioCacheSaver.class);
			// Registers the map under this name before the saver starts, so getCacheMap returns
			// the map being saved.
			registerCacheMap(filename, map);
			si.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FILENAME", filename);
			saverFilename = filename;
            ContextCompat.startForegroundService(this, si);
		}
	}

	private boolean hasChangedSinceSave() {
		// Strictly newer only: equal stamps, such as 0 and 0 on a new instance, count as
		// unchanged.
		return lastChangeTime > lastSaveTime;
	}


	/**
	 * Static, so entries last as long as the class and are shared by every instance. It is created
	 * on first registration, and until then getCacheMap returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public static AudioCacheMap getCacheMap(String filename) {
		if(filename == null || filename.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}

	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename == null || filename.length() <= 0) return;
		if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		// A null map removes the entry, so registering null is how a name is dropped.
		if(map != null) cacheMaps.put(filename, map); else cacheMaps.remove(filename);
	}

	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if(prefs != null) editor = prefs.edit();
			if(editor != null) {
				// Kept in the "AudioCacheService" preferences under "notfound_" plus the name;
				// apply updates memory at once and writes to disk in the background.
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	static boolean isNotFound(Context c, String filename) {
		// Expects a non-null name; an empty name is never reported as not found.
		return filename.length() > 0 && (c.getSharedPreferences("AudioCacheService", MODE_PRIVATE) != null && c.getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false));
	}

	final void setCurrentFile(String filename, boolean mergeAndDelete) {
		// When no map is registered, the previous map is replaced without any merge, whatever
		// mergeAndDelete says, and a load is started. When the LOADED broadcast for that load
		// arrives, setCurrentFile runs again and adopts whatever map is then registered under the
		// name.
		AudioCacheMap map = getCacheMap(filename);
		if(map == null) {
			// create new cache
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, cacheMap);
            startLoader(filename);
		} else {
			// resuming existing cache
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;

			// if requested, merge the previous cache into the existing one
			if(mergeAndDelete && cacheMap != null && map != cacheMap) {
				// The old map's entries are merged into the adopted map, which becomes the active
				// one.
				map.merge(cacheMap);
			}

			cacheMap = map;
		}
		currentFilename = filename;
	}

	final void saveCache(final String filename) {
		// Always saves the active map, even when the name differs from currentFilename, and
		// startSaver also registers the active map under that name.
		startSaver(filename, cacheMap);
	}

	/**
	 * The CacheListener methods below forward to the active map; while it is null, as after
	 * onDestroy, setters do nothing and getters return false, empty strings or CacheItem.empty().
	 */
	@Override
	public final void setStatus(String key, CacheItem.Status status) {
		if(cacheMap != null) cacheMap.setStatus(key, status);
	}
	@Override
	public final void setProgressStatus(String key, int percentProcessed, CacheItem.Status status) {
		if(cacheMap != null) cacheMap.setProgressStatus(key, percentProcessed, status);
	}
	@Override
	public final void setCached(String key, boolean cached) {
		if(cacheMap != null) cacheMap.setCached(key, cached);
	}
	@Override
	public final boolean isTracked(String key) {
		if(cacheMap != null) return cacheMap.contains(key);
		return false;
	}
	@Override
	public final boolean hasFile(String key) {
		if(cacheMap != null) return cacheMap.isCached(key);
		return false;
	}
	@Override
	public final boolean download(String key) {
		return startDownload(key, false, false, null);
	}
	public final boolean startDownload(final String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		// A key already pending returns true without counting another foreground request.
		if(isPending(key)) return true;

		// The foreground request is counted before any check; a started download leaves the count
		// for a receiver to take back, and every other exit takes it back through
		// endCountedDownload.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if(cacheMap != null && key != null && key.length() > 0) {

			// if overwrite is true - we want to forcefully make a new download and overwrite the existing cache
			// if overwrite is false and the cache file exists, then don't do anything and return true
			if(!overwrite && cacheMap.isCached(key)) {
				// Only a cached entry whose file still exists takes this shortcut; a cached entry
				// with a missing file falls through to a new download.
				final String path = cacheMap.getFilePath(key);
				final File file = new File(path);
				if(file.exists()) {
					// cache item is already in cache, change status and do nothing further
					cacheMap.setStatus(key, CacheItem.Status.READY);

					// inform that the file was already found in cache
					// NOTE: this is different to DOWNLOADED, which broadcasts after a download has completed
					broadcastAlreadyInCache(key, path);

					endCountedDownload();
					return true;
				}
			}

			// With no storage available, or a null cache, or an empty key, nothing is queued and
			// false is returned.
			if(StorageUtils.isStorageAvailable()) {
				// start download process
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				// Creates the cache directory first so the downloader can write to the new path.
				new File(cacheMap.getCacheDirectory()).mkdirs();
                final String path = cacheMap.createFilePath(key);
                // record the target path for this key
                cacheMap.setPath(key, path);
				Intent di = new Intent(this, FileDownloader.class);
				di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.FROM_URI", key);
				di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TO_PATH", cacheMap.getFilePath(key));
				di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.ACCEPT_HEADER", "audio/*");
				di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY", autoPlay);
				// Tags the download with the current cache file, which is how the downloader
				// receiver later tells current-cache results from others.
				di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUDIO_CACHE_FILENAME", currentFilename);
                di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoPlayIntent != null) {
					di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader always receives OVERWRITE false; the overwrite argument only
				// decides whether the existing-file shortcut above is skipped.
				di.putExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.OVERWRITE", false);
				ArrayList<String> unacceptableResponseContentTypes = new ArrayList<String>();
				// Lists text/html as an unacceptable response type for the downloader.
				unacceptableResponseContentTypes.add("text/html");
				di.putStringArrayListExtra("com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.UNACCEPTABLE_MIME_TYPES", unacceptableResponseContentTypes);
				startService(di);
				// Marked pending after the service starts, so a repeat call for this key returns
				// early at the top.
				addPendingDownload(key);
				return true;
			}
		}
		endCountedDownload();
		return false;
	}

	/**
	 * Takes back the count of startForegroundNotification for a call that starts no download, and
	 * ends the foreground when no counted download is left.
	 */
	private void endCountedDownload() {
		activeDownloads--;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	public final boolean deleteCache(final String key) {
		// Returns true once the key is cached and storage is available, before any background
		// delete has finished; the outcome arrives later as a DELETED or ERROR broadcast.
		if(cacheMap != null && key != null && key.length() > 0 && StorageUtils.isStorageAvailable() && cacheMap.isCached(key)) {
			final String path = cacheMap.getFilePath(key);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
					@Override
					public void onDeleted(boolean success) {
						if(success) {
							// On success the entry stays tracked but is no longer cached, and its
							// status goes back to READY.
							cacheMap.setCached(key, false);
							cacheMap.setStatus(key, CacheItem.Status.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
				else {
					// A file already missing from storage is just unmarked in the map, with no
					// DELETED broadcast.
					cacheMap.setCached(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public final void setProgress(String key, int percent) {
	    if (cacheMap != null) cacheMap.setProgress(key, percent);
    }

    @Override
    public final CacheItem getCacheItem(String key) {
		if(cacheMap != null) return cacheMap.getItem(key);
		return CacheItem.empty();
	}
	@Override
	public final String getFilePath(String key) {
		if(cacheMap != null) return cacheMap.getFilePath(key);
		return "";
	}
	@Override
	public final String getFileName(String key) {
		if(cacheMap != null) return cacheMap.getFileName(key);
		return "";
	}
	@Override
	public final String getCacheDirectory() {
		if(cacheMap != null) return cacheMap.getCacheDirectory();
		return "";
	}
}
