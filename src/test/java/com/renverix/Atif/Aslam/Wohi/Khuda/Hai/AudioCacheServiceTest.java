/*
 * Robolectric tests that drive AudioCacheService through AudioCacheHost against a local
 * HttpServer. After each delivery they check the broadcasts, the files on disk, the cache map and
 * the foreground state. setUp starts the server on a free port and then builds a new host, so each
 * test gets a fresh service, receiver and map registry. The helpers build DOWNLOAD and named
 * intents, and filter host.broadcasts by name, by FROM_URI or by the FILE extra of STATUS_CHANGE.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import static com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheHost.BROADCAST;
import static com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheHost.EXTRA;
import static com.renverix.Atif.Aslam.Wohi.Khuda.Hai.AudioCacheHost.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private HttpServer server;
	/**
	 * Each request's Accept header in order, so tests can see what the downloader sent.
	 */
	private final List<String> accepted = new ArrayList<>();
	private AudioCacheHost host;

	@Before
	public void setUp() throws IOException {
		// serves "audio of <path>" as audio/mpeg, or as text/html for a path that ends in .html
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// getFirst gives null when no Accept header was sent.
			accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
			byte[] body = ("audio of " + path).getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// The announced length matches the body, so the client reads exactly these bytes
			// before close ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Built after the server is up, and new for each test, so no receivers or cache maps carry
		// over.
		host = new AudioCacheHost();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent download(String url) {
		return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	private static Intent named(String action, String filename) {
		return action(action).putExtra(EXTRA + "FILENAME", filename);
	}

	private List<Intent> broadcasts(String name) {
		List<Intent> found = new ArrayList<>();
		// Matches the full action name, so ERROR here means only the service's ERROR broadcast.
		for(Intent intent : host.broadcasts) if(intent.getAction().equals(BROADCAST + name)) found.add(intent);
		return found;
	}

	private Intent broadcast(String name, String key) {
		// Returns the first match only, and null when there is none.
		for(Intent intent : broadcasts(name)) if(key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) return intent;
		return null;
	}

	private List<String> statuses(String key) {
		List<String> found = new ArrayList<>();
		for(Intent intent : broadcasts("STATUS_CHANGE")) {
			// STATUS_CHANGE carries the key as FILE, not as FROM_URI.
			if(key.equals(intent.getStringExtra(EXTRA + "FILE"))) found.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return found;
	}

	private static String text(String path) throws IOException {
		// Decoded with the platform charset; the bodies served here are ASCII.
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void startMakesChannelAndRegistersReceivers() {
		host.deliver(action("START"));
		NotificationManager manager = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(manager.getNotificationChannel("audio_cache"));
		// LocalBroadcastManager offers no public way to list receivers, so its private map is read
		// by reflection.
		Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers");
		List<Class<?>> kinds = new ArrayList<>();
		for(Object receiver : receivers.keySet()) kinds.add(receiver.getClass());
		assertTrue(kinds.contains(AudioCacheService.FileDownloaderReceiver.class));
		assertTrue(kinds.contains(AudioCacheService.AudioCacheSaverReceiver.class));
		assertTrue(kinds.contains(AudioCacheService.AudioCacheLoaderReceiver.class));
		assertTrue(kinds.contains(AudioCacheService.AudioCacheUpdaterReceiver.class));
	}

	@Test
	public void downloadFetchesFilesIntoCacheAndEndsForeground() throws IOException {
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		String a = url("/a.mp3");
		// Started directly rather than through deliver, so the foreground notification can be
		// checked before any work runs.
		host.service.onStartCommand(download(a).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
		host.service.onStartCommand(download(url("/b.mp3")), 0, 2);
		Notification notification = shadowOf(host.service).getLastForegroundNotification();
		// The title shows that the service went foreground as soon as the downloads were queued.
		assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
		host.idle();

		// One status broadcast per change, in this order, with none repeated.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
		String path = host.service.getFilePath(a);
		assertEquals(path, broadcast("DOWNLOADING", a).getStringExtra(EXTRA + "TO_PATH"));
		// Both downloads finish, including b, which was started without AUTOPLAY.
		assertEquals(2, broadcasts("DOWNLOADED").size());
		assertEquals(path, broadcast("DOWNLOADED", a).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("audio of /a.mp3", text(path));
		assertEquals("audio of /b.mp3", text(host.service.getFilePath(url("/b.mp3"))));
		assertEquals(List.of("audio/*", "audio/*"), accepted);
		// The AUTOPLAY_INTENT fired after a's download ended; its broadcast is the first one the
		// app sent.
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// The foreground is dropped once the last work ends.
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void downloadErrorsAndCachedFiles() {
		// a download with no key starts nothing and leaves no foreground behind
		host.deliver(action("DOWNLOAD"));
		assertTrue(shadowOf(host.service).isForegroundStopped());

		String page = url("/page.html");
		// page.html is served as text/html, which the service refuses. ERROR is its last status,
		// and exactly one ERROR broadcast is sent in all.
		host.deliver(download(page));
		assertEquals("ERROR", statuses(page).get(statuses(page).size() - 1));
		assertEquals(1, broadcasts("ERROR").size());
		// The refused body is never written at the item's path.
		assertFalse(new File(host.service.getFilePath(page)).exists());

		String a = url("/a.mp3");
		// The second download of a finished key is answered with ALREADY_IN_CACHE, and its status
		// returns to READY.
		host.deliver(download(a));
		host.deliver(download(a));
		assertEquals(a, broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.Status.READY, host.service.getCacheItem(a).status);
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesCachedFile() {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		// Both downloads are started before the host idles.
		host.deliver(download(a), download(b));
		String path = host.service.getFilePath(a);
		host.deliver(action("DELETE").putExtra(EXTRA + "FROM_URI", a));
		assertFalse(new File(path).exists());
		assertFalse(host.service.hasFile(a));
		assertEquals(CacheItem.Status.READY, host.service.getCacheItem(a).status);
		// DELETED reports the removed file's path as TO_PATH.
		assertEquals(path, broadcasts("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

		// a file already gone is only uncached
		assertTrue(new File(host.service.getFilePath(b)).delete());
		host.deliver(action("DELETE").putExtra(EXTRA + "FROM_URI", b));
		assertFalse(host.service.hasFile(b));
		// Only the first delete sent DELETED, so the count is still 1.
		assertEquals(1, broadcasts("DELETED").size());
	}

	@Test
	public void saveWritesCacheAndLoadReadsItBack() throws IOException {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		host.deliver(download(a), download(b));
		String path = host.service.getFilePath(a);
		host.deliver(named("SAVE_CACHE", "songs"));
		assertEquals("songs", broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		String saved = text(host.app.getFileStreamPath("songs").getPath());
		// The saved text holds both keys.
		assertTrue(saved.contains(a) && saved.contains(b));
		// With ONLY_IF_CHANGED and nothing changed since the last save, no second SAVED is sent.
		host.deliver(named("SAVE_CACHE", "songs").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals(1, broadcasts("SAVED").size());

		// Destroying the service and making a new host acts like a new process, with only the
		// saved file left behind.
		host.service.onDestroy();
		host = new AudioCacheHost();
		host.deliver(named("LOAD_CACHE", "songs"));
		assertEquals("songs", broadcasts("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(host.service.hasFile(a) && host.service.hasFile(b));
		// The loaded item keeps its old path, so the file downloaded earlier is found again.
		assertEquals(path, host.service.getFilePath(a));
	}

	@Test
	public void loadOfMissingFileFailsAndLoadDuringSaveWaits() {
		host.deliver(named("LOAD_CACHE", "missing"));
		// Here a missing file gives ERROR, unlike the merge load further down.
		assertEquals(1, broadcasts("ERROR").size());

		host.deliver(download(url("/a.mp3")));
		// SAVE and LOAD of the same file in one delivery: every SAVED must come before the first
		// LOADED, which shows the load waited for the save.
		host.deliver(named("SAVE_CACHE", "songs"), named("LOAD_CACHE", "songs"));
		List<String> names = new ArrayList<>();
		for(Intent intent : host.broadcasts) names.add(intent.getAction().substring(BROADCAST.length()));
		assertTrue(names.lastIndexOf("SAVED") < names.indexOf("LOADED"));
		assertTrue(host.service.hasFile(url("/a.mp3")));
	}

	@Test
	public void mergeLoadFoldsOldFileIntoCurrent() {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		// b is saved into old, then current is loaded as a file that does not exist yet, and a is
		// downloaded into current.
		host.deliver(download(b));
		host.deliver(named("SAVE_CACHE", "old"));
		host.deliver(named("LOAD_CACHE", "current"));
		host.deliver(download(a));

		// MERGE_AND_DELETE is copied into the loader's LOADED broadcast, which is how the service
		// knows to merge.
		Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "MERGE_AND_DELETE", true);
		// Robolectric records the start, and host.idle runs it through start.
		host.app.startService(new Intent(merge).putExtra(EXTRA + "FILENAME", "old"));
		host.idle();
		assertTrue(host.service.hasFile(a) && host.service.hasFile(b));
		assertEquals("old", broadcasts("LOADED").get(broadcasts("LOADED").size() - 1).getStringExtra(EXTRA + "FILENAME"));
		// After the merge, old is deleted from app storage, recorded as not found and
		// unregistered, and its cached item b now lives in current.
		assertFalse(host.app.getFileStreamPath("old").exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "old"));
		assertNull(AudioCacheService.getCacheMap("old"));
		assertTrue(AudioCacheService.getCacheMap("current").isCached(b));

		// a missing file is only recorded as not found
		int errors = broadcasts("ERROR").size();
		host.app.startService(new Intent(merge).putExtra(EXTRA + "FILENAME", "gone"));
		host.idle();
		assertTrue(AudioCacheService.isNotFound(host.app, "gone"));
		// No new ERROR broadcast was sent for the missing file.
		assertEquals(errors, broadcasts("ERROR").size());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		String a = url("/a.mp3");
		host.deliver(named("LOAD_CACHE", "first"));
		// first is current when a's download starts, and second is loaded in the same delivery
		// while the download is still pending.
		host.deliver(download(a).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), named("LOAD_CACHE", "second"));

		AudioCacheService.registerCacheMap("first", null);
		// The test reads the file from disk, so the check rests on what AudioCacheUpdater saved.
		AudioCacheMap first = AudioCacheLoader.load(host.app, "first");
		assertTrue(first.isCached(a));
		String path = first.getFilePath(a);
		assertEquals("audio of /a.mp3", text(path));
		// The current map, second, does not show a as downloaded.
		assertFalse(host.service.hasFile(a));
		// Either second has no file, or its file lacks a.
		assertFalse(host.app.getFileStreamPath("second").exists() && AudioCacheLoader.load(host.app, "second").contains(a));
		// DOWNLOADED carries the path recorded in first.
		assertEquals(path, broadcasts("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		// Autoplay still fires even though the cache file changed during the download.
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void boundClientReachesCache() {
		// An array, so the anonymous connection can store the service in it.
		final CacheListener[] bound = new CacheListener[1];
		host.bind(new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Casts to CacheBinder, as a client in the app's process would, to reach the
				// service.
				bound[0] = ((CacheBinder<?>)binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		});
		// bind idled the looper, so onServiceConnected has already run.
		CacheListener cache = bound[0];

		// Setting a status on an unknown key creates its item, so the key becomes tracked.
		cache.setStatus("k", CacheItem.Status.DOWNLOADING);
		host.idle();
		assertEquals(List.of("DOWNLOADING"), statuses("k"));
		assertTrue(cache.isTracked("k"));
		// The change to CANCELLED sends one more STATUS_CHANGE. The later setProgress sends none
		// and replaces 40 with 50.
		cache.setProgressStatus("k", 40, CacheItem.Status.CANCELLED);
		cache.setProgress("k", 50);
		host.idle();
		assertEquals(List.of("DOWNLOADING", "CANCELLED"), statuses("k"));
		assertEquals(50, cache.getCacheItem("k").progress);
		// hasFile follows the cached flag, not the disk: k has no file, yet becomes true once it
		// is marked cached.
		assertFalse(cache.hasFile("k"));
		cache.setCached("k", true);
		assertTrue(cache.hasFile("k"));

		String a = url("/a.mp3");
		// download returns true when it accepts the key; idle lets the download finish.
		assertTrue(cache.download(a));
		host.idle();
		assertTrue(cache.hasFile(a));
		assertEquals("a.mp3", cache.getFileName(a));
		// No other item uses a.mp3, so the path is the cache directory plus the URL's last
		// segment, with no number added.
		assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getFilePath(a));
	}

	@Test
	public void leastRecentlyUsedFileIsDroppedPastSize() {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		host.deliver(download(a));
		host.deliver(download(b));
		String pathA = host.service.getFilePath(a);
		String pathB = host.service.getFilePath(b);
		// b's file is removed by hand, so its later eviction fails to delete it.
		assertTrue(new File(pathB).delete());

		// Adds k2 to kN, where N is the default size. Those N-1 keys plus a and b make N+1 items,
		// one past the limit, so a is evicted as the least recently used, since a's path was read
		// before b's.
		for(int i = 2; i < AudioCacheService.getDefaultCacheSize() + 1; i++) host.service.setStatus("k" + i, CacheItem.Status.READY);
		host.idle();
		assertFalse(new File(pathA).exists());
		assertFalse(host.service.isTracked(a));
		// Evicting a cached item deletes its file and reports DELETED with the path.
		assertEquals(pathA, broadcasts("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

		// One more key pushes out b, which is now the least recently used.
		host.service.setStatus("k0", CacheItem.Status.READY);
		host.idle();
		assertFalse(host.service.isTracked(b));
		Intent error = broadcasts("ERROR").get(0);
		// b's file was already gone, so the delete fails and the service reports ERROR with this
		// message.
		assertEquals("Unable to delete file " + pathB, error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}
