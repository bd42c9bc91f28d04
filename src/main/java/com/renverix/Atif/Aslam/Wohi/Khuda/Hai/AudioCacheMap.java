/*
 * An access-ordered LinkedHashMap of CacheItem, guarded by the map's own lock. Every setter
 * creates its item on demand through item. The bounded map evicts the least recently used item and
 * deletes its file. createFilePath picks unused paths in the external AudioCache folder, and merge
 * folds in another map. write and read give the tab-separated text that AudioCacheSaver stores and
 * AudioCacheLoader reads back.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by their audio URI. Setting a key that it lacks adds it. It
 * holds at most the size it was made with: past that, the least recently used item is dropped, its
 * file deleted and deleteListener told. Each status change goes to statusListener.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, any item put into EMPTY is removed again by removeEldestEntry as soon as it
	 * is added.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	CacheListener.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// access order, so the eldest entry is the least recently used
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap calls this after every put, and only a put that pushes the size
				// past maxSize drops anything. For example, with maxSize 3, adding a fourth key
				// evicts the entry touched longest ago.
				if(size() <= maxSize) return false;
				final CacheItem item = eldest.getValue();
				// Only an item with a downloaded file and a nonempty path has its file deleted.
				// Any other item is just dropped from the map.
				if(item.cached && item.path.length() > 0) new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
					@Override
					public void onDeleted(boolean success) {
						// The listener is read when the deletion ends, on the main thread, so it
						// is the listener set at that moment that is told, not the one set at
						// eviction.
						if(AudioCacheMap.this.deleteListener != null) AudioCacheMap.this.deleteListener.onDeleted(item.key, item.path, success);
					}
				}).execute(item.path);
				// Returning true removes the entry at once, while its file deletion is still
				// running.
				return true;
			}
		};
	}

	/**
	 * Called only under the map's lock, by the synchronized methods and by read. The get marks the
	 * key as most recently used, and the put may evict another item.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * containsKey does not change the access order, so checking a key does not protect it from
	 * eviction.
	 */
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Unlike contains, the get here counts as a use and moves the key to the most recent end.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		// Only a real change notifies the listener: setting the same status twice gives a single
		// call.
		if(item.status != status) {
			item.status = status;
			if(statusListener != null) statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgressStatus(String key, int percent, CacheItem.Status status) {
		// The progress is set first, so a status listener that reads the item back on this thread
		// sees the new percent.
		setProgress(key, percent);
		setStatus(key, status);
	}

	public synchronized void setProgress(String key, int percent) {
		item(key).progress = percent;
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a fresh item that is not stored, so changing that item changes
		// nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	/**
	 * Not synchronized itself; the path is read under the lock by getFilePath.
	 */
	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	public String getCacheDirectory() {
		// Only the path is built here; the folder is not created.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in the cache directory named as the key's last path segment, with "-1", "-2"... before
	 * the extension while that path is another item's or an existing file's.
	 */
	public synchronized String createFilePath(String key) {
		// A key whose last segment is a.mp3 gives a.mp3. If that path is taken, the loop tries
		// a-1.mp3, then a-2.mp3, and so on.
		String name = Uri.parse(key).getLastPathSegment();
		if(name == null || name.length() == 0) name = "audio";
		int dot = name.lastIndexOf('.');
		// With no dot, or only a leading dot, the number goes at the end: song gives song-1, and
		// .mp3 gives .mp3-1.
		if(dot <= 0) dot = name.length();
		String path = new File(getCacheDirectory(), name).getPath();
		// The loop stops at the first n whose path is not in use.
		for(int n = 1; isInUse(key, path); n++) {
			path = new File(getCacheDirectory(), name.substring(0, dot) + "-" + n + name.substring(dot)).getPath();
		}
		return path;
	}

	/**
	 * The first item that holds this path decides: the key's own path is free, while another key's
	 * path is taken. Only when no item holds the path does an existing file on disk count, so the
	 * key's own downloaded file never forces a new name.
	 */
	private boolean isInUse(String key, String path) {
		for(CacheItem item : items.values()) {
			if(path.equals(item.path)) return !key.equals(item.key);
		}
		return new File(path).exists();
	}

	/**
	 * Folds the other map's items in. An item that is cached in either map stays cached, at the
	 * path where it is cached.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Both maps are locked, this one first, so the other cannot change while its items are put
		// here. The item objects become shared by both maps.
		synchronized(other) {
			for(CacheItem item : other.items.values()) {
				CacheItem mine = items.get(item.key);
				// If this map lacks the key, or has it uncached while the other map has it cached,
				// the other item replaces it; when both are cached, this map's item stays. Each
				// put counts as a use and may evict an item once the size passes maxSize.
				if(mine == null || (item.cached && !mine.cached)) items.put(item.key, item);
			}
		}
	}

	/**
	 * The file format of a cache: one line an item, least recently used first, with its key, path,
	 * cached flag, status and progress separated by tabs.
	 */
	synchronized void write(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		// Iterating values() does not change the access order, so lines come out least recently
		// used first and read rebuilds the same order.
		for(CacheItem item : items.values()) {
			// status is written by its enum name and read back with valueOf, so renaming a Status
			// constant makes older files unreadable.
			writer.write(item.key + "\t" + item.path + "\t" + item.cached + "\t" + item.status.name() + "\t" + item.progress + "\n");
		}
		// The writer is flushed but not closed, so out stays open for the caller; AudioCacheSaver
		// hands it to AtomicFile.finishWrite.
		writer.flush();
	}

	static AudioCacheMap read(InputStream in) throws IOException {
		// The map read here has the default size and no delete listener, so once more lines than
		// that size are read, earlier items are evicted as later ones arrive.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for(String line; (line = reader.readLine()) != null; ) {
			// Limit -1 keeps trailing empty fields, so a line with an empty path,
			// key\t\tfalse\tREADY\t0, still splits into five fields.
			String[] fields = line.split("\t", -1);
			if(fields.length != 5) throw new IOException("bad cache line: " + line);
			// A repeated key reuses the same item, so its later line wins.
			CacheItem item = map.item(fields[0]);
			item.path = fields[1];
			item.cached = Boolean.parseBoolean(fields[2]);
			item.status = CacheItem.Status.valueOf(fields[3]);
			item.progress = Integer.parseInt(fields[4]);
		}
		return map;
	}
}
