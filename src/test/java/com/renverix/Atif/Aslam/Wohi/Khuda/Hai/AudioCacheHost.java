/*
 * A test harness that stands in for the Android system. The constructor resets process-wide
 * statics, routes AsyncTask work to counted real threads, records the AudioCache broadcasts and
 * creates the service. deliver and bind feed the service. idle alternates between running the main
 * looper and starting each service that Robolectric recorded as started, until nothing is left.
 * main and Start run the same harness from the command line, with intents given as arguments.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * The Android host's part, played under Robolectric: it creates AudioCacheService with external
 * storage mounted, delivers intents to it, delivers each service intent that the code starts to
 * its service, idles until all work is done, and keeps each AudioCache broadcast.
 *
 * The start: mvn -q test-compile exec:exec@start -Dintents="LOAD_CACHE:songs DOWNLOAD:http://..."
 * delivers each ACTION, ACTION:FILENAME (SAVE_CACHE, LOAD_CACHE) or ACTION:FROM_URI (DOWNLOAD,
 * DELETE) in turn and prints each broadcast with its extras.
 */
public class AudioCacheHost {
	/**
	 * Prefixes from which the service's action, broadcast and extra names are built.
	 */
	static final String ACTION = "com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.action.";
	static final String BROADCAST = "com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCache.broadcast.";
	static final String EXTRA = "com.renverix.Atif.Aslam.Wohi.Khuda.Hai.extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService service;
	/**
	 * Kept in arrival order; tests slice it by index to see what one delivery caused.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One instance per worker class, created on its first start and reused for later starts.
	 */
	private final Map<String, Service> workers = new HashMap<>();
	/**
	 * Counts AsyncTask commands that have not finished, so idle can tell running work apart from a
	 * quiet looper.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final ExecutorService threads = Executors.newCachedThreadPool();
	/**
	 * Shared by all starts, so each onStartCommand gets a new id.
	 */
	private int startId;

	AudioCacheHost() {
		// a new app process: no receivers nor cache maps of an earlier one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// So that StorageUtils.isStorageAvailable returns true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run on real threads, counted until their work has ended
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			threads.execute(() -> {
				try {
					command.run();
				} finally {
					// Decremented in finally, so a task that throws still lets idle finish.
					running.decrementAndGet();
				}
			});
		});
		IntentFilter filter = new IntentFilter();
		// Only these broadcast names are kept; PROGRESS and the workers' own broadcasts are not
		// recorded.
		for(String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
			filter.addAction(BROADCAST + name);
		}
		// An intent matches only a filter that lists each of its categories, so broadcasts
		// carrying CATEGORY_DEFAULT would be missed without this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Created last, so the receiver is already registered for any broadcast the service sends
		// while it is created.
		service = Robolectric.setupService(AudioCacheService.class);
	}

	/**
	 * Binds the connection to AudioCacheService, as a client in the app does. Robolectric records
	 * the bind as a start too, which is dropped.
	 */
	void bind(ServiceConnection connection) {
		// Robolectric has no real binding, so the binder the service returns is registered for its
		// component and handed to the connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
		app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		shadowOf(app).getNextStartedService();
		// Idling runs onServiceConnected, which Robolectric posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent action(String name) {
		return new Intent(ACTION + name);
	}

	/**
	 * Delivers the intents to AudioCacheService one after another, then idles.
	 */
	void deliver(Intent... intents) {
		// Each intent goes straight to onStartCommand, and all of them are started before any of
		// their work is waited for.
		for(Intent intent : intents) service.onStartCommand(intent, 0, ++startId);
		idle();
	}

	/**
	 * Runs the main looper and the services started, until no work is left.
	 */
	void idle() {
		while(true) {
			// Running the looper first lets finished work post its results, and those results may
			// start more services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedService();
			// Only one start per pass, so the looper runs again before the next start.
			if(next != null) start(next);
			// work that has ended has posted its results, so the looper is idle only after them
			else if(running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return;
			else LockSupport.parkNanos(1000000);
		}
	}

	private void start(Intent intent) {
		String name = intent.getComponent().getClassName();
		// Starts of AudioCacheService reach the instance that tests hold, including starts sent by
		// its own code.
		Service target = name.equals(AudioCacheService.class.getName()) ? service : workers.get(name);
		if(target == null) {
			try {
				// setupService also runs onCreate, once for each worker class.
				target = Robolectric.setupService(Class.forName(name).asSubclass(Service.class));
			} catch(ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			workers.put(name, target);
		}
		target.onStartCommand(intent, 0, ++startId);
	}

	static String describe(Intent intent) {
		// Shows only the last dot-separated part of each name: an action ending in broadcast.SAVED
		// prints SAVED, and extra.FILENAME prints FILENAME. Extras are printed in sorted key
		// order, so the output is stable.
		StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		for(String key : new TreeSet<>(intent.getExtras().keySet())) {
			text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
		}
		return text.toString();
	}

	public static void main(String[] args) {
		// The intents travel through a system property because JUnitCore passes the test class no
		// arguments.
		System.setProperty("audiocache.intents", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		for(Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		// Exits with 1 on any failure, so the build sees it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void start() {
			AudioCacheHost host = new AudioCacheHost();
			// Arguments are split on whitespace, so no single intent can contain spaces.
			for(String arg : System.getProperty("audiocache.intents").trim().split("\\s+")) {
				// Limit 2 keeps any later colons in the value, so the colon of a URL stays part of
				// FROM_URI.
				String[] parts = arg.split(":", 2);
				Intent intent = action(parts[0]);
				if(parts.length > 1) {
					// Only DOWNLOAD and DELETE take a URI; any other action sends its value as
					// FILENAME.
					boolean file = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");
					intent.putExtra(EXTRA + (file ? "FROM_URI" : "FILENAME"), parts[1]);
				}
				System.out.println("> " + arg);
				// The count before delivery marks where this delivery's broadcasts begin, so only
				// those are printed.
				int seen = host.broadcasts.size();
				host.deliver(intent);
				for(Intent broadcast : host.broadcasts.subList(seen, host.broadcasts.size())) System.out.println(describe(broadcast));
			}
		}
	}
}
